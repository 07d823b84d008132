/*
 * Base for the SDK's fragments. It shows and dismisses a single progress dialog, and it asks the
 * UI service to lock, unlock, show or hide the floating button by starting the service with a
 * start type.
 */
package io.bugtags.ui.fragment;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.bugtags.platform.biz.TouchDelegate;
import io.bugtags.ui.R;
import io.bugtags.ui.Ui;
import io.bugtags.ui.UiConsts;
import io.bugtags.ui.toolbox.fragment.KFragment;

public abstract class BaseFragment extends KFragment implements TouchDelegate.Ignorable {
    private Dialog progressDialog;

    /**
     * Inflates the progress layout and shows it in a dialog that a touch outside cancels. A strRes
     * of zero or below hides the label instead of setting its text.
     */
    public Dialog showProgress(int strRes) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.btg_view_global_progress, null);
        TextView textView = (TextView) view.findViewById(R.id.progress_name);
        if (strRes > 0) {
            textView.setText(strRes);
        } else {
            textView.setVisibility(View.GONE);
        }
        // Each call replaces the stored dialog, so dismissProgress reaches only the newest one.
        progressDialog = new Dialog(getActivity(), R.style.btg_progress_dialog);
        progressDialog.setContentView(view);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();

        return progressDialog;
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // start types understood by the UI service: 4 lock, 5 unlock, 1 show, 2 hide
    public void lockFab(){
        Ui.startService(getContext(), UiConsts.START_TYPE_LOCK);
    }

    public void unLockFab(){
        Ui.startService(getContext(), UiConsts.START_TYPE_UNLOCK);
    }
    public void showFab(){
        Ui.startService(getContext(), UiConsts.START_TYPE_RESUME);
    }
    public void hideFab(){
        Ui.startService(getContext(), UiConsts.START_TYPE_PAUSE);
    }

}
