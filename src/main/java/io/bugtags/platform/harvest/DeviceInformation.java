/*
 * Reads the fixed device facts once, in the constructor, from Build, Locale, the WindowManager,
 * the ActivityManager and StatFs on the data partition. Location and the changing DeviceState
 * arrive later through setters. toStream writes all of these as one object, leaving out any
 * location or state that is unset. parse reads the same keys back. The location fields are
 * volatile because they are written from location callbacks while a report may be streaming on
 * another thread.
 */
package io.bugtags.platform.harvest;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.boost.KLog;

import java.io.IOException;
import java.util.Locale;

/**
 * The device's part of a report: fixed facts gathered once (model, OS, screen, locale, ABI, total
 * memory and disk), the last known location and the latest DeviceState.
 */
public class DeviceInformation implements JsonStream.Streamable, JsonStream.Deserializable {
    private String mModel = "";
    private String mManufacturer = "";
    private String mBrand = "";
    private String mOsVersion = "";
    private int mSdkInt;
    private int mScreenWidth;
    private int mScreenHeight;
    private double mDensity;
    private int mDensityDpi;
    private String mLocale = "";
    private String mCpuAbi = "";
    /**
     * Stays 0 before API 16, where MemoryInfo has no totalMem.
     */
    private long mTotalMemory;
    /**
     * Stays 0 when StatFs fails.
     */
    private long mTotalDisk;
    /**
     * Set from the location callbacks on another thread; NaN until a location arrives.
     */
    private volatile double mLatitude = Double.NaN;
    private volatile double mLongitude = Double.NaN;
    private DeviceState mDeviceState;

    public DeviceInformation(Context context) {
        // String.valueOf turns a null Build field into the string "null", so these fields never
        // hold null after this constructor.
        mModel = String.valueOf(Build.MODEL);
        mManufacturer = String.valueOf(Build.MANUFACTURER);
        mBrand = String.valueOf(Build.BRAND);
        mOsVersion = String.valueOf(Build.VERSION.RELEASE);
        mSdkInt = Build.VERSION.SDK_INT;
        mLocale = Locale.getDefault().toString();
        // From API 21 SUPPORTED_ABIS lists the ABIs in order of preference, so entry 0 is the
        // primary one. Older releases only offer the deprecated CPU_ABI.
        if (Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_ABIS.length > 0) {
            mCpuAbi = Build.SUPPORTED_ABIS[0];
        } else {
            mCpuAbi = String.valueOf(Build.CPU_ABI);
        }

        // DisplayCompat is calculated only after this runs (AndroidAgentImpl.initEnv), so the
        // display is read here.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // getRealMetrics (API 17) counts the full display, including areas such as the
            // navigation bar. getMetrics leaves those out, so older releases may report a smaller
            // size.
            if (Build.VERSION.SDK_INT >= 17) {
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
            } else {
                windowManager.getDefaultDisplay().getMetrics(metrics);
            }
        } else {
            // Without a WindowManager, the resources' metrics are used instead.
            metrics = context.getResources().getDisplayMetrics();
        }
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        mDensity = metrics.density;
        mDensityDpi = metrics.densityDpi;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && Build.VERSION.SDK_INT >= 16) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            mTotalMemory = memoryInfo.totalMem;
        }

        try {
            // Measures the data partition, where the app's private files live.
            StatFs statFs = new StatFs(android.os.Environment.getDataDirectory().getPath());
            if (Build.VERSION.SDK_INT >= 18) {
                mTotalDisk = statFs.getTotalBytes();
            } else {
                // The long cast keeps the product from overflowing int. For example, 4,000,000
                // blocks of 4096 bytes is 16,384,000,000, far above the int limit of about 2.1
                // billion.
                mTotalDisk = (long) statFs.getBlockCount() * statFs.getBlockSize();
            }
        } catch (IllegalArgumentException e) {
            KLog.w("Total disk space unknown:", e);
        }
    }

    /**
     * Used before parse().
     */
    public DeviceInformation() {
    }

    public void setDeviceState(DeviceState deviceState) {
        mDeviceState = deviceState;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * "latitude" and "longitude" are written only once set, "state" only when captured.
     */
    @Override
    public void toStream(JsonStream stream) throws IOException {
        stream.beginObject();
        stream.name("model").value(mModel);
        stream.name("manufacturer").value(mManufacturer);
        stream.name("brand").value(mBrand);
        stream.name("os_version").value(mOsVersion);
        stream.name("sdk_int").value(mSdkInt);
        stream.name("screen_width").value(mScreenWidth);
        stream.name("screen_height").value(mScreenHeight);
        stream.name("density").value(mDensity);
        stream.name("density_dpi").value(mDensityDpi);
        stream.name("locale").value(mLocale);
        stream.name("cpu_abi").value(mCpuAbi);
        stream.name("total_memory").value(mTotalMemory);
        stream.name("total_disk").value(mTotalDisk);
        // Each volatile field is read once into a local. The NaN check and the written value then
        // come from the same read, even if a location callback updates the field mid-write.
        double latitude = mLatitude;
        double longitude = mLongitude;
        if (!Double.isNaN(latitude)) {
            stream.name("latitude").value(latitude);
        }
        if (!Double.isNaN(longitude)) {
            stream.name("longitude").value(longitude);
        }
        if (mDeviceState != null) {
            stream.name("state").value(mDeviceState);
        }
        stream.endObject();
    }

    @Override
    public void parse(JsonData data) {
        mModel = data.optString("model");
        mManufacturer = data.optString("manufacturer");
        mBrand = data.optString("brand");
        mOsVersion = data.optString("os_version");
        mSdkInt = data.optInt("sdk_int");
        mScreenWidth = data.optInt("screen_width");
        mScreenHeight = data.optInt("screen_height");
        mDensity = data.optDouble("density");
        mDensityDpi = data.optInt("density_dpi");
        mLocale = data.optString("locale");
        mCpuAbi = data.optString("cpu_abi");
        mTotalMemory = data.optLong("total_memory");
        mTotalDisk = data.optLong("total_disk");
        // A missing key maps back to NaN, so an instance parsed from a report without a location
        // again leaves it out when written.
        mLatitude = data.has("latitude") ? data.optDouble("latitude") : Double.NaN;
        mLongitude = data.has("longitude") ? data.optDouble("longitude") : Double.NaN;
        // Reset so that a state from an earlier parse does not survive when "state" is absent.
        mDeviceState = null;
        if (data.has("state")) {
            mDeviceState = new DeviceState();
            mDeviceState.parse(data.optJson("state"));
        }
    }
}
