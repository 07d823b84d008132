/*
 * A TagStateView that shows the current priority, 0 to 3, as an icon and a name from the priority
 * name array; setPriority ignores repeats and values outside that range.
 */
package io.bugtags.ui.view.report;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import io.bugtags.ui.R;

public class TagPriorityView extends TagStateView {
    private int mPriority = 1;
    private String[] mStrings;

    public TagPriorityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPriority(int priority) {
        if (priority != mPriority && 0<=priority && priority<=3) {
            mPriority = priority;
            resetAppearance();
        }
    }

    public int getPriority() {
        return mPriority;
    }

    private void resetAppearance() {
        switch (mPriority) {
            case 0:
                mLeftImage.setImageResource(R.drawable.btg_icon_priority_0_full);
                break;
            case 1:
                mLeftImage.setImageResource(R.drawable.btg_icon_priority_1_full);
                break;
            case 2:
                mLeftImage.setImageResource(R.drawable.btg_icon_priority_2_full);
                break;
            case 3:
                mLeftImage.setImageResource(R.drawable.btg_icon_priority_3_full);
                break;
        }
        // Indexes the names by priority, so the array needs at least four entries.
        setText(mStrings[mPriority]);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Loaded before setPriority, because resetAppearance reads this array.
        mStrings = getResources().getStringArray(R.array.btg_report_tag_priority_name);
        setLeftImage(R.drawable.btg_icon_tag_priority);
        setRightImage(R.drawable.btg_btn_arrow_down);
        // onInit runs inside the base constructor before this class's field initializers, so
        // mPriority is still 0 here and this call does apply; the initializer then sets it to 1
        // again.
        setPriority(1);
        resetAppearance();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
