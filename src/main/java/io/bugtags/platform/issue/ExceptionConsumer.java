/*
 * Receives an uncaught exception together with the thread that threw it.
 */
package io.bugtags.platform.issue;

/**
 * Description: Exception Consumer
 */

public interface ExceptionConsumer {
    void onExceptionRaised(Thread t, Throwable e);
}
