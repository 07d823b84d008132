/*
 * Bundles application and device information into one JSON object under the keys "app" and
 * "device", and can rebuild it from such an object. The main constructor builds both parts from a
 * Context. It then copies the invoke event, any version overrides and the options into the
 * application part. The empty constructor leaves both parts null, so parse has to fill them.
 * captureState replaces the state snapshots on both parts, so it depends on those parts already
 * existing.
 */
package io.bugtags.platform.harvest;

import android.content.Context;
import android.text.TextUtils;

import io.bugtags.boost.CommonListener;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.platform.PlatformOptions;

import java.io.IOException;

public class Environment implements JsonStream.Streamable, JsonStream.Deserializable {
    private ApplicationInformation mApplicationInformation;
    private DeviceInformation mDeviceInformation;

    public Environment(Context applicationContext, int invokeEvent, PlatformOptions options) {
        mApplicationInformation = new ApplicationInformation(applicationContext);
        mDeviceInformation = new DeviceInformation(applicationContext);
        getApp().setInvokeEvent(invokeEvent);
        // The options' version name replaces the application's only when it is non-empty, and a
        // null version code leaves the application's code unchanged.
        if (!TextUtils.isEmpty(options.getVersionName())) {
            getApp().setVersionName(options.getVersionName());
        }
        if (options.getVersionCode() != null) {
            getApp().setVersionCode(options.getVersionCode());
        }
        getApp().setBugtagsOptions(options);
    }

    public Environment() {
    }

    /**
     * After the no-argument constructor and before parse, both parts are null and this call throws
     * a NullPointerException.
     */
    public void captureState(Context applicationContext) {
        mApplicationInformation.setAppState(new ApplicationState());
        mDeviceInformation.setDeviceState(new DeviceState(applicationContext));
    }

    private CommonListener streamListener;

    public void setStreamListener(CommonListener streamListener) {
        this.streamListener = streamListener;
    }

    @Override
    public void toStream(JsonStream writer) throws IOException {
        writer.beginObject();
        writer.name("app").value(mApplicationInformation);
        writer.name("device").value(mDeviceInformation);
        // The listener gets this environment and the still-open writer, so it can add extra fields
        // before the object is closed.
        if (streamListener != null) {
            streamListener.commonTrigger(this, writer);

        }
        writer.endObject();
    }

    @Override
    public void parse(JsonData jsonData) {
        // A null input leaves the current parts untouched; otherwise both are replaced by fresh
        // objects parsed from the "app" and "device" children.
        if (jsonData != null) {
            mApplicationInformation = new ApplicationInformation();
            mApplicationInformation.parse(jsonData.optJson("app"));
            mDeviceInformation = new DeviceInformation();
            mDeviceInformation.parse(jsonData.optJson("device"));
        }
    }

    public DeviceInformation getDevice() {
        return mDeviceInformation;
    }

    public ApplicationInformation getApp() {
        return mApplicationInformation;
    }
}
