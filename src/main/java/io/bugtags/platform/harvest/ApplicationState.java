package io.bugtags.platform.harvest;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.platform.biz.Foreground;

import java.io.IOException;

/**
 * Snapshot of the app's runtime state, taken when it is constructed (once per captured report).
 * It needs no Context, so it only reads the VM and Foreground.
 */
public class ApplicationState implements JsonStream.Streamable, JsonStream.Deserializable {
    private long mTime;
    private long mMemoryUsed;
    private long mMemoryMax;
    private int mThreadCount;
    private boolean mForeground;

    public ApplicationState() {
        Runtime runtime = Runtime.getRuntime();
        mTime = System.currentTimeMillis();
        mMemoryUsed = runtime.totalMemory() - runtime.freeMemory();
        mMemoryMax = runtime.maxMemory();
        // Counted from the root group, so that threads outside the caller's group are included.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group != null && group.getParent() != null) {
            group = group.getParent();
        }
        mThreadCount = group != null ? group.activeCount() : Thread.activeCount();
        // Foreground.get() is null until AndroidAgentImpl.initModule() has called init().
        Foreground foreground = Foreground.get();
        mForeground = foreground != null && foreground.isForeground();
    }

    @Override
    public void toStream(JsonStream stream) throws IOException {
        stream.beginObject();
        stream.name("time").value(mTime);
        stream.name("memory_used").value(mMemoryUsed);
        stream.name("memory_max").value(mMemoryMax);
        stream.name("thread_count").value(mThreadCount);
        stream.name("foreground").value(mForeground);
        stream.endObject();
    }

    @Override
    public void parse(JsonData data) {
        mTime = data.optLong("time");
        mMemoryUsed = data.optLong("memory_used");
        mMemoryMax = data.optLong("memory_max");
        mThreadCount = data.optInt("thread_count");
        mForeground = data.optBoolean("foreground");
    }
}
