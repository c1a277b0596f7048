/*
 * Shows the user's profile screen, or a login/register panel when no token is stored in the
 * default shared preferences. With a token it fetches the profile over HTTP, saves the fields back
 * into the same preferences and redraws the name, id, avatar and a completeness badge from them.
 * Navigation rows open other screens by intent action. Results from login, register and
 * more-options, and a login broadcast caught by an inner receiver, all lead back to the same
 * reload. The root view is inflated once and reattached on later onCreateView calls, so its
 * listeners and view fields are kept.
 */
package com.sybetia.dalusi.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.melvivia.utility.ViewUtils;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.support.IMBaseManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * fragment of private information
 *
 */
public class IDetailsFragment extends Fragment {
    
    private static final String  TAG               = IDetailsFragment.class.getSimpleName();
    
    /**
     * Kept across onCreateView calls so the layout and its listeners are built only once per
     * fragment instance.
     */
    private View                 rootView;
    /**
     * Holds the login token and also caches the profile fields; it is set in onCreate, so onStart,
     * the reload and the view refresh can read it.
     */
    private SharedPreferences    sharp;

    /**
     * onCreateView also assigns these four views itself with findViewById.
     */
    @ViewInject (R.id.private_info_user_avatar)
    private ImageView            userAvatarView;
    @ViewInject (R.id.private_info_user_name)
    private TextView             userNameView;
    @ViewInject (R.id.private_info_user_id)
    private TextView             userIdView;
    @ViewInject (R.id.private_info_detail)
    private TextView             detailView;

    /**
     * loginLayout holds the login and register buttons; it and regLayout are shown as opposites.
     */
    private View                 loginBtn;
    private View                 regBtn;
    private View                 loginLayout;

    /**
     * Lets onViewCreated load the profile only the first time; later reloads come from activity
     * results and the login broadcast.
     */
    private boolean              isNeedUpdate      = true;
    /**
     * Request codes let onActivityResult tell which screen returned; REQUEST_CODE_VIEW_SELF has no
     * branch of its own but still reaches the final reload.
     */
    private static final int     REQUEST_LOGIN     = 0x01;
    private static final int     REQUEST_CODE_REGIST = 0x02;

    private static final int     REQUEST_CODE_MORE_OPT= 0x03;
    
    private static final int     REQUEST_CODE_VIEW_SELF = 0x04;

    /**
     * The profile panel, made visible only while the user is treated as logged in.
     */
    private View                 regLayout;
    
    /**
     * Created and registered with the host activity at most once, and unregistered in onDestroy.
     */
    private MessageHandler       mMessageHandler;
    /**
     * Shared client from IMBaseManager; reloaUserData adds the token header to it before each
     * request.
     */
    private AsyncHttpClient      client;
    
    /**
     * Last dialog opened by showWait, so dismissWait can close it.
     */
    private AlertDialog  alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields must be ready before onStart and reloaUserData, which use them without null
        // checks.
        client = IMBaseManager.getClient();
        sharp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // On a second view creation the cached root is reattached rather than inflated again,
        // which keeps all listeners below.
        if (rootView != null) {
            ViewUtils.reAttachView(rootView);
        } else {
            // Inflated with a null parent; the fragment attaches the returned view itself.
            rootView = inflater.inflate(R.layout.fragment_private_infomation, null);
            regLayout = rootView.findViewById(R.id.regLayout);
            if (regLayout != null) {
                regLayout.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Clicks open the details screen only while the profile panel is shown, so
                        // a hidden panel does nothing.
                        if (regLayout.getVisibility() == View.VISIBLE) {
                            startActivityForResult(new Intent(
                                    "com.sybetia.dalusi.action.view.private.details"), 
                                    REQUEST_CODE_VIEW_SELF);
                        }

                    }
                });
            }
            // Assigned here directly, so these fields are set even if annotation injection is not
            // run.
            userAvatarView = (ImageView)rootView.findViewById(R.id.private_info_user_avatar);
            userNameView = (TextView)rootView.findViewById(R.id.private_info_user_name);
            userIdView = (TextView)rootView.findViewById(R.id.private_info_user_id);
            detailView = (TextView)rootView.findViewById(R.id.private_info_detail);

            View myOrder = rootView.findViewById(R.id.private_info_my_order);
            myOrder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent("com.sybetia.dalusi.action.view.my.order"));
               }
            });
            View myWallet = rootView.findViewById(R.id.private_info_my_wallet);
            myWallet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent("com.sybetia.dalusi.action.my.wallet"));
               }
            });
            
            View editPwd = rootView.findViewById(R.id.private_info_edit_payment_password);
            editPwd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent("com.sybetia.dalusi.action.edit.user.password"));
               }
            });

            View follow = rootView.findViewById(R.id.private_info_follow);
            follow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent("com.sybetia.dalusi.action.view.follower"));
               }
            });

            View moreOpt = rootView.findViewById(R.id.private_info_more_option);
            moreOpt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent("com.sybetia.dalusi.action.more.option"), 
                            REQUEST_CODE_MORE_OPT);
                }
            });

            loginBtn = rootView.findViewById(R.id.login);
            loginBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent("com.sybetia.dalusi.action.login"), REQUEST_LOGIN);
                }
            });
            regBtn = rootView.findViewById(R.id.register);
            regBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent("com.sybetia.dalusi.action.register"), 
                            REQUEST_CODE_REGIST);
                }
            });
            loginLayout = rootView.findViewById(R.id.loginLayout);
            
            // The guard stops a second registration if the view is ever rebuilt for the same
            // fragment.
            if (mMessageHandler == null) {
                mMessageHandler = new MessageHandler();
                final IntentFilter mIF = new IntentFilter();
                mIF.addAction("com.sybetia.dalusi.user.login");
                getActivity().registerReceiver(mMessageHandler, mIF);
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Chooses the panel from the presence of the stored token alone, before any network reply
        // arrives.
        if (sharp.getString("key_user_token", null) != null) {
            showLoginLayout(false);
        } else {
            showLoginLayout(true);
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads the profile only on the first view creation; the flag is cleared right after.
        if (isNeedUpdate) {
            reloaUserData();
            isNeedUpdate = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        // A successful login swaps the panels at once, before the reload below answers.
        if (Activity.RESULT_OK == resultCode) {
            if (REQUEST_LOGIN == requestCode) {
                if (loginLayout != null) {
                    loginLayout.setVisibility(View.GONE);
                    if (regLayout != null) {
                        regLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // A successful registration is handled the same way as a login.
        if (REQUEST_CODE_REGIST == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (loginLayout != null) {
                    loginLayout.setVisibility(View.GONE);
                    if (regLayout != null) {
                        regLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        
        if (REQUEST_CODE_MORE_OPT == requestCode) {
            if (sharp.getString("key_user_token", null) != null) {
            }
        }
        // Runs for every request code and result, including a cancelled one, so the view always
        // shows what is now stored.
        reloaUserData();
    }

    /**
     * With an empty or missing token it shows the login panel and sends nothing. Otherwise it
     * sends a GET with the token header, and the reply's Status field decides the outcome: 1 saves
     * the profile and redraws, 0 and 2 show a toast, and any other value is ignored. The lock
     * covers only the start of the request, because the handler runs later.
     */
    private synchronized void reloaUserData() {
        String token = sharp.getString("key_user_token", null);
        if (TextUtils.isEmpty(token)) {
            showLoginLayout(true);
        } else {
            // The header is added to the shared client, so later requests made through it carry
            // the token too.
            client.addHeader("Token", token);
            String url = "https://203.0.113.10/Dlaws/api/U_ViewSelfInfo";
            client.get(getActivity(), url, null, 
                    new TextHttpResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Header[] header, String response) {
                    int err;
                    
                    try {
                        // Edits are batched and committed only in the Status 1 branch.
                        SharedPreferences.Editor editor = sharp.edit();
                        JSONObject result = new JSONObject(response);
                        err = result.getInt("Status");
                        switch (err) {
                        case 0:
                            ToastUtil.showMessage("未知错误?");
                            break;
                        case 1:
                            // getString throws JSONException if a key is missing, which skips the
                            // commit, so none of these fields are saved in that case.
                            String value = result.getString("HeadPhotoUrl");
                            editor.putString("key_user_avatar_url", value);
                            value = result.getString("UserName");
                            editor.putString("key_user_name", value);
                            value = result.getString("Gender");
                            editor.putString("key_user_gender", value);
                            value = result.getString("Email");
                            editor.putString("key_user_email", value);
                            value = result.getString("Province");
                            editor.putString("key_user_region_pro", value);
                            value = result.getString("City");
                            editor.putString("key_user_region_city", value);
                            value = result.getString("UserId");
                            editor.putString("key_user_id", value);
                            value = result.getString("CustomerContactPhone");
                            editor.putString("key_desk_phone_number", value);
                            // commit writes synchronously, so refreshUserView below reads the new
                            // values.
                            editor.commit();
                            // The reply can arrive after the fragment is detached; the view is
                            // then left alone.
                            if (getActivity() != null) {
                                refreshUserView();
                            }
                        break;
                        case 2:
                            ToastUtil.showMessage("读取用户信息失败，是否未登录?");
                            break;
                        default:
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, response);
                }
                
                @Override
                public void onFailure(int statusCode, Header[] header, String response,
                        Throwable throwable) {
                    // Any HTTP or network failure only shows a toast and leaves the cached fields
                    // unchanged.
                    ToastUtil.showMessage("读取用户信息失败，请检查网络");
                }
        });
        }
    }
    
    /**
     * Reads the stored values rather than a response, so it also shows cached data. The "读取中..."
     * defaults appear only when a key was never stored. An empty stored name falls back to
     * key_user_phone, or "未设定" if that is absent.
     */
    private synchronized void refreshUserView() {
        showLoginLayout(false);
        String avatarUrl = sharp.getString("key_user_avatar_url", null);
        String userName = sharp.getString("key_user_name", "读取中...");
        String userId = sharp.getString("key_user_id", "读取中...");
        String userPhone = sharp.getString("key_user_phone", "未设定");
        if (userNameView != null) {
            if (TextUtils.isEmpty(userName)) {
                userNameView.setText(userPhone);
            } else {
                userNameView.setText(userName);
            }
        }
        userIdView.setText(userId);
        // An avatar is loaded only when a non-empty URL is stored; otherwise the URL is just
        // logged.
        if (!TextUtils.isEmpty(avatarUrl)) {
            requestAvatar(userId, avatarUrl);
        } else {
            Log.d(TAG, "avatarUrl = " + avatarUrl);
        }
    }

    /**
     * Loads only when the image view exists, is visible and the fragment is attached, so Picasso
     * gets a valid context.
     */
    private void requestAvatar(String userId,String avatarUrl) {
        if (userAvatarView != null 
                && (userAvatarView.getVisibility() == View.VISIBLE)
                 && (getActivity() != null)) {

            Picasso.with(getActivity()).load(avatarUrl).into(userAvatarView);
        }
    }
    
    /**
     * Does nothing until onCreateView has set loginLayout. Showing the profile panel also
     * re-checks the completeness badge, so the badge tracks the stored fields.
     */
    private void showLoginLayout(boolean isShow) {
        if (isShow) {
            if (loginLayout != null) {
                loginLayout.setVisibility(View.VISIBLE);
                if (regLayout != null) {
                    regLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (loginLayout != null) {
                loginLayout.setVisibility(View.GONE);
                if (regLayout != null) {
                    regLayout.setVisibility(View.VISIBLE);
                    makeSureDetailValidated();
                }
            }
        }
    }
    
    /**
     * The profile counts as incomplete if any of name, email or avatar URL is missing or empty.
     * For example, a stored name and avatar with an email of "" give the orange "请先完善资料" badge.
     */
    private void makeSureDetailValidated() {
        String userName = sharp.getString("key_user_name", null);
        String email = sharp.getString("key_user_email", null);
        String avatarUrl = sharp.getString("key_user_avatar_url", null);
        boolean isNotValidated = TextUtils.isEmpty(userName) || TextUtils.isEmpty(email)
                || TextUtils.isEmpty(avatarUrl);
        if (isNotValidated) {
            detailView.setText("请先完善资料");
            detailView.setBackgroundColor(getResources().getColor(R.color.orange));
        } else {
            detailView.setText("资料已完善");
            detailView.setBackgroundColor(getResources().getColor(R.color.textColor_tab_label_selected));
        }
    }
    
    /**
     * Only the presence of the application's activity is checked; the dialog itself is built on
     * this fragment's activity. The rotate layout is set after show(), so it replaces the dialog's
     * default content.
     */
    protected void showWait() {
        if (DLSApplication.getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setCancelable(true);
            alertDialog.show();
            alertDialog.getWindow().setContentView(R.layout.dialog_rotate);
        }
    }
    
    /**
     * The field is not cleared, so a later call dismisses the same dialog again.
     */
    protected void dismissWait() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the one-time registration in onCreateView; onDestroy runs while
        // getActivity() still returns the host.
        if (mMessageHandler != null) {
            getActivity().unregisterReceiver(mMessageHandler);
        }
    }
    
    /**
     * Reloads the profile when the login action is broadcast, for example after a login made from
     * another screen.
     */
    private class MessageHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sybetia.dalusi.user.login".equals(action)){
                reloaUserData();
            }
        }
    }
}
