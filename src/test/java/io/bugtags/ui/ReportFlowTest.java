/*
 * Drives the SDK's reporting UI end to end inside ExampleActivity. The bubble and its menu are
 * found among the window manager's overlay views by their view tag and are touched with synthetic
 * MotionEvents. Time moves only through step, which runs the paused main looper for a given span,
 * feeds started service intents to the host's service one by one and launches a started report
 * activity. until repeats step with real sleeps so that background threads can finish. Reports and
 * feedback reach Backend, whose issues and files the tests search for the values entered on
 * screen.
 */
package io.bugtags.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.seismic.ShakeDetector;

import io.bugtags.Backend;
import io.bugtags.BugtagsTestCase;
import io.bugtags.agent.instrumentation.TransactionState;
import io.bugtags.agent.instrumentation.okhttp3.OkHttp3TransactionStateUtil;
import io.bugtags.boost.Async;
import io.bugtags.boost.JsonData;
import io.bugtags.example.ExampleActivity;
import io.bugtags.example.Host;
import io.bugtags.library.Bugtags;
import io.bugtags.library.BugtagsOptions;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.ui.fab.FabMenu;
import io.bugtags.ui.view.HorizontalListView;
import io.bugtags.ui.view.tag.TagCloudView;
import io.bugtags.ui.view.tag.TagView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bubble, the report screen with its tags, the restart of the logs and capture plus, driven as
 * a user does: taps on the overlay windows, the tag cloud and the fragments' buttons.
 */
public class ReportFlowTest extends BugtagsTestCase {
    /**
     * Set up before each test, so the SDK's bubble has a resumed activity to attach to.
     */
    private ActivityController<ExampleActivity> appScreen;
    /**
     * Starts false in each test, since JUnit makes a new instance per test. step sets it once the
     * bubble's progress bar is seen visible, and it then stays true.
     */
    private boolean progressShown;

    @Override
    protected BugtagsOptions options() {
        // Capture plus is on so that a new screenshot in the media store starts a report, as the
        // last test checks.
        return new BugtagsOptions.Builder().enableCapturePlus(true).build();
    }

    @Before
    public void openApp() throws Exception {
        // The tags' ripple animations never end: with frames run at once the looper never idles.
        ShadowChoreographer.setPaused(true);
        // Granted before the activity is built, so checks made while it sets up already see these
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Reports of this app are not anonymous: a signed-in user (the backend checks no token on reports).
        SdkConfig.setAccessToken("ui-token", app);
        // setup() takes the activity through create, start and resume; step(50) then runs the work
        // those calls posted.
        appScreen = Robolectric.buildActivity(ExampleActivity.class).setup();
        step(50);
    }

    @Test
    public void invocationEventsShowHideAndOpenTheBubble() throws Exception {
        assertEquals(Bugtags.BTGInvocationEventBubble, Bugtags.currentInvocationEvent());
        assertEquals(View.VISIBLE, fab().getVisibility());
        // Pausing the app's only activity hides the bubble.
        appScreen.pause();
        step(20);
        assertEquals(View.GONE, fab().getVisibility());

        // With event None, resuming the activity does not bring the bubble back.
        Bugtags.setInvocationEvent(Bugtags.BTGInvocationEventNone);
        appScreen.resume();
        step(20);
        assertEquals(Bugtags.BTGInvocationEventNone, Bugtags.currentInvocationEvent());
        assertEquals(View.GONE, fab().getVisibility());

        // In shake mode the bubble stays hidden until a shake. The current event object is the
        // ShakeDetector listener, so calling hearShake directly acts as a shake and shows both the
        // bubble and its menu.
        Bugtags.setInvocationEvent(Bugtags.BTGInvocationEventShake);
        step(20);
        assertEquals(Bugtags.BTGInvocationEventShake, Bugtags.currentInvocationEvent());
        assertEquals(View.GONE, fab().getVisibility());
        ((ShakeDetector.Listener) currentEvent()).hearShake();
        step(20);
        assertEquals(View.VISIBLE, fab().getVisibility());
        assertEquals(View.VISIBLE, menu().getVisibility());

        // invoke opens the report screen straight away. Its intent carries the screenshot's path,
        // which must hold a non-empty file, and the shake mode stays in force afterwards.
        Bugtags.invoke();
        Activity report = awaitReport();
        assertTrue(new File(report.getIntent().getStringExtra("file_path")).length() > 0);
        assertEquals(Bugtags.BTGInvocationEventShake, Bugtags.currentInvocationEvent());
    }

    @Test
    public void reportWithATagIsPublishedFromTheBubble() throws Exception {
        Activity report = openReport();
        // A tap on empty space in the cloud opens the tag editor at that point.
        tap(cloud(report), 100, 120);
        step(20);
        ((EditText) report.findViewById(R.id.desText)).setText("ui-report-tag");
        click(report, R.id.typeView);
        // The picker opened by priorityView is expected to give priority 3 in the stored tag
        // through its fourth child.
        click(report, R.id.priorityView);
        ((ViewGroup) report.findViewById(R.id.pickerLayout)).getChildAt(3).performClick();
        click(report, R.id.assigneeView);
        step(20);
        HorizontalListView members = (HorizontalListView) report.findViewById(R.id.assigneeListView);
        // performItemClick needs the child view, its position and its id; position 1 must map to
        // the member whose id is "2" in the stored tag.
        members.performItemClick(members.getChildAt(1), 1, 1);
        // Finishing the editor returns to the report and shows the bubble again; its first menu
        // item then sends the report.
        click(report, R.id.finishButton);
        step(20);
        assertEquals(View.VISIBLE, fab().getVisibility());

        tapBubble();
        menu().getItem(0).performClick();
        JsonData issue = awaitIssue("ui-report-tag");
        assertEquals(1, issue.optInt("type"));
        String url = issue.optJson("image").optString("url");
        // The image url must point under /files/. The loop below also needs a stored file with the
        // url's last name and non-empty content.
        assertTrue(url, url.contains("/files/"));
        JsonData tag = issue.optJson("image").optJson("tags").optJson(0);
        assertEquals("ui-report-tag", tag.optString("des"));
        assertEquals(2, tag.optInt("type"));
        assertEquals(3, tag.optInt("priority"));
        assertEquals("2", tag.optString("assignee"));
        boolean stored = false;
        // The |= keeps stored true once any file matches.
        for (File file : Backend.files()) {
            stored |= url.endsWith("/" + file.getName()) && file.length() > 0;
        }
        assertTrue("image stored: " + url, stored);
        // progressShown was sampled in step while the send commands were being fed to the service.
        assertTrue("progress on the bubble while sending", progressShown);
        assertTrue(report.isFinishing());
    }

    @Test
    public void tagsAreEditedFlippedMovedDeletedAndAtMostThree() throws Exception {
        Activity report = openReport();
        // addTag returns the newest tag view, which is last in the cloud's list.
        TagView tag = addTag(report, 150, 200, "ui");
        int dir = tag.getDir();
        // A tap on the tag's centre flips its direction; with dir 0 or 1, 1 - dir is the other
        // side.
        tap(cloud(report), tag.getLeft() + tag.getWidth() / 2, tag.getTop() + tag.getHeight() / 2);
        step(20);
        assertEquals(1 - dir, tag.getDir());

        int left = tag.getLeft();
        int top = tag.getTop();
        // Dragging from a point inside the tag moves it by the same offset, (30, 40) here.
        drag(cloud(report), left + 5, top + 5, 30, 40);
        step(20);
        assertEquals(left + 30, tag.getLeft());
        assertEquals(top + 40, tag.getTop());

        // The positive button of the tag's menu reopens the editor, filled with that tag's
        // description.
        tagMenu(tag, DialogInterface.BUTTON_POSITIVE);
        EditText des = (EditText) report.findViewById(R.id.desText);
        assertEquals("ui", des.getText().toString());
        des.setText("ui-edited");
        click(report, R.id.finishButton);
        step(20);
        assertEquals("ui-edited", tag.getData().getDes());
        assertEquals("ui-edited", tag.getTextView().getText().toString());

        // The negative button closes the menu without a change, and the bubble shows again.
        tagMenu(tag, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, fab().getVisibility());

        // With three tags in the cloud, a fourth tap only shows a toast and opens no editor, so
        // desText is absent.
        addTag(report, 60, 60, "ui-b");
        addTag(report, 60, 300, "ui-c");
        tap(cloud(report), 250, 400);
        step(20);
        assertEquals("At most 3 tags", ShadowToast.getTextOfLatestToast());
        assertNull(report.findViewById(R.id.desText));

        // The neutral button deletes the long-pressed tag and leaves the other two.
        tagMenu(tag, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, cloud(report).getTagViews().size());
        assertFalse(cloud(report).getTagViews().contains(tag));
        assertEquals(View.VISIBLE, fab().getVisibility());
    }

    @Test
    public void cancelOrBackAsksToDiscardTheReport() throws Exception {
        Activity report = openReport();
        File shot = new File(report.getIntent().getStringExtra("file_path"));
        // Back asks first, and the dialog's negative button keeps the report open.
        report.onBackPressed();
        step(20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        step(20);
        assertFalse(report.isFinishing());

        // The bubble's second item asks the same question. Confirming with the positive button
        // finishes the report, deletes its screenshot and resets the first item to the report
        // icon.
        tapBubble();
        menu().getItem(1).performClick();
        step(20);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step(20);
        assertTrue(report.isFinishing());
        assertFalse(shot.exists());
        assertEquals(R.drawable.btg_btn_report, shadowOf(((ImageView) menu().getItem(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void restartLogClearsEveryLog() throws Exception {
        // Fills each log the SDK keeps: its own log, user data, user steps from the activity, the
        // console and a network call passed through the OkHttp3 instrumentation.
        Bugtags.log("ui-btg-before");
        Bugtags.setUserData("ui-key", "ui-value");
        Log.w("ReportFlowTest", "ui-console-before");
        Request request = new Request.Builder().url("http://ui.example/before").build();
        TransactionState state = new TransactionState();
        OkHttp3TransactionStateUtil.inspectAndInstrument(state, request);
        OkHttp3TransactionStateUtil.inspectAndInstrumentResponse(state, new Response.Builder().request(request)
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null, "ui")).build());

        tapBubble();
        // A long press on the report item asks to restart logging, and the positive button
        // confirms it.
        menu().getItem(0).performLongClick();
        step(20);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step(20);
        // Feedback sent after the restart must contain none of the earlier entries, and the
        // activity's name must be gone from the user steps as well.
        Bugtags.sendFeedback("ui-after-restart");
        JsonData log = awaitIssue("ui-after-restart").optJson("log");
        assertFalse(log.optString("btg_log").contains("ui-btg-before"));
        assertFalse(log.optString("user_data").contains("ui-key"));
        assertFalse(log.optString("user_step").contains("ExampleActivity"));
        assertFalse(log.optString("console_log").contains("ui-console-before"));
        assertFalse(log.optString("network_log").contains("ui.example"));
    }

    @Test
    public void capturePlusScreenshotStartsAReportWithIt() throws Exception {
        // The content is a known byte string so that the report's copy can be compared byte for
        // byte.
        File shot = new File(app.getCacheDir(), "Pictures/Screenshots/Screenshot_ui.png");
        shot.getParentFile().mkdirs();
        byte[] bytes = "ui-capture-plus".getBytes("UTF-8");
        Files.write(shot.toPath(), bytes);
        MediaProvider.path = shot.getPath();
        // Registering the provider under the media authority lets the SDK's image-store query
        // reach MediaProvider; notifyChange then tells observers of the image URI that something
        // changed.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        File copy = new File(awaitReport().getIntent().getStringExtra("file_path"));
        // The report works on a copy of the screenshot, not on the file itself, and the copy has
        // the same bytes.
        assertFalse(copy.equals(shot));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    /** The system's image store holding one fresh screenshot. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because the provider instance is created by the framework; it must be set before
         * buildContentProvider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // DATE_ADDED is counted in seconds, hence the division of the millisecond clock by
            // 1000.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED});
            cursor.addRow(new Object[]{path, System.currentTimeMillis() / 1000});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Bubble, report item, then the guide's OK (shown the first time). */
    private Activity openReport() throws Exception {
        tapBubble();
        menu().getItem(0).performClick();
        Activity report = awaitReport();
        click(report, R.id.okButton);
        step(20);
        return report;
    }

    private TagView addTag(Activity report, int x, int y, String des) throws Exception {
        TagCloudView cloud = cloud(report);
        tap(cloud, x, y);
        step(20);
        ((EditText) report.findViewById(R.id.desText)).setText(des);
        click(report, R.id.finishButton);
        step(20);
        return cloud.getTagViews().get(cloud.getTagViews().size() - 1);
    }

    /** Long press on the tag, released 10 px away (the next tap must still count), then a button of its menu. */
    private void tagMenu(TagView tag, int button) throws Exception {
        TagCloudView cloud = (TagCloudView) tag.getParent();
        int x = tag.getLeft() + tag.getWidth() / 2;
        int y = tag.getTop() + tag.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t. The 1400 ms step between them runs past the system
        // long-press timeout, so the tag's menu opens.
        cloud.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        step(1400);
        cloud.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 10, y, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        step(20);
    }

    private void tapBubble() throws Exception {
        tap(fab(), 5, 5);
        // The 400 ms step lets the menu open before one of its items is clicked.
        step(400);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static TagCloudView cloud(Activity report) {
        return (TagCloudView) report.findViewById(R.id.tagCloudView);
    }

    private static void tap(View view, int x, int y) {
        // A tap is a drag with no offset: down and up at the same point, and no move event.
        drag(view, x, y, 0, 0);
    }

    private static void drag(View view, int x, int y, int dx, int dy) {
        // SystemClock follows the looper clock that step advances, so t is the current test time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private View fab() {
        // The bubble is the RelativeLayout among the tagged overlay views; the menu is the FabMenu
        // carrying the same tag.
        return window(RelativeLayout.class);
    }

    private FabMenu menu() {
        return (FabMenu) window(FabMenu.class);
    }

    private View window(Class<?> cls) {
        View found = null;
        // Every view added to the window manager is checked, and the last match in the list is
        // kept; null comes back if none matches.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (cls.isInstance(view) && "X-COM-BUGTAGS-FAB-VIEW-TAG".equals(view.getTag())) {
                found = view;
            }
        }
        return found;
    }

    private Object currentEvent() throws Exception {
        // currentInvocationEvent is private in ServiceDelegate, so reflection reads the object
        // behind the current invocation mode.
        Field field = ServiceDelegate.class.getDeclaredField("currentInvocationEvent");
        field.setAccessible(true);
        return field.get(host.service.serviceDelegate);
    }

    private Activity awaitReport() throws Exception {
        // The count taken before waiting tells which entry of host.activities is the new report
        // screen.
        final int before = host.activities.size();
        assertTrue("report screen opened", until(new Host.Condition() {
            @Override
            public boolean holds() {
                return host.activities.size() > before;
            }
        }));
        // The extra 400 ms lets the new screen settle before a test uses it.
        step(400);
        return host.activities.get(before);
    }

    private JsonData awaitIssue(final String marker) throws Exception {
        // The result of until is not checked here, because the assertNotNull below fails with the
        // marker in its message.
        until(new Host.Condition() {
            @Override
            public boolean holds() throws Exception {
                return Backend.issueContaining(marker) != null;
            }
        });
        JsonData issue = Backend.issueContaining(marker);
        assertNotNull("issue with " + marker, issue);
        return issue;
    }

    private boolean until(Host.Condition condition) throws Exception {
        // At most 500 rounds of 20 ms looper time plus 20 ms of real sleep, about 10 s of wall
        // time. The last check gives the answer even when the loop ran out.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            step(20);
            Thread.sleep(20);
        }
        return condition.holds();
    }

    /**
     * Lets ms of clock time pass on the main looper, feeds the service its commands one at a time
     * (noting whether the bubble's progress bar showed) and has the host launch what was started.
     */
    private void step(long ms) throws Exception {
        // idleFor runs every main-looper task due within ms while moving the clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent intent;
        // Robolectric only records started services, so each intent is passed to the host's
        // service by hand, in the order it was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            host.service.onStartCommand(intent, 0, 0);
            progressShown |= fab().findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
        }
        intent = shadowOf(app).peekNextStartedActivity();
        if (intent != null) {
            launch(intent.getStringExtra("file_path"));
        }
    }

    /**
     * Robolectric leaves SDK 35's ImageDecoder.nCreate(FileDescriptor, long, boolean, Source)
     * unshadowed, so ImageView.setImageURI of an existing file throws: the screenshot is moved
     * aside while the report screen inflates, and the SDK's Async thread waits meanwhile.
     */
    private void launch(String path) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Async.run(new Runnable() {
            @Override
            public void run() {
                try {
                    done.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        // String.valueOf turns a missing path into the file name "null"; that rename then fails,
        // and nothing is moved back later.
        File shot = new File(String.valueOf(path));
        File aside = new File(path + ".aside");
        boolean moved = shot.renameTo(aside);
        try {
            host.run();
        } finally {
            // Renamed back only if the first rename worked, so the report still finds its
            // screenshot afterwards.
            if (moved) {
                aside.renameTo(shot);
            }
            // Counting down in finally frees the Async thread even when host.run throws, so later
            // Async work is not blocked.
            done.countDown();
        }
    }
}
