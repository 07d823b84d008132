package io.bugtags.khttp;

/**
 * Transport that performs one attempt of a request and returns the raw response.
 */
public interface Network {
    /**
     * Performs the request once, on the calling thread.
     *
     * @throws KHttpError A {@link NetworkError} when the exchange failed at the IO level, or a
     *                    KHttpError carrying the response when the server answered with a status
     *                    outside 200..299.
     */
    NetworkResponse performRequest(Request<?> request) throws KHttpError;
}
