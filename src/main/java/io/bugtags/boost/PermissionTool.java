/*
 * Reports which permissions this app declares in its manifest by finding its own package among the
 * installed packages. It returns an empty list when none are declared or the package is not found.
 */
package io.bugtags.boost;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionTool {

    public static boolean permissionRequested(Context context, String permission) {
        return getUsesPermissions(context).contains(permission);
    }

    public static List<String> getUsesPermissions(Context context) {
        List<String> permissions = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        String[] pArr = null;
        for (PackageInfo packageInfo : installedPackages) {
            // Matches on this app's package name. Any other package in the list is ignored.
            if (packageInfo.packageName.equals(context.getPackageName())) {
                pArr = packageInfo.requestedPermissions;
                if (pArr != null && pArr.length > 0) {
                    // Arrays.asList gives a fixed-size list backed by the array, so callers cannot
                    // add to or remove from it.
                    permissions = Arrays.asList(pArr);
                }
            }
        }
        return permissions;
    }

}
