package io.bugtags.khttp;

/**
 * Retry policy for a request.
 */
public interface RetryPolicy {

    /**
     * Returns the current timeout.
     */
    int getCurrentTimeout();

    /**
     * Returns the current retry count.
     */
    int getCurrentRetryCount();

    /**
     * Prepares for the next retry after the given error.
     *
     * @throws KHttpError
     *             In the event that the retry could not be performed.
     */
    void retry(KHttpError error) throws KHttpError;
}
