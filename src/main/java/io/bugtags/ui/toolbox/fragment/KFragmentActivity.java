package io.bugtags.ui.toolbox.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Hosts a stack of KFragments in getFragmentContainerId(). A push adds the new fragment over the
 * current top (which stays visible, unless hideCovered is true); a pop removes the top and tells
 * the one below. The fragment at depth i carries the tag TAG_PREFIX + i, so the stack is rebuilt
 * from the FragmentManager when the activity is recreated.
 */
public abstract class KFragmentActivity extends Activity {
    private static final String TAG_PREFIX = "k_fragment_stack_";

    private final ArrayList<KFragment> stack = new ArrayList<>();
    /**
     * Above zero while a fragment's onInit runs, i.e. inside the FragmentManager's own work, where
     * executePendingTransactions must not be called again. Otherwise push and pop execute their
     * transaction at once.
     */
    int initDepth;

    public abstract int getFragmentContainerId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stack.clear();
        if (savedInstanceState != null) {
            // super.onCreate has restored the fragments; pick them up by depth.
            FragmentManager fm = getFragmentManager();
            for (int i = 0; ; i++) {
                Fragment fragment = fm.findFragmentByTag(TAG_PREFIX + i);
                if (!(fragment instanceof KFragment)) {
                    break;
                }
                stack.add((KFragment) fragment);
            }
        }
    }

    /**
     * Creates cls through its public no-argument constructor and adds it on top of the stack.
     * hideCovered true hides the covered fragment (a full page); false leaves it visible under the new
     * one (an overlay). The covered fragment gets onCovered.
     */
    public void pushFragmentToPushStack(Class<? extends KFragment> cls, Bundle data, boolean hideCovered, int requestCode) {
        KFragment fragment;
        try {
            fragment = cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("cannot create fragment " + cls.getName(), e);
        }
        Bundle args = new Bundle();
        args.putBundle(KFragment.ARG_DATA, data);
        args.putInt(KFragment.ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);

        KFragment covered = getTopFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(getFragmentContainerId(), fragment, TAG_PREFIX + stack.size());
        if (covered != null && hideCovered) {
            transaction.hide(covered);
        }
        transaction.commit();
        stack.add(fragment);

        // The covered fragment hears of it before the new one starts.
        if (covered != null) {
            covered.onCovered(LifeCyclePacket.create(covered, fragment, data, requestCode, hideCovered));
        }
        // Inside onInit the FragmentManager is already executing and adds it right after.
        if (initDepth == 0) {
            fm.executePendingTransactions();
        }
    }

    public void popTopFragment() {
        popTopFragment(null);
    }

    /**
     * Removes the top fragment, then passes packet to the new top's onUnveiled, or to onStackEmpty
     * when none is left. The removal is executed first, so the popped fragment's onPause runs
     * before onUnveiled.
     */
    public void popTopFragment(LifeCyclePacket packet) {
        if (stack.isEmpty()) {
            return;
        }
        KFragment top = stack.remove(stack.size() - 1);
        KFragment newTop = getTopFragment();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(top);
        if (newTop != null && newTop.isHidden()) {
            transaction.show(newTop);
        }
        transaction.commit();
        // Inside onInit the FragmentManager is already executing; the removal then runs as soon as
        // it is done.
        if (initDepth == 0) {
            fm.executePendingTransactions();
        }

        if (newTop != null) {
            newTop.onUnveiled(packet);
        } else {
            onStackEmpty(packet);
        }
    }

    /**
     * Called when the last fragment has been popped. packet is the one it passed, or null.
     */
    public void onStackEmpty(LifeCyclePacket packet) {
    }

    /**
     * The top fragment decides: true pops it, false swallows Back. With an empty stack Back acts
     * as usual.
     */
    @Override
    public void onBackPressed() {
        KFragment top = getTopFragment();
        if (top == null) {
            super.onBackPressed();
            return;
        }
        if (top.onBackPressed()) {
            popTopFragment();
        }
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void hideKeyboardForCurrentFocus() {
        View focus = getCurrentFocus();
        if (focus == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private KFragment getTopFragment() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }
}
