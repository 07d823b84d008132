/*
 * Base for pipeline jobs. Each job keeps the JobAssigner it was built for, runs through doIt, and
 * reports back through OnJobFinishedListener.
 */
package io.bugtags.platform.issue.pipeline;

public abstract class Job {

    /**
     * Set from outside through setCancelled. IssueImageUploadJob checks it before sending;
     * IssueCreateJob does not.
     */
    private boolean cancelled;

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    boolean isCancelled() {
        return cancelled;
    }

    public interface OnJobStartListener {
        void onJobStart(Job job);
    }

    public interface OnJobFinishedListener {
        void onJobDone(Job job);

        void onJobFailed(Job job);
    }

    Job(JobAssigner assigner) {
        mAssigner = assigner;
    }

    public abstract void doIt(OnJobFinishedListener jobFinishedListener);

    private JobAssigner mAssigner;

    public JobAssigner getAssigner() {
        return mAssigner;
    }
}
