/*
 * Runs a one-to-one chat screen for the friend passed in the launching intent. It loads recent
 * messages from the local message DAO into a list adapter, and sends text, hold-to-record voice,
 * picked images and files through the IM chat manager singleton. It can also place a phone call
 * once a server check allows it. The adapter picks a row layout from each message's direction and
 * type, and shows a time label where two rows are more than five minutes apart. A runtime
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, appends newly handled
 * messages or swaps in a message's updated state. Pull-to-refresh prepends older pages. Shared
 * fields such as isFileSending, the single MediaPlayer and the last voice animation link the
 * upload, back-press and playback paths.
 */
package com.sybetia.dalusi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.FileUtil;
import com.melvivia.utility.ImageUtil;
import com.melvivia.utility.ToastUtil;
import com.melvivia.utility.Tools;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IMessage;
import com.sybetia.dalusi.entries.UserConstants;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.support.IMChatManager;
import com.sybetia.dalusi.util.ImagePreviewActivity;
import com.sybetia.dalusi.view.AdaptiveLayout;
import com.sybetia.dalusi.view.CustomListView;
import com.sybetia.dalusi.viewholder.BaseChatHolder;
import com.sybetia.dalusi.viewholder.BaseVoiceHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListFromFileHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListFromVoiceChatHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListToFileHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListToVoiceChatHolder;
import com.sybetia.dalusi.viewholder.ListFromChatHolder;
import com.sybetia.dalusi.viewholder.ListToChatHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers called here without a qualifier (setActionbarMode, setActionStates, setToken,
 * handleNetFailed, handleRequestStat and the action-click listener) are inherited from
 * GeneralActivity, since nothing else in this class declares them.
 */
public class ConversationActivity extends GeneralActivity {

    private static final String TAG = "ConversationActivity";

    /**
     * Arguments for toggleInput: true shows the hold-to-talk button and hides the text box, and
     * false does the reverse.
     */
    private static final boolean SHOW_VOICE = true;
    private static final boolean SHOW_TEXT = false;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * an image pick from a file pick.
     */
    private static final int REQUESTCODE_PICK_IMAGE = 1;
    private static final int REQUESTCODE_GET_FILE = 2;

    /**
     * Number of messages loaded on open when the friend has no unread messages; a positive unread
     * count replaces it.
     */
    private static final long DEFAULT_TAKE_NUM = 5l;

    /**
     * True only while the exit dialog's confirm button re-runs onBackPressed, so that call skips
     * the upload warning and falls through to the default back handling.
     */
    private boolean confirmExit;
    private CustomListView convList;
    private EditText inputBox;
    private Button holdVoiceBtn, sendBtn;
    private LinearLayout extraLayout;
    private ImageView extraBtn;
    private ChatAdapter mChatAdapter;
    private InputMethodManager mInputManager;
    private LinearLayout conv_main;
    private CheckBox voiceBtn;
    private ImageView layoutView;
    /**
     * Shown in the window centre while the voice button is held; its image is swapped by recording
     * amplitude.
     */
    private PopupWindow popupWindow;
    /**
     * Voice row whose animation was started last, kept so a later tap during playback can stop
     * that animation and restore this view's idle icon.
     */
    private ImageView prevAudioView;
    private AnimationDrawable previousAnim;
    private int prevDefaultImageRes;
    /**
     * Wall-clock millis at ACTION_DOWN on the voice button, subtracted on ACTION_UP to get the
     * recording length.
     */
    private long startRecordingTime;
    /**
     * Voice message returned by startRecording; the timeout callback and ACTION_UP both complete
     * and send this same object.
     */
    private ECMessage message;
    /**
     * Last level image put in the popup, so amplitude callbacks only touch the view when the level
     * bucket changes.
     */
    private int lastPressImageRes;
    private Context mContext;
    private Resources res;
    private ServiceConnection mServiceConn;
    private AdaptiveLayout.onSoftKeyboardShownListener mSoftKeyboardShownListener;
    private boolean isFirstPop = true;

    private String voIPAccount;

    private IFriend friend;
    private String friendId;
    private AsyncHttpClient client;
    /**
     * Set after one successful server check, so later call taps dial directly without asking the
     * server again.
     */
    private boolean callable = false;

    /**
     * These four views are filled by ViewUtils.inject in initView, which runs before any of them
     * gets a listener.
     */
    @ViewInject(R.id.call)
    private ImageView takeCallView;
    @ViewInject(R.id.takePhoto)
    private ImageView takePhotoView;
    @ViewInject(R.id.uploadFile)
    private ImageView uploadFileView;
    @ViewInject(R.id.confirmPay)
    private ImageView confirmPayView;
    private String title;


    private IMChatReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything after this line depends on the parcelable "entity" extra being an IFriend.
        super.onCreate(savedInstanceState);
        // 传入friend的对象
        friend = getIntent().getParcelableExtra("entity");

        // A friend without a VoIP account cannot be messaged, so the screen shows a toast and
        // finishes before any layout, view or receiver is set up.
        voIPAccount = friend.getFriendVoIPAccount();
        title = friend.getFriendName();
        friendId = friend.getFriendId();
        res = getResources();
        client = IMBaseManager.getClient();

        if (TextUtils.isEmpty(voIPAccount)) {
            ToastUtil.showMessage("账号信息错误!");
            this.finish();
        } else {
            setContentView(R.layout.activity_conversation_realtime_main);
            setActionbarMode(Modes.ONE_ACTION);

            // The title is the friend's name plus a fixed suffix; a null name leaves the title
            // empty.
            setActionStates(title == null ? "" : title + "律师", "客服", -1);

            // Application context kept for holder.setState calls made while binding rows.
            mContext = this.getApplicationContext();
            initView();
            initData(friend);

            // Registered after initData, so mChatAdapter already exists when the first broadcast
            // arrives; the "handled" branch of the receiver uses it without a null check.
            configReceiver();
        }
    }

    /**
     * Listens for three app-specific actions: a message handled, a friend updated and a message
     * state updated. IMChatReceiver dispatches on the action string, and onDestroy unregisters it.
     */
    private void configReceiver() {
        IntentFilter mIF = new IntentFilter();
        mIF.addAction("com.sybetia.dalusi.msg.handled");
        mIF.addAction("com.sybetia.dalusi.friend.update");
        mIF.addAction("com.sybetia.dalusi.msg.update");

        mReceiver = new IMChatReceiver();
        registerReceiver(mReceiver, mIF);
    }


    /**
     * Picks the black voice animation for sent messages and the white one for everything else; the
     * drawable must be an animation-list or the cast fails.
     */
    private AnimationDrawable getVoiceAnim(int direct) {
        return direct == IMessage.DIRECTION_SEND ?
                (AnimationDrawable) this.getResources().getDrawable(R.drawable.voice_anim_black) :
                (AnimationDrawable) this.getResources().getDrawable(R.drawable.voice_anim_white);
    }

    /**
     * Binds views and wires every input listener. ViewUtils.inject must come first, because the
     * injected call, photo and file icons get their click listener at the end of this method.
     */
    private void initView() {
        ViewUtils.inject(this);

        setOnOneActionClickedListener(new OnOneActionClickedListener() {
            @Override
            public void OnOneActionClicked(View oneAction) {
                // The single action-bar button asks the chat manager to create a group with this
                // friend, passing null as the first argument.
                IMChatManager.getInstance().createGroup(null, friend);
            }
        });
        convList = (CustomListView) findViewById(R.id.conversation_timeline_list);
        inputBox = (EditText) findViewById(R.id.conversation_input);
        holdVoiceBtn = (Button) findViewById(R.id.conversation_realtime_voice_hold_btn);
        extraLayout = (LinearLayout) findViewById(R.id.conversation_layout_extra);
        conv_main = (LinearLayout) findViewById(R.id.conv_main);
        voiceBtn = (CheckBox) findViewById(R.id.conversation_voice_btn);
        extraBtn = (ImageView) findViewById(R.id.conversation_extra_btn);
        sendBtn = (Button) findViewById(R.id.conversation_send_btn);

        // Keeps the scroll position after a refresh, so the older rows inserted above do not jump
        // the list to its top.
        convList.setMoveToFirstItemAfterRefresh(false);
        convList.setOnRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Loads the next page of up to 10 messages, skipping as many as the adapter
                // already holds. With 5 rows shown it asks for skip 5 and take 10, and attachData
                // inserts the result above the current rows.
                updateData(friend, mChatAdapter.getCount(), 10);
                // The DAO read above finishes before this line, so the refresh header is simply
                // closed after a fixed 200 ms.
                convList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        convList.onRefreshComplete();
                    }
                }, 200l);
            }
        });

        convList.setOnItemClickListener(mOnChatItemClickListener);

        // Unchecked means text mode (box shown, keyboard raised); checked means voice mode (hold
        // button shown, send hidden, extra button shown, keyboard hidden).
        voiceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    inputBox.setVisibility(View.VISIBLE);
                    holdVoiceBtn.setVisibility(View.GONE);

                    extraLayout.setVisibility(View.GONE);
                    voiceBtn.setBackgroundResource(R.drawable.chat_1_03);
                    popSoftKeyboard(inputBox);
                } else {
                    holdVoiceBtn.setVisibility(View.VISIBLE);
                    inputBox.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.GONE);
                    extraBtn.setVisibility(View.VISIBLE);
                    voiceBtn.setBackgroundResource(R.drawable.chat_input);
                    hideSoftKeyboard(inputBox);
                }

                // Whichever mode is chosen, an open extra panel is closed so it never sits under
                // the newly shown input.
                if (extraLayout.getVisibility() == View.VISIBLE) {
                    extraLayout.setVisibility(View.GONE);
                }
            }

        });

        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Square side of the recording popup, from a dimension resource passed through
        // Tools.dip2px.
        int layoutSize = Tools.dip2px(this, res.getDimension(R.dimen.common_measure_100dp));
        layoutView = new ImageView(this);
        layoutView
                .setImageResource(R.drawable.press_speak_icon_01);
        popupWindow = new PopupWindow(layoutView, layoutSize, layoutSize, false);
        popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.press_speak_icon_01));

        /**
         *   语音录制
         */
        holdVoiceBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecordingTime = System.currentTimeMillis();
                        popupWindow
                                .showAtLocation(
                                        ConversationActivity.this
                                                .getWindow()
                                                .getDecorView(),
                                        Gravity.CENTER, 0, 0);
                        // The returned message is kept in a field, because the timeout callback
                        // and the later ACTION_UP both need it.
                        message = IMChatManager.getInstance()
                                .startRecording(voIPAccount, new ECChatManager.OnRecordTimeoutListener() {
                                    @Override
                                    public void onRecordingTimeOut(long duration) {
                                        LogUtils.d("[onRecordingTimeOut] duration = " + duration);
                                        ToastUtil.showMessage("超过最大60s长度,发送语音");
                                        popupWindow.dismiss();
                                        // On the 60-second timeout the recording is sent at once
                                        // with the same message object; ACTION_UP still arrives
                                        // later and runs its own branch.
                                        IMChatManager.getInstance().stopRecordingAndSend(friend, message);
                                    }

                                    @Override
                                    public void onRecordingAmplitude(double amplitude) {
                                        // Maps amplitude to seven icons in steps of 15. For
                                        // example, 60 falls in [55, 70) and picks icon 05, and 12
                                        // picks icon 02. Values of 1000 or more match no branch
                                        // and keep icon 01.
                                        LogUtils.d("[onRecordingTimeOut] amplitude = " + amplitude);
                                        int imageRes = R.drawable.press_speak_icon_01;
                                        if (amplitude < 1000 && amplitude >= 85) {
                                            imageRes = R.drawable.press_speak_icon_07;
                                        } else if (amplitude < 85 && amplitude >= 70) {
                                            imageRes = R.drawable.press_speak_icon_06;
                                        } else if (amplitude < 70 && amplitude >= 55) {
                                            imageRes = R.drawable.press_speak_icon_05;
                                        } else if (amplitude < 55 && amplitude >= 40) {
                                            imageRes = R.drawable.press_speak_icon_04;
                                        } else if (amplitude < 40 && amplitude >= 25) {
                                            imageRes = R.drawable.press_speak_icon_03;
                                        } else if (amplitude < 25 && amplitude >= 10) {
                                            imageRes = R.drawable.press_speak_icon_02;
                                        } else if (amplitude < 10) {
                                            imageRes = R.drawable.press_speak_icon_01;
                                        }
                                        // Skips setImageResource when the bucket has not changed,
                                        // which avoids redundant redraws on frequent callbacks.
                                        if (lastPressImageRes != imageRes) {
                                            layoutView.setImageResource(imageRes);
                                            lastPressImageRes = imageRes;
                                            LogUtils.d("[onRecordingTimeOut] ayoutView.setImageResource = " + imageRes);
                                        }
                                    }

                                });
                        break;

                    case MotionEvent.ACTION_UP:
                        popupWindow.dismiss();

                        // Press length in milliseconds. Released after 1500 ms, it is under 2000,
                        // so a toast is shown and the recording is stopped without sending.
                        // Released after 3200 ms, the duration 3200 is written into the voice body
                        // and sent.
                        long duration = System.currentTimeMillis() - startRecordingTime;
                        if (duration < 2000) {
                            ToastUtil.showMessage("录音时间过短");
                            IMChatManager.getInstance().stopRecording();
                        } else {
                            ((ECVoiceMessageBody) message.getBody()).setDuration((int) duration);
                            IMChatManager.getInstance().stopRecordingAndSend(friend, message);
                        }
                        break;

                    // A cancelled gesture, for example the touch being taken by a parent, stops
                    // the recording without sending it.
                    case MotionEvent.ACTION_CANCEL:
                        popupWindow.dismiss();
                        IMChatManager.getInstance().stopRecording();
                        break;
                }
                return false;
            }

        });
        /**
         * 点击打开附加菜单
         */
        extraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (holdVoiceBtn.getVisibility() == View.VISIBLE) {
                    toggleInput(SHOW_TEXT);
                    popSoftKeyboard(inputBox);
                } else {
                    hideSoftKeyboard(inputBox);
                }

                if (extraLayout.getVisibility() == View.VISIBLE) {
                    extraLayout.setVisibility(View.GONE);
                } else {
                    if (mInputManager.isActive()) {
                        hideSoftKeyboard(inputBox);
                    }
                    extraLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        // An empty box is refused with a toast. Otherwise the text goes to the chat manager, and
        // clearing the box makes the TextWatcher swap the send button back to the extra button.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mInputBody = inputBox.getText().toString();
                if (TextUtils.isEmpty(mInputBody)) {
                    ToastUtil.showMessage("不可以发送空消息");
                } else {
                    IMChatManager.getInstance().sendMsg(inputBox.getText().toString(), friend);
                    inputBox.setText("");
                }
            }
        });

        // The counter belongs to this one listener instance and is never reset, so the
        // panel-closing and scroll-to-bottom run on the second touch event only. Returning false
        // lets the EditText still handle focus and the cursor.
        inputBox.setOnTouchListener(new View.OnTouchListener() {

            int touch_flag = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touch_flag++;
                if (touch_flag == 2) {
                    if (extraLayout.isShown()) {
                        extraLayout.setVisibility(View.GONE);
                    }
                    scrollToBottom();
                }
                return false;
            }
        });

        inputBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String val = s.toString();
                if (!TextUtils.isEmpty(val)) {
                    extraBtn.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.VISIBLE);
                } else {
                    extraBtn.setVisibility(View.VISIBLE);
                    sendBtn.setVisibility(View.GONE);
                }

            }
        });


        // One listener shared by the three extra-panel icons, dispatched by view id.
        extraLayoutListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.takePhoto:
                        startActivityForResult(createPickIntent(), REQUESTCODE_PICK_IMAGE);
                        break;
                    case R.id.uploadFile:
                        // While an upload is running a second file pick is refused; isFileSending
                        // is set in performSendFile and cleared in its callbacks.
                        if (isFileSending) {
                            ToastUtil.showMessage("当前有文件正在上传!");
                        } else {
                            startActivityForResult(createFileIntent(), REQUESTCODE_GET_FILE);
                        }
                        break;
                    case R.id.call:
                        // A successful check earlier in this screen's lifetime lets the call start
                        // directly; otherwise the server is asked first.
                        if (callable) {
                            callImmediate();
                        } else {
                            requestCallableState();
                        }
                        break;
                }
            }

        };

        takePhotoView.setOnClickListener(extraLayoutListener);
        uploadFileView.setOnClickListener(extraLayoutListener);
        takeCallView.setOnClickListener(extraLayoutListener);
    }

    /**
     * Starts a direct dial of the friend's phone number with ACTION_CALL, which the platform
     * allows only when the app holds the call-phone permission.
     */
    private void callImmediate() {
        startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + friend.getFriendPhoneNo())), REQUESTCODE_PICK_IMAGE);
    }

    /**
     * Runs only when setToken(client) returns true. Without a friend id it requests the friend's
     * data and shows a toast, so the user has to tap again. With an id it sends a GET carrying
     * lawyerId, and a success as judged by handleRequestStat marks the friend callable and dials
     * at once.
     */
    private void requestCallableState() {
        if (setToken(client)) {
            RequestParams params = new RequestParams();
            // This local shadows the friendId field and is re-read from the friend object, so it
            // reflects any update made by requestUserData.
            String friendId = friend.getFriendId();
            if (TextUtils.isEmpty(friendId)) {
                ToastUtil.showMessage("尝试获取律师资料...");
                IMChatManager.getInstance().requestUserData(friend);
            } else {
                params.add("lawyerId", friend.getFriendId());
                client.get(this, "https://203.0.113.10/Dlaws/api/U_CheckCallable", params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Transport-level failures go to the inherited handleNetFailed with this
                        // class's tag; the callable flag stays false.
                        handleNetFailed(TAG, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        handleRequestStat(responseString, new RequestListener() {
                            @Override
                            public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                                callable = true;
                                callImmediate();
                            }

                            @Override
                            public void onRequestFailed(JSONObject result, String errMsg) {
                                // Server said no: the toast is shown and callable stays false, so
                                // the next tap asks the server again.
                                ToastUtil.showMessage("请购买更高级服务获取电话服务..");
                            }
                        });
                    }
                });
            }
        }
    }


    /**
     * Accepts any MIME type, so the picker offers all document providers.
     */
    private Intent createFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        return intent;
    }

    /**
     * ACTION_PICK restricted to images; the result URI is resolved to a file path in
     * onActivityResult.
     */
    private Intent createPickIntent() {
        Intent chooserIntent = new Intent(Intent.ACTION_PICK);
        chooserIntent.setType("image/*");
        return chooserIntent;
    }


    /**
     * Loads the first page, marks it read and attaches the adapter. The page size is the unread
     * count when positive: with 12 unread, 12 messages load, and with 0 unread, DEFAULT_TAKE_NUM
     * (5) load. The adapter is built only once and reused if this runs again.
     */
    protected void initData(IFriend friend) {
        IMessageDao dao = IMessageDao.getInstance(this);
        List<IMessage> data = dao.getMessages(friend, friend.getUnreadNum() > 0 ? friend.getUnreadNum() : DEFAULT_TAKE_NUM, 0);
        dao.updateMessageRead(data);

        // Asks the chat manager to refresh this friend's data, which requestCallableState needs
        // when the friend id is still empty.
        IMChatManager.getInstance().requestUserData(friend);

        if (mChatAdapter == null) {
            mChatAdapter = new ChatAdapter(data);
        }
        convList.setAdapter(mChatAdapter);
        scrollToBottom();
        // Player shared by all voice rows; performVoiceEvent recreates it if it has been set to
        // null.
        VoicePlayer = new MediaPlayer();
    }

    /**
     * Reads a page of take messages after skipping skip, marks them read, and prepends them
     * through attachData; nothing is shown if the adapter does not exist yet.
     */
    protected void updateData(IFriend friend, int skip, int take) {
        IMessageDao dao = IMessageDao.getInstance(this);
        List<IMessage> data = dao.getMessages(friend, take, skip);
        dao.updateMessageRead(data);
        if (mChatAdapter != null) {
            mChatAdapter.attachData(data);
            mChatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the keyboard only when the input method manager reports it is active, using the view's
     * window token.
     */
    private void hideSoftKeyboard(View view) {
        if (mInputManager.isActive()) {
            mInputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(),
                    0);
        }
    }

    /**
     * Show soft keyboard
     */
    private void popSoftKeyboard(View view) {
        // SHOW_FORCED keeps the keyboard open even if the user did not touch the box, and the list
        // is scrolled so the newest row stays visible above it.
        mInputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        scrollToBottom();
    }

    /**
     * Selects the bottom at once and again after 100 ms, so rows laid out after the first call are
     * also covered.
     */
    private void scrollToBottom() {
        if (convList != null) {
            convList.setSelection(convList.getBottom());
            convList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    convList.setSelection(convList.getBottom());
                }
            }, 100l);
        }
    }


    /**
     * 切换输入类型，语音或文本
     */
    private void toggleInput(boolean showVoice) {
        // Only swaps the hold button and the text box; the send and extra buttons keep whatever
        // state they had.
        if (showVoice) {
            holdVoiceBtn.setVisibility(View.VISIBLE);
            inputBox.setVisibility(View.GONE);

        } else {
            holdVoiceBtn.setVisibility(View.GONE);
            inputBox.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handles the two pickers; in every case the extra panel is closed afterwards. A cancelled
     * result (not RESULT_OK) sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case REQUESTCODE_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    Uri tempUri = data.getData();
                    // The content URI is turned into a file path before compression, since
                    // ImageUtil.compressImage takes a path.
                    String path = Tools.getRealFilePath(this, tempUri);
                    try {
                        // The cache name is the friend's VoIP account, an underscore, the current
                        // millis and ".jpg". If the source file is missing, the exception is only
                        // printed and no image is sent.
                        String cachePath = ImageUtil.compressImage(this, path,
                                friend.getFriendVoIPAccount() + "_" + System.currentTimeMillis() + ".jpg", 60, 240, 480, true);
                        IMChatManager.getInstance().sendImage(cachePath, friend);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUESTCODE_GET_FILE:
                if (resultCode == RESULT_OK) {
                    Uri tempUri = data.getData();
                    // Files are not uploaded here; prepareSendFile receives the path, and the
                    // upload starts when the outgoing file row is bound and calls performSendFile.
                    IMChatManager.getInstance().prepareSendFile(Tools.getRealFilePath(this, tempUri), friend);

                }
                break;
        }

        if (extraLayout != null && extraLayout.getVisibility() == View.VISIBLE) {
            extraLayout.setVisibility(View.GONE);
        }

    }

    /**
     * 发送文件 调用上传操作
     */
    public synchronized void performSendFile(final ItemConversationTimelineListToFileHolder toHolder, final IMessage message) {
        final ProgressBar mProgressBar = toHolder.getProgress();
        if (message.getRemoteUrl() == null) {
            //如果未上传
            if (message.isNeedSend()) {
                //如果需要上传
                isFileSending = true;
                message.setNeedSend(false);
                IMessageDao.getInstance(ConversationActivity.this).update(message);

                IMChatManager.getInstance().sendFile(message, new IMChatManager.OnSendFileListener() {
                    @Override
                    public void onSuccess(ECError error, ECMessage message) {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                            isFileSending = false;
                        }
                    }

                    @Override
                    public void onFailed(ECError error, ECMessage message) {
                        if (mProgressBar != null) {
                            mProgressBar.setProgress(0);
                            isFileSending = false;
                        }
                    }

                    @Override
                    public void onProgress(long totalByte, long writtenByte) {
                        if (mProgressBar != null) {
                            // The progress bar's maximum is the total size and its progress the
                            // bytes written, both cast to int. For 2048 total and 512 written, the
                            // bar shows one quarter.
                            mProgressBar.setMax((int) totalByte);
                            mProgressBar.setProgress((int) writtenByte);
                        }
                    }
                });
            }
        } else {
            toHolder.getProgress().setVisibility(View.GONE);
        }
    }

    /**
     * Shared by performSendFile, the file-pick guard in extraLayoutListener and onBackPressed.
     */
    private boolean isFileSending = false;

    /**
     * List adapter over IMessage rows. It holds the DAO-returned list directly and grows it in
     * place: older pages go in front and new messages at the end.
     */
    private class ChatAdapter extends BaseAdapter {

        /**
         * Five minutes in milliseconds (1000 × 60 × 5 = 300000), the smallest gap between
         * neighbouring messages that shows a time label.
         */
        private static final long MSG_TIME_LABEL_SHOW_LEAST_TIME = 1000 * 60 * 5;
        /**
         * getItemViewType returns values from 1 to 6, and ListView requires every type to be below
         * getViewTypeCount, so 7 covers them all.
         */
        private static final int MAX_VIEW_TYPE = 7;
        private LayoutInflater mInflater;

        private List<IMessage> mData;

        public List<IMessage> getData() {
            return mData;
        }

        public void setData(List<IMessage> mData) {
            this.mData = mData;
        }

        public ChatAdapter(List<IMessage> mData) {
            super();
            this.mData = mData;
            mInflater = LayoutInflater.from(ConversationActivity.this
                    .getApplicationContext());
        }

        public List<IMessage> getmData() {
            return mData;
        }

        public void setmData(List<IMessage> mData) {
            this.mData = mData;
        }

        /**
         * Inserts a page at index 0, above the current rows; the underlying list must be mutable.
         */
        public void attachData(List<IMessage> data) {
            this.mData.addAll(0, data);
        }

        /**
         * Appends at the end, used when a new message is handled.
         */
        public void attachNewData(List<IMessage> data) {
            this.mData.addAll(data);
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are not looked up through getItem or getItemId; callers read getData()
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are bound only when the data list is non-empty; otherwise the recycled view is
            // returned unchanged.
            if (mData != null & !mData.isEmpty()) {

                int direct = mData.get(position).getDirection();
                int type = mData.get(position).getType();

                BaseChatHolder holder = null;

                // A new row is inflated only when there is no recycled view. Text and image
                // messages share one layout and holder per direction. Recycled views are safe to
                // cast in InvokeHolder only because getItemViewType gives the same type to every
                // pair that shares a layout.
                if (convertView == null) {
                    switch (direct) {
                        case IMessage.DIRECTION_DRAFT:
                        case IMessage.DIRECTION_SEND:
                            if (type == IMessage.TYPE_TEXT) {
                                convertView = mInflater.inflate(
                                        R.layout.item_conversation_timeline_list_to,
                                        null);
                                holder = new ListToChatHolder(convertView);
                            } else if (type == IMessage.TYPE_IMAGE) {
                                convertView = mInflater.inflate(
                                        R.layout.item_conversation_timeline_list_to,
                                        null);
                                holder = new ListToChatHolder(convertView);
                            } else if (type == IMessage.TYPE_VOICE) {
                                convertView = mInflater.inflate(
                                        R.layout.item_conversation_timeline_list_to_voice,
                                        null);
                                holder = new ItemConversationTimelineListToVoiceChatHolder(convertView);
                            } else if (type == IMessage.TYPE_FILE) {
                                convertView = mInflater.inflate(
                                        R.layout.item_conversation_timeline_list_to_file,
                                        null);
                                holder = new ItemConversationTimelineListToFileHolder(convertView);
                            }
                            break;

                        case IMessage.DIRECTION_RECEIVE:
                            if (type == IMessage.TYPE_TEXT) {
                                convertView = mInflater.inflate(
                                        R.layout.item_conversation_timeline_list_from,
                                        null);
                                holder = new ListFromChatHolder(convertView);
                            } else if (type == IMessage.TYPE_IMAGE) {
                                convertView = mInflater.inflate(
                                        R.layout.item_conversation_timeline_list_from,
                                        null);
                                holder = new ListFromChatHolder(convertView);
                            } else if (type == IMessage.TYPE_VOICE) {
                                convertView = mInflater.inflate(
                                        R.layout.item_conversation_timeline_list_from_voice,
                                        null);
                                holder = new ItemConversationTimelineListFromVoiceChatHolder(convertView);
                            } else if (type == IMessage.TYPE_FILE) {
                                convertView = mInflater.inflate(
                                        R.layout.item_conversation_timeline_list_from_file,
                                        null);
                                holder = new ItemConversationTimelineListFromFileHolder(convertView);
                            }
                            break;
                        default:
                            break;
                    }
                    // Any direction or type not matched above gets the outgoing text row, as in
                    // getItemViewType.
                    if (holder == null) {
                        convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_to, null);
                        holder = new ListToChatHolder(convertView);
                    }

                    // Avatar scaling is set once, when the holder is created, and survives reuse.
                    holder.getAvatar().setScaleType(ImageView.ScaleType.FIT_XY);

                    convertView.setTag(holder);
                } else {
                    holder = (BaseChatHolder) convertView.getTag();
                }
                // Binds content on both the new-row and recycled-row paths.
                InvokeHolder(direct, type, position, holder);
            }
            return convertView;
        }

        /**
         * Fills a holder for one position: content by type, the current user's avatar for sent and
         * draft rows, the friend's avatar for received rows, then the time label. The holder cast
         * must match the layout chosen in getView.
         */
        private void InvokeHolder(int direct, int type,
                                  final int position, final BaseChatHolder holder) {
            final IMessage message = mData.get(position);
            switch (direct) {
                case IMessage.DIRECTION_DRAFT:
                case IMessage.DIRECTION_SEND:
                    TextView txtSendView;
                    // 发送
                    if (type == IMessage.TYPE_TEXT) {
                        // 文本消息

                        final ListToChatHolder toHolder = (ListToChatHolder) holder;
                        txtSendView = toHolder.getItemConversationTimelineToMsg();

                        toHolder.getItemConversationTimelineToMsg()
                                .setVisibility(View.VISIBLE);
                        toHolder.getItemConversationTimelineToImage()
                                .setVisibility(View.GONE);
                        // Clears any bitmap left by a recycled image row, so a text row never
                        // shows a stale picture.
                        toHolder.getItemConversationTimelineToImage().setImageBitmap(null);
                        if (message != null) {
                            txtSendView.setText(message.getMsg());
                        } else {
                            txtSendView.setText("null");
                        }

                    } else if (type == IMessage.TYPE_IMAGE) {

                        final ListToChatHolder toHolder = (ListToChatHolder) holder;
                        if (message != null) {
                            toHolder.getItemConversationTimelineToMsg().setVisibility(View.GONE);
                            toHolder.getItemConversationTimelineToImage().setVisibility(View.VISIBLE);
                            // 显示缩略图
                            if (!TextUtils.isEmpty(message.getThumbnailFileUrl())) {
                                Bitmap bmp = BitmapFactory.decodeFile(message.getThumbnailFileUrl());
                                toHolder.getItemConversationTimelineToImage().setImageBitmap(bmp);
                            }
                        }
                    } else if (type == IMessage.TYPE_VOICE) {
                        //发送语音

                        final ItemConversationTimelineListToVoiceChatHolder toHolder = (ItemConversationTimelineListToVoiceChatHolder) holder;

                        if (message != null) {
                            // Integer division drops the fraction, so 3900 ms is shown as 3'.
                            toHolder.getItemConversationTimelineToMsg().setText(message.getDuration() / 1000 + "'");
                        }


                    } else if (type == IMessage.TYPE_FILE) {
                        //发送文件
                        final ItemConversationTimelineListToFileHolder toHolder = (ItemConversationTimelineListToFileHolder) holder;

                        if (message != null) {
                            toHolder.getItemConversationTimelineToMsg().setText(message.getFileName());
                            if (isFileSending) {
                            }

                            // Runs on every bind; the checks inside performSendFile keep one
                            // message from being uploaded twice.
                            performSendFile(toHolder, message);
                        }
                    }

                    // Sent rows take the avatar URL from UserConstants and are left unchanged when
                    // it is null.
                    if (UserConstants.getCurrentUserAvatarUrl() != null) {
                        Picasso.with(ConversationActivity.this)
                                .load(UserConstants.getCurrentUserAvatarUrl())
                                .into(holder.getAvatar());
                    }
                    LogUtils.d("type = " + direct + "position = " + position);
                    // Applies the send state to the row using the application context stored in
                    // onCreate.
                    holder.setState(message.getState(), mContext);
                    break;
                case IMessage.DIRECTION_RECEIVE:
                    // 接收
                    TextView txtRecView;
                    if (type == IMessage.TYPE_TEXT) {
                        // 文本消息

                        final ListFromChatHolder fromHolder = (ListFromChatHolder) holder;
                        txtRecView = fromHolder.getItemConversationTimelineFromMsg();
                        fromHolder.getItemConversationTimelineFromMsg()
                                .setVisibility(View.VISIBLE);
                        fromHolder.getItemConversationTimelineFromImage()
                                .setVisibility(View.GONE);
                        if (message != null) {
                            txtRecView.setText(message.getMsg());
                            txtRecView.setVisibility(View.VISIBLE);
                        } else {
                            txtRecView.setText("null");
                        }

                    } else if (type == IMessage.TYPE_IMAGE) {

                        final ListFromChatHolder fromHolder = (ListFromChatHolder) holder;
                        if (message != null) {
                            fromHolder.getItemConversationTimelineFromMsg().setVisibility(View.GONE);
                            fromHolder.getItemConversationTimelineFromImage().setVisibility(View.VISIBLE);
                            // 显示缩略图
                            Picasso.with(ConversationActivity.this)
                                    .load(message.getThumbnailFileUrl())
                                    .into(fromHolder.getItemConversationTimelineFromImage());
                        }
                    } else if (type == IMessage.TYPE_VOICE) {
                        //接收语音

                        final ItemConversationTimelineListFromVoiceChatHolder fromHolder = (ItemConversationTimelineListFromVoiceChatHolder) holder;

                        if (message != null) {
                            fromHolder.getItemConversationTimelineFromMsg().setText(message.getDuration() / 1000 + "'");
                        }
                    } else if (type == IMessage.TYPE_FILE) {
                        //接收文件
                        final ItemConversationTimelineListFromFileHolder fromHolder = (ItemConversationTimelineListFromFileHolder) holder;

                        if (message != null) {
                            fromHolder.getItemConversationTimelineFromMsg().setText(message.getFileName());
                        }
                    }

                    // Received rows load the friend's avatar only when the URL is non-empty.
                    if (!TextUtils.isEmpty(friend.getFriendAvatarUrl())) {
                        Picasso.with(ConversationActivity.this)
                                .load(friend.getFriendAvatarUrl())
                                .into(holder.getAvatar());
                    }
            }
            // Runs for every direction, after the content is bound.
            configurationData(holder, position);
        }

        /**
         * The first row always shows its relative time. A later row shows it only when the gap to
         * the previous row is over five minutes, whichever comes first. Rows 4 minutes apart hide
         * the label, 6 minutes apart show it. A recycled row is shown or hidden again on every
         * bind.
         */
        private void configurationData(BaseChatHolder holder, int position) {
            TextView timeLabel = holder.getTime();
            long msgTime = mData.get(position).getMsgTime();

            if (position == 0) {
                timeLabel.setText(DateUtils.getRelativeTimeSpanString(msgTime));
                timeLabel.setVisibility(View.VISIBLE);
            } else if (position > 0) {
                long offTime = msgTime - mData.get(position - 1).getMsgTime();
                //如果两条消息间有大于5分钟的间隔
                if (Math.abs(offTime) > MSG_TIME_LABEL_SHOW_LEAST_TIME) {
                    timeLabel.setText(DateUtils.getRelativeTimeSpanString(msgTime));
                    timeLabel.setVisibility(View.VISIBLE);
                } else {
                    timeLabel.setVisibility(View.GONE);
                }
            }
        }

        /**
         * 获取ViewType的数量 用来布局填充
         */
        @Override
        public int getViewTypeCount() {
            return MAX_VIEW_TYPE;
        }

        /**
         * 获取当前的ViewType
         */
        @Override
        public int getItemViewType(int position) {

            int direct = mData.get(position).getDirection();
            int type = mData.get(position).getType();

            switch (direct) {
                case IMessage.DIRECTION_DRAFT:
                case IMessage.DIRECTION_SEND:
                    if (type == IMessage.TYPE_TEXT) {
                        return 1;
                    } else if (type == IMessage.TYPE_IMAGE) {
                        return 1;
                    } else if (type == IMessage.TYPE_VOICE) {
                        return 3;
                    } else if (type == IMessage.TYPE_FILE) {
                        return 5;
                    }
                    break;

                case IMessage.DIRECTION_RECEIVE:
                    if (type == IMessage.TYPE_TEXT) {
                        return 2;
                    } else if (type == IMessage.TYPE_IMAGE) {
                        return 2;
                    } else if (type == IMessage.TYPE_VOICE) {
                        return 4;
                    } else if (type == IMessage.TYPE_FILE) {
                        return 6;
                    }
                    break;
            }

            return 1;
        }

    }

    /**
     * Time playback last started, used for a two-second tap throttle; it is reset to 0 when a tap
     * stops playback, so the next tap is not throttled.
     */
    private long lastPlayTime;
    private MediaPlayer VoicePlayer;
    /**
     * Time of the last accepted file tap, for a two-second debounce in performFileEvent.
     */
    private long prevFileClick;

    /**
     * Closes the extra panel and the keyboard, then acts on the tapped message. Received rows
     * handle file, voice and image taps; sent rows handle voice and image only, so tapping a sent
     * file does nothing. An IOException from setting the voice source is only printed.
     */
    private AdapterView.OnItemClickListener mOnChatItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (extraLayout != null && extraLayout.getVisibility() == View.VISIBLE) {
                    extraLayout.setVisibility(View.GONE);
                }

                LogUtils.d("[convList onItemClick] position = " + position);
                hideSoftKeyboard(inputBox);

                //不知道为什么每次都比实际上位置大1
                int _position = position - 1;
                if (mChatAdapter != null) {
                    IMessage msg = mChatAdapter.getData().get(_position);
                    int type = msg.getType();
                    int direct = msg.getDirection();

                    if (direct == IMessage.DIRECTION_RECEIVE) {
                        switch (type) {
                            case IMessage.TYPE_FILE:
                                //文件信息
                                performFileEvent(msg, view, direct);
                                break;
                            case IMessage.TYPE_VOICE:
                                //语音信息
                                performVoiceEvent(msg, view, direct);
                                break;
                            case IMessage.TYPE_IMAGE:
                                performImageEvent(msg);
                                break;

                            default:
                                break;
                        }


                    } else if (direct == IMessage.DIRECTION_SEND) {
                        switch (type) {
                            case IMessage.TYPE_VOICE:
                                performVoiceEvent(msg, view, direct);
                                break;
                            case IMessage.TYPE_IMAGE:
                                performImageEvent(msg);
                                break;
                            default:
                                break;
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Within two seconds of the last accepted tap this does nothing. With a local copy it opens
     * the file and toasts if nothing can show it. Otherwise it downloads the remote URL with
     * progress on the row's bar, saves the local path and length to the DAO, toasts the saved path
     * and asks whether to open it.
     */
    private void performFileEvent(final IMessage msg, View view, int direct) {
        //避免重复点了 同一个只有结果还没出来又点下一个 每次点击都要大于上一次点2秒
        if (System.currentTimeMillis() - prevFileClick >= 2000) {
            prevFileClick = System.currentTimeMillis();

            if (msg.getLocalUrl() != null) {
                boolean success = FileUtil.viewFile(ConversationActivity.this, msg.getLocalUrl());
                if (!success) {
                    ToastUtil.showMessage("无法打开此文件");
                }
            } else {
                // The row's tag is cast to the received-file holder; this method is reached only
                // for received file messages.
                final ItemConversationTimelineListFromFileHolder holder = (ItemConversationTimelineListFromFileHolder) view.getTag();

                final ProgressBar mProgressBar = holder.getProgress();

                String url = msg.getRemoteUrl();
                FileUtil.downloadFile(this, url, msg.getFileExt(), new FileUtil.OnFileCachedListener() {
                    @Override
                    public void onFailure(File file) {
                        if (mProgressBar != null) {
                            mProgressBar.setMax(100);
                            mProgressBar.setProgress(0);
                        }
                    }

                    @Override
                    public void onSuccess(final File file) {
                        msg.setLocalUrl(file.getAbsolutePath());
                        // Storing the local path means the next tap opens the cached file instead
                        // of downloading again.
                        msg.setLength(file.length());
                        //保存到数据库
                        IMessageDao.getInstance(ConversationActivity.this).update(msg);

                        ToastUtil.showMessage("文件保存在:" + file.getAbsolutePath());
                        AlertDialog dialog = new AlertDialog.Builder(ConversationActivity.this)
                                .setMessage("要打开文件吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        boolean flag = FileUtil.viewFile(ConversationActivity.this, file);
                                        if (!flag) {
                                            ToastUtil.showMessage("无法打开此文件!");
                                        }
                                    }
                                }).setNegativeButton("取消", null).create();
                        dialog.show();

                        // The bar is reset to 0 of 100 after success as well as after failure, so
                        // the row shows no leftover progress.
                        if (mProgressBar != null) {
                            mProgressBar.setMax(100);
                            mProgressBar.setProgress(0);
                        }
                    }

                    @Override
                    public void onProgress(long receivedBytes, long totalBytes) {
                        if (mProgressBar != null) {
                            mProgressBar.setMax((int) totalBytes);
                            mProgressBar.setProgress((int) receivedBytes);
                        }

                    }
                });

            }
        }
    }

    /**
     * 展示图片的预览
     */
    private void performImageEvent(IMessage msg) {
        // Both the local path and the remote URL go to the preview screen, either of which may be
        // null.
        Intent it = new Intent(ConversationActivity.this, ImagePreviewActivity.class);
        it.putExtra("localUrl", msg.getLocalUrl());
        it.putExtra("remotePath", msg.getRemoteUrl());
        startActivity(it);
    }

    /**
     * 语音播放处理部分
     */
    private synchronized void performVoiceEvent(IMessage msg, View view, int direct) throws IOException {
        //2秒内只能点一次
        if (System.currentTimeMillis() - lastPlayTime >= 2000) {
            try {
                if (VoicePlayer == null) {
                    VoicePlayer = new MediaPlayer();
                }
                //如果有一个正在播放
                if (VoicePlayer.isPlaying()) {
                    VoicePlayer.reset();
                    lastPlayTime = 0;

                    if (previousAnim != null) {
                        previousAnim.stop();
                        prevAudioView.setImageResource(prevDefaultImageRes);
                    }
                } else {
                    // The row tag must be a BaseVoiceHolder, which holds for voice rows because
                    // their holders are set as the tag in getView.
                    BaseVoiceHolder holder = (BaseVoiceHolder) view.getTag();
                    final ImageView audioView = holder.getAudioView();

                    prevAudioView = audioView;
                    final int defaultRes;

                    if (direct == IMessage.DIRECTION_SEND) {
                        // The drawable is set first so that getDrawable below returns that
                        // animation; the idle icon chosen here is restored when playback ends or
                        // is stopped.
                        audioView.setImageResource(R.drawable.voice_anim_white);
                        defaultRes = R.drawable.voice_to_1;
                    } else {
                        audioView.setImageResource(R.drawable.voice_anim_black);
                        defaultRes = R.drawable.voice_from_1;
                    }

                    // Saved so a later stop tap can restore this row's icon without knowing its
                    // direction.
                    prevDefaultImageRes = defaultRes;

                    final AnimationDrawable anim = (AnimationDrawable) holder.getAudioView().getDrawable();
                    previousAnim = anim;
                    if (msg.getLocalUrl() != null) {
                        VoicePlayer.setDataSource(msg.getLocalUrl());
                    } else {
                        VoicePlayer.setDataSource(msg.getRemoteUrl());
                    }

                    // Preparing asynchronously keeps a remote URL from blocking the UI thread;
                    // playback and the animation start only in onPrepared.
                    VoicePlayer.prepareAsync();
                    VoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // MediaPlayer accepts a new data source only in the idle state, so the
                            // completion handler resets it and the next tap can call
                            // setDataSource.
                            VoicePlayer.reset();
                            anim.stop();
                            audioView.setImageResource(defaultRes);
                        }
                    });
                    VoicePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // The throttle clock starts when sound actually begins, not when the
                            // row was tapped.
                            lastPlayTime = System.currentTimeMillis();
                            VoicePlayer.start();
                            anim.start();
                        }
                    });
                }

            } catch (IllegalStateException e) {
                VoicePlayer = null;
                VoicePlayer = new MediaPlayer();
            }
        }
    }


    private Intent mIMSvcIntent;

    /**
     * Unregisters the receiver from configReceiver and frees the player's native resources before
     * the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (VoicePlayer != null) {
            VoicePlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Keeps the open conversation in sync with message storage as broadcasts arrive.
     */
    private class IMChatReceiver extends BroadcastReceiver {
        public IMChatReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //收到消息后的刷新消息状态 接收到消息
            if (action.equals("com.sybetia.dalusi.msg.handled")) {
                IMessageDao dao = IMessageDao.getInstance(ConversationActivity.this);
                // Reads one message at skip 0, the same starting point initData uses, appends it
                // to the end, redraws and marks it read.
                List<IMessage> data = dao.getMessages(friend, 1, 0);
                mChatAdapter.attachNewData(data);
                mChatAdapter.notifyDataSetChanged();
                dao.updateMessageRead(data);

                //更新消息状态
            } else if (action.equals("com.sybetia.dalusi.msg.update")) {
                if (mChatAdapter != null) {
                    // The message's database id comes as a long extra, defaulting to -1, and is
                    // cast to int. A linear search finds the matching row, which is replaced by a
                    // fresh read from the DAO. The list is redrawn even when no row matches.
                    int _id = (int) intent.getLongExtra("_Id", -1);
                    List<IMessage> messages = mChatAdapter.getData();

                    LogUtils.d("[ACTION_MSG_STATE_UPDATED] _id = " + _id);
                    IMessage msg = null;
                    int index = -1;
                    for (int i = 0; i < messages.size(); i++) {
                        IMessage message = messages.get(i);
                        if (message.get_id() == _id) {
                            LogUtils.d("[ACTION_MSG_STATE_UPDATED] find id in list , update ui");
                            msg = IMessageDao.getInstance(ConversationActivity.this).queryForId(_id);
                            index = i;
                            break;
                        }
                    }
                    if (msg != null && index > -1) {
                        messages.set(index, msg);
                    }
                    mChatAdapter.notifyDataSetChanged();
                }
            } else if ("com.sybetia.dalusi.friend.update".equals(action)) {
                // Friend data such as the avatar URL may have changed, so the rows are only
                // redrawn.
                mChatAdapter.notifyDataSetChanged();
            }
        }
    }

    private View.OnClickListener extraLayoutListener;

    /**
     * Back first closes an open extra panel. If an upload is running and not yet confirmed, it
     * asks before leaving. Otherwise it does the default back action.
     */
    @Override
    public void onBackPressed() {
        if (extraLayout != null && extraLayout.isShown()
                && extraLayout.getVisibility() == View.VISIBLE) {
            extraLayout.setVisibility(View.GONE);
        } else if (isFileSending && !confirmExit) {
            //返回提醒
            sendAlert().show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the exit warning. Confirm sets confirmExit only around the nested onBackPressed call,
     * so that call reaches the default back action; cancel leaves the flag false and the screen
     * stays.
     */
    private Dialog sendAlert() {
        confirmExit = false;
        AlertDialog sendAlert = new AlertDialog.Builder(this)
                .setMessage("当前有文件正在发送，确认退出吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmExit = true;
                        onBackPressed();
                        confirmExit = false;
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmExit = false;
                    }
                }).create();
        return sendAlert;
    }
}
