/*
 * Takes a JobAssigner and sends the jobs that assigner supplies.
 */
package io.bugtags.platform.issue.pipeline;

public interface JobSender {
    void send(JobAssigner jobAssigner);
}
