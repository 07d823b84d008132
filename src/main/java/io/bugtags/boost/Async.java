package io.bugtags.boost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks off the calling thread, one after another, on a single daemon thread.
 */
public class Async {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "bugtags-async");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void run(Runnable task) {
        EXECUTOR.execute(task);
    }
}
