/*
 * Gives access to one private SharedPreferences file under a fixed name. getEditor makes a new
 * editor on each call, so its changes take effect only after that editor's commit or apply.
 */
package io.bugtags.boost;

import android.content.Context;
import android.content.SharedPreferences;

public class KPreference {

    private static final String BTG_USER_INFO = "x-io.bugtags.library-UserInfo";

    public static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences sp = context.getSharedPreferences(BTG_USER_INFO, Context.MODE_PRIVATE);
        return sp.edit();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(BTG_USER_INFO, Context.MODE_PRIVATE);
    }

}
