/*
 * Records a `Throwable` as its class name, a reason, its full printed stack trace, and the ids of
 * the raising thread and the main thread. `toStream` writes these under the keys name, reason,
 * stack, thread and main_thread, and `parse` reads the same keys back. The no-argument constructor
 * starts with empty strings and zero ids for `parse` to fill.
 */
package io.bugtags.platform.harvest.log;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashLog implements JsonStream.Streamable, JsonStream.Deserializable {
    final public static int SUB_TYPE_UNCAUGHT         =  0;
    final public static int SUB_TYPE_CAUGHT           =  1;

    private String mName;
    private String mReason;
    private String mStack;
    private long   currentThreadId;
    private long   mainThreadId;

    public CrashLog() {
        mName = "";
        mReason = "";
        mStack = "";
    }

    public CrashLog(Throwable throwable, long currentThreadId, long mainThreadId) {
        String reason = throwable.getMessage();
        String name = throwable.getClass().getName();
        // A throwable without a message takes its class name as reason, so `new
        // NullPointerException()` gives "java.lang.NullPointerException" as both name and reason.
        if (reason == null) {
            reason = name;
        }
        mName = name;
        mReason = reason;
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // `printStackTrace` writes the header line, the frames and any "Caused by" chains. Closing
        // the `PrintWriter` flushes it before the `StringWriter` is read.
        throwable.printStackTrace(printWriter);
        printWriter.close();
        mStack= stringWriter.toString();

        this.currentThreadId = currentThreadId;
        this.mainThreadId = mainThreadId;
    }

    @Override
    public void parse(JsonData data) {
        mName = data.optString("name");
        mReason = data.optString("reason");
        mStack = data.optString("stack");
        currentThreadId = data.optLong("thread");
        mainThreadId = data.optLong("main_thread");
    }

    @Override
    public void toStream(JsonStream stream) throws IOException {
        stream.beginObject();
        stream.name("name").value(mName);
        stream.name("reason").value(mReason);
        stream.name("stack").value(mStack);
        stream.name("thread").value(currentThreadId);
        stream.name("main_thread").value(mainThreadId);
        stream.endObject();
    }
}
