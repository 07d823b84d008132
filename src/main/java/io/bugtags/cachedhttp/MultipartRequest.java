/*
 * Cached request that sends a multipart form body made of text fields, files and streams, and
 * parses the response text into JsonData. Parts are gathered in a builder that is turned into the
 * final body only when the request is given to a queue. So every part must be added before
 * dispatch, and the body and header methods need that step to have run.
 */
package io.bugtags.cachedhttp;

import io.bugtags.boost.JsonData;
import com.squareup.mimecraft.Multipart;
import com.squareup.mimecraft.Part;
import io.bugtags.khttp.Request;
import io.bugtags.khttp.RequestQueue;
import io.bugtags.khttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class MultipartRequest extends CachedStringRequest<JsonData> {

    private Multipart.Builder mBuilder = new Multipart.Builder().type(Multipart.Type.FORM);
    private Multipart mMultipart;

    public MultipartRequest(int method, String url, Response.Listener<JsonData> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void addString(String key, String value) {
        mBuilder.addPart(new Part.Builder()
                .contentDisposition("form-data; name=\"" + key + "\";")
                .contentType("text/plain")
                .body(value)
                .build());
    }

    public void addFile(String key, File file) {
        addFile(key, file, null);
    }

    public void addFile(String key, File file, String contentType) {
        // A missing or empty type becomes application/octet-stream. The file extension then wins
        // over any type given, e.g. "shot.jpeg" passed with "text/plain" is sent as image/jpeg.
        if (contentType == null || contentType.equals("")) {
            contentType = "application/octet-stream";
        }
        if (file.getName().endsWith(".png")) {
            contentType = "image/png";
        }
        if (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg")) {
            contentType = "image/jpeg";
        }

        String fmt = "form-data; name=\"%s\"; filename=\"%s\"";
        mBuilder.addPart(new Part.Builder()
                        .contentDisposition(String.format(fmt, key, file.getName()))
                        .contentType(contentType)
                        .body(file)
                        .build()
        );
    }

    public void addFile(String key, InputStream file, String contentType) {
        // The form file name is the key plus an extension taken from the type, e.g. key "img" with
        // "image/png" gives "img.png"; other types keep the bare key. contentType must not be
        // null, since contains is called on it.
        String fileName = key;
        if (contentType.contains("png")) {
            fileName = fileName + ".png";
        } else if (contentType.contains("jpeg")) {
            fileName = fileName + ".jpg";
        }
        String fmt = "form-data; name=\"%s\"; filename=\"%s\"";
        Part part = new Part.Builder()
                .contentDisposition(String.format(fmt, key, fileName))
                .contentType(contentType)
                .body(file)
                .build();
        mBuilder.addPart(part);
    }

    private void buildMultipart() {
        mMultipart = mBuilder.build();
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Freezes the parts added so far. Parts added after this point are not sent.
        buildMultipart();
        return super.setRequestQueue(requestQueue);
    }

    @Override
    public byte[] getBody() {
        // Writes the whole body into memory, so large files are fully buffered here.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            mMultipart.writeBodyTo(outputStream);
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // A part that cannot be read fails the request instead of sending a broken body.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Merges the multipart headers into the shared map, then drops Content-Type, because
        // getBodyContentType supplies it and it would otherwise be sent twice.
        mHeaders.putAll(mMultipart.getHeaders());
        mHeaders.remove("Content-Type");
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        // Uses the multipart's own Content-Type, which carries the form type and part boundary
        // that the body was written with.
        return mMultipart.getHeaders().get("Content-Type");
    }

    @Override
    Response<JsonData> onStringParsed(String jsonString) {
        return Response.success(JsonData.create(jsonString));
    }
}
