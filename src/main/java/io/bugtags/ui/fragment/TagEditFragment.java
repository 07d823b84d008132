/*
 * Form for describing a tag by its text, type, priority and assignee. The report screen opens it
 * empty to add a tag, or with a Tag parcel to edit one. The type, priority and assignee selectors
 * report taps through onStateToggle, which keeps at most one of their slave panels open. Members
 * come from GlobalVar as JSON; each entry gets a check flag marking the current assignee, which
 * the adapter renders and pick rewrites. On confirm the values go back in a LifeCyclePacket with
 * RET_TAG_REPORT_CONFIRM; cancel pops without a result.
 */
package io.bugtags.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.KLog;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.platform.biz.GlobalVar;
import io.bugtags.platform.harvest.Tag;
import io.bugtags.ui.R;
import io.bugtags.ui.Ui;
import io.bugtags.ui.UiConsts;
import io.bugtags.ui.toolbox.fragment.LifeCyclePacket;
import io.bugtags.ui.view.HorizontalListView;
import io.bugtags.ui.view.report.TagAssigneeView;
import io.bugtags.ui.view.report.TagPriorityPickView;
import io.bugtags.ui.view.report.TagPriorityView;
import io.bugtags.ui.view.report.TagStateView;
import io.bugtags.ui.view.report.TagTypeView;
import io.bugtags.ui.view.rounded.CircleImageView;

public class TagEditFragment extends BaseFragment implements TagStateView.TagStateListener, TagPriorityPickView.TagPriorityListener {

    private EditText mDesText;
    private HorizontalListView mAssigneeListView;
    private TagAssigneeView mAssigneeView;
    private TagTypeView mTypeView;
    private TagPriorityView mPriorityView;
    /**
     * Selector whose slave panel is open, or null when none is.
     */
    private TagStateView mLastView;
    private TagPriorityPickView mPriorityPickView;
    private MemberAdapter mMemberAdapter;
    private JsonData mMemberJson;
    /**
     * Pixel sizes passed to logoUrl: the small one for the assignee selector's image, the big one
     * for list rows.
     */
    private int mLogoSmall;
    private int mLogoBig;
    /**
     * Key written into the member objects held by GlobalVar; the adapter reads it to show the
     * check mark.
     */
    private static final String X_CLIENT_MEMBER_CHECK = "x-client-member-check";

    @Override
    protected void onInit(ViewGroup rootPanel, Bundle savedInstanceState) {
        mLogoBig = getResources().getDimensionPixelSize(R.dimen.btg_report_member_icon_size);
        mLogoSmall = getResources().getDimensionPixelSize(R.dimen.btg_report_tag_assignee_size);
        mDesText = (EditText) rootPanel.findViewById(R.id.desText);
        mAssigneeListView = (HorizontalListView) rootPanel.findViewById(R.id.assigneeListView);
        mTypeView = (TagTypeView) rootPanel.findViewById(R.id.typeView);
        mTypeView.setStateListener(this);
        mPriorityPickView = (TagPriorityPickView) rootPanel.findViewById(R.id.priorityPickView);
        mPriorityPickView.setPriorityListener(this);
        mPriorityView = (TagPriorityView) rootPanel.findViewById(R.id.priorityView);
        mPriorityView.setStateListener(this);
        mPriorityView.setSlaveView(mPriorityPickView);
        mAssigneeView = (TagAssigneeView) rootPanel.findViewById(R.id.assigneeView);
        mAssigneeView.setLeftImage(R.drawable.btg_icon_account).setRightImage(R.drawable.btg_btn_arrow_down);
        mAssigneeView.setStateListener(this);
        mAssigneeView.setSlaveView(mAssigneeListView);
        rootPanel.findViewById(R.id.finishButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        rootPanel.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // "-1" means no tag was passed, so the selection falls back to each member's own checked
        // field.
        String lastAssignee = "-1";
        KLog.v("data:" , data);
        if (data != null){
            Tag tag = data.getParcelable("tag");
            if (tag != null){
                mDesText.setText(tag.getDes());
                mTypeView.setType(tag.getType());
                mPriorityView.setPriority(tag.getPriority());
                mPriorityPickView.setPriority(tag.getPriority());
                mAssigneeView.setAssignee(tag.getAssignee());
                lastAssignee = tag.getAssignee();
            }
        }

        mMemberJson = GlobalVar.getsInstance().getMember();
        if (mMemberJson != null){
            for (int i = 0; i < mMemberJson.length(); i++) {
                JsonData jsonData = mMemberJson.optJson(i);
                // Editing a tag: only the member whose id matches the tag's assignee is marked,
                // with ids compared as strings.
                if (!lastAssignee.equals("-1")){
                    //need to get the last assignee
                    if (jsonData.optString("id").equals(lastAssignee)){
                        jsonData.put(X_CLIENT_MEMBER_CHECK , true);
                        //switch assignee
                        updateAssignee(jsonData);
                    } else {
                        jsonData.put(X_CLIENT_MEMBER_CHECK , false);
                    }
                } else {
                    // New tag: the member's own checked field decides the initial assignee.
                    if (jsonData.optBoolean("checked")) {
                        jsonData.put(X_CLIENT_MEMBER_CHECK , true);
                        //switch assignee
                        updateAssignee(jsonData);
                    } else {
                        jsonData.put(X_CLIENT_MEMBER_CHECK , false);
                    }
                }
            }
            mMemberAdapter = new MemberAdapter(mMemberJson);
            mAssigneeListView.setAdapter(mMemberAdapter);
            mAssigneeListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStateToggle(mAssigneeView);
                }
            });
            mAssigneeListView.setOnItemClickListener(mMemberAdapter);
            // A single member whose id is 0 hides the assignee selector; INVISIBLE keeps its
            // layout space.
            if (mMemberJson.length() == 1) {
                if (mMemberJson.optJson(0).optInt("id") == 0) {
                    mAssigneeView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //hide keyboard
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mDesText.getWindowToken(), 0);
        }
    }

    private void onCancel() {
        helper.popTopFragment();
    }

    /**
     * Rejects an empty or whitespace-only description without feedback: "  " passes isEmpty but
     * trims to length 0. Otherwise it packs type, priority, assignee and text under the keys the
     * report screen's onUnveiled reads. It tags the packet with the requestCode this fragment was
     * opened with, so add and edit can be told apart, and pops back.
     */
    private void onConfirm() {
        String des = mDesText.getText().toString();
        if (TextUtils.isEmpty(des)) {
            return;
        }
        if (des.trim().length() == 0) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("type", mTypeView.getType());
        bundle.putInt("priority", mPriorityView.getPriority());
        bundle.putString("assignee", mAssigneeView.getAssignee());
        bundle.putString("des", des);

        LifeCyclePacket packet = LifeCyclePacket.create(this, null, bundle, requestCode, false);
        packet.resultCode = Ui.RET_TAG_REPORT_CONFIRM;
        helper.popTopFragment(packet);
    }

    @Override
    public void onStateToggle(TagStateView stateView) {
        if (mLastView != null) {
            mLastView.hideSlave();
        }
        if (mLastView != stateView) {
            mLastView = stateView;
            mLastView.showSlave();
            if (mLastView != mTypeView) {
                helper.hideKeyboardForCurrentFocus();
            }
        } else {
            mLastView = null;
        }
    }

    @Override
    public void onPriorityChanged(TagPriorityPickView priorityPickView, int priority) {
        mPriorityView.setPriority(priority);
        onStateToggle(mPriorityView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The floating button is locked while the editor is in front and unlocked when it pauses.
        lockFab();
    }

    @Override
    public void onPause() {
        super.onPause();
        unLockFab();
    }

    /**
     * Shows the shared member array in mAssigneeListView and handles taps on it. It reads the same
     * objects that pick updates, so notifyDataSetChanged is enough to refresh the check marks.
     */
    private class MemberAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private JsonData mJsonData;

        MemberAdapter(JsonData jsonData) {
            mJsonData = jsonData;
        }

        @Override
        public int getCount() {
            return mJsonData == null ? 0 : mJsonData.length();
        }

        @Override
        public JsonData getItem(int position) {
            return mJsonData == null ? null : mJsonData.optJson(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JsonData jsonData = getItem(position);
            MemberHolder holder;
            // Recycled rows reuse their MemberHolder, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.btg_view_member, null);
                holder = new MemberHolder();
                holder.icon = (CircleImageView) convertView.findViewById(R.id.iconImage);
                holder.check = (ImageView) convertView.findViewById(R.id.checkedImage);
                holder.name = (TextView) convertView.findViewById(R.id.nameText);
                convertView.setTag(holder);
            } else {
                holder = (MemberHolder) convertView.getTag();
            }
            holder.name.setText(jsonData.optString("nickname"));
            // INVISIBLE rather than GONE keeps the check mark's space in the row whether or not
            // the member is checked.
            holder.check.setVisibility(jsonData.optBoolean(X_CLIENT_MEMBER_CHECK) ? View.VISIBLE : View.INVISIBLE);
            CachedHttp.displayImage(holder.icon, UiConsts.logoUrl(jsonData.optString("avatar"), mLogoBig));
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JsonData jsonData = getItem(position);
            pick(jsonData);
        }
    }

    /**
     * Makes pickJson the only checked member by comparing ids as strings, refreshes the list,
     * closes the assignee panel through onStateToggle, and shows the choice on the selector.
     */
    private void pick(JsonData pickJson) {
        //toggle
        for (int i = 0; i < mMemberJson.length(); i++) {
            JsonData jsonData = mMemberJson.optJson(i);
            jsonData.put(X_CLIENT_MEMBER_CHECK, jsonData.optString("id").equals(pickJson.optString("id")));
        }
        mMemberAdapter.notifyDataSetChanged();
        onStateToggle(mAssigneeView);

        //switch assignee
        updateAssignee(pickJson);
    }

    /**
     * Puts the member's avatar, nickname and id on the assignee selector; the id set here is what
     * onConfirm returns as the assignee.
     */
    private void updateAssignee(JsonData pickJson) {
        CachedHttp.displayImage(mAssigneeView.getLeftImage(), UiConsts.logoUrl(pickJson.optString("avatar"), mLogoSmall));
        mAssigneeView.setText(pickJson.optString("nickname"));
        mAssigneeView.setAssignee(pickJson.optString("id"));
    }

    private class MemberHolder {
        CircleImageView icon;
        ImageView check;
        TextView name;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.btg_fragment_tag_edit;
    }
}
