/*
 * Lists the usernames saved in this app's sign-in log and lets the user pick one or delete one.
 * Tapping a row stores that entry's access token and reloads init data. The host finishes only
 * when the reply carries data; otherwise the token is cleared. A long press asks for confirmation,
 * then removes the entry, writes the log back to secure storage and rebuilds the list. The log has
 * the same shape as LoginFragment's: app key to a map of username to token.
 */
package io.bugtags.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.KLog;
import io.bugtags.khttp.KHttpError;
import io.bugtags.khttp.Response;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.ui.R;
import io.bugtags.ui.Ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class QuickSignInFragment extends BaseFragment {

    private QuickSignInAdapter quickSignInAdapter;
    private ListView listView;

    /**
     * Whole stored map keyed by app key; re-read on each refresh.
     */
    private JsonData allSignInLogs;
    /**
     * This app's username-to-token map; list rows are built from its keys and values.
     */
    private JsonData appSignInLog;

    @Override
    protected int getLayoutId() {
        return R.layout.btg_fragment_quick_signin;
    }

    @Override
    protected void onInit(ViewGroup viewGroup, Bundle savedInstanceState) {

        listView = (ListView) viewGroup.findViewById(R.id.listView);

        ImageButton leftArrow = (ImageButton) viewGroup.findViewById(R.id.leftImage);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.popTopFragment();
            }
        });

        refreshQuickSignIn();
    }

    /**
     * Re-reads storage and builds a fresh pair list in the map's key order. It then installs a new
     * adapter that also serves as the click and long-click listener. Called again after each
     * deletion.
     */
    private void refreshQuickSignIn() {
        readSignInLogs();
        ArrayList<KeyValuePair> list = new ArrayList<>();
        Iterator<String> iterator = appSignInLog.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = appSignInLog.optString(key);
            KeyValuePair p = new KeyValuePair(key, value);
            list.add(p);
        }
        quickSignInAdapter = new QuickSignInAdapter(list);
        listView.setAdapter(quickSignInAdapter);
        listView.setOnItemClickListener(quickSignInAdapter);
        listView.setOnItemLongClickListener(quickSignInAdapter);
    }

    /**
     * Writes the whole multi-app map back; without secure storage, nothing is saved.
     */
    public void saveSignInLogs() {
        if (Ui.getSecureDiskStorage() != null) {
            Ui.getSecureDiskStorage().put(Ui.SECURE_DISK_STORAGE_SIGNIN_LOGS, allSignInLogs.toString());
        }
    }

    /**
     * Same read as LoginFragment: stored JSON if any, else an empty map. An empty per-app entry is
     * replaced by a new map put under the app key.
     */
    private void readSignInLogs() {
        if (Ui.getSecureDiskStorage() != null) {
            String data = Ui.getSecureDiskStorage().get(Ui.SECURE_DISK_STORAGE_SIGNIN_LOGS);
            if (data != null) {
                allSignInLogs = JsonData.create(data);
            }
        }

        if (allSignInLogs == null) {
            allSignInLogs = JsonData.newMap();
        }
        appSignInLog = allSignInLogs.optJson(Ui.getAppKey());
        if (appSignInLog.length() <= 0) {
            appSignInLog = JsonData.newMap();
            allSignInLogs.put(Ui.getAppKey(), appSignInLog);
        }
        KLog.v("signin logs: ", appSignInLog.length());
    }

    /**
     * Adapter over a snapshot list of pairs, so changes to the log show only after
     * refreshQuickSignIn builds a new adapter.
     */
    private class QuickSignInAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        private ArrayList<KeyValuePair> list;

        QuickSignInAdapter(ArrayList<KeyValuePair> jsonData) {
            list = jsonData;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public KeyValuePair getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, since items carry no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            KeyValuePair item = getItem(position);

            InfoHolder holder;
            // Recycled rows reuse the InfoHolder stored in their tag, which skips findViewById.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.btg_view_quick_signin, null);
                holder = new InfoHolder();
                holder.usernameText = (TextView) convertView.findViewById(R.id.usernameText);
                convertView.setTag(holder);
            } else {
                holder = (InfoHolder) convertView.getTag();
            }
            // Only the username is shown; the token stays out of the view.
            holder.usernameText.setText(item.getKey());

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

            KeyValuePair keyValuePair = getItem(position);
            sel(keyValuePair);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {

            KeyValuePair keyValuePair = getItem(position);
            del(keyValuePair);

            // Returning true consumes the long press, so it does not also fire onItemClick.
            return true;
        }
    }

    private class InfoHolder {
        TextView usernameText;
    }

    private class KeyValuePair {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            // Masks the token, so logging a pair, as sel and del do, does not print it.
            return "key: " + key + ", value: ***";
        }
    }

    /**
     * Sets the chosen token first, so the init reload runs with it. A non-empty data reply
     * triggers a second reload without a listener and finishes the host. An empty reply or an
     * error clears the stored token and shows the error toast.
     */
    private void sel(KeyValuePair pair) {
        KLog.v(pair);
        final String accessToken = pair.getValue();
        SdkConfig.setAccessToken(accessToken, getContext());
        AgentImpl.getImpl().reloadInitData(new Response.Listener<JsonData>() {
            @Override
            public void onResponse(JsonData response) {
                KLog.v("init", response);
                if (response.optJson("data").length() > 0) {
                    AgentImpl.getImpl().reloadInitData();
                    // Callbacks may arrive after the fragment has detached, so the context is
                    // checked before use.
                    if (getContext() != null) {
                        getContext().finish();
                    }
                } else {
                    KLog.e("Bugtags Init Error! Empty Data!");
                    if (getContext() != null) {
                        SdkConfig.setAccessToken("", getContext());
                    }
                    helper.showToast(R.string.btg_global_error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(KHttpError kHttpError) {
                KLog.e("Bugtags Init Error: ", kHttpError);
                if (getContext() != null) {
                    SdkConfig.setAccessToken("", getContext());
                    String str = QuickSignInFragment.this.getString(R.string.btg_global_error);
                    // The toast reads as the error string, a space, then the error's text.
                    helper.showToast(String.format(Locale.getDefault(), "%s %s", str, kHttpError));
                }
            }
        });
    }

    /**
     * Asks before deleting: confirm runs execDel, while cancel or a touch outside just closes the
     * dialog.
     */
    private void del(final KeyValuePair pair) {
        KLog.v(pair);
        AlertDialog.Builder ibuilder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.BtgAlertDialog));
        ibuilder.setMessage(R.string.btg_quick_signin_del);
        ibuilder.setPositiveButton(R.string.btg_global_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        execDel(pair);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                    }
                })
                .setNegativeButton(R.string.btg_global_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                }).show().setCanceledOnTouchOutside(true);
    }

    /**
     * Calls remove on the key iterator at the first key equal to the pair's username, then saves
     * and rebuilds the list. If no key matches, the log is saved unchanged.
     */
    private void execDel(KeyValuePair keyValuePair) {
        KLog.v("before", appSignInLog.length());
        Iterator<String> iterator = appSignInLog.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.equals(keyValuePair.getKey())) {
                iterator.remove();
                // Usernames are map keys, so at most one can match and the loop stops there.
                break;
            }
        }
        KLog.v("after", appSignInLog.length());
        saveSignInLogs();
        refreshQuickSignIn();
    }


}
