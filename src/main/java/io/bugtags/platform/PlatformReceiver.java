/*
 * Calls resendIssue on the shared AgentImpl for each broadcast it receives.
 */
package io.bugtags.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlatformReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AgentImpl.getImpl().resendIssue();
    }
}
