package io.bugtags.agent.instrumentation.okhttp3;

import android.util.Base64;

import io.bugtags.agent.Agent;
import io.bugtags.agent.instrumentation.TransactionData;
import io.bugtags.agent.instrumentation.TransactionState;
import io.bugtags.agent.instrumentation.TransactionStateUtil;
import io.bugtags.agent.logging.AgentLog;
import io.bugtags.agent.logging.AgentLogManager;
import io.bugtags.boost.IoUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class OkHttp3TransactionStateUtil extends TransactionStateUtil {
    private static final AgentLog log = AgentLogManager.getAgentLog();

    /**
     * Records the request's URL, method, headers and Base64-encoded body on the transaction state.
     */
    public static void inspectAndInstrument(TransactionState state, Request request) {
        inspectAndInstrument(state, request.url().toString(), request.method());

        //set transaction state's headers
        state.setRawRequestHeaders(request.headers().toMultimap());

        RequestBody body = request.body();
        if (null != body) {
            try {
                Buffer sink = new Buffer();
                body.writeTo(sink);
                byte[] req = sink.readByteArray();
                state.setBytesSent(req.length);
                String reqBody = Base64.encodeToString(req, Base64.DEFAULT);
                state.setRequestBody(reqBody);
                IoUtils.closeQuietly(sink);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Response inspectAndInstrumentResponse(TransactionState state,
                                                        Response response) {
        int statusCode = response.code();

        // Remains 0 when the body is null, since that exception is caught. An unknown length
        // arrives as -1 from OkHttp and is passed through.
        long contentLengthLong = 0;
        try {
            ResponseBody body = response.body();
            contentLengthLong = body.contentLength();
        } catch (Exception e) {
            // no content length
            log.warning("Missing body or content length ");
        }

        inspectAndInstrumentResponse(state, (int) contentLengthLong, statusCode);
        return addTransactionAndErrorData(state, response);
    }

    private static Response addTransactionAndErrorData(TransactionState state, Response response) {
        state.joinRequestHeaders();
        state.setRawResponseHeaders(response.headers().toMultimap());
        state.joinResponseHeaders();

        ResponseBody responseBody = response.body();
        if (null != responseBody && responseBody.contentType() != null) {
            final String contentType = responseBody.contentType().toString();
            state.setContentType(contentType);
            if (contentType != null) {
                Pattern re = Pattern.compile(Agent.responseMimeRegx());
                Matcher m = re.matcher(contentType);
                try {
                    // find() accepts a match anywhere in the header, so parameters such as charset
                    // need not be covered by the pattern.
                    if (m.find()) {
                        // The source buffers the body up to the limit; the clone copies it without
                        // consuming it, leaving the body readable for the caller.
                        responseBody.source().request(Agent.getResponseBodyLimit());
                        Buffer buffer = responseBody.source().buffer().clone();
                        byte[] resBytes = buffer.readByteArray();
                        // For example, with a limit of 1024, a 3000-byte buffer is cut to its
                        // first 1024 bytes.
                        if (resBytes.length > Agent.getResponseBodyLimit()) {
                            resBytes = Arrays.copyOfRange(resBytes, 0, Agent.getResponseBodyLimit());
                        }
                        String encodedResBody = Base64.encodeToString(resBytes, Base64.DEFAULT);
                        state.setBytesReceived(resBytes.length);
                        state.setResponseData(encodedResBody);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Fields must be set before end(). A null result is not sent.
        TransactionData transactionData = state.end();
        if (transactionData != null) {
            sendData(transactionData);
        }
        return response;
    }
}
