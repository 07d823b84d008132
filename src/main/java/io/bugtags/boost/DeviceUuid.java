package io.bugtags.boost;

import android.content.Context;

import java.util.UUID;

/**
 * An id for this install: a random UUID made on the first call and kept in the SDK's
 * preferences, so every later call, in this process or the next, returns the same value.
 */
public class DeviceUuid {

    private static final String KEY_UUID = "x-io.bugtags.library-uuid";

    public static synchronized String ID(Context context) {
        String uuid = KPreference.getPreferences(context).getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            KPreference.getEditor(context).putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
