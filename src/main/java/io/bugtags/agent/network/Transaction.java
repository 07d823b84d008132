package io.bugtags.agent.network;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Holds one network transaction. Its JSON text is built once, in the constructor.
 */
public class Transaction {
    /*
    *期望结构
     {
        "url": "", // type：string
        "method": "", // type：string
        "response_statuscode": 0, // type：int
        "response_contentlength": 0, // type：long
        "cache_policy": 0, // type：int
        "request_body": "", // type：string
        "response_data": "", // type：string
        "response_mime": "", // type：string,如application/json
        "duration": 0, // type：long
        "start_time": "", // type：string
        "end_time": "", // type：string
        "request_header": {}, // type：字典
        "response_header": {}, // type：字典
        "request_status": {} // type：字典
    }
    * */
    private String url;
    private String method;
    private int responseStatusCode;
    private long responseContentLength;
    private int cachePolicy;
    private String requestBody;
    private String responseData;
    private String responseMime;
    private long duration;
    private String startTime;
    private String endTime;
    private HashMap<String, String> requestHeader;
    private HashMap<String, String> responseHeader;
    private HashMap<String, String> requestStatus;
    private int errorCode;
    private long requestContentLength;
    /**
     * Set by buildJson or by the String constructor, and never updated after that. If buildJson
     * throws, it stays null.
     */
    private String json;

    public Transaction(String url, String method, int responseStatusCode, long responseContentLength,
      int cachePolicy, String requestBody, String responseData, String responseMime, long duration,
      String startTime, String endTime, HashMap<String, String> requestHeader,
      HashMap<String, String> responseHeader, HashMap<String, String> requestStatus) {
        this.url = url;
        this.method = method;
        this.responseStatusCode = responseStatusCode;
        this.responseContentLength = responseContentLength;
        this.cachePolicy = cachePolicy;
        this.requestBody = requestBody;
        this.responseData = responseData;
        this.responseMime = responseMime;
        this.duration = duration;
        this.startTime = startTime;
        this.endTime = endTime;
        this.requestHeader = requestHeader;
        this.responseHeader = responseHeader;
        this.requestStatus = requestStatus;

        try {
            buildJson();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Key names and order must stay in step with toStream so both outputs have the same shape.
     */
    private void buildJson() throws IOException {
        StringWriter sw = new StringWriter();
        JsonStream stream = new JsonStream(sw);
        stream.beginObject();
        stream.name("url").value(url);
        stream.name("method").value(method);
        stream.name("response_statuscode").value(responseStatusCode);
        stream.name("response_contentlength").value(responseContentLength);
        stream.name("cache_policy").value(cachePolicy);
        stream.name("request_body").value(requestBody);
        stream.name("response_data").value(responseData);
        stream.name("response_mime").value(responseMime);
        stream.name("duration").value(duration);
        stream.name("start_time").value(startTime);
        stream.name("end_time").value(endTime);
        stream.name("request_header").value(requestHeader);
        stream.name("response_header").value(responseHeader);
        stream.name("request_status").value(requestStatus);
        stream.endObject();
        json = sw.toString();
    }

    /**
     * Only the text is kept here; all other fields stay null or 0, so getUrl returns null.
     */
    public Transaction(String json) {
        this.json = json;
    }

    public String jsonString() {
        return json;
    }

    public void toStream(JsonStream stream) throws IOException {
        stream.beginObject();
        stream.name("url").value(url);
        stream.name("method").value(method);
        stream.name("response_statuscode").value(responseStatusCode);
        stream.name("response_contentlength").value(responseContentLength);
        stream.name("cache_policy").value(cachePolicy);
        stream.name("request_body").value(requestBody);
        stream.name("response_data").value(responseData);
        stream.name("response_mime").value(responseMime);
        stream.name("duration").value(duration);
        stream.name("start_time").value(startTime);
        stream.name("end_time").value(endTime);
        stream.name("request_header").value(requestHeader);
        stream.name("response_header").value(responseHeader);
        stream.name("request_status").value(requestStatus);
        stream.endObject();
    }

    /**
     * Fills the fields only. json is left as it was, so jsonString does not reflect what is
     * parsed. A null argument changes nothing.
     */
    public void parse(JsonData jsonData) {
        if (jsonData != null) {
            this.url = jsonData.optString("url");
            this.method = jsonData.optString("method");
            this.responseStatusCode = jsonData.optInt("response_statuscode");
            this.responseContentLength = jsonData.optLong("response_contentlength");
            this.cachePolicy = jsonData.optInt("cache_policy");
            this.requestBody = jsonData.optString("request_body");
            this.responseData = jsonData.optString("response_data");
            this.responseMime = jsonData.optString("response_mime");
            this.duration = jsonData.optLong("duration");
            this.startTime = jsonData.optString("start_time");
            this.endTime = jsonData.optString("end_time");

            this.requestHeader = (HashMap<String, String>) jsonData.optJson("request_header").getRawData();
            this.responseHeader =
              (HashMap<String, String>) jsonData.optJson("response_header").getRawData();
            this.requestStatus =
              (HashMap<String, String>) jsonData.optJson("request_status").getRawData();
        }
    }

    public String getUrl() {
        return url;
    }
}
