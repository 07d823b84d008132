/*
 * Builds an Issue with every part filled, writes it to a file with serialize and reads it back
 * with deserialize. The env holds captured device state, set coordinates and options; the log
 * holds console lines, steps, and crash and thread logs; the image carries two tags. The check
 * compares the JSON that assemble gives for both issues, with the keys only BugtagsOptions has
 * removed, and also compares the status.
 */
package io.bugtags.platform.harvest;

import android.content.Context;

import io.bugtags.boost.DisplayCompat;
import io.bugtags.library.BugtagsOptions;
import io.bugtags.platform.harvest.log.CrashLog;
import io.bugtags.platform.harvest.log.ThreadLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An issue stored on disk reads back whole: env, log (with crash and thread logs) and tagged image. */
@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    @Test
    public void storedIssueReadsBackWithEnvLogAndImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DisplayCompat.calculate(context);
        Environment env = new Environment(context, 2, new BugtagsOptions.Builder().versionName("9.8").versionCode(98)
                .trackingNetworkURLFilter(".*example.*").build());
        env.captureState(context);
        env.getDevice().setLatitude(31.2);
        env.getDevice().setLongitude(121.5);
        Log log = new Log();
        log.captureState("console line", "btg line", "step line", "{\"k\":\"v\"}", "[\"net\"]");
        IllegalStateException e = new IllegalStateException("round trip");
        log.setCrashLog(new CrashLog(e, Thread.currentThread().getId(), 1));
        log.setThreadLog(new ThreadLog().build(Thread.currentThread().getId(), e));
        Image image = new Image();
        image.setFilePath("/shots/1.jpg");
        image.setTags(new ArrayList<Tag>(Arrays.asList(
                new Tag().des("first").type(Tag.TYPE_BUG).priority(Tag.PRIORITY_MAJOR).assignee("2").dir(Tag.DIR_RIGHT).px(10).py(20),
                new Tag().des("second").assignee("").px(30).py(40))));
        File file = new File(context.getCacheDir(), "issue-round-trip");
        Issue issue = new Issue().setUuid("android_round_trip").setType(3).setSubType(1).setDes("des")
                .setSdkVersion("2.0.1").setEnv(env).setLog(log);
        issue.setImage(image);
        issue.setFilePath(file.getAbsolutePath());
        issue.setStatus(2);
        issue.serialize();

        Issue back = new Issue().deserialize(file);
        String text = issue.assemble();
        // The assembled text must hold the crash message, the longitude, the version name and a
        // tag description, so the JSON being compared really contains those parts.
        assertTrue(text.contains("round trip") && text.contains("121.5") && text.contains("9.8") && text.contains("first"));
        // the start options read back as PlatformOptions, without BugtagsOptions' own keys
        assertEquals(withoutBugtagsOptions(text), withoutBugtagsOptions(back.assemble()));
        assertEquals(2, back.getStatus());
    }

    private static String withoutBugtagsOptions(String issueJson) {
        // Removes the first enableUserSignIn pair, together with trackingNetworkURLFilter and its
        // value when that pair follows directly. For example,
        // ,"enableUserSignIn":false,"trackingNetworkURLFilter":".*example.*" is removed whole.
        return issueJson.replaceFirst(",\"enableUserSignIn\":\\w+(,\"trackingNetworkURLFilter\":\"[^\"]*\")?", "");
    }
}
