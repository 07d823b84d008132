/*
 * Requests storage permissions, plus location permissions when asked to, on API 23+, at most once
 * while the stored preference flag is set. The result is handled by refreshing location through
 * AgentImpl when a location permission was granted. The hosting Activity must forward its
 * permission result here with the same locationNeeded value.
 */
package io.bugtags.ui.fab;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import io.bugtags.boost.KPreference;
import io.bugtags.platform.AgentImpl;
import io.bugtags.ui.UiConsts;

import java.util.ArrayList;
import java.util.List;

public class Permission4Api23 {
    /**
     * In-memory copy of the preference flag; initialized makes the preferences be read only once
     * per process.
     */
    private static boolean requested;
    private static boolean initialized;
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Reacts only to this class's request code and assumes both arrays have the same length. When
     * both location permissions are granted, updateLocation is called once for each.
     */
    public static void onRequestPermissionsResult(boolean locationNeeded, int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int state = grantResults[i];
                    if (locationNeeded && (
                            (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && state == PackageManager.PERMISSION_GRANTED) ||
                            (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && state == PackageManager.PERMISSION_GRANTED))
                    ){
                        AgentImpl.getImpl().updateLocation();
                    }
                }
                break;
            }
            default:
        }
    }

    public static void askPermission(Activity activity, boolean locationNeeded) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!initialized){
                requested = KPreference.getPreferences(activity).getBoolean(UiConsts.KPREFERENCE_KEY_PERMISSION_REQ, false);
                initialized = true;
            }
            if (!requested){
                // The flag is saved before requesting, so a denied or dismissed dialog is not
                // shown again.
                KPreference.getEditor(activity).putBoolean(UiConsts.KPREFERENCE_KEY_PERMISSION_REQ, true).commit();
                requested = true;
                List<String> permissionList = new ArrayList<String>();
                if (locationNeeded) {
                    addPermission(activity, permissionList, Manifest.permission.ACCESS_COARSE_LOCATION);
                    addPermission(activity, permissionList, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                addPermission(activity, permissionList, Manifest.permission.READ_EXTERNAL_STORAGE);
                addPermission(activity, permissionList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // When everything is already granted, no dialog is shown, but the flag stays set.
                if (permissionList.size() > 0) {
                    activity.requestPermissions(permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
            }
        }
    }

    /**
     * Adds the permission only if it is not yet granted.
     */
    private static void addPermission(Activity activity, List<String> permissionList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(permission);
        }
    }
}
