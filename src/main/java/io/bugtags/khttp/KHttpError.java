/*
 * An exception for network-level failures that can carry the NetworkResponse it came from and the
 * time spent on the network; only the constructor taking a response sets that field, and the
 * others leave it null.
 */
package io.bugtags.khttp;

/**
 * KHttp network level error.
 */
@SuppressWarnings("serial")
public class KHttpError extends Exception {
    public final NetworkResponse networkResponse;
    /**
     * Stays 0 unless code in this package calls setNetworkTimeMs.
     */
    private long networkTimeMs;

    public KHttpError() {
        networkResponse = null;
    }

    public KHttpError(NetworkResponse response) {
        networkResponse = response;
    }

    public KHttpError(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    public KHttpError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        networkResponse = null;
    }

    public KHttpError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    /* package */ void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }

    public long getNetworkTimeMs() {
        return networkTimeMs;
    }
}
