/*
 * Records user activity as `Step` entries: taps, plus resume and pause of activities and
 * fragments. Each new step is stored in a queue created with capacity 1000, and its one-line text
 * is sent to the dispatcher at once. `get` and `dispatchAll` instead render the full history. Taps
 * are attributed to the activity last resumed. Steps from objects implementing
 * `TouchDelegate.Ignorable` are skipped, except an ignorable activity's resume, which is recorded
 * as a bugtags step.
 */
package io.bugtags.platform.harvest.log;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import io.bugtags.boost.CircularQueue;
import io.bugtags.platform.biz.Consts;
import io.bugtags.platform.biz.TouchDelegate;
import io.bugtags.ui.toolbox.lifecycleCallback.IActivityCallback;
import io.bugtags.ui.toolbox.lifecycleCallback.IFragmentCallback;

import java.lang.ref.WeakReference;

public class UserStep implements ILogCollector, TouchDelegate.Tapper,
IActivityCallback, IFragmentCallback {

    /**
     * Every add, clear and iteration synchronizes on this queue itself.
     */
    private final CircularQueue<Step> steps;
    private ILogDispatcher logDispatcher;
    /**
     * Held weakly so that recording does not keep the activity alive. It is set only in
     * `onActivityResumed`.
     */
    private WeakReference<Activity> topActivity;

    public UserStep() {
        steps = new CircularQueue<Step>(1000);
    }

    public void setLogDispatcher(ILogDispatcher logDispatcher) {
        this.logDispatcher = logDispatcher;
    }

    @Override
    public int type() {
        return ILogCollector.BTGLogTypeUserStep;
    }

    @Override
    public void clear() {
        clearSteps();
    }

    @Override
    public String get() {
        return getStepString();
    }

    @Override
    public void dispatchAll() {
        if (this.logDispatcher != null) {
            this.logDispatcher.onLogDispatch(this, getStepString());
        }
    }

    @Override
    public void onTap(View tapView) {
        // Taps are dropped before any resume, after the activity is collected, and while the top
        // activity is ignorable. They are also dropped when the view is tagged `FAB_VIEW_TAG`.
        if (topActivity == null || topActivity.get() == null) return;
        // `tapView` is statically a `View`, so the `View` overload runs: a view is checked only by
        // its tag, never for `Ignorable`.
        if (shouldEscape(topActivity.get()) || shouldEscape(tapView)) return;

        Activity activity = topActivity.get();
        
        Step step = new Step();
        step.time(System.currentTimeMillis());
        step.type("tap").event("click").envObject(activity.getClass().getName());
        // With a null view, no target is set, so `compose` prints " View" in place of an id.
        if (tapView != null) {
            String viewId = "@null";
            try {
                // A positive id resolves to its resource entry name, for example "btn_ok". An id
                // of 0 or below, such as -1, becomes "resource ID=-1". A failed lookup falls back
                // to the same numeric form.
                if (tapView.getId() > 0) {
                    viewId = activity.getResources().getResourceEntryName(tapView.getId());
                } else {
                    viewId = String.format("resource ID=%d", tapView.getId());
                }
            } catch (Exception e) {
                try {
                    viewId = String.format("resource ID=%d", tapView.getId());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            step.targetObject(viewId).targetType(tapView.getClass().getName());
        }
        addSteps(step);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String envObject = activity.getClass().getName();
        // Paused ignorable activities are not recorded at all.
        if (shouldEscape(activity)) {
            return;
        }

        Step step = new Step();
        step.type("pause").envObject(envObject).time(System.currentTimeMillis());
        addSteps(step);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The top activity is updated before the escape check, so an ignorable activity also
        // becomes the top, and `onTap` then drops taps while it is shown.
        topActivity = new WeakReference<Activity>(activity);
        String envObject = activity.getClass().getName();
        String type = "resume";
        if (shouldEscape(activity)) {
            // An ignorable activity's resume is logged as "@bugtags", and `compose` prints only
            // that text after the time.
            envObject = "@bugtags";
            type = "bugtags";
        }

        Step step = new Step();
        step.type(type).envObject(envObject).time(System.currentTimeMillis());
        addSteps(step);
    }

    /**
     * Objects are checked for the `Ignorable` marker interface. Views go to the overload below,
     * which checks their tag.
     */
    private boolean shouldEscape(Object holder) {
        if (holder instanceof TouchDelegate.Ignorable) {
            return true;
        }
        return false;
    }
    private boolean shouldEscape(View view) {
        if (view == null) return false;
        Object tag = view.getTag();
        if (tag != null && Consts.FAB_VIEW_TAG.equals(tag)) {
            return true;
        }
        return false;
    }

    private void clearSteps() {
        synchronized (steps) {
            steps.clear();
        }
    }

    private void addSteps(Step step) {
        synchronized (steps) {
            steps.add(step);
        }
        // Dispatch runs after the queue lock is released, so a slow dispatcher does not block
        // other step updates.
        dispatchOne(step);
    }

    /**
     * One step is composed into its own line, with no trailing newline, and sent immediately. The
     * method is protected, so subclasses can change how single steps are sent.
     */
    protected void dispatchOne(Step step) {
        if (this.logDispatcher == null) return;
        StringBuilder log = new StringBuilder();
        step.compose(log);
        this.logDispatcher.onLogDispatch(this, log.toString());
    }
    private String getStepString() {
        String stepString;
        synchronized (steps) {
            StringBuilder appender = new StringBuilder();
            for (Step aStep : steps) {
                aStep.compose(appender);
                // Each step line ends with "\n", unlike `BugtagsLog.get`, so three steps give
                // three newlines, and an empty queue gives "".
                appender.append("\n");
            }
            stepString = appender.toString();
        }
        return stepString;
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        String envObject = fragment.getClass().getName();
        String type = "resume";
        // An ignorable fragment's resume is dropped, unlike an activity's, which is logged as a
        // bugtags step.
        if (shouldEscape(fragment)) {
            return;
        }

        Step step = new Step();
        step.type(type).envObject(envObject).time(System.currentTimeMillis());
        addSteps(step);
    }

    @Override
    public void onFragmentPaused(Fragment fragment) {
        String envObject = fragment.getClass().getName();
        if (shouldEscape(fragment)) {
            return;
        }
        Step step = new Step();
        step.type("pause").envObject(envObject).time(System.currentTimeMillis());
        addSteps(step);
    }
}
