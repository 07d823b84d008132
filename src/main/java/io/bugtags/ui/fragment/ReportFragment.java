/*
 * Shows a captured screenshot, lets the user pin up to three tags on it, and publishes the result
 * as an issue. onInit locks the orientation, registers a receiver for the floating button's
 * confirm and cancel broadcasts, and starts building the issue asynchronously; commonTrigger
 * receives the built issue. Publishing and issue building can finish in either order: onPublish
 * stores the tags in mTags and sends only if mIssue exists, otherwise commonTrigger sends once the
 * issue arrives, and if the issue arrives first it starts uploading the image early. Adding and
 * editing tags go through TagEditFragment, whose result comes back in onUnveiled; mLastPoint and
 * mTagView carry the tapped point or chosen tag across that round trip.
 */
package io.bugtags.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.bugtags.boost.CommonListener;
import io.bugtags.boost.KLog;
import io.bugtags.boost.KPreference;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.platform.harvest.Image;
import io.bugtags.platform.harvest.Issue;
import io.bugtags.platform.harvest.Tag;
import io.bugtags.platform.issue.IssueBuilder;
import io.bugtags.platform.issue.pipeline.IssueImageUploadJob;
import io.bugtags.platform.issue.pipeline.Job;
import io.bugtags.ui.R;
import io.bugtags.ui.Ui;
import io.bugtags.ui.UiConsts;
import io.bugtags.ui.toolbox.SystemUiHelper;
import io.bugtags.ui.toolbox.fragment.LifeCyclePacket;
import com.nineoldandroids.animation.ObjectAnimator;
import io.bugtags.ui.view.tag.TagCloudView;
import io.bugtags.ui.view.tag.TagView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReportFragment extends BaseFragment implements TagCloudView.TagManipulator, CommonListener, Job.OnJobFinishedListener {

    /**
     * Upper bound checked in onCloudClick before a new tag is placed; with three tags already
     * present, a further tap only shows a toast.
     */
    static final int TAG_MAX = 3;
    /**
     * Lower bound checked in onPublish; with zero tags, publishing is refused with a toast.
     */
    static final int TAG_MIN = 1;

    private ImageView mPinImage;
    private String mFilePath;

    private TagCloudView mTagCloudView;
    /**
     * Orientation from the arguments, defaulting to portrait; onInit maps it to a sensor-based
     * portrait or landscape request, so rotation stays within that axis.
     */
    private int mLockOri;
    /**
     * Cloud coordinates of the last tap, kept while TagEditFragment is open so onUnveiled can
     * place the new tag there.
     */
    private Point mLastPoint = new Point();
    /**
     * Priority icon array, loaded on the first added tag and indexed by priority; recycled in
     * onDestroy.
     */
    private TypedArray mPriorityResIds;
    /**
     * Tag picked by the last long click; onUnveiled rewrites it after an edit, and the delete
     * button clears it.
     */
    private TagView mTagView;
    /**
     * Null until commonTrigger receives the issue from IssueBuilder; onPublish uses that to choose
     * between sending now and waiting.
     */
    private Issue mIssue;
    /**
     * Null until the user publishes; commonTrigger checks it to tell whether the user is already
     * waiting to send.
     */
    private ArrayList<Tag> mTags;
    /**
     * System UI visibility from before onInit hid it, restored in onDestroy.
     */
    private int mLastSystemUiVisibility;
    private Image mImage;
    /**
     * Early image upload started when the issue is ready before publish; cancelled in onDestroy.
     */
    private IssueImageUploadJob mIssueImageUploadJob;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.btg_fragment_report;
    }

    @Override
    protected void onInit(ViewGroup rootPanel, Bundle savedInstanceState) {
        // data holds the fragment arguments; without them mFilePath stays null and the fragment
        // removes itself further down.
        if (data != null) {
            mFilePath = data.getString("file_path");
            mLockOri = data.getInt("ori", Configuration.ORIENTATION_PORTRAIT);
        }

        KLog.v("file path :", mFilePath);
        KLog.v("ori :", mLockOri);

        // Any other orientation value leaves the requested orientation unchanged.
        switch (mLockOri) {
            case Configuration.ORIENTATION_PORTRAIT:
                getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }

        // The floating button signals confirm or cancel by broadcast, with action strings from
        // SdkConfig, so sender and receiver use the same names. The receiver is unregistered in
        // onDestroy.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (SdkConfig.getHoverCmdFabConfirm().equals(action)) {
                    onPublish();
                } else if (SdkConfig.getHoverCmdFabCancel().equals(action)) {
                    onDiscard();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(SdkConfig.getHoverCmdFabConfirm());
        filter.addAction(SdkConfig.getHoverCmdFabCancel());
        getContext().registerReceiver(mBroadcastReceiver, filter);

        ImageView capturedImage = (ImageView) rootPanel.findViewById(R.id.capturedImage);
        mTagCloudView = (TagCloudView) rootPanel.findViewById(R.id.tagCloudView);
        mPinImage = (ImageView) rootPanel.findViewById(R.id.pinImage);

        if (mFilePath != null) {
            capturedImage.setImageURI(Uri.fromFile(new File(mFilePath)));

            ObjectAnimator anim = ObjectAnimator.ofFloat(capturedImage, "alpha", 0f, 1f);
            anim.setDuration(500).setInterpolator(new OvershootInterpolator());
            anim.start();

            // mImage exists before buildIssueAsync so commonTrigger can attach it to the issue
            // when the callback arrives.
            mImage = new Image();
            mImage.setFilePath(mFilePath);

            AgentImpl.getImpl().reloadMembersData();
            // The result comes back through commonTrigger, with the Issue as data[0].
            AgentImpl.getImpl().buildIssueAsync(this);
            mTagCloudView.setTagManipulator(this);

            // The current visibility is read before hiding so onDestroy can restore it.
            mLastSystemUiVisibility = SystemUiHelper.getVisibility(getContext());
            SystemUiHelper.hide(getContext());

            // The guide is considered only on a fresh start, not after recreation, and the flag is
            // written before the push, so the guide appears only the first time.
            if (savedInstanceState == null) {
                boolean shown = KPreference.getPreferences(getContext()).getBoolean(
                        UiConsts.KPREFERENCE_KEY_GUIDE_SHOW, false);
                if (!shown) {
                    //first use
                    KPreference.getEditor(getContext()).putBoolean(UiConsts.KPREFERENCE_KEY_GUIDE_SHOW, true).commit();
                    helper.pushFragmentToPushStack(GuideFragment.class, null, false, 0);
                }
            }
        } else {
            KLog.e("file path null!");
            helper.showToast(R.string.btg_global_error);
            // Without an image there is nothing to report, so the fragment pops itself after the
            // error toast.
            helper.popTopFragment();
        }
    }

    /**
     * The cancel broadcast and the back press both lead to the same confirmation dialog.
     */
    private void onDiscard() {
        blockExit();
    }

    /**
     * Copies each tag view's data together with its current anchor position, stores the list in
     * mTags and on the image, then sends at once if the issue is built; otherwise it shows
     * progress and leaves sending to commonTrigger.
     */
    private void onPublish() {
        List<TagView> tagViews = mTagCloudView.getTagViews();
        if (tagViews.size() < TAG_MIN) {
            helper.showToast(R.string.btg_tag_num_min);
            return;
        }
        ArrayList<Tag> tags = new ArrayList<>();
        for (TagView tagView : tagViews) {
            Point pt = tagView.getAnchorPos();
            Tag tag = tagView.getData();
            // The position stored is the view's anchor read at publish time, not a value saved
            // when the tag was added.
            tag.px(pt.x).py(pt.y);
            KLog.v(" tag: " + tag);
            tags.add(tag);
        }
        mTags = tags;
        if (mImage != null) {
            mImage.setTags(mTags);
        }
        if (mIssue != null) {
            //bug data ready
            send();
        } else {
            //bug data not ready
            showProgress(0);
        }
    }

    @Override
    public void onCovered(LifeCyclePacket packet) {
        super.onCovered(packet);
        // Hides the floating button while another fragment, such as the guide or the tag editor,
        // covers this one; onUnveiled shows it again.
        hideFab();
    }

    @Override
    public void commonTrigger(Object trigger, Object... data) {
        if (trigger instanceof IssueBuilder) {
            dismissProgress();
            // data[0] is taken to be the Issue built by IssueBuilder.
            mIssue = (Issue) data[0];
            mIssue.setImage(mImage);
            if (mTags != null) {
                //user click send button
                if (mImage != null) {
                    mImage.setTags(mTags);
                }
                send();
            } else {
                //upload the image in advance
                if (AgentImpl.getImpl().isOkToSend()) {
                    mIssueImageUploadJob = new IssueImageUploadJob(mIssue, mImage);
                    mIssueImageUploadJob.doIt(this);
                }
            }
        }
    }

    /**
     * Resets the floating service, hands the issue to the agent for posting, and finishes the host
     * activity.
     */
    private void send() {
        Ui.startService(getContext(), UiConsts.START_TYPE_RESET);
        AgentImpl.getImpl().postIssue(mIssue);
        getContext().finish();
    }

    @Override
    public void onDestroy() {
        // Undoes onInit: recycles the icon array, cancels a pending early upload, restores the
        // system UI and unregisters the receiver.
        super.onDestroy();
        if (mPriorityResIds != null) {
            mPriorityResIds.recycle();
        }
        if (mIssueImageUploadJob != null) {
            mIssueImageUploadJob.setCancelled(true);
        }
        SystemUiHelper.recover(getContext(), mLastSystemUiVisibility);
        getContext().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onUnveiled(LifeCyclePacket packet) {
        // Runs whenever a covering fragment is removed. The UI reset below happens on every
        // return. Only a confirmed result from TagEditFragment changes tags: REQ_REPORT_TAG_ADD
        // creates a tag at mLastPoint, and REQ_REPORT_TAG_EDIT rewrites mTagView.
        super.onUnveiled(packet);
        SystemUiHelper.hide(getContext());
        showFab();
        // The pin placed by onCloudClick only marks the spot while editing, so it is hidden on
        // every return, confirmed or not.
        mPinImage.setVisibility(View.GONE);

        if (packet == null || !(packet.from instanceof TagEditFragment)) {
            //illegal packet, just ignore
            return;
        }
        if (packet.resultCode != Ui.RET_TAG_REPORT_CONFIRM) {
            return;
        }
        Bundle bundle = packet.data;
        if (packet.requestCode == Ui.REQ_REPORT_TAG_ADD) {
            //add tag
            int x = mLastPoint.x;
            int y = mLastPoint.y;
            if (mPriorityResIds == null) {
                mPriorityResIds = getResources().obtainTypedArray(R.array.btg_tag_priority_res);
            }
            String des = bundle.getString("des");
            // Missing keys default to a bug tag with priority 1.
            int type = bundle.getInt("type", Tag.TYPE_BUG);
            int priority = bundle.getInt("priority", 1);
            String assignee = bundle.getString("assignee");
            // Priority doubles as the index into the icon array; getResourceId yields -1 when that
            // index has no resource.
            TagView tagView = mTagCloudView.addTag(x, y
                    , des
                    , type == Tag.TYPE_BUG ? R.drawable.btg_icon_issue_type_bug : R.drawable.btg_icon_issue_type_improve
                    , mPriorityResIds.getResourceId(priority, -1));
            Tag tag = tagView.getData();
            tag.priority(priority);
            tag.des(des);
            tag.type(type);
            tag.assignee(assignee);
        } else if (packet.requestCode == Ui.REQ_REPORT_TAG_EDIT) {
            //update tag
            String des = bundle.getString("des");
            int type = bundle.getInt("type", Tag.TYPE_BUG);
            int priority = bundle.getInt("priority", 1);
            String assignee = bundle.getString("assignee");
            if (mTagView != null) {
                mTagView.setupRipple(
                        type == Tag.TYPE_BUG ? R.drawable.btg_icon_issue_type_bug : R.drawable.btg_icon_issue_type_improve
                        , mPriorityResIds.getResourceId(priority, -1));
                mTagView.setText(des);
                Tag tag = mTagView.getData();
                tag.des(des).type(type).priority(priority).assignee(assignee);
            }
        }
    }

    @Override
    public void onTagLongClicked(TagView tagView) {
        mTagView = tagView;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getContext(), R.style.BtgAlertDialog));
        // Add the buttons
        builder.setTitle(R.string.btg_tag_menu_info);
        builder.setMessage(tagView.getData().getDes())
                .setPositiveButton(R.string.btg_tag_menu_edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() also runs the OnCancelListener below, so the floating button is
                        // unlocked on every button as well as on an outside touch.
                        dialog.cancel();
                        //to tag edit fragment
                        Bundle bundle = new Bundle();
                        Tag tag = mTagView.getData();
                        bundle.putParcelable("tag", tag);
                        helper.pushFragmentToPushStack(TagEditFragment.class, bundle, false, Ui.REQ_REPORT_TAG_EDIT);
                    }
                })
                .setNeutralButton(R.string.btg_tag_menu_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mTagCloudView.removeTag(mTagView);
                        mTagView = null;
                    }
                })
                .setNegativeButton(R.string.btg_global_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                unLockFab();
            }
        });
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);
        lockFab();
    }

    @Override
    public void onCloudClick(int x, int y) {
        if (mTagCloudView.getTagViews().size() >= TAG_MAX) {
            helper.showToast(R.string.btg_tag_num_max);
            return;
        }
        mLastPoint.x = x;
        mLastPoint.y = y;

        final int w = mPinImage.getWidth();
        final int h = mPinImage.getHeight();
        final int px = x - w / 2;
        final int py = y - h / 2;

        // The pin is positioned through its margins, so its layout params must be RelativeLayout
        // ones.
        RelativeLayout.LayoutParams lyp = (RelativeLayout.LayoutParams) mPinImage.getLayoutParams();
        lyp.leftMargin = px;
        lyp.topMargin = py;
        mPinImage.setLayoutParams(lyp);
        mPinImage.setVisibility(View.VISIBLE);

        helper.pushFragmentToPushStack(TagEditFragment.class, null, false, Ui.REQ_REPORT_TAG_ADD);
    }

    @Override
    public boolean onBackPressed() {
        blockExit();
        return false;
    }

    /**
     * Non-null while the discard dialog is showing; its cancel listener clears it, which lets
     * blockExit open a new one.
     */
    private AlertDialog alertDialog;

    /**
     * Asks before discarding the report. Confirm deletes the screenshot file, resets the floating
     * service and finishes the activity; cancel or an outside touch restores the floating button.
     */
    private void blockExit() {
        if (alertDialog != null) {
            //already exit dialog showing, ignore the click event
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getContext(), R.style.BtgAlertDialog));
        // Add the buttons
        builder.setMessage(R.string.btg_report_discard_alert)
                .setPositiveButton(R.string.btg_global_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //force delete
                        File file = new File(mFilePath);
                        file.delete();
                        KLog.i("exit: delete file: " , mFilePath);
                        // cancel() triggers the OnCancelListener below, which also clears
                        // alertDialog.
                        dialog.cancel();
                        unLockFab();
                        Ui.startService(getContext(), UiConsts.START_TYPE_RESET);
                        getContext().finish();
                    }
                })
                .setNegativeButton(R.string.btg_global_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alertDialog = null;
                unLockFab();
                showFab();
            }
        });

        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(true);
        lockFab();
    }

    @Override
    public void onJobDone(Job job) {
        if (job instanceof IssueImageUploadJob) {
            IssueImageUploadJob imgJob = (IssueImageUploadJob) job;
            mImage.setUrl(imgJob.getUrl());
            KLog.i("send succeed:", imgJob.getUrl());
        }
    }

    @Override
    public void onJobFailed(Job job) {

    }
}
