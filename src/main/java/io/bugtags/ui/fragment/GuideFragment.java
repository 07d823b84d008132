/*
 * A guide screen that inflates its layout and wires the OK button to pop the top fragment from the
 * helper's stack, so tapping OK closes the guide; it holds no other state or logic.
 */
package io.bugtags.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import io.bugtags.ui.R;
import io.bugtags.ui.toolbox.fragment.KFragment;

public class GuideFragment extends KFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.btg_fragment_guide;
    }

    @Override
    protected void onInit(ViewGroup viewGroup, Bundle savedInstanceState) {
        viewGroup.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.popTopFragment();
            }
        });
    }
}
