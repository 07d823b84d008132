package io.bugtags.khttp;

/**
 * The connection or the read timed out.
 */
@SuppressWarnings("serial")
public class TimeoutError extends NetworkError {
    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
