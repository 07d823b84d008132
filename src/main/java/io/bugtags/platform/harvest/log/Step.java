/*
 * Holds one recorded user action, set through chained setters that each return this. `compose`
 * appends one readable line for the action to a shared builder. Only the types tap, resume, pause
 * and bugtags add text after the timestamp.
 */
package io.bugtags.platform.harvest.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Step {

    private String mTime;
    private String mType;
    private String mEvent;
    private String mTargetType;
    private String mTargetObject;
    private String mEnvObject;

    /**
     * The type must be set first, or `mType.equals` throws. If `time` was never called, "null" is
     * appended. Any other type appends just the time and a space.
     */
    public void compose(StringBuilder log) {
        log.append(mTime);
        log.append(" ");
        // Example: env "MainActivity", event "click", target "btn_ok" and type
        // "android.widget.Button" give "<time> MainActivity: Event:(click) ViewId:(btn_ok)
        // Type:(android.widget.Button)". With no target object, " View" is appended instead of the
        // ViewId part.
        if (mType.equals("tap")) {
            log.append(mEnvObject);
            log.append(":");
            if (mEvent != null) {
                log.append(" Event:(");
                log.append(mEvent);
                log.append(")");
            }
            if (mTargetObject != null) {
                log.append(" ViewId:(");
                log.append(mTargetObject);
                log.append(")");
            } else {
                log.append(" View");
            }
            if (mTargetType != null) {
                log.append(" Type:(");
                log.append(mTargetType);
                log.append(")");
            }
            return;
        }
        if (mType.equals("resume")) {
            log.append(mEnvObject);
            log.append(": onResumed");
            return;
        }
        if (mType.equals("pause")) {
            log.append(mEnvObject);
            log.append(": onPaused");
            return;
        }
        // Bugtags steps print only the env object, which `UserStep` sets to "@bugtags".
        if (mType.equals("bugtags")) {
            log.append(mEnvObject);
            return;
        }
    }

    public Step type(String type) {
        this.mType = type;
        return this;
    }

    public Step event(String event) {
        this.mEvent = event;
        return this;
    }

    public Step envObject(String object) {
        this.mEnvObject = object;
        return this;
    }
    public Step targetObject(String object) {
        this.mTargetObject = object;
        return this;
    }
    public Step targetType(String type) {
        this.mTargetType = type;
        return this;
    }
    public Step time(long time) {
        // A new formatter is built on each call. The epoch-millisecond value is rendered in the
        // default locale and time zone.
        mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(time));
        return this;
    }
}
