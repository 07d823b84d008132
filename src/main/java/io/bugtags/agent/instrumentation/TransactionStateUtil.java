package io.bugtags.agent.instrumentation;

import io.bugtags.agent.network.Transaction;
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
        Transaction transaction = new Transaction(data.getUrl(), data.getMethod(), data.getStatusCode(),
          data.getContentLength(), data.getCachePolicy(), data.getRequestBody(), data.getResponseData(),
          data.getResponseMime(), data.getDuration(), data.getStartTime(), data.getEndTime(),
          data.getRequestHeader(), data.getResponseHeader(), data.getRequestStatus());
        TransactionQueue.getInstance().enqueue(transaction);
    }
}
