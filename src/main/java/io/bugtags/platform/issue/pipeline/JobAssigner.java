/*
 * Source of jobs: it hands out the next Job and hears when each one starts, finishes or fails.
 */
package io.bugtags.platform.issue.pipeline;

public interface JobAssigner {
    Job nextJob();

    void jobStart(Job job);

    void jobDone(Job job);

    void jobFailed(Job job);
}
