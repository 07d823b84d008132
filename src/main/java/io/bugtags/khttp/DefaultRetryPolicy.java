package io.bugtags.khttp;

/**
 * Retry policy with a fixed number of retries and a timeout that grows by a multiplier on each
 * retry. With maxNumRetries 0 the request is tried once.
 */
public class DefaultRetryPolicy implements RetryPolicy {
    /** Timeout of the first attempt used by the no-arg constructor. */
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    /** Number of retries used by the no-arg constructor. */
    public static final int DEFAULT_MAX_RETRIES = 1;

    /** Timeout multiplier used by the no-arg constructor. */
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private int mCurrentTimeoutMs;
    private int mCurrentRetryCount;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;

    public DefaultRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }

    /**
     * @param initialTimeoutMs  connect and read timeout of the first attempt
     * @param maxNumRetries     how many times the request is retried after the first attempt
     * @param backoffMultiplier each retry adds current timeout * multiplier to the timeout
     */
    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    /**
     * Counts one retry and grows the timeout. Throws the given error once the retries are used up.
     */
    @Override
    public void retry(KHttpError error) throws KHttpError {
        mCurrentRetryCount++;
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
        if (mCurrentRetryCount > mMaxNumRetries) {
            throw error;
        }
    }
}
