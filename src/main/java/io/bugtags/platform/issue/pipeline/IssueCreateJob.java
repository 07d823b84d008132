/*
 * Sends one issue to the issue-creation endpoint and reports the result to the finished listener
 * passed to doIt. The job's assigner also serves as the Issue, and its assembled text goes out as
 * the "issue" form field. A reply with ret 0 marks the job done. Four rejection codes fail the job
 * and remove the issue. Any other reply, or a transport error, only fails the job.
 */
package io.bugtags.platform.issue.pipeline;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.KLog;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.cachedhttp.JsonDataRequest;
import io.bugtags.khttp.DefaultRetryPolicy;
import io.bugtags.khttp.KHttpError;
import io.bugtags.khttp.Response;
import io.bugtags.platform.api.ApiDef;
import io.bugtags.platform.biz.Consts;
import io.bugtags.platform.harvest.Issue;

public class IssueCreateJob extends Job {

    public IssueCreateJob(JobAssigner jobAssigner) {
        super(jobAssigner);
    }

    @Override public void doIt(final OnJobFinishedListener onJobFinishedListener) {
        // The cast requires the assigner given to the constructor to be an Issue; any other
        // JobAssigner throws ClassCastException here.
        final Issue issue = (Issue) getAssigner();
        JsonDataRequest request = new JsonDataRequest(ApiDef.ISSUES.method(), ApiDef.ISSUES.url(), new Response.Listener<JsonData>() {
            @Override public void onResponse(JsonData response) {
                KLog.v("In onResponse: ", response);
                // A body without "ret" gives no code to sort by, so it is handled like a transport
                // error and only fails the job.
                if (response.has("ret")) {
                    int ret = response.optInt("ret");
                    if (ret == 0) {
                        onJobFinishedListener.onJobDone(IssueCreateJob.this);
                    } else if (ret == Consts.ERROR_CREATE_REPEAT
                        || ret == Consts.ERROR_CREATE_POSITION
                        || ret == Consts.ERROR_RESP_APP_NOT_FOUND
                        || ret == Consts.ERROR_RESP_APP_NOT_MATCH) {
                        // The server rejected this issue for good, so it is dropped instead of retried
                        onJobFinishedListener.onJobFailed(IssueCreateJob.this);
                        // The listener is told of the failure before issue.remove() runs.
                        KLog.e("ERROR_CREATE_REPEAT Remove: call ", onJobFinishedListener);
                        issue.remove();
                    } else {
                        // Any other code is a failure too; the issue is kept for a resend.
                        onJobFinishedListener.onJobFailed(IssueCreateJob.this);
                    }
                } else {
                    KLog.e("IssueCreate Error! ");
                    onJobFinishedListener.onJobFailed(IssueCreateJob.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(KHttpError error) {
                KLog.e("IssueCreate Error: ", error);
                onJobFinishedListener.onJobFailed(IssueCreateJob.this);
            }
        });
        request.addString("issue", issue.assemble());
        // 30 * 1000 is 30 000 ms, the time allowed for this request.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1));
        // doIt returns once the request is dispatched, and the result reaches the listener only
        // through the two callbacks above.
        CachedHttp.dispatch(request);
    }
}
