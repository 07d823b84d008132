/*
 * Checks what UserStep records. The test feeds taps, activity events and fragment events to it
 * directly, then compares the lines get() returns, with their first two fields cut off.
 */
package io.bugtags.platform.harvest.log;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import io.bugtags.platform.biz.TouchDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The rules that user steps rest on. */
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {

    /**
     * A marker only: screens that implement TouchDelegate.Ignorable have their taps dropped.
     */
    public static class IgnoredActivity extends Activity implements TouchDelegate.Ignorable {
    }

    public static class IgnoredFragment extends Fragment implements TouchDelegate.Ignorable {
    }

    private static String[] stepsWithoutTime(UserStep steps) {
        String[] lines = steps.get().split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Keeps what follows the second space, which drops the two leading fields of each
            // line.
            lines[i] = lines[i].substring(lines[i].indexOf(' ', lines[i].indexOf(' ') + 1) + 1);
        }
        return lines;
    }

    @Test
    public void userStepDropsTapsWithoutActivityOnTheBubbleAndOnIgnorableScreens() {
        UserStep steps = new UserStep();
        Activity plain = Robolectric.buildActivity(Activity.class).get();
        Activity ignored = Robolectric.buildActivity(IgnoredActivity.class).get();
        View view = new View(plain);
        View named = new View(plain);
        named.setId(android.R.id.text1);
        View unknown = new View(plain);
        unknown.setId(0x7f0fffff);
        View bubble = new View(plain);
        bubble.setTag("X-COM-BUGTAGS-FAB-VIEW-TAG");

        // A tap before any activity has resumed is not recorded.
        steps.onTap(view);
        steps.onActivityResumed(plain);
        // A view with the bubble's tag is not recorded.
        steps.onTap(bubble);
        steps.onTap(view);
        steps.onTap(named);
        steps.onTap(unknown);
        // Taps while an Ignorable activity is resumed are dropped, as are that activity's resume
        // and pause and the Ignorable fragment's events.
        steps.onActivityResumed(ignored);
        steps.onTap(view);
        steps.onActivityPaused(ignored);
        steps.onFragmentResumed(new IgnoredFragment());
        steps.onFragmentPaused(new IgnoredFragment());

        String env = Activity.class.getName();
        // A view without an id shows resource ID=-1, an android id shows its entry name, and an id
        // with no resource name shows its number.
        assertEquals(Arrays.asList(env + ": onResumed",
                env + ": Event:(click) ViewId:(resource ID=-1) Type:(android.view.View)",
                env + ": Event:(click) ViewId:(text1) Type:(android.view.View)",
                env + ": Event:(click) ViewId:(resource ID=" + 0x7f0fffff + ") Type:(android.view.View)",
                "@bugtags"), Arrays.asList(stepsWithoutTime(steps)));

        steps.clear();
        assertEquals("", steps.get());
    }
}
