package io.bugtags.agent.instrumentation.io;

import java.util.EventObject;

/**
 * The end of an instrumented stream: the number of bytes that went through it and, on error, the
 * exception.
 */
public class StreamCompleteEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final long bytes;
    private final Exception exception;

    public StreamCompleteEvent(Object source, long bytes) {
        this(source, bytes, null);
    }

    public StreamCompleteEvent(Object source, long bytes, Exception exception) {
        super(source);
        this.bytes = bytes;
        this.exception = exception;
    }

    public long getBytes() {
        return bytes;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isError() {
        return exception != null;
    }
}
