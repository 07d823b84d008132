/*
 * Captures the changing device state in the constructor: battery through the sticky broadcast,
 * network through Reachability, free memory, free space on the data partition, and orientation.
 * Each source that fails or is missing leaves its default (-1 battery, "none" network, 0
 * elsewhere) rather than aborting the snapshot. toStream writes the fields as one object, and
 * parse restores them from the same keys. The no-argument constructor leaves every default in
 * place for parse to fill.
 */
package io.bugtags.platform.harvest;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.boost.KLog;
import io.bugtags.boost.Reachability;

import java.io.IOException;

/**
 * Snapshot of the device's changing state, taken when it is constructed (once per captured
 * report): battery, network, free memory and disk, orientation and time.
 */
public class DeviceState implements JsonStream.Streamable, JsonStream.Deserializable {
    private static final String NETWORK_NONE = "none";
    private static final String NETWORK_WIFI = "wifi";
    private static final String NETWORK_MOBILE = "mobile";

    private long mTime;
    /**
     * Percent, or -1 when the battery state is unknown.
     */
    private int mBatteryLevel = -1;
    private boolean mCharging;
    /**
     * Stays "none" when Reachability reports no connection.
     */
    private String mNetwork = NETWORK_NONE;
    private long mFreeMemory;
    private long mFreeDisk;
    private int mOrientation;

    public DeviceState(Context context) {
        mTime = System.currentTimeMillis();
        readBattery(context);

        // Any connected network that is not Wi-Fi is reported as "mobile".
        if (Reachability.isConnected(context)) {
            mNetwork = Reachability.isConnectedWifi(context) ? NETWORK_WIFI : NETWORK_MOBILE;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is the memory the system reports as available, not this process's own
            // usage.
            mFreeMemory = memoryInfo.availMem;
        }

        try {
            StatFs statFs = new StatFs(android.os.Environment.getDataDirectory().getPath());
            if (Build.VERSION.SDK_INT >= 18) {
                mFreeDisk = statFs.getAvailableBytes();
            } else {
                // The long cast keeps the product of block count and block size from overflowing
                // int on large partitions.
                mFreeDisk = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            }
        } catch (IllegalArgumentException e) {
            KLog.w("Free disk space unknown:", e);
        }

        // Configuration's orientation constant: 1 for portrait, 2 for landscape, 0 when undefined.
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public DeviceState() {
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast; no receiver is registered.
     */
    private void readBattery(Context context) {
        Intent battery = null;
        try {
            // A null receiver registers nothing and only returns the current sticky intent. A
            // failure is logged, and the battery fields keep their defaults.
            battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (RuntimeException e) {
            KLog.w("Battery state unknown:", e);
        }
        if (battery == null) {
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is scaled to a percent with integer division. Level 45 of scale 100 gives 45;
        // level 2 of scale 3 gives 66. A negative level or a non-positive scale keeps -1.
        if (level >= 0 && scale > 0) {
            mBatteryLevel = level * 100 / scale;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging. So does any nonzero plugged source, even when the
        // status is unknown.
        mCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @Override
    public void toStream(JsonStream stream) throws IOException {
        stream.beginObject();
        stream.name("time").value(mTime);
        stream.name("battery_level").value(mBatteryLevel);
        stream.name("charging").value(mCharging);
        stream.name("network").value(mNetwork);
        stream.name("free_memory").value(mFreeMemory);
        stream.name("free_disk").value(mFreeDisk);
        stream.name("orientation").value(mOrientation);
        stream.endObject();
    }

    @Override
    public void parse(JsonData data) {
        mTime = data.optLong("time");
        mBatteryLevel = data.optInt("battery_level");
        mCharging = data.optBoolean("charging");
        mNetwork = data.optString("network");
        mFreeMemory = data.optLong("free_memory");
        mFreeDisk = data.optLong("free_disk");
        mOrientation = data.optInt("orientation");
    }
}
