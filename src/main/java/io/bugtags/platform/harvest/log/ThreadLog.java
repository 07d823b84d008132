/*
 * Snapshots every live thread as an `AppThread`, ordered by thread id, and writes them as a JSON
 * array. `parse` rebuilds the list from such an array. `build` appends to the existing list, so
 * calling it twice on one instance repeats every thread.
 */
package io.bugtags.platform.harvest.log;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class ThreadLog implements JsonStream.Streamable, JsonStream.Deserializable {
    private ArrayList<AppThread> mThreads = new ArrayList<AppThread>();

    public ThreadLog build(final long currentThreadId, Throwable currentThrowable) {
        Map<Thread, StackTraceElement[]> liveThreads = Thread.getAllStackTraces();
        Object[] keySets = liveThreads.keySet().toArray();
        // The key order of `getAllStackTraces` is unspecified. Sorting by id gives a stable
        // ascending order, for example threads 1, 2, 5.
        Arrays.sort(keySets, new Comparator<Object>() {
            @Override
            public int compare(Object threadObjectLhs, Object threadObjectRhs) {
                Thread lhs = (Thread)threadObjectLhs;
                Thread rhs = (Thread)threadObjectRhs;
                return Long.valueOf(lhs.getId()).compareTo(Long.valueOf(rhs.getId()));
            }
        });
        for (Object threadKey : keySets) {
            Thread thread = (Thread) threadKey;
            // For the given thread, the frames come from the throwable, so they show where it was
            // raised rather than that thread's current frames. In that case `currentThrowable`
            // must be non-null.
            if (thread.getId() == currentThreadId) {
                mThreads.add(new AppThread(thread, currentThrowable.getStackTrace()));
            } else {
                mThreads.add(new AppThread(thread, liveThreads.get(thread)));
            }
        }
        return this;
    }

    @Override
    public void toStream(JsonStream stream) throws IOException {
        stream.beginArray();
        for (AppThread aTrd : mThreads) {
            stream.value(aTrd);
        }
        stream.endArray();
    }
    @Override
    public void parse(JsonData data) {
        // `parse` replaces the list instead of appending, so data from an earlier `build` or
        // `parse` is discarded.
        mThreads = new ArrayList<AppThread>();
        for (int i=0;i<data.length();++i) {
            AppThread aTrd = new AppThread();
            aTrd.parse(data.optJson(i));
            mThreads.add(aTrd);
        }
    }
}
