/*
 * A row of priority buttons, one for each child of the inflated picker layout, labelled from the
 * priority name array by position. A click selects the tapped button, stores its index as the
 * priority and reports it to an optional listener. setPriority changes the selection without
 * notifying anyone.
 */
package io.bugtags.ui.view.report;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.bugtags.ui.R;

import java.util.ArrayList;

public class TagPriorityPickView extends RelativeLayout implements View.OnClickListener {
    private Button mPrevButton;
    private ArrayList<Button> mButtons = new ArrayList<Button>();
    /**
     * Starts at 1 to match the second button, which init selects; the accepted range is 0 to 3.
     */
    private int mPriority = 1;
    private String[] mStrings;

    private TagPriorityListener mPriorityListener;

    public void setPriorityListener(TagPriorityListener priorityListener) {
        mPriorityListener = priorityListener;
    }

    public interface TagPriorityListener {
        void onPriorityChanged(TagPriorityPickView view, int priority);
    }

    public TagPriorityPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }
        View rootView = inflate(getContext(), R.layout.btg_view_priority_pick, this);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.pickerLayout);

        mStrings = getResources().getStringArray(R.array.btg_report_tag_priority_name);
        // Child i gets name i, so the array needs at least as many entries as the layout has
        // buttons.
        for (int i = 0; i < layout.getChildCount(); ++i) {
            Button button = (Button) layout.getChildAt(i);
            button.setOnClickListener(this);
            button.setText(mStrings[i]);
            mButtons.add(button);
        }
        // Matches the default priority of 1, so the layout needs at least two buttons.
        resetAppearance(mButtons.get(1));
    }

    public void setPriority(int priority) {
        // Repeats and out-of-range values are ignored. A view not found in mButtons gives index -1
        // and leaves the priority unchanged.
        if (mPriority != priority && 0<=priority && priority <= 3) {
            mPriority = priority;
            resetAppearance(mButtons.get(priority));
        }
    }

    private void resetAppearance(Button button) {
        for (Button btn : mButtons) {
            btn.setSelected(btn == button);
        }
    }

    @Override
    public void onClick(View v) {
        mPrevButton = (Button)v;
        setPriority(mButtons.indexOf(mPrevButton));
        // Fires on every click, even when the same button is tapped again, and passes the stored
        // priority rather than the index.
        if (mPriorityListener != null) {
            mPriorityListener.onPriorityChanged(this, mPriority);
        }
    }
}
