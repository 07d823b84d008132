/*
 * A login form for the SDK. It checks the username, the password and, when shown, a captcha, then
 * sends them through ApiLoader. On success it stores the user, members and access token, records
 * the username and token in a per-app sign-in log kept in secure disk storage, and finishes the
 * host. Error codes that ask for a captcha reveal the captcha row and load an image. While resumed
 * it locks the floating button.
 */
package io.bugtags.ui.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.KLog;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.cachedhttp.JsonDataRequest;
import io.bugtags.khttp.KHttpError;
import io.bugtags.khttp.Response;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.api.ApiLoader;
import io.bugtags.platform.biz.GlobalVar;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.ui.R;
import io.bugtags.ui.Ui;
import io.bugtags.ui.UiConsts;
import io.bugtags.ui.toolbox.fragment.LifeCyclePacket;

import java.util.UUID;

public class LoginFragment extends BaseFragment {

    /**
     * The in-flight login request; both response handlers clear it, so onDestroy cancels only a
     * pending one.
     */
    private JsonDataRequest mRequest;
    private EditText mUsernameText;
    private EditText mPasswordText;
    private RelativeLayout mCaptchaView;
    private EditText mCaptchaText;
    private ImageView mCaptchaImage;
    private ImageView mQuickSignInImage;
    /**
     * Captcha image base URL taken from the last captcha error; while it is null, onRefreshCaptcha
     * does nothing.
     */
    private String mCaptchaUrl;
    /**
     * Random UUID sent as _t in the captcha image URL and also passed with the login request, so
     * both carry the same value.
     */
    private String mCaptchaTimestamp;
    private AlertDialog mProgressDialog;

    /**
     * Whole sign-in log keyed by app key; each app's entry maps a username to an access token.
     */
    private JsonData allSignInLogs;
    /**
     * This app's username-to-token map, taken from allSignInLogs.
     */
    private JsonData appSignInLog;

    @Override
    protected int getLayoutId() {
        return R.layout.btg_fragment_login;
    }

    @Override
    protected void onInit(ViewGroup viewGroup, Bundle savedInstanceState) {

        viewGroup.findViewById(R.id.finishButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        viewGroup.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        mUsernameText = (EditText) viewGroup.findViewById(R.id.usernameText);
        mPasswordText = (EditText) viewGroup.findViewById(R.id.passwordText);
        mCaptchaView = (RelativeLayout) viewGroup.findViewById(R.id.captchaView);
        mCaptchaText = (EditText) viewGroup.findViewById(R.id.captchaText);
        mCaptchaImage = (ImageView) viewGroup.findViewById(R.id.captchaImage);

        mCaptchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshCaptcha();
            }
        });

        mQuickSignInImage = (ImageView) viewGroup.findViewById(R.id.quickSignIn);
        mQuickSignInImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.pushFragmentToPushStack(QuickSignInFragment.class, null, true, 0);
            }
        });

        refreshQuickSignIn();
    }

    /**
     * Re-reads storage and shows the quick sign-in icon only when this app has at least one saved
     * login; INVISIBLE keeps its layout space.
     */
    private void refreshQuickSignIn() {
        readSignInLogs();
        mQuickSignInImage.setVisibility(appSignInLog.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Loads the stored JSON when storage exists and has data, otherwise starts an empty map. An
     * empty per-app entry is replaced by a new map put under the app key.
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
     * Writes the whole multi-app map back as one JSON string; without secure storage, nothing is
     * saved.
     */
    public void saveSignInLogs() {
        if (Ui.getSecureDiskStorage() != null) {
            Ui.getSecureDiskStorage().put(Ui.SECURE_DISK_STORAGE_SIGNIN_LOGS, allSignInLogs.toString());
        }
    }

    /**
     * Loads a new captcha into the image with a fresh UUID, for example base/captcha becomes
     * base/captcha?w=160&h=72&_t=<uuid>. Tapping the image calls this method.
     */
    private void onRefreshCaptcha() {
        if (mCaptchaUrl != null) {
            mCaptchaTimestamp = UUID.randomUUID().toString();
            String url = String.format("%s?w=160&h=72&_t=%s", mCaptchaUrl, mCaptchaTimestamp);
            KLog.i("url:", url);
            CachedHttp.displayImage(mCaptchaImage, url);
        }
    }

    /**
     * Trims both fields and stops with a toast at the first empty one. The captcha is required
     * only while its row is visible; otherwise null is sent.
     */
    private void onConfirm() {
        final String username = mUsernameText.getText().toString().trim();
        String password = mPasswordText.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            helper.showToast(R.string.btg_login_username_empty);
            return;
        } else if (TextUtils.isEmpty(password)) {
            helper.showToast(R.string.btg_login_password_empty);
            return;
        } else {
            String captcha = null;
            if (mCaptchaView.getVisibility() == View.VISIBLE) {
                captcha = mCaptchaText.getText().toString();
                if (TextUtils.isEmpty(captcha)) {
                    helper.showToast(R.string.btg_login_captcha_needed);
                    return;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.BtgAlertDialog));
            builder.setMessage(R.string.btg_login_progress);
            // Kept so both handlers can dismiss it; a touch outside closes it but leaves the
            // request running.
            mProgressDialog = builder.show();
            mProgressDialog.setCanceledOnTouchOutside(true);

            mRequest = ApiLoader.loadPassportRemote(username, password, captcha, mCaptchaTimestamp,
                    new Response.Listener<JsonData>() {
                        @Override
                        public void onResponse(JsonData response) {

                            KLog.v("response ret: ", response.optInt("ret"));
                            mRequest = null;

                            int ret = response.optInt("ret");
                            // On ret 0 the login completes only when data is non-empty.
                            if (ret == 0) {
                                if (response.optJson("data").length() > 0) {
                                    JsonData jsonData = response.optJson("data");
                                    onLoginSucceed(jsonData, username);
                                }
                            } else {

                                // these codes ask for a captcha
                                if (ret == UiConsts.ERROR_CAPTCHA_NEEDED || ret == UiConsts.ERROR_CAPTCHA_INVALID) {
                                    // The captcha URL comes from data.url in the error response,
                                    // and a new image is fetched at once.
                                    mCaptchaView.setVisibility(View.VISIBLE);
                                    mCaptchaUrl = response.optJson("data").optString("url");
                                    onRefreshCaptcha();
                                } else {
                                    // Any other error hides the captcha row, so the next attempt
                                    // sends no captcha.
                                    mCaptchaView.setVisibility(View.GONE);
                                }
                                // Shows the server message when there is one, otherwise the
                                // generic failure string.
                                if (response.optString("msg").length() > 0) {
                                    onLoginFailed(response.optString("msg"));
                                } else {
                                    KLog.e("Bugtags Login Error! Empty Data!");
                                    onLoginFailed(null);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(KHttpError error) {
                            mRequest = null;
                            KLog.e("Bugtags Login Error: ", error);
                            onLoginFailed(error + "");
                        }
                    });
        }
    }

    /**
     * Dismisses the dialog and stops if the fragment has no context. Otherwise it saves the user,
     * members and token, records the username and token in this app's log and persists it, and
     * reloads init data. It asks the UI service to update the logo when the user has an avatar,
     * then finishes the host.
     */
    private void onLoginSucceed(JsonData jsonData, String username) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (getContext() == null) {
            return;
        }

        helper.showToast(R.string.btg_login_succeed);
        JsonData user = jsonData.optJson("user");
        String accessToken = jsonData.optString("access_token");
        GlobalVar.getsInstance().setUser(user);
        SdkConfig.setAccessToken(accessToken, getContext());

        JsonData members = jsonData.optJson("members");
        GlobalVar.getsInstance().setMembers(members);

        // A repeated username overwrites its earlier token, because the log is keyed by username.
        appSignInLog.put(username, accessToken);
        saveSignInLogs();
        AgentImpl.getImpl().reloadInitData();

        if (user.optString("avatar").length() > 0) {
            Intent intent = new Intent(getContext(), Ui.getUiServiceClass());
            intent.putExtra(UiConsts.START_TYPE_KEY, UiConsts.START_TYPE_UPDATE_LOGO);
            intent.putExtra(UiConsts.UPDATE_LOGO_URL_KEY, user.optString("avatar"));
            getContext().startService(intent);
        }

        getContext().finish();
    }

    private void onLoginFailed(String msg) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (msg != null) {
            helper.showToast(msg);
        } else {
            helper.showToast(R.string.btg_login_failed);
        }
    }

    private void onCancel() {
        getContext().finish();
    }

    /**
     * Re-reading here lets deletions saved by QuickSignInFragment change the icon's visibility.
     */
    @Override
    public void onUnveiled(LifeCyclePacket packet) {
        super.onUnveiled(packet);
        refreshQuickSignIn();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locks the floating button while the form is resumed; onPause unlocks it.
        lockFab();
    }

    @Override
    public void onPause() {
        super.onPause();
        unLockFab();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRequest != null) {
            mRequest.cancel();
        }
    }
}
