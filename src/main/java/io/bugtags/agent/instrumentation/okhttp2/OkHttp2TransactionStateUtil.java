package io.bugtags.agent.instrumentation.okhttp2;

import android.util.Base64;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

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

import okio.Buffer;

public class OkHttp2TransactionStateUtil extends TransactionStateUtil {
    private static final AgentLog log = AgentLogManager.getAgentLog();

    /**
     * Records the request's URL, method, headers and Base64-encoded body on the transaction state.
     */
    public static void inspectAndInstrument(TransactionState state, Request request) {
        inspectAndInstrument(state, request.urlString(), request.method());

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

        // Stays 0 if the body is null, because the resulting exception is caught below. OkHttp
        // reports -1 when the length is unknown, and that value is passed on unchanged.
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
                    if (m.find()) {
                        // Buffers the body up to the limit, then clones those bytes without
                        // consuming them, so the caller can still read the whole body.
                        responseBody.source().request(Agent.getResponseBodyLimit());
                        Buffer buffer = responseBody.source().buffer().clone();
                        byte[] resBytes = buffer.readByteArray();
                        // With a limit of 1024 and 3000 buffered bytes, the first 1024 are kept
                        // and bytesReceived becomes 1024.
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

        // Every field is recorded before end(). A null result means nothing is sent.
        TransactionData transactionData = state.end();
        if (transactionData != null) {
            sendData(transactionData);
        }
        return response;
    }
}
