/*
 * Installs one process-wide default uncaught-exception handler that passes each uncaught throwable
 * to every registered consumer and then to whatever handler was the default before. enable reuses
 * an instance that is already the default, so repeated calls share one consumer map. disable puts
 * the earlier handler back once that map is empty.
 */
package io.bugtags.platform.issue;

import android.os.Looper;
import android.os.Process;

import java.util.WeakHashMap;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler originalHandler;
    /**
     * Consumers are weak keys, so a consumer no longer referenced elsewhere can drop out without
     * disable; the Boolean is only a placeholder value.
     */
    private WeakHashMap<ExceptionConsumer, Boolean> clientMap = new WeakHashMap<>();

    public static void enable(ExceptionConsumer client) {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        ExceptionHandler btgHandler;
        if (currentHandler instanceof ExceptionHandler) {
            btgHandler = (ExceptionHandler) currentHandler;
        } else {
            btgHandler = new ExceptionHandler(currentHandler);
            Thread.setDefaultUncaughtExceptionHandler(btgHandler);
        }
        btgHandler.clientMap.put(client, true);
    }

    public static void disable(ExceptionConsumer client) {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // If some other handler has since replaced this one as the default, disable changes
        // nothing; the chain is only unwound while this instance is on top.
        if (currentHandler instanceof ExceptionHandler) {
            ExceptionHandler bugtagsHandler = (ExceptionHandler) currentHandler;
            bugtagsHandler.clientMap.remove(client);
            if (bugtagsHandler.clientMap.size() == 0) {
                Thread.setDefaultUncaughtExceptionHandler(bugtagsHandler.originalHandler);
            }
        }
    }

    private ExceptionHandler(Thread.UncaughtExceptionHandler originalHandler) {
        this.originalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Consumers are called first, on the crashing thread, before the earlier handler gets the
        // throwable.
        for (ExceptionConsumer client : clientMap.keySet()) {
            client.onExceptionRaised(t, e);
        }

        if (originalHandler != null) {
            originalHandler.uncaughtException(t, e);
        } else {
            System.err.printf("Exception in thread \"%s\" \n", t.getName());
            e.printStackTrace(System.err);
        }
        // When there is an earlier handler that is not the platform's own runtime handler class,
        // and the crash happened on the main thread, the process is killed here; mainThreadId
        // stays 0 if there is no main looper.
        if (originalHandler != null && !originalHandler.getClass().getName().equals("com.android.internal.os.RuntimeInit$UncaughtHandler")) {
            long mainThreadId = 0;
            if (Looper.getMainLooper() != null) {
                mainThreadId = Looper.getMainLooper().getThread().getId();
            }
            if (t.getId() == mainThreadId) {
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        }

    }

}
