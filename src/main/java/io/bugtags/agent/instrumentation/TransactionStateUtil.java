package io.bugtags.agent.instrumentation;

import io.bugtags.agent.network.TransactionQueue;

/**
 * The library-neutral part of the HTTP instrumentation. The OkHttp utils read the request and
 * response and pass the plain values through here.
 */
public class TransactionStateUtil {

    public static void inspectAndInstrument(TransactionState transactionState, String url, String httpMethod) {
        transactionState.setUrl(url);
        transactionState.setHttpMethod(httpMethod);
    }

    /**
     * A contentLength of -1 (unknown) leaves the received byte count as it is.
     */
    public static void inspectAndInstrumentResponse(TransactionState transactionState, int contentLength, int statusCode) {
        if (contentLength >= 0) {
            transactionState.setBytesReceived(contentLength);
        }
        transactionState.setStatusCode(statusCode);
    }

    /**
     * Puts the finished call into the network log, which applies the URL filter.
     */
    protected static void sendData(TransactionData data) {
        TransactionQueue.getInstance().enqueue(data);
    }
}
