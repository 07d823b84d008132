/*
 * Hosts the SDK's report and login screens as fragments and forwards its resume, pause and touch
 * events to the agent. On a fresh start, the "type" extra picks which fragment opens, with the
 * report screen as the default. The activity asks for runtime permissions on every creation,
 * including location when the launching intent asks for it. It closes itself once its fragment
 * stack is empty.
 */
package io.bugtags.ui;

import android.os.Bundle;
import android.view.MotionEvent;

import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.biz.TouchDelegate;
import io.bugtags.ui.fab.Permission4Api23;
import io.bugtags.ui.fragment.LoginFragment;
import io.bugtags.ui.fragment.ReportFragment;
import io.bugtags.ui.toolbox.fragment.KFragmentActivity;
import io.bugtags.ui.toolbox.fragment.LifeCyclePacket;

public class UiActivity extends KFragmentActivity implements TouchDelegate.Ignorable{

    protected boolean locationNeeded;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btg_activity);
        // Only on a fresh start: a recreated activity has saved state and pushes nothing here. A
        // type other than report or login also pushes nothing.
        if (savedInstanceState == null && getIntent() != null) {
            int type = getIntent().getIntExtra("type", UiConsts.START_TYPE_REPORT);
            if (type == UiConsts.START_TYPE_REPORT) {
                pushFragmentToPushStack(ReportFragment.class, getIntent().getExtras(), false, 0);
            } else if (type == UiConsts.START_TYPE_LOGIN) {
                pushFragmentToPushStack(LoginFragment.class, null, false, 0);
            }
        }
        // Read on every creation: the intent outlives a recreation, the field does not.
        if (getIntent() != null) {
            locationNeeded = getIntent().getBooleanExtra("location_needed", false);
        }
        // Runs on every creation, using the flag from the intent, or false when the intent is
        // null.
        Permission4Api23.askPermission(this, locationNeeded);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result handler receives the same location flag that was used when asking.
        Permission4Api23.onRequestPermissionsResult(locationNeeded, requestCode, permissions, grantResults);
    }

    @Override public void onStackEmpty(LifeCyclePacket lifeCyclePacket) {
        super.onStackEmpty(lifeCyclePacket);
        finish();
    }

    @Override protected void onResume() {
        super.onResume();
        AgentImpl.getImpl().onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();

        AgentImpl.getImpl().onPause(this);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // The agent sees each touch before the activity dispatches it.
        AgentImpl.getImpl().onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override public int getFragmentContainerId() {
        return R.id.pushContainer;
    }

}
