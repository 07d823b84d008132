package io.bugtags.example;

import android.app.Application;

import io.bugtags.library.AndroidAgentImpl;
import io.bugtags.library.Bugtags;
import io.bugtags.library.BugtagsOptions;
import io.bugtags.platform.biz.HttpEnvironment;

/**
 * The example host: an app's Application as an app writes it. The backend is this machine's
 * backend stand-in, named by the setting bugtags.host.
 */
public class ExampleApp extends Application {
    public static final String APP_KEY = "demo-app-key";

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidAgentImpl.HTTP_ENVIRONMENT = new HttpEnvironment(System.getProperty("bugtags.host", "http://127.0.0.1:8080"), "local");
        BugtagsOptions options = new BugtagsOptions.Builder()
                .trackingConsoleLog(true)
                .trackingUserSteps(true)
                .trackingCrashLog(true)
                .versionName("1.0-example")
                .versionCode(7)
                .build();
        Bugtags.start(APP_KEY, this, Bugtags.BTGInvocationEventBubble, options);
    }
}
