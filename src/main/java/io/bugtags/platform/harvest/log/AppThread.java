/*
 * Captures one thread's id, name, stack frames and main-thread flag, and converts them to and from
 * a JSON object. The capturing constructor turns the frames into text, `toStream` writes the keys
 * id, name, stack and main, and `parse` reads them back. The no-argument constructor gives empty
 * defaults for `parse` to fill.
 */
package io.bugtags.platform.harvest.log;

import android.os.Looper;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;

import java.io.IOException;
import java.io.StringWriter;

public class AppThread implements JsonStream.Streamable, JsonStream.Deserializable {
    private long    mId;
    private String  mName;
    private String  mStack;
    private boolean mIsMainThread;

    public AppThread() {
        mId = 0;
        mName = "";
        mStack = "";
        mIsMainThread = false;
    }
    public AppThread(Thread thread, StackTraceElement[] stackTraceElements) {
        mId = thread.getId();
        mName = thread.getName();
        // Only a thread identical to the main `Looper`'s thread is flagged; every other thread
        // keeps the field's default of false.
        if (thread == Looper.getMainLooper().getThread()) {
            mIsMainThread = true;
        }
        StringWriter stringWriter = new StringWriter();
        // Every frame is followed by '\n', so two frames give "a\nb\n", and an empty array gives
        // "".
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            stringWriter.append(stackTraceElement.toString());
            stringWriter.append('\n');
        }
        mStack= stringWriter.toString();
    }
    @Override
    public void parse(JsonData data) {
        mId = data.optLong("id");
        mName = data.optString("name");
        mStack = data.optString("stack");
        // The `has` check keeps false when the key is absent, which matches `toStream` writing
        // "main" only for the main thread.
        if (data.has("main")) {
            mIsMainThread = data.optBoolean("main");
        }
    }
    @Override
    public void toStream(JsonStream stream) throws IOException {
        stream.beginObject();
        stream.name("id").value(mId);
        stream.name("name").value(mName);
        stream.name("stack").value(mStack);
        if (mIsMainThread) {
            stream.name("main").value(true);
        }
        stream.endObject();
    }
}
