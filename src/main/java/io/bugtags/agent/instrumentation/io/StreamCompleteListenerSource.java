package io.bugtags.agent.instrumentation.io;

/**
 * Lets listeners register for, and drop, completion and error events of a stream.
 */
public interface StreamCompleteListenerSource {
    void addStreamCompleteListener(StreamCompleteListener listener);

    void removeStreamCompleteListener(StreamCompleteListener listener);
}
