package io.bugtags.khttp;

/**
 * Encapsulates a result or error for processing. Use {@link #success(Object)} to return a
 * successful response.
 */
public class Response<T> {

    /**
     * Callback interface for delivering parsed responses.
     */
    public interface Listener<T> {
        /**
         * Called when a response is received.
         */
        public void onResponse(T response);
    }

    /**
     * Callback interface for delivering error responses.
     */
    public interface ErrorListener {
        /**
         * Called when an error has occurred, with the error that describes it.
         */
        public void onErrorResponse(KHttpError error);
    }

    /**
     * Returns a successful response containing the parsed result.
     */
    public static <T> Response<T> success(T result) {
        return new Response<T>(result);
    }

    /**
     * Returns a failed response containing the given error.
     */
    public static <T> Response<T> error(KHttpError error) {
        return new Response<T>(error);
    }

    /** Parsed response, or null in the case of error. */
    public final T result;

    /** Detailed error information, or null in the case of success. */
    public final KHttpError error;

    /** Whether this response is an intermediate one. */
    public boolean intermediate = false;

    /**
     * Returns whether this response is considered successful.
     */
    public boolean isSuccess() {
        // Success is judged by error alone, so a success with a null result still counts as
        // successful.
        return error == null;
    }


    /**
     * Constructors are private so each response holds exactly one of result or error, built
     * through success or error.
     */
    private Response(T result) {
        this.result = result;
        this.error = null;
    }

    private Response(KHttpError error) {
        this.result = null;
        this.error = error;
    }

}
