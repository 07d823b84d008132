package io.bugtags;

import android.content.Intent;
import android.net.ConnectivityManager;

import io.bugtags.boost.IoUtils;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.KCache;
import io.bugtags.example.Host;
import io.bugtags.library.Bugtags;
import io.bugtags.library.BugtagsCallback;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Feedback, caught exceptions, crashes, logs and user data reach the backend, and the sending rules under them. */
public class IssuesTest extends BugtagsTestCase {

    @Test
    public void feedbackReachesTheBackendBetweenTheCallbacks() throws Exception {
        // Synchronized because the callbacks may run off the test thread.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        Bugtags.setBeforeSendingCallback(new BugtagsCallback() {
            @Override
            public void run() {
                calls.add("before, stored " + stored("feedback-between-callbacks"));
            }
        });
        Bugtags.setAfterSendingCallback(new BugtagsCallback() {
            @Override
            public void run() {
                calls.add("after, stored " + stored("feedback-between-callbacks"));
            }
        });
        Bugtags.log("a line for feedback-between-callbacks");
        Bugtags.sendFeedback("feedback-between-callbacks");
        JsonData issue = issueContaining("feedback-between-callbacks");
        assertEquals(4, issue.optInt("type"));
        // The description is the marker itself, and the line logged before sending shows up in
        // btg_log.
        assertEquals("feedback-between-callbacks", issue.optString("des"));
        assertTrue(issue.optJson("log").optString("btg_log").contains("a line for feedback-between-callbacks"));
        waitFor(calls, 2);
        // The before callback runs while nothing is stored and the after callback runs once the
        // issue is stored, in that order.
        assertEquals(Arrays.asList("before, stored false", "after, stored true"), calls);
    }

    @Test
    public void caughtExceptionIsSentWithCrashAndThreadLogs() throws Exception {
        Bugtags.sendException(new IllegalStateException("caught-exception"));
        JsonData issue = issueContaining("caught-exception");
        assertEquals(3, issue.optInt("type"));
        assertEquals(1, issue.optInt("sub_type"));
        JsonData crash = issue.optJson("log").optJson("crash_log");
        assertEquals("java.lang.IllegalStateException", crash.optString("name"));
        // The stack must name this test method, so the thrown exception's own trace is sent.
        assertTrue(crash.optString("stack").contains("IssuesTest.caughtExceptionIsSentWithCrashAndThreadLogs"));
        assertTrue(issue.optJson("log").optJson("thread_log").length() > 0);
    }

    @Test
    public void uncaughtCrashIsSentOnlyWhileTracked() throws Exception {
        Bugtags.setTrackingCrashes(false);
        // crashOnBackgroundThread joins, so this crash is over before tracking is switched back
        // on.
        crashOnBackgroundThread("crash-while-untracked");
        Bugtags.setTrackingCrashes(true);
        crashOnBackgroundThread("crash-while-tracked");
        JsonData issue = issueContaining("crash-while-tracked");
        assertEquals(3, issue.optInt("type"));
        // Checking has first makes the 0 below a stored sub_type and not a missing one.
        assertTrue(issue.has("sub_type"));
        assertEquals(0, issue.optInt("sub_type"));
        assertEquals("crash-while-tracked", issue.optJson("log").optJson("crash_log").optString("reason"));
        assertTrue(issue.optJson("log").optJson("thread_log").length() > 0);
        // the untracked crash was raised first and built nothing
        assertNull(Backend.issueContaining("crash-while-untracked"));
        // The crash issue must also leave the local issue folder within 20000 ms.
        assertTrue(waitForEmptyIssueDir());
    }

    @Test
    public void logsAndUserDataGoIntoIssuesAndInit() throws Exception {
        Bugtags.log("btg-line-logged");
        // Taken after the log call, so the line's timestamp can be at most this value.
        long logged = System.currentTimeMillis();
        // The 50 ms gap makes a stamp taken when the issue is built later than logged, so that
        // case fails the check below.
        Thread.sleep(50);
        Bugtags.setUserData("user-data-kept", "k1");
        Bugtags.setUserData("user-data-gone", "g1");
        Bugtags.removeUserData("user-data-gone");
        Bugtags.sync();
        Bugtags.sendFeedback("user-data-first");
        JsonData log = issueContaining("user-data-first").optJson("log");
        // Group 1 is the two whitespace-free tokens before ": btg-line-logged", that is the date
        // and the time.
        Matcher stamp = Pattern.compile("(\\S+ \\S+): btg-line-logged").matcher(log.optString("btg_log"));
        assertTrue(log.optString("btg_log"), stamp.find());
        // the line keeps the time it was logged, not the time the issue was built
        assertTrue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).parse(stamp.group(1)).getTime() <= logged);
        // user_data is JSON text inside a string field, so it is parsed a second time.
        JsonData userData = JsonData.create(log.optString("user_data"));
        assertEquals("k1", userData.optString("user-data-kept"));
        assertFalse(userData.has("user-data-gone"));

        Bugtags.removeAllUserData();
        Bugtags.sendFeedback("user-data-second");
        // After removeAllUserData the next issue's user_data parses to an empty object.
        assertEquals(0, JsonData.create(issueContaining("user-data-second").optJson("log").optString("user_data")).length());

        // the backend records each init's user_data in its devices.log
        assertTrue("init carried the user data", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() throws Exception {
                // The file holds one JSON line per init and is read again on each poll; any line
                // with k1 and without the removed key passes.
                for (String line : IoUtils.readFile(new File(Backend.store(), "devices.log").getPath()).split("\n")) {
                    JsonData data = JsonData.create(line).optJson("user_data");
                    if (data.optString("user-data-kept").equals("k1") && !data.has("user-data-gone")) {
                        return true;
                    }
                }
                return false;
            }
        }, 20000));
    }

    @Test
    public void throwingCallbacksStopNoIssue() throws Exception {
        final List<String> afterCalls = Collections.synchronizedList(new ArrayList<String>());
        Bugtags.setBeforeSendingCallback(new BugtagsCallback() {
            @Override
            public void run() {
                // Throws on every send, yet both feedback issues below must still arrive.
                throw new IllegalStateException("before callback fails");
            }
        });
        Bugtags.setAfterSendingCallback(new BugtagsCallback() {
            @Override
            public void run() {
                afterCalls.add("after");
                throw new IllegalStateException("after callback fails");
            }
        });
        Bugtags.sendFeedback("throwing-callbacks-1");
        issueContaining("throwing-callbacks-1");
        Bugtags.sendFeedback("throwing-callbacks-2");
        issueContaining("throwing-callbacks-2");
        // The after callback still runs for both issues, even though it threw the first time.
        waitFor(afterCalls, 2);
    }

    @Test
    public void createdIssueLeavesTheDiskAndARepeatIsDropped() throws Exception {
        Bugtags.sendFeedback("repeat-rule");
        JsonData sent = issueContaining("repeat-rule");
        // A successful upload removes the local issue file.
        assertTrue("ret 0 removes the issue file", waitForEmptyIssueDir());

        // the same issue kept again as failed (status 2); the connectivity broadcast resends it
        String text = sent.toString().replaceAll("(\"x-client-issue-upload-status\"\\s*:\\s*)\\d+", "$12");
        // Writes the changed issue back to the path it recorded as its own store file.
        IoUtils.writeFile(text, sent.optString("x-client-issue-store-file"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("ret 100401 drops the issue file", waitForEmptyIssueDir());
        assertTrue(Backend.log().toString().contains("repeat " + sent.optString("uuid")));
    }

    private static boolean stored(String marker) {
        try {
            return Backend.issueContaining(marker) != null;
        } catch (Exception e) {
            // Wrapped because the callback's run cannot throw the checked IOException.
            throw new IllegalStateException(e);
        }
    }

    private void waitFor(final List<String> calls, final int count) throws Exception {
        assertTrue(calls.toString(), host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                // Uses >= so extra calls do not make the wait fail.
                return calls.size() >= count;
            }
        }, 20000));
    }

    private boolean waitForEmptyIssueDir() throws Exception {
        return host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                String[] names = new File(KCache.getIssueDir()).list();
                // A missing folder (list returns null) counts as empty.
                return names == null || names.length == 0;
            }
        }, 20000);
    }

    private static void crashOnBackgroundThread(final String message) throws InterruptedException {
        Thread thread = new Thread("crash-" + message) {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        };
        thread.start();
        // join makes sure the crash has been raised before the caller moves on.
        thread.join();
    }
}
