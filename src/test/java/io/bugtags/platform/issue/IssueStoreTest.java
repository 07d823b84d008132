/*
 * Checks which stored issues IssueStore hands back for sending. The test writes issue JSON files
 * straight into the store's folder, each with a chosen upload status. It then installs a JobSender
 * that records jobs instead of sending them. After each resend call, drain waits for the store's
 * background work and indexes what was sent by uuid. resendError must pick only the status-2 file,
 * reset its status to 0, drop an image whose file is missing and delete an unreadable file;
 * resendAll must then send the three well-formed issues, each with status 0.
 */
package io.bugtags.platform.issue;

import io.bugtags.boost.Async;
import io.bugtags.boost.IoUtils;
import io.bugtags.platform.harvest.Issue;
import io.bugtags.platform.issue.pipeline.JobAssigner;
import io.bugtags.platform.issue.pipeline.JobSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** IssueStore: a connectivity change resends only failed issues (status 2), a start resends every stored one. */
@RunWith(RobolectricTestRunner.class)
public class IssueStoreTest {
    /**
     * Synchronized because the store's sender runs on the Async thread, while this thread reads
     * and clears the list in drain.
     */
    private final List<Issue> sent = Collections.synchronizedList(new ArrayList<Issue>());

    @Test
    public void resendErrorTakesFailedIssuesAndResendAllTakesEvery() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "issues");
        IssueStore store = new IssueStore(dir.getPath());
        store.setJobSender(new JobSender() {
            @Override
            public void send(JobAssigner jobAssigner) {
                // The store's jobs are the Issue objects it read from disk, so the cast gives back
                // each reloaded issue.
                sent.add((Issue) jobAssigner);
            }
        });
        write(dir, "pending", 0, "");
        // Status 2 marks a failed upload. Its image points at gone.jpg, which is never created, so
        // the store has to drop the image when it reloads the issue.
        write(dir, "failed", 2, ",\"image\":{\"url\":\"\",\"x-client-image-file-path\":\"" + dir + "/gone.jpg\",\"tags\":[]}");
        // Status 1 and the status 0 above must both be skipped by resendError, but resendAll later
        // picks them up.
        write(dir, "progress", 1, "");
        // A file that is not JSON checks that an unreadable entry is deleted rather than resent.
        IoUtils.writeFile("not json", new File(dir, "broken").getPath());

        store.resendError();
        TreeMap<String, Issue> byUuid = drain();
        // TreeMap keeps keys sorted, so keySet prints as an ordered list; here it holds only the
        // status-2 issue.
        assertEquals("[failed]", byUuid.keySet().toString());
        assertEquals(0, byUuid.get("failed").getStatus());
        assertNull("image whose file is gone is dropped", byUuid.get("failed").getImage());
        assertFalse("unreadable file removed", new File(dir, "broken").exists());
        assertTrue(new File(dir, "pending").exists());

        // resendAll ignores status, so the three files left after the broken one was deleted are
        // all sent.
        store.resendAll();
        byUuid = drain();
        assertEquals("[failed, pending, progress]", byUuid.keySet().toString());
        for (Issue issue : byUuid.values()) {
            assertEquals(0, issue.getStatus());
        }
    }

    private static void write(File dir, String uuid, int status, String image) throws Exception {
        // The image argument is either empty or a fragment that starts with a comma, so it splices
        // in after the log field. The store-file and upload-status fields link the issue to its
        // file and to its state.
        IoUtils.writeFile("{\"env\":{\"app\":{},\"device\":{}},\"uuid\":\"" + uuid + "\",\"type\":4,\"log\":{}" + image
                + ",\"x-client-issue-store-file\":\"" + dir + "/" + uuid + "\",\"x-client-issue-upload-status\":" + status + "}",
                new File(dir, uuid).getPath());
    }

    /** Waits for the store's task on the Async thread and gives what it sent, by uuid. */
    private TreeMap<String, Issue> drain() throws Exception {
        // This latch task is queued behind the store's resend task, so it opens once that task has
        // run, given that Async runs its tasks one after another.
        final CountDownLatch done = new CountDownLatch(1);
        Async.run(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        TreeMap<String, Issue> byUuid = new TreeMap<String, Issue>();
        for (Issue issue : sent) {
            // (?s) lets .* span newlines, and the greedy prefix lands on the last uuid field; for
            // example, ...\"uuid\":\"failed\"... gives failed.
            byUuid.put(issue.assemble().replaceAll("(?s).*\"uuid\":\"([^\"]*)\".*", "$1"), issue);
        }
        // Cleared so that the next drain sees only what the following resend sent.
        sent.clear();
        return byUuid;
    }
}
