/*
 * Drives the SDK's sign-in flows end to end under Robolectric, with sign-in switched on. A test
 * reaches the login screen by going back to the example app, tapping the floating bubble and
 * picking a menu item. It then fills the form and lets the host run until a toast, a token or a
 * backend log line shows the outcome. The state the helpers share is narrow. `front` is the app
 * activity that is resumed again before each bubble tap. `closed` records finished SDK screens
 * that have already been paused. Backend.log() is read from a saved index so that a check sees
 * only the requests made after a given step.
 */
package io.bugtags;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import io.bugtags.boost.JsonData;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.example.ExampleActivity;
import io.bugtags.example.Host;
import io.bugtags.library.BugtagsOptions;
import io.bugtags.platform.api.ApiDef;
import io.bugtags.platform.biz.GlobalVar;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.ui.R;
import io.bugtags.ui.Ui;
import io.bugtags.ui.fab.FabMenu;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in from the bubble, quick sign-in and the signed-in menu, with demo-app-key (anon 0). */
public class SignInTest extends BugtagsTestCase {
    /**
     * Indexes passed to FabMenu.getItem: 0 is the report item and 1 is the avatar item, which is
     * an ImageView that shows the user's picture once signed in.
     */
    private static final int REPORT = 0, AVATAR = 1;
    /**
     * Controller of the example activity; item pauses and resumes it so that the app is the
     * resumed screen again after SDK screens finish.
     */
    private ActivityController<ExampleActivity> front;
    /**
     * Finished SDK activities that item has already paused; Set.add returns false for one already
     * present, so callActivityOnPause runs at most once per activity.
     */
    private final Set<Activity> closed = new HashSet<Activity>();

    /**
     * Sign-in has to be enabled here; StartOptionsTest shows the avatar item invisible when it is
     * off.
     */
    @Override
    protected BugtagsOptions options() {
        return new BugtagsOptions.Builder().enableUserSignIn(true).build();
    }

    /**
     * Runs before each test: grants the permissions, fully sets up the example activity, then
     * drains pending host work so that the bubble's window exists before any tap.
     */
    @Before
    public void openApp() {
        // The app holds these already, so the SDK screen asks for no permission (an implicit
        // intent that Host cannot build).
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start and resume.
        front = Robolectric.buildActivity(ExampleActivity.class).setup();
        host.run();
    }

    /**
     * After one sign-in, the token must be non-empty, the profile must be loaded, and the token
     * must be stored under app key and email. The avatar must also have been fetched and shown on
     * the bubble.
     */
    @Test
    public void signInFromTheAvatarItem() throws Exception {
        String token = signIn("alice@example.com", "alice-pass");
        assertFalse(token.isEmpty());
        assertEquals("Alice", GlobalVar.getsInstance().getUser().optString("nickname"));
        // signin_logs holds an object keyed by app key, whose value maps each email to its token;
        // quick sign-in lists these entries.
        JsonData logs = JsonData.create(Ui.getSecureDiskStorage().get("signin_logs"));
        assertEquals(token, logs.optJson(APP_KEY).optString("alice@example.com"));
        assertTrue("avatar on the bubble", host.runUntil(avatarShown(true), 20000));
        // Scanning from 0 covers the whole backend log, so the avatar request may have come at any
        // point since the test began.
        assertTrue(logged("GET /avatars/alice@", 0));
    }

    /**
     * Works through the login errors in order: blank email, blank password, then a wrong password
     * that reveals the captcha row. Once the image has loaded, an empty captcha gets its own
     * message and the correct code gets past the captcha to the password check. A wrong code is
     * refused as a wrong captcha.
     */
    @Test
    public void loginErrorsAreToldAndTheCaptchaIsShownAndSent() throws Exception {
        Activity login = openLogin(REPORT);
        // An email made only of a space counts as no email, so the password "x" is never judged.
        assertEquals("Enter your email", submit(login, " ", "x", null));
        assertEquals("Enter your password", submit(login, "someone@example.com", " ", null));
        // nanoTime makes the address unique, so the backend holds no earlier failures for it; the
        // submit with the correct code is then logged as failure 2.
        String email = "fail-" + System.nanoTime() + "@example.com";
        View captchaView = login.findViewById(R.id.captchaView);
        // The captcha row stays hidden until a login has failed.
        assertEquals(View.GONE, captchaView.getVisibility());
        assertEquals("wrong email or password", submit(login, email, "wrong", null));
        assertEquals(View.VISIBLE, captchaView.getVisibility());
        final ImageView image = (ImageView) login.findViewById(R.id.captchaImage);
        // Waits for both the bitmap in the view and the code that the backend logged when it
        // served the image.
        assertTrue("captcha image loaded", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return loaded(image) && lastCaptchaCode() != null;
            }
        }, 20000));
        assertEquals("Enter the captcha", submit(login, email, "wrong", ""));
        // Log size before the submit, so the check after it sees only lines written by that
        // request.
        int at = Backend.log().size();
        assertEquals("wrong email or password", submit(login, email, "wrong", lastCaptchaCode()));
        assertTrue("captcha accepted", logged(email + " failure 2", at));
        // A wrong code keeps the captcha row visible and yields no token.
        assertEquals("wrong captcha", submit(login, email, "wrong", "nope"));
        assertEquals(View.VISIBLE, captchaView.getVisibility());
        // An empty token means that none of these submits signed in.
        assertEquals("", SdkConfig.getAccessToken());
    }

    /**
     * Two sign-ins leave two entries in signin_logs, and the token is cleared after each so the
     * user is signed out. Quick sign-in then lists both, deletes bob's entry after a long press
     * and confirmation, and signs alice back in with her kept token by a single tap.
     */
    @Test
    public void quickSignInListsSignsInAndDeletes() throws Exception {
        String aliceToken = signIn("alice@example.com", "alice-pass");
        SdkConfig.setAccessToken("", app); // signed out again (logging out is the menu test's)
        signIn("bob@example.com", "bob-pass");
        SdkConfig.setAccessToken("", app);
        Activity login = openLogin(AVATAR);
        View quick = login.findViewById(R.id.quickSignIn);
        assertEquals(View.VISIBLE, quick.getVisibility());
        quick.performClick();
        ListView list = (ListView) login.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // Row order is not assumed; bob's row is found by reading the email in row 0.
        int bob = "bob@example.com".equals(name(list, 0)) ? 0 : 1;
        // Calls the long-click listener directly, with the row index as both position and id and
        // no view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, bob, bob);
        // Confirms the delete dialog; click also idles the main looper so that the list update
        // lands before the count is read.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("alice@example.com", name(list, 0));
        assertFalse(Ui.getSecureDiskStorage().get("signin_logs").contains("bob@example.com"));
        // Taps row 0 through a freshly built row view; the login screen finishing is the sign-in's
        // result.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(host.runUntil(finished(login), 20000));
        assertEquals(aliceToken, SdkConfig.getAccessToken());
        // The profile arrives after the token is set, so it is waited for on its own.
        assertTrue(host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return "Alice".equals(GlobalVar.getsInstance().getUser().optString("nickname"));
            }
        }, 20000));
    }

    /**
     * Once signed in, the avatar item opens a dialog whose positive button starts a view intent
     * for the user's page on the backend. Reopening it, the neutral button leads to a confirm
     * dialog that logs out. That clears the token, posts init again, reloads members, resets the
     * avatar, empties the user and empties the cached passport response.
     */
    @Test
    public void signedInMenuOpensMyIssuesAndLogsOut() throws Exception {
        signIn("alice@example.com", "alice-pass");
        assertTrue(host.runUntil(avatarShown(true), 20000));
        item(AVATAR).performClick();
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity returns the intent that the shadow application recorded, without
        // launching anything.
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Backend.url() + "/my/alice", browse.getDataString());

        item(AVATAR).performClick();
        idle();
        click(AlertDialog.BUTTON_NEUTRAL);
        // Index taken before the logout is confirmed, so the reload checks see only the requests
        // it causes.
        final int at = Backend.log().size();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", SdkConfig.getAccessToken());
        assertTrue("init and members reloaded, avatar reset", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() throws Exception {
                return logged("POST /api/stat/init", at) && logged("GET /api/members/", at)
                        && avatarShown(false).holds() && GlobalVar.getsInstance().getUser().length() == 0;
            }
        }, 20000));
        // A one-element array lets the anonymous callback hand its result out to the poll below.
        final JsonData[] passport = new JsonData[1];
        CachedHttp.loadCache(ApiDef.PASSPORT.cacheKey(), new CachedHttp.CacheLoadedCallback() {
            @Override
            public void onCacheLoaded(JsonData jsonData) {
                passport[0] = jsonData;
            }
        });
        // Polls for up to 5 seconds for the cache callback; its return value is not asserted.
        host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return passport[0] != null;
            }
        }, 5000);
        // An empty JsonData means that logging out dropped the cached login response.
        assertEquals("cached login dropped", 0, passport[0].length());
    }

    /** Signs in through the avatar item's login screen and returns the kept token. */
    private String signIn(String email, String password) throws Exception {
        Activity login = openLogin(AVATAR);
        // The toast text is the success signal; the token is read only after the screen closes.
        assertEquals("Logged in", submit(login, email, password, null));
        assertTrue("login screen closed", host.runUntil(finished(login), 20000));
        return SdkConfig.getAccessToken();
    }

    /** Back in the app, taps the bubble, clicks the menu item and returns the login screen. */
    private Activity openLogin(int index) throws Exception {
        // The new screen is taken at index `before`, which is where it lands when appended to the
        // list of activities already started.
        int before = host.activities.size();
        View item = item(index);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        // Lets the started activity be created before the count is checked.
        host.run();
        assertEquals("login opened", before + 1, host.activities.size());
        Activity login = host.activities.get(before);
        // The username field confirms that the login layout is the one shown.
        assertNotNull(login.findViewById(R.id.usernameText));
        return login;
    }

    /** Fills the form, taps Log in and returns the toast that tells the outcome. */
    private String submit(Activity login, String email, String password, String captcha) throws Exception {
        ((EditText) login.findViewById(R.id.usernameText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        // Null leaves the captcha field as it is, while "" empties it.
        if (captcha != null) {
            ((EditText) login.findViewById(R.id.captchaText)).setText(captcha);
        }
        // The wait ends at the first new toast, and the next check demands exactly one, so a tap
        // that shows two toasts fails.
        final int count = ShadowToast.shownToastCount();
        login.findViewById(R.id.finishButton).performClick();
        assertTrue(host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.shownToastCount() > count;
            }
        }, 20000));
        assertEquals(count + 1, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Returns to the app (the finished SDK screens are paused), opens the bubble's menu, gives an item. */
    private View item(int index) {
        // Pauses each finished SDK screen once through the instrumentation, then pauses and
        // resumes `front` so that the example activity is the resumed one again before the bubble
        // is looked for.
        for (Activity activity : host.activities) {
            if (activity.isFinishing() && closed.add(activity)) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            }
        }
        front.pause().resume();
        host.run();
        // The last window containing fabButton is kept; if none has it, `bubble` stays null and
        // the visibility check throws.
        View bubble = null;
        for (View view : windows()) {
            if (view.findViewById(R.id.fabButton) != null) {
                bubble = view;
            }
        }
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // Down and up at the same moment and the same point (5,5) form a tap with no movement; the
        // next check shows that it opened the menu.
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("menu open", View.VISIBLE, menu().getVisibility());
        return menu().getItem(index);
    }

    /**
     * Throws AssertionError when no bubble menu window exists, so a Condition that calls it fails
     * the test instead of returning false.
     */
    private FabMenu menu() {
        for (View view : windows()) {
            if (view instanceof FabMenu) {
                return (FabMenu) view;
            }
        }
        throw new AssertionError("no bubble menu");
    }

    /**
     * Views added through the window manager, as recorded by Robolectric's shadow; the bubble and
     * its menu live there, not in an activity layout.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The avatar item shows a loaded picture (true) or the default user drawable (false). */
    private Host.Condition avatarShown(final boolean loaded) {
        // Re-reads the avatar on every poll; a null drawable never holds, whichever state is asked
        // for.
        return new Host.Condition() {
            @Override
            public boolean holds() {
                ImageView avatar = (ImageView) menu().getItem(AVATAR);
                return avatar.getDrawable() != null && loaded(avatar) == loaded;
            }
        };
    }

    /** ImageLoader first sets a null bitmap; a loaded picture has one and is not the default image. */
    private static boolean loaded(ImageView image) {
        // The resource-id check uses the shadow's record, so a bitmap decoded from the default
        // user drawable does not count as loaded.
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.btg_btn_user;
    }

    /**
     * Holds once finish() has been called on the activity.
     */
    private static Host.Condition finished(final Activity activity) {
        return new Host.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * Builds a fresh row from the adapter, so it works whether or not the ListView has laid out
     * its children.
     */
    private static String name(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.usernameText)).getText().toString();
    }

    /**
     * Acts on the latest dialog shown, then idles so that its effects, such as a follow-up dialog,
     * happen before the next step.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Runs every task already due on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only from index `from` to the end; when `from` equals the size, the range is empty
     * and the result is false.
     */
    private static boolean logged(String text, int from) {
        List<String> log = Backend.log();
        for (String line : log.subList(from, log.size())) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last matching line wins; the code is the four characters just before " for _t ". For
     * example, "image/png captcha k7Qz for _t 9" gives "k7Qz", and the i >= 4 check keeps the
     * substring start from going negative.
     */
    private static String lastCaptchaCode() {
        String code = null;
        for (String line : Backend.log()) {
            int i = line.indexOf(" for _t ");
            if (line.contains("image/png captcha ") && i >= 4) {
                code = line.substring(i - 4, i);
            }
        }
        return code;
    }
}
