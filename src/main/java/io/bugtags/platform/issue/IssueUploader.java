/*
 * Queues JobAssigners and runs their jobs, acting both as the JobSender that accepts issues and as
 * the finish listener that jobs report to. send appends an assigner and starts the head of the
 * queue. A finished image upload job moves the same assigner on to its next job, while a finished
 * create job or any failure moves on to the next queued assigner. Start and finish events go to
 * optional listeners, and onIssueSent fires after each create job that succeeds.
 */
package io.bugtags.platform.issue;

import io.bugtags.boost.KLog;
import io.bugtags.platform.PlatformConfiguration;
import io.bugtags.platform.issue.pipeline.IssueCreateJob;
import io.bugtags.platform.issue.pipeline.IssueImageUploadJob;
import io.bugtags.platform.issue.pipeline.Job;
import io.bugtags.platform.issue.pipeline.JobAssigner;
import io.bugtags.platform.issue.pipeline.JobSender;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Description: Issue处理器 - 内部负责实际的提交到服务器、Issue状态管理及Job的调配
 */
public class IssueUploader implements Job.OnJobFinishedListener, JobSender {
    private PlatformConfiguration platformConfiguration;

    /**
     * The deque is unbounded, so putLast does not wait for space; its InterruptedException is only
     * printed.
     */
    private BlockingDeque<JobAssigner> mIssues = new LinkedBlockingDeque<>();

    private OnIssueSentListener onIssueSentListener;

    public interface OnIssueSentListener {
        void onIssueSent();
    }

    public void setOnIssueSentListener(OnIssueSentListener onIssueSentListener) {
        this.onIssueSentListener = onIssueSentListener;
    }

    private Job.OnJobFinishedListener mOnJobFinishedListener;

    public void setOnJobFinishedListener(Job.OnJobFinishedListener onJobFinishedListener) {
        mOnJobFinishedListener = onJobFinishedListener;
    }

    private Job.OnJobStartListener mOnJobStartListener;

    public void setOnJobStartListener(Job.OnJobStartListener onJobStartListener) {
        mOnJobStartListener = onJobStartListener;
    }

    public IssueUploader(PlatformConfiguration platformConfiguration) {
        this.platformConfiguration = platformConfiguration;
    }

    @Override
    public void send(JobAssigner issue) {
        // With networking disabled in the configuration the assigner is dropped, not queued.
        if (!platformConfiguration.isNetworkEnabled()) {
            KLog.w("Network not enable in build.gradle!");
            return;
        }
        KLog.i("In send: ", issue);
        try {
            mIssues.putLast(issue);
            nextAssigner();
        } catch (InterruptedException e) { // 处理下InterruptException异常终端的情况
            e.printStackTrace();
        }

    }

    @Override
    public void onJobDone(Job job) {
        KLog.i("In onJobDone: ", job);
        // Job types other than these two get no handling here, and no next job or assigner is
        // started for them.
        if (job instanceof IssueImageUploadJob) {
            JobAssigner assigner = job.getAssigner();
            assigner.jobDone(job);
            if (mOnJobFinishedListener != null) {
                mOnJobFinishedListener.onJobDone(job);
            }
            // Stays on the same assigner, so its next job starts without going back to the queue.
            nextJob(assigner);

        } else if (job instanceof IssueCreateJob) {
            job.getAssigner().jobDone(job);
            if (onIssueSentListener != null) {
                onIssueSentListener.onIssueSent();
            }
            if (mOnJobFinishedListener != null) {
                mOnJobFinishedListener.onJobDone(job);
            }
            nextAssigner();
        }
    }

    @Override
    public void onJobFailed(Job job) {
        // The failed assigner is not queued again; the uploader moves on to the next queued one.
        if (job instanceof IssueImageUploadJob || job instanceof IssueCreateJob) {
            JobAssigner assigner = job.getAssigner();
            assigner.jobFailed(job);
        }
        if (mOnJobFinishedListener != null) {
            mOnJobFinishedListener.onJobFailed(job);
        }
        nextAssigner();
    }

    private void nextAssigner() {
        KLog.i("In nextAssigner");
        JobAssigner assigner = mIssues.pollFirst();
        if (assigner != null) {
            nextJob(assigner);
        }
    }

    /**
     * When the assigner has no next job, nothing starts, and the queue waits for the next send or
     * job callback.
     */
    private void nextJob(JobAssigner assigner) {
        Job job = assigner.nextJob();
        KLog.v("In nextJob: ", job);

        if (job != null) {
            assigner.jobStart(job);
            if (mOnJobStartListener != null) {
                mOnJobStartListener.onJobStart(job);
            }
            // The uploader passes itself to the job, so completion comes back to onJobDone or
            // onJobFailed.
            job.doIt(this);
        }

    }
}
