package io.bugtags.khttp;

/**
 * The request could not be exchanged with the server (connection or IO failure). The queue
 * retries these while the request's retry policy allows it.
 */
@SuppressWarnings("serial")
public class NetworkError extends KHttpError {
    public NetworkError(Throwable cause) {
        super(cause);
    }
}
