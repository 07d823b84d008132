package io.bugtags.agent.instrumentation.io;

import java.util.EventObject;

/**
 * The end of an instrumented stream, as StreamCompleteListener receives it; the source is the
 * stream.
 */
public class StreamCompleteEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public StreamCompleteEvent(Object source) {
        super(source);
    }
}
