/*
 * A TagStateView that shows a tag's type as bug or improvement, with a matching icon and label,
 * and switches between the two on each click before notifying the base listener.
 */
package io.bugtags.ui.view.report;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import io.bugtags.platform.harvest.Tag;
import io.bugtags.ui.R;

public class TagTypeView extends TagStateView {
    private int mType;

    public TagTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(int type) {
        if (type != mType) {
            mType = type;
            resetAppearance();
        }
    }

    public int getType() {
        return mType;
    }

    public void toggle() {
        // Any type other than bug switches to bug.
        setType(mType == Tag.TYPE_BUG ? Tag.TYPE_IMPROVE : Tag.TYPE_BUG);
    }

    private void resetAppearance() {
        if (mType == Tag.TYPE_BUG) {
            setLeftImage(R.drawable.btg_icon_issue_type_bug);
            setText(R.string.btg_report_tag_bug);
            // Only the bug case sets the right image, so switching to improvement keeps the last
            // one set.
            setRightImage(R.drawable.btg_btn_exchange);
        } else if (mType == Tag.TYPE_IMPROVE) {
            setLeftImage(R.drawable.btg_icon_issue_type_improve);
            setText(R.string.btg_report_tag_improve);
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        setType(Tag.TYPE_BUG);
    }

    @Override
    public void onClick(View v) {
        // The type changes first, so the listener sees the new type.
        toggle();
        super.onClick(v);
    }
}
