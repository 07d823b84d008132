package io.bugtags.ui.toolbox.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment of the KFragmentActivity stack. It inflates getLayoutId() and hands the root to
 * onInit. The data and request code it was pushed with are kept in its arguments, so they come
 * back when the activity is recreated.
 */
public abstract class KFragment extends Fragment {
    static final String ARG_DATA = "k_fragment_data";
    static final String ARG_REQUEST_CODE = "k_fragment_request_code";

    /**
     * The host stack, set on attach. It is kept after detach, so late callbacks can still show a
     * toast.
     */
    protected KFragmentActivity helper;
    /**
     * The Bundle given to push, or null.
     */
    protected Bundle data;
    /**
     * The request code given to push.
     */
    protected int requestCode;

    protected abstract int getLayoutId();

    /**
     * Called once the layout is inflated. savedInstanceState is null on first creation. It may push
     * or pop fragments.
     */
    protected abstract void onInit(ViewGroup root, Bundle savedInstanceState);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        helper = (KFragmentActivity) activity;
        Bundle args = getArguments();
        if (args != null) {
            data = args.getBundle(ARG_DATA);
            if (data != null) {
                // Parcelables in the data (e.g. a Tag) must be read with the app's class loader.
                data.setClassLoader(getClass().getClassLoader());
            }
            requestCode = args.getInt(ARG_REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        // Fragments are added on top of each other, so an overlay must not let taps through to the
        // fragment below.
        root.setClickable(true);
        helper.initDepth++;
        try {
            onInit(root, savedInstanceState);
        } finally {
            helper.initDepth--;
        }
        return root;
    }

    /**
     * Called when another fragment has just been pushed over this one.
     */
    public void onCovered(LifeCyclePacket packet) {
    }

    /**
     * Called when this fragment has become the top again after a pop. The packet is the one the
     * popped fragment passed, or null.
     */
    public void onUnveiled(LifeCyclePacket packet) {
    }

    /**
     * Asked on Back while this fragment is the top. true lets the stack pop it, false swallows
     * Back.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * The host activity, or null once detached.
     */
    @Override
    public Activity getContext() {
        return getActivity();
    }
}
