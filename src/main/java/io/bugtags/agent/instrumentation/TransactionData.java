package io.bugtags.agent.instrumentation;

import io.bugtags.agent.network.Transaction;

import java.util.HashMap;

/**
 * The finished record of one HTTP call, as the network log keeps it. Times are epoch milliseconds
 * as text; the maps are never null.
 */
public class TransactionData extends Transaction {

    public TransactionData(String url, String method, int statusCode, long contentLength,
      int cachePolicy, String requestBody, String responseData, String responseMime, long duration,
      String startTime, String endTime, HashMap<String, String> requestHeader,
      HashMap<String, String> responseHeader, HashMap<String, String> requestStatus) {
        super(url, method, statusCode, contentLength, cachePolicy, requestBody, responseData,
          responseMime, duration, startTime, endTime, requestHeader, responseHeader, requestStatus);
    }
}
