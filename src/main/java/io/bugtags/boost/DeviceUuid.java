package io.bugtags.boost;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this install: a random UUID made on the first call and kept in the SDK's own
 * preferences file, so every later call, in this process or the next, returns the same value.
 */
public class DeviceUuid {

    private static final String PREFS_NAME = "x-io.bugtags.library-DeviceUuid";
    private static final String KEY_UUID = "uuid";

    private static String sUuid;

    public static synchronized String ID(Context context) {
        if (sUuid == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String uuid = preferences.getString(KEY_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_UUID, uuid).commit();
            }
            sUuid = uuid;
        }
        return sUuid;
    }
}
