/*
 * Uploads one screenshot Image of an Issue as a multipart "file" part tagged with type "snapshot",
 * and keeps the server's reply on the job for the caller to read. On ret 0 the returned data key
 * is stored and can be read through getUrl. A non-zero ret is stored for getErrorCode. The
 * listener gets onJobDone only when a non-empty key was obtained, and onJobFailed for every other
 * reply or transport error.
 */
package io.bugtags.platform.issue.pipeline;

import android.text.TextUtils;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.KLog;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.cachedhttp.MultipartRequest;
import io.bugtags.khttp.DefaultRetryPolicy;
import io.bugtags.khttp.KHttpError;
import io.bugtags.khttp.Response;
import io.bugtags.platform.api.ApiDef;
import io.bugtags.platform.biz.Consts;
import io.bugtags.platform.harvest.Image;
import io.bugtags.platform.harvest.Issue;

import java.io.File;

public class IssueImageUploadJob extends Job {
    /**
     * Server key of the uploaded file; it stays null until a reply with ret 0 supplies one.
     */
    private String mUrl;
    private Image mImage;
    /**
     * Holds the ret of a rejecting reply. It stays 0 after success or after a reply that has no
     * "ret".
     */
    private int mErrorCode;

    public IssueImageUploadJob(Issue issue, Image image) {
        super(issue);
        mImage = image;
    }

    @Override public void doIt(final OnJobFinishedListener onJobFinishedListener) {
        // A cancelled job returns without sending anything and without calling the listener, so
        // neither onJobDone nor onJobFailed fires for it.
        if (isCancelled()) {
            return;
        }

        MultipartRequest request = new MultipartRequest(ApiDef.FILE_UPLOAD.method(), ApiDef.FILE_UPLOAD.url(),
            new Response.Listener<JsonData>() {
                @Override public void onResponse(JsonData response) {
                    KLog.v("MultipartRequest Succeed: ", response);
                    if (response.has("ret")) {
                        if (response.optInt("ret") == 0) {
                            JsonData data = response.optJson("data");
                            mUrl = data.optString("key");
                        } else {
                            mErrorCode = response.optInt("ret");
                        }
                    }

                    // Success is judged by the stored key, not by ret alone. A reply with ret 0
                    // but an empty or missing "key" still fails the job.
                    if (!TextUtils.isEmpty(mUrl)) {
                        onJobFinishedListener.onJobDone(IssueImageUploadJob.this);
                    } else {
                        if (response.optString("msg").length() > 0) {
                            KLog.e("Bugtags Init Error! ", response.optString("msg"));
                        } else {
                            KLog.e("Bugtags Init Error! Empty Data!");
                        }
                        onJobFinishedListener.onJobFailed(IssueImageUploadJob.this);
                    }
                }
            }, new Response.ErrorListener() {
            @Override public void onErrorResponse(KHttpError error) {
                KLog.e("IssueImageUpload Error: ", error);
                onJobFinishedListener.onJobFailed(IssueImageUploadJob.this);
            }
        });
        // A 60 000 ms timeout, twice the one used to create the issue.
        request.setRetryPolicy(new DefaultRetryPolicy(Consts.REQUEST_TIMEOUT_HEAVY_UPLOAD_MILLIS, 0, 1));
        request.addString("type", "snapshot");
        // The file path comes from the Image passed to the constructor.
        request.addFile("file", new File(mImage.getFilePath()));
        CachedHttp.dispatch(request);
    }

    public String getUrl() {
        return mUrl;
    }

    public Image getImage() {
        return mImage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
