package io.bugtags.agent.instrumentation.io;

/**
 * Receives the end of an instrumented stream, on normal completion or on error.
 */
public interface StreamCompleteListener {
    public void streamComplete(StreamCompleteEvent event);
    public void streamError(StreamCompleteEvent event);
}
