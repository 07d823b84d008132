/*
 * A TagStateView variant that holds an assignee string and, once the base class has inflated its
 * layout, resizes the left circular image to a square whose side comes from a dimension resource.
 */
package io.bugtags.ui.view.report;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import io.bugtags.ui.R;

public class TagAssigneeView extends TagStateView {
    public TagAssigneeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This initializer runs only after the base constructor returns, and that constructor already
     * calls onInit, so onInit must not read or set this field.
     */
    private String mAssignee = "0";

    public String getAssignee() {
        return mAssignee;
    }

    public void setAssignee(String assignee) {
        mAssignee = assignee;
    }

    @Override
    protected void onInit() {
        super.onInit();
        int size = getResources().getDimensionPixelSize(R.dimen.btg_report_tag_assignee_size);
        RelativeLayout.LayoutParams lyp = (RelativeLayout.LayoutParams) mLeftImage.getLayoutParams();
        lyp.width = size;
        lyp.height = size;
        mLeftImage.setLayoutParams(lyp);
    }
}
