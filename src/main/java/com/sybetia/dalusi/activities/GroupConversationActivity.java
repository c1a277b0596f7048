/*
 * Runs a chat screen for one Dialogue, either a friend or a group, passed in the "entity" extra.
 * onCreate checks the VoIP account, sets the layout and action bar, and registers a broadcast
 * receiver. AsyncLoader then builds the views, and the handler's WHAT_INIT_DATA message loads
 * stored messages into ChatAdapter through initData. Text, images, files, voice and payment-order
 * messages all leave through IMChatManager, and the receiver later appends or replaces rows as the
 * stored messages change. Row taps are dispatched by direction and type to preview, playback,
 * download, payment or resend. Shared fields such as isFileSending, message and the voice
 * animation state connect these paths.
 */
package com.sybetia.dalusi.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ClipUtil;
import com.melvivia.utility.FileUtil;
import com.melvivia.utility.ImageUtil;
import com.melvivia.utility.MediaFileUtil;
import com.melvivia.utility.NumberUtil;
import com.melvivia.utility.PathUtil;
import com.melvivia.utility.ToastUtil;
import com.melvivia.utility.Tools;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.db.model.Dialogue;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IGroup;
import com.sybetia.dalusi.db.model.IMessage;
import com.sybetia.dalusi.db.model.IOrder;
import com.sybetia.dalusi.dialogs.PictureSelectorDialog;
import com.sybetia.dalusi.dialogs.ScrollerNumberDialog;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.entries.UserConstants;
import com.sybetia.dalusi.gson.bean.NewOrderBean;
import com.sybetia.dalusi.gson.bean.PayOrder;
import com.sybetia.dalusi.gson.bean.PayOrderInfo;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.support.IMChatManager;
import com.sybetia.dalusi.util.ImagePreviewActivity;
import com.sybetia.dalusi.view.CustomListView;
import com.sybetia.dalusi.viewholder.BaseChatHolder;
import com.sybetia.dalusi.viewholder.BaseVoiceHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListFromFileHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListFromPayHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListFromVoiceChatHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListToFileHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListToPayHolder;
import com.sybetia.dalusi.viewholder.ItemConversationTimelineListToVoiceChatHolder;
import com.sybetia.dalusi.viewholder.ListFromChatHolder;
import com.sybetia.dalusi.viewholder.ListToChatHolder;
import com.sybetia.dalusi.viewholder.RetryHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupConversationActivity extends GeneralActivity{
    /**
     * Log tag, passed to handleNetFailed when the call-permission request fails.
     */
    private static final String TAG = "ConversationActivity";
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * Request code for the any-type file picker; onActivityResult sends image files as images and
     * everything else through the confirm dialog.
     */
    private static final int REQUEST_CODE_GET_FILE = 2;
    /**
     * Request code for the payment screen launched by performPay; a RESULT_OK reply carries the
     * paid IOrder back under "entity" and triggers a completed-order message.
     */
    private static final int REQUEST_CODE_PAY = 3;
    private static final int REQUEST_CODE_CALL = 8;
    /**
     * Minimum number of messages loaded on open, and the size below which pull-to-refresh is
     * turned off. With 12 stored messages the list shows 12 rows and cannot be pulled for more.
     */
    private static final long DEFAULT_TAKE_NUM = 25;
    /**
     * Page size for older messages on pull-to-refresh; a page shorter than this turns further
     * refreshing off.
     */
    private static final int DEFAULT_ATTACH_NUM = 10;
    private static final boolean SHOW_TEXT = false;
    private static final boolean SHOW_VOICE = true;

    /**
     * Handler message code that makes the handler run initData once the views exist.
     */
    private static final int WHAT_INIT_DATA = 0x100;

    private Resources res;
    private PictureSelectorDialog pictureSelectorDialog;

    private boolean isFirstPop = true;

    /**
     * True only inside the exit dialog's positive click, so the re-entered onBackPressed gets past
     * the file-upload guard.
     */
    private boolean confirmExit;

    private Context mContext;
    private String title;

    /**
     * One MediaPlayer shared by every voice row. It is created in initData, replaced after an
     * IllegalStateException, and released in onDestroy.
     */
    private MediaPlayer VoicePlayer;

    private ScrollerNumberDialog numberDialog;
    private PopupWindow popupWindow;
    private String friendId;

    private CustomListView convList;
    private LinearLayout conv_main;
    private LinearLayout extraLayout;
    private EditText inputBox;
    private CheckBox voiceBtn;

    @ViewInject(R.id.confirmPay)
    private ImageView confirmPayView;
    @ViewInject(R.id.uploadFile)
    private ImageView uploadFileView;
    @ViewInject(R.id.takePhoto)
    private ImageView takePhotoView;
    @ViewInject(R.id.call)
    private ImageView takeCallView;

    /**
     * Image shown inside the recording popup; its picture follows the recording amplitude.
     */
    private ImageView layoutView;
    /**
     * Voice row image that was last animated, restored to prevDefaultImageRes when playback is
     * interrupted by another tap.
     */
    private ImageView prevAudioView;
    private ImageView extraBtn;

    private Button sendBtn;
    private Button holdVoiceBtn;

    /**
     * Voice message returned by startRecording on touch-down; ACTION_UP or the recording timeout
     * later sends this same object.
     */
    private ECMessage message;
    /**
     * Time of the last accepted file tap, used for a one-second debounce in performFileEvent.
     */
    private long prevFileClick;
    /**
     * Set when performSendFile starts an upload and cleared by its callbacks; while set, new
     * uploads are refused and leaving the screen asks for confirmation.
     */
    private boolean isFileSending = false;
    /**
     * Cached result of the server's call check; once true, later call taps dial without asking the
     * server again.
     */
    private boolean callable = false;

    private String voIPAccount;
    private Dialogue dialogue;

    private View.OnClickListener extraLayoutListener;
    private InputMethodManager mInputManager;
    private IMChatReceiver mReceiver;
    private ChatAdapter mChatAdapter;
    private Intent mIMSvcIntent;
    private ServiceConnection mServiceConn;
    /**
     * Animation of the voice row that is playing, kept so a later tap can stop it.
     */
    private AnimationDrawable previousAnim;
    /**
     * Touch-down time of the hold-to-talk button; move and up events compute the recording length
     * from it.
     */
    private long startRecordingTime;
    /**
     * Popup image resource last applied, so amplitude callbacks only touch the view when the level
     * band changes.
     */
    private int lastPressImageRes;
    private int prevDefaultImageRes;
    /**
     * Time playback last started; taps within one second of it are ignored.
     */
    private long lastPlayTime;
    private AsyncHttpClient client;
    /**
     * Set in AsyncLoader.onPreExecute; the handler logs the time elapsed between that point and
     * the end of initData.
     */
    long handleStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply a Dialogue under "entity"; the next line dereferences it.
        dialogue = getIntent().getParcelableExtra("entity");
        voIPAccount = dialogue.getVoIPAccount();
        title = dialogue.getName();
        mContext = this;
        res = getResources();
        client = IMBaseManager.getClient();
        // An empty VoIP account closes the screen before any layout or receiver exists, which is
        // why onDestroy checks mReceiver for null.
        if (TextUtils.isEmpty(voIPAccount)) {
            ToastUtil.showMessage("账号信息错误!");
            finish();
        } else {
            setContentView(R.layout.activity_conversation_realtime_main);
            setActionbarMode(Modes.ONE_ACTION);
            setMenuAction();
            // The receiver is registered before the views and adapter exist, so its branches check
            // mChatAdapter for null.
            configReceiver();
            // View setup and data loading are deferred to later main-thread turns; mChatAdapter
            // stays null until initData runs.
            AsyncLoadUI();
            initParams();
        }

    }

    /**
     * Clears the upload flag; called on creation and again for each new intent.
     */
    private void initParams() {
        isFileSending = false;
    }

    private void AsyncLoadUI() {
        new AsyncLoader().execute();
    }

    /**
     * 同步最新的朋友资料
     */
    private void updateFriendData() {
        // Only friends are refreshed. On success the fetched IFriend replaces dialogue, so later
        // sends, calls and avatar taps use the newer profile, and every row is redrawn.
        if (dialogue instanceof IFriend) {
            IMChatManager.getInstance().requestUserData((IFriend) dialogue, new IMChatManager.RequestCallBack() {
                @Override
                public void onSuccess(IFriend data) {
                    if (data != null) {
                        setTitle(data.getFriendName());
                        dialogue = data;
                        mChatAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailed() {
                }
            });
        }
    }

    /**
     * Listens for three app broadcasts: a handled message, which appends the newest stored
     * message; a message state change, which replaces one row; and a friend update, which only
     * redraws. onDestroy unregisters it.
     */
    private void configReceiver() {
        IntentFilter mIF = new IntentFilter();
        mIF.addAction("com.sybetia.dalusi.msg.handled");
        mIF.addAction("com.sybetia.dalusi.friend.update");
        mIF.addAction("com.sybetia.dalusi.msg.update");
        mReceiver = new IMChatReceiver();
        registerReceiver(mReceiver, mIF);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        dialogue = getIntent().getParcelableExtra("entity");
        voIPAccount = dialogue.getVoIPAccount();
        title = dialogue.getName();
        res = getResources();
        client = IMBaseManager.getClient();
        if (TextUtils.isEmpty(voIPAccount)) {
            ToastUtil.showMessage("账号信息错误!");
            finish();
        } else {
            if (dialogue instanceof IFriend) {
                setActionStates(title == null ? "" : title, "客服", -1);
            } else if (dialogue instanceof IGroup) {
                setActionStates(title == null ? "" : title, "退出", R.color.color_dark_red_bg);
            }
            mContext = this;
            initData(dialogue);
            setMenuAction();
            mChatAdapter.notifyDataSetChanged();
            initParams();
        }
    }

    /**
     * Friends get a customer-service action that adds a staff member into a new group chat. Groups
     * get a red quit action, and this screen finishes with RESULT_OK once leaving the group
     * succeeds.
     */
    private void setMenuAction() {
        if (dialogue instanceof IFriend) {
            setActionStates(title == null ? "" : title, "客服", -1);
        } else if (dialogue instanceof IGroup) {
            setActionStates(title == null ? "" : title, "退出", R.color.color_dark_red_bg);
        }
        // Stays null for a dialogue that is neither friend nor group, so the action bar button
        // then has no handler.
        OnOneActionClickedListener mOnOneActionClickedListener = null;
        if (dialogue instanceof IFriend) {
            mOnOneActionClickedListener = new OnOneActionClickedListener() {
                @Override
                public void OnOneActionClicked(View oneAction) {
                    getRandomDesk();
                }
            };
        } else if (dialogue instanceof IGroup) {
            mOnOneActionClickedListener = new OnOneActionClickedListener() {
                @Override
                public void OnOneActionClicked(View oneAction) {
                    //退出群组
                    IMChatManager.getInstance().quitGroup((IGroup) dialogue, new IMChatManager.GroupCallback() {
                        @Override
                        public void onSuccess(IGroup result) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            };
        }
        setOnOneActionClickedListener(mOnOneActionClickedListener);
    }

    private AnimationDrawable getVoiceAnim(int direct) {
        if (direct == IMessage.DIRECTION_SEND) {
            return (AnimationDrawable) getResources().getDrawable(R.drawable.voice_anim_black);
        } else {
            return (AnimationDrawable) getResources().getDrawable(R.drawable.voice_anim_white);
        }
    }

    private void initView() {


        ViewUtils.inject(this);
        convList = (CustomListView) findViewById(R.id.conversation_timeline_list);
        inputBox = (EditText) findViewById(R.id.conversation_input);
        holdVoiceBtn = (Button) findViewById(R.id.conversation_realtime_voice_hold_btn);
        extraLayout = (LinearLayout) findViewById(R.id.conversation_layout_extra);
        conv_main = (LinearLayout) findViewById(R.id.conv_main);
        voiceBtn = (CheckBox) findViewById(R.id.conversation_voice_btn);
        extraBtn = (ImageView) findViewById(R.id.conversation_extra_btn);
        sendBtn = (Button) findViewById(R.id.conversation_send_btn);
        convList.setMoveToFirstItemAfterRefresh(false);
        // Pull-to-refresh pages older messages. With 25 rows loaded it skips 25 and takes the next
        // 10, which attachData prepends. The spinner closes after 200 ms whatever the page held.
        convList.setOnRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateData(dialogue, mChatAdapter.getCount(), DEFAULT_ATTACH_NUM);
                convList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        convList.onRefreshComplete();
                    }
                }, 200);
            }
        });
        convList.setOnItemClickListener(mOnChatItemClickListener);

        // Unchecked means text mode, and the send button reappears only if the box holds non-blank
        // text. Checked means hold-to-talk mode with the keyboard hidden. Either way the extra
        // panel is closed.
        voiceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    inputBox.setVisibility(View.VISIBLE);
                    if (inputBox.getEditableText().toString().trim().length() > 0) {
                        sendBtn.setVisibility(View.VISIBLE);
                    }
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
                if (extraLayout.getVisibility() == View.VISIBLE) {
                    extraLayout.setVisibility(View.GONE);
                }
            }
        });
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The recording popup is square and built once here. It is created non-focusable, so
        // touches keep going to the hold button while it shows.
        int size = Tools.dip2px(this, res.getDimension(R.dimen.common_measure_100dp));
        layoutView = new ImageView(this);
        layoutView.setImageResource(R.drawable.press_speak_icon_01);
        popupWindow = new PopupWindow(layoutView, size, size, false);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.press_speak_icon_01));
        holdVoiceBtn.setOnTouchListener(mHoldVoiceListener);
        // In voice mode the first tap switches back to text input and raises the keyboard. The
        // extra panel then toggles, and the keyboard is hidden before the panel is shown.
        extraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holdVoiceBtn.getVisibility() == View.VISIBLE) {
                    toggleInput(false);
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
                    showExtra();
                }
            }
        });
        // Only an empty string is refused; whitespace-only text is sent as typed. Clearing the box
        // afterwards makes the TextWatcher swap the send button back for the extra button.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String body = inputBox.getText().toString();
                if (TextUtils.isEmpty(body)) {
                    ToastUtil.showMessage("不可以发送空消息");
                } else {
                    IMChatManager.getInstance().sendMsg(inputBox.getText().toString(), dialogue);
                    inputBox.setText("");
                }
            }
        });
        // Returning false leaves the EditText to handle the touch itself, so focus and cursor
        // placement still work.
        inputBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    scrollToBottom();
                    hideExtra();
                }
                return false;
            }
        });
        // The send button and the extra button are mutually exclusive: any text shows send, and an
        // empty box shows the extra button.
        inputBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String val = editable.toString();
                if (!TextUtils.isEmpty(val)) {
                    extraBtn.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.VISIBLE);
                } else {
                    extraBtn.setVisibility(View.VISIBLE);
                    sendBtn.setVisibility(View.GONE);
                }
            }
        });
        // One listener serves the four panel icons, dispatched by view id; the panel is closed
        // first in every case.
        extraLayoutListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideExtra();
                switch (view.getId()) {
                    case R.id.takePhoto:
                        //用户拍照
                        if (pictureSelectorDialog == null) {
                            pictureSelectorDialog = new PictureSelectorDialog((Activity) mContext);
                        }
                        pictureSelectorDialog.show();
                        break;
                    case R.id.confirmPay:
                        //用户支付
                        preparedPay();
                        break;
                    case R.id.uploadFile:
                        //用户上传文件
                        if (isFileSending) {
                            ToastUtil.showMessage("当前有文件正在上传!");
                        } else {
                            startActivityForResult(createFileIntent(), REQUEST_CODE_GET_FILE);
                        }
                        break;
                    case R.id.call:
                        //用户通话
                        if (callable) {
                            callImmediate();
                        } else {
                            requestCallableState();
                        }

                        break;

                    default:
                        break;
                }
            }
        };
        takePhotoView.setOnClickListener(extraLayoutListener);
        uploadFileView.setOnClickListener(extraLayoutListener);
        takeCallView.setOnClickListener(extraLayoutListener);
        confirmPayView.setOnClickListener(extraLayoutListener);
    }

    /**
     * 准备支付
     */
    private void preparedPay() {
        // Groups are refused with a toast. The amount dialog is built once and reused; amounts
        // under 1 are rejected, so 0.5 shows a toast and 1.0 goes on to the order request.
        if (dialogue instanceof IGroup) {
            ToastUtil.showMessage("群组不可拨打电话");
        } else {
            if (numberDialog == null) {
                numberDialog = new ScrollerNumberDialog(mContext);
                numberDialog.setOnConfirmPayListener(new ScrollerNumberDialog.OnConfirmPayListener() {
                    @Override
                    public void onConfirmPay(final float amount) {
                        if (amount < 1) {
                            ToastUtil.showMessage("支付金额必须大于1元");
                        } else {
                            requestPreparedPay(amount);
                        }
                    }
                });
            }
            numberDialog.show();
        }
    }

    /**
     * Needs a token and a friend dialogue. Without a server-side friend id it asks IMChatManager
     * to refetch the profile and stops, so the user must try again. Otherwise it posts the friend
     * id and price. On success it builds an IOrder from the returned OrderId and the entered
     * amount and continues to requestPayInfo.
     */
    private void requestPreparedPay(final float amount) {
        if (setToken() && dialogue instanceof IFriend) {
            IFriend friend = (IFriend) dialogue;
            String lawyerId = friend.getFriendId();
            if (TextUtils.isEmpty(lawyerId)) {
                LogUtils.e("无法获取律师id");
                ToastUtil.showMessage("无法获取当前律师id,尝试重新加载资料...");
                IMChatManager.getInstance().requestUserData(friend);
            } else {
                RequestParams params = new RequestParams();
                params.add("LawyerId", friend.getFriendId());
                params.add("Price", String.valueOf(amount));
                showWait();
                IMBaseManager.getClient().post(this, "https://203.0.113.10/api/U_AddFreeOrder", params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        dismissWait();
                        handleNetFailed(responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        dismissWait();
                        handleRequestStat(responseString, new RequestListener() {
                            @Override
                            public void onRequestSuccess(JSONObject result, String msg) throws JSONException {
                                IOrder order = new IOrder();
                                order.setOrderId(result.getString("OrderId"));
                                order.setPrice(amount);
                                requestPayInfo(order);
                            }

                            @Override
                            public void onRequestFailed(JSONObject failed, String msg) {
                                ToastUtil.showMessage(msg);
                            }
                        });
                    }
                });
            }

        }
    }

    /**
     * Groups do nothing. Friends get an ACTION_CALL intent with a tel: URI, which dials straight
     * away instead of opening the dialer.
     */
    private void callImmediate() {
        if (dialogue instanceof IGroup) {
        } else if (dialogue instanceof IFriend) {
            String phoneNo = ((IFriend) dialogue).getFriendPhoneNo();
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo))); // 直接拨打
        }
    }

    /**
     * Asks the server for a customer-service staff account. It reuses a stored friend with that
     * VoIP account, or creates a desk friend named after the staff member, falling back to the
     * account. It then creates a group of the current friend and that staff member and opens a new
     * instance of this activity for it. Reached only from the friend action, so the cast of
     * dialogue to IFriend holds.
     */
    public void getRandomDesk() {
        showWait();
        IMBaseManager.getClient().get(this, "https://203.0.113.10/api/GetCustomerServiceStaff", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissWait();
                handleNetFailed(responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissWait();
                handleRequestStat(responseString, new RequestListener() {
                    @Override
                    public void onRequestSuccess(JSONObject result, String msg) throws JSONException {
                        String deskVoIPAccount = result.getString("CloopenVoipAccount");
                        String staffName = result.getString("StaffName");
                        if (deskVoIPAccount == null || TextUtils.isEmpty(deskVoIPAccount)) {
                            ToastUtil.showMessage("未请求到客服，请稍后重试!");
                        } else {
                            IFriendDao dao = IFriendDao.getInstance(mContext);
                            IFriend other = dao.isFriendExist(deskVoIPAccount);
                            if (other == null) {
                                other = new IFriend();
                                other.setFriendName(staffName == null ? deskVoIPAccount : staffName);
                                other.setFriendVoIPAccount(deskVoIPAccount);
                                other.setUser(IUserDao.getInstance(mContext).getCurrentUser());
                                other.setIsDesk(true);
                                other = dao.createNewFriend(other);
                            }
                            IFriend[] members = new IFriend[]{(IFriend) dialogue, other};
                            IMChatManager.getInstance().createGroup(new IMChatManager.GroupCallback() {
                                @Override
                                public void onSuccess(IGroup data) {
                                    Intent it = new Intent(mContext, GroupConversationActivity.class);
                                    it.putExtra("entity", data);
                                    startActivity(it);
                                }
                            }, members);
                        }
                    }

                    @Override
                    public void onRequestFailed(JSONObject faeled, String msg) {
                        ToastUtil.showMessage(msg);
                    }
                });
            }
        });
    }

    /**
     * Completed orders stop with a toast. Otherwise, and only while IM is connected, it fetches
     * pay info by order id, maps the result object to NewOrderBean with Gson, and hands both to
     * performPay. When not connected nothing is requested and no message is shown.
     */
    private void requestPayInfo(final IOrder order) {
        if (setToken()) {
            if (order.isCompleted()) {
                ToastUtil.showMessage("订单已支付!");
            } else {
                if (IMChatManager.getInstance().isConnected()) {
                    showWait();
                    RequestParams params = new RequestParams();
                    params.add("orderId", String.valueOf(order.getOrderId()));
                    IMBaseManager.getClient().get(this, "https://203.0.113.10/api/U_GetOrderPayInfo", params, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            dismissWait();
                            handleNetFailed(responseString);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            dismissWait();
                            handleRequestStat(responseString, new RequestListener() {
                                @Override
                                public void onRequestSuccess(JSONObject result, String msg) throws JSONException {
                                    performPay(new Gson().fromJson(result.toString(), NewOrderBean.class), order);
                                }

                                @Override
                                public void onRequestFailed(JSONObject faeled, String msg) {
                                    ToastUtil.showMessage(msg);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts the payment screen through an implicit action with request type "1", the two
     * order-type flags from RequestConstant, the server bean and the order. Its reply comes back
     * under REQUEST_CODE_PAY.
     */
    private void performPay(NewOrderBean bean, IOrder order) {
        Intent it = new Intent();
        it.setAction("com.sybetia.dalusi.action.confirm.payment");
        it.putExtra("requestType", "1");
        it.putExtra(RequestConstant.KEY_GET_ALIPAY_INFO, RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER);
        it.putExtra(RequestConstant.KEY_GET_WX_INFO, RequestConstant.TYPE_GET_WX_INFO_ORDER);
        it.putExtra("Result", bean);
        it.putExtra("entity", order);
        startActivityForResult(it, REQUEST_CODE_PAY);
    }

    /**
     * 请求是否可以电话
     */
    private void requestCallableState() {
        // Uses the client field and shows no wait dialog. A success marks callable and dials; a
        // failure toasts that the current service level has no phone calls.
        if (setToken(client)) {
            if (dialogue instanceof IGroup) {
                ToastUtil.showMessage("群组不可拨打电话");
            } else if (dialogue instanceof IFriend) {
                IFriend friend = (IFriend) dialogue;
                RequestParams params = new RequestParams();
                String friendId = friend.getFriendId();

                // Without a server-side friend id it only triggers a profile refetch, and the user
                // has to tap again once it arrives.
                if (TextUtils.isEmpty(friendId)) {
                    ToastUtil.showMessage("尝试获取律师资料...");
                    IMChatManager.getInstance().requestUserData(friend);
                } else {
                    params.add("lawyerId", friend.getFriendId());
                    client.get(this, "https://203.0.113.10/api/U_CheckCallable", params, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            handleNetFailed(TAG, responseString);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            handleRequestStat(responseString, new RequestListener() {
                                @Override
                                public void onRequestSuccess(JSONObject result, String msg) throws JSONException {
                                    callable = true;
                                    callImmediate();
                                }

                                @Override
                                public void onRequestFailed(JSONObject faeled, String msg) {
                                    ToastUtil.showMessage("请购买更高级服务获取电话服务..");
                                }
                            });
                        }
                    });
                }
            }
        }
    }


    /**
     * Opens the system content picker for any MIME type.
     */
    private Intent createFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        return intent;
    }

    private Intent createPickIntent() {
        Intent chooserIntent = new Intent(Intent.ACTION_PICK);
        chooserIntent.setType("image/*");
        return chooserIntent;
    }

    /**
     * Loads the newest messages, taking the larger of the unread count and 25: 40 unread loads 40,
     * and 3 unread loads 25. It marks them read, forces the dialogue's read mark, puts them into
     * the adapter (creating it on the first call), scrolls to the end, makes a fresh MediaPlayer
     * and refreshes the friend profile.
     */
    protected void initData(Dialogue dialogue) {
        IMessageDao dao = IMessageDao.getInstance(this);
        List<IMessage> data = dao.getMessages(dialogue,
                dialogue.getUnreadNum() > DEFAULT_TAKE_NUM ? dialogue.getUnreadNum() : DEFAULT_TAKE_NUM, 0L);
        dao.updateMessageRead(data);
        dao.enforceMarkMsgRead(dialogue);
        if (mChatAdapter == null) {
            mChatAdapter = new ChatAdapter(data);
        } else {
            mChatAdapter.setData(data);
        }
        convList.setAdapter(mChatAdapter);
        scrollToBottom();
        VoicePlayer = new MediaPlayer();
        updateFriendData();
    }

    /**
     * Loads one page of older messages with the given skip and take, marks them read, and prepends
     * them. It does nothing to the list when the adapter does not exist yet.
     */
    protected void updateData(Dialogue dialogue, int skip, int take) {
        IMessageDao dao = IMessageDao.getInstance(this);
        List<IMessage> data = dao.getMessages(dialogue, take, skip);
        dao.updateMessageRead(data);
        if (mChatAdapter != null) {
            mChatAdapter.attachData(data);
            mChatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only acts while the input method manager reports active.
     */
    private void hideSoftKeyboard(View view) {
        if (mInputManager.isActive()) {
            mInputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    private void hideExtra() {
        extraLayout.setVisibility(View.GONE);
    }

    private void showExtra() {
        extraLayout.setVisibility(View.VISIBLE);
        scrollToBottom();
    }

    /**
     * Forces the keyboard open, then scrolls so the newest row stays visible above it.
     */
    private void popSoftKeyboard(View view) {
        mInputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        scrollToBottom();
    }

    /**
     * Selects the bottom immediately and again 100 ms later, so the list still ends at the newest
     * row after the keyboard or extra panel has resized it.
     */
    private void scrollToBottom() {
        if (convList != null) {
            convList.setSelection(convList.getBottom());
            convList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    convList.setSelection(convList.getBottom());
                }
            }, 100);
        }
    }

    private void toggleInput(boolean voiceOn) {
        if (voiceOn) {
            holdVoiceBtn.setVisibility(View.VISIBLE);
            inputBox.setVisibility(View.GONE);
        } else {
            holdVoiceBtn.setVisibility(View.GONE);
            inputBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Camera and gallery images are compressed and sent; files from the picker are routed by type.
     * A paid order comes back as a completed-order message. The extra panel is closed afterwards
     * in every case but the early return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PictureSelectorDialog.REQUEST_CHOOSER_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera writes to the Uri held by pictureSelectorDialog, so the dialog
                    // must still exist when this result arrives.
                    Uri tempUri = pictureSelectorDialog.getPhotoUri();
                    String path = Tools.getRealFilePath(this, tempUri);
                    sendImageImmediately(path);
                }
                break;
            case REQUEST_CODE_GET_FILE:
                if (resultCode == RESULT_OK) {
                    Uri tempUri = data.getData();
                    String filePath = PathUtil.getKitKatFilePath(this, tempUri);
                    // Picked images skip the confirm dialog and go through compression; any other
                    // file type is confirmed first.
                    if (MediaFileUtil.isImageFileType(filePath)) {
                        sendImageImmediately(filePath);
                    } else {
                        sendFileImmediately(filePath, true);
                    }
                }
                break;
            case PictureSelectorDialog.REQUEST_CHOOSER_IMAGE:
                if (resultCode == RESULT_OK) {
                    Uri tempUri = data.getData();
                    String path = Tools.getRealFilePath(this, tempUri);
                    try {
                        // Same compression call as sendImageImmediately, except that the gallery
                        // path passes 100 where the camera and file paths pass 80.
                        String cachePath = ImageUtil.compressImage(this, path, dialogue.getVoIPAccount() + "_" + System.currentTimeMillis()
                                        + ".jpg",
                                100, 240, 480, true);
                        IMChatManager.getInstance().sendImage(cachePath, dialogue);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_CODE_PAY:
                if (resultCode == RESULT_OK) {
                    IOrder order = data.getParcelableExtra("entity");
                    if (order == null) {
                        LogUtils.e("REQUEST_CODE_PAY order == null !");
                        // A missing order returns here, so the extra panel check below is skipped
                        // for this case.
                        return;
                    }
                    // Builds a user-complete PayOrder from the returned order's price and id and
                    // sends it into the chat as an order message.
                    PayOrder payOrder = new PayOrder(PayOrder.TYPE_USER_COMPLETE, new PayOrderInfo(order.getPrice(), order.getOrderId()));
                    IMChatManager.getInstance().sendOrderMsg(payOrder, dialogue);
                }
                break;
            default:
                break;
        }
        if (extraLayout != null && extraLayout.getVisibility() == View.VISIBLE) {
            extraLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Sends at once through prepareSendFile; both the confirm dialog and draft resends end here.
     */
    private void sendFileImmediately(String filePath) {
        IMChatManager.getInstance().prepareSendFile(filePath, dialogue);
    }

    /**
     * With createConfirm true the user first sees the file name and size; false sends straight
     * away.
     */
    private void sendFileImmediately(String filePath, boolean createConfirm) {
        if (createConfirm) {
            createSendFileConfirmDialog(filePath);
        } else {
            sendFileImmediately(filePath);
        }
    }

    /**
     * Does nothing when the file is missing, so a bad path from the picker produces no dialog and
     * no message. The size text comes from FileUtil.lengthFormat.
     */
    private void createSendFileConfirmDialog(final String filePath) {
        File f = new File(filePath);
        if (f.exists()) {
            long fileLength = f.length();
            String fileName = f.getName();
            String fileSize = FileUtil.lengthFormat(fileLength);
            new AlertDialog.Builder(this)
                    .setTitle("确认发送")
                    .setMessage("文件名:" + fileName + "\n文件大小:" + fileSize)
                    .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sendFileImmediately(filePath);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
        }
    }

    /**
     * Compresses the image into a file named from the dialogue's VoIP account and the current
     * millisecond, then sends that copy. A missing source file is only logged, and nothing is
     * sent.
     */
    private void sendImageImmediately(String path) {
        try {
            String cachePath = ImageUtil.compressImage(this, path, dialogue.getVoIPAccount() + "_" + System.currentTimeMillis()
                            + ".jpg",
                    80, 240, 480, true);
            IMChatManager.getInstance().sendImage(cachePath, dialogue);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // mReceiver is null when onCreate finished early on a bad account.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (VoicePlayer != null) {
            VoicePlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the extra panel. While an upload runs it asks for confirmation, and
        // otherwise it leaves normally.
        if (extraLayout != null && extraLayout.isShown() && extraLayout.getVisibility() == View.VISIBLE) {
            extraLayout.setVisibility(View.GONE);
        } else {
            if (isFileSending && !confirmExit) {
                sendAlert().show();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The positive button sets confirmExit, calls onBackPressed again so it passes the upload
     * check, then clears the flag. The negative button only clears it.
     */
    private Dialog sendAlert() {
        confirmExit = false;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("当前有文件正在发送，确认退出吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmExit = true;
                        onBackPressed();
                        confirmExit = false;
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmExit = false;
                    }
                })
                .create();
        return dialog;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private class IMChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reads the newest stored message for this dialogue and appends it only when its _id
            // differs from the adapter's last row, so repeated broadcasts for one message do not
            // duplicate it.
            if (action.equals("com.sybetia.dalusi.msg.handled")) {
                IMessageDao dao = IMessageDao.getInstance(mContext);
                IMessage data = dao.getLatestMessage(dialogue);
                LogUtils.d("[onReceive] data" + (data == null ? " = null" : "" + data.getMsgId()));
                if (mChatAdapter != null && data != null
                        && (mChatAdapter.getLastMessage() == null || mChatAdapter.getLastMessage().get_id() != data.get_id())) {
                    mChatAdapter.attachNewData(data);
                    mChatAdapter.notifyDataSetChanged();
                    dao.updateMessageRead(data);
                    scrollToBottom();
                }
            } else if (action.equals("com.sybetia.dalusi.msg.update")) {
                if (mChatAdapter != null) {
                    // The row id arrives as a long extra and is narrowed to int. A linear search
                    // finds the loaded row, which is swapped for a fresh database copy; the list
                    // is redrawn even when no row matched.
                    int _id = (int) intent.getLongExtra("_Id", -1);
                    List<IMessage> messages = mChatAdapter.getData();
                    LogUtils.d("[ACTION_MSG_STATE_UPDATED] _id = " + _id);
                    IMessage replace = null;
                    int index = -1;
                    for (int i = 0; i < messages.size(); i++) {
                        IMessage iMessage = messages.get(i);
                        if (iMessage.get_id() == _id) {
                            LogUtils.d("[ACTION_MSG_STATE_UPDATED] find id in list , update ui");
                            replace = IMessageDao.getInstance(mContext).queryForId(_id);
                            index = i;
                            break;
                        }
                    }
                    if (replace != null && index > -1) {
                        messages.set(index, replace);
                    }
                    mChatAdapter.notifyDataSetChanged();
                }
            } else if ("com.sybetia.dalusi.friend.update".equals(action) && mChatAdapter != null) {
                mChatAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns whether RECORD_AUDIO is granted to this package. A missing web-search recognizer
     * only produces a toast and does not change the result.
     */
    private boolean checkRecordPermission() {
        boolean permission = (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) ==
                PackageManager.PERMISSION_GRANTED);

        if (getResolveInfo() == null) {
            ToastUtil.showMessage("无语音模块...");
        }

        if (!permission) {
            ToastUtil.showMessage("请检查话筒权限是否打开?");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resolves the default activity for the web-search recognizer intent; the result is null when
     * none is installed.
     */
    private ResolveInfo getResolveInfo() {
        Intent intent = new Intent(
                RecognizerIntent.ACTION_WEB_SEARCH);
        ResolveInfo ri = mContext.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return ri;
    }

    /**
     * Dispatches row taps by direction and type. Received text only acts on order messages, and
     * sent text is ignored. Drafts go to the retry path. An IOException from voice playback is
     * only logged.
     */
    private AdapterView.OnItemClickListener mOnChatItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (extraLayout != null && extraLayout.getVisibility() == View.VISIBLE) {
                    extraLayout.setVisibility(View.GONE);
                }
                LogUtils.d("[convList onItemClick] position = " + position);
                // List positions are one ahead of the adapter's list, so position 1 maps to the
                // first message.
                int index = position - 1;
                hideSoftKeyboard(inputBox);
                if (mChatAdapter != null) {
                    IMessage data = mChatAdapter.getData().get(index);
                    int type = data.getType();
                    int direct = data.getDirection();
                    if (direct == IMessage.DIRECTION_RECEIVE) {
                        switch (type) {
                            case IMessage.TYPE_TEXT:
                                performPayEvent(data, view, direct);
                                break;
                            case IMessage.TYPE_IMAGE:
                                performImageEvent(data);
                                break;
                            case IMessage.TYPE_VOICE:
                                performVoiceEvent(data, view, direct);
                                break;
                            case IMessage.TYPE_FILE:
                                performFileEvent(data, view, direct);
                                break;
                            default:
                                break;
                        }
                    } else if (direct == IMessage.DIRECTION_SEND) {
                        switch (type) {
                            case IMessage.TYPE_IMAGE:
                                performImageEvent(data);
                                break;
                            case IMessage.TYPE_VOICE:
                                performVoiceEvent(data, view, direct);
                                break;
                            case IMessage.TYPE_FILE:
                                performFileEvent(data, view, direct);
                                break;
                            default:
                                break;
                        }
                    } else if (direct == IMessage.DIRECTION_DRAFT) {
                        if (performRetryEvent(data, type)) return;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Only messages whose state equals 2 are resent. Each resend goes through the normal send
     * path, and then the old row is deleted from the database and the list, because sending
     * creates a new message. Order text and voice are left untouched.
     */
    private boolean performRetryEvent(IMessage data, int type) {
        if (data != null) {
            if (data.getState() == 2) {
                boolean isOrder = data.getOrder() != null;
                if (type == IMessage.TYPE_TEXT) {
                    if (!isOrder) {
                        IMChatManager.getInstance().sendMsg(data.getMsg(), dialogue);
                        updateUI(data);
                        return true;
                    }
                } else if (type == IMessage.TYPE_IMAGE) {
                    //发送图片
                    sendImageImmediately(data.getLocalUrl());
                    updateUI(data);
                } else if (type == IMessage.TYPE_VOICE) {
                } else if (type == IMessage.TYPE_FILE) {
                    //发送文件
                    sendFileImmediately(data.getLocalUrl());
                    updateUI(data);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the message from storage and from the loaded list, then redraws.
     */
    private void updateUI(IMessage data) {
        if (mChatAdapter != null) {
            IMessageDao.getInstance(mContext).clearMessage(data);
            mChatAdapter.getData().remove(data);
            mChatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only order messages act; a tap re-requests pay info for that order.
     */
    private void performPayEvent(IMessage data, View view, int direct) {
        IOrder order = data.getOrder();
        if (order != null) {
            requestPayInfo(order);
        }
    }

    /**
     * Taps less than 1000 ms after the last accepted one are ignored: taps at 0 ms and 600 ms open
     * once. A file with a local copy is opened through FileUtil.viewFile; otherwise it is
     * downloaded, using the progress bar from the row's holder.
     */
    private void performFileEvent(IMessage data, View view, int direct) {
        String fileName = FileUtil.composeFileName(mContext, data.getFileName());
        if (TextUtils.isEmpty(fileName)) {
            data.setFileName(fileName);
        }
        long mClickTime = System.currentTimeMillis();
        if (mClickTime - prevFileClick >= 1000) {
            prevFileClick = mClickTime;
            if (data.getLocalUrl() != null) {
                boolean success = FileUtil.viewFile(mContext, data.getLocalUrl());
                if (!success) {
                    ToastUtil.showMessage("无法打开此文件");
                }
            } else {
                ItemConversationTimelineListFromFileHolder holder = (ItemConversationTimelineListFromFileHolder) view.getTag();
                ProgressBar mProgressBar = holder.getProgress();
                String remoteUrl = data.getRemoteUrl();
                IMChatManager.getInstance().downloadFile(this, fileName, remoteUrl, mProgressBar, data);
            }
        }
    }

    /**
     * The wait dialog shown here is closed by previewImage on every path. Images without a local
     * copy are downloaded first under the dialogue name plus the message's log time; a failed
     * download still opens the preview with the remote URL.
     */
    private void performImageEvent(final IMessage data) {
        showWait();
        if (TextUtils.isEmpty(data.getLocalUrl())) {
            String fileName = dialogue.getName() + "_" + data.getLogTime() + ".jpg";
            FileUtil.downloadFileWithFileName(GroupConversationActivity.this, data.getRemoteUrl(), fileName, new FileUtil.OnFileCachedListener() {
                @Override
                public void onFailure(File file) {
                    previewImage(data);
                }

                @Override
                public void onSuccess(File file) {
                    // The downloaded path is saved to the database, so later taps open the local
                    // copy directly.
                    data.setLocalUrl(file.getAbsolutePath());
                    IMessageDao.getInstance(mContext).update(data);
                    mChatAdapter.notifyDataSetChanged();
                    // The media scan makes the downloaded image visible to gallery apps; its
                    // callback only logs the resulting Uri.
                    previewImage(data);
                    //inform file system

                    MediaScannerConnection.scanFile(mContext,
                            new String[]{data.getLocalUrl()}, new String[]{"image/*"},
                            new
                                    MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path,
                                                                    Uri uri) {
                                            LogUtils.d("url = " + uri);
                                        }
                                    });
                }

                @Override
                public void onProgress(long writenBytes, long totalSize) {

                }
            });
        } else {
            previewImage(data);
        }

    }

    /**
     * Passes both the local path and the remote URL, so the preview has a source even when the
     * download failed.
     */
    private void previewImage(IMessage data) {
        dismissWait();
        Intent it = new Intent(this, ImagePreviewActivity.class);
        it.putExtra("localUrl", data.getLocalUrl());
        it.putExtra("remotePath", data.getRemoteUrl());
        startActivity(it);
    }

    /**
     * A tap while anything is playing only stops it and restores that row's icon; it does not
     * start the tapped row. Otherwise the row's animation is set, the local file is preferred over
     * the remote URL, and preparation runs asynchronously. Playback and animation start in
     * onPrepared, and completion resets the player and restores the icon. An IllegalStateException
     * replaces the player with a fresh one.
     */
    private synchronized void performVoiceEvent(final IMessage data, final View view, final int direct) throws IOException {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastPlayTime < 1000) {
            return;
        }

        try {
            if (VoicePlayer == null) {
                VoicePlayer = new MediaPlayer();
            }
            if (VoicePlayer.isPlaying()) {
                VoicePlayer.reset();
                // Clearing lastPlayTime lets the next tap start playback without waiting out the
                // one-second guard.
                lastPlayTime = 0;
                if (previousAnim != null) {
                    previousAnim.stop();
                    prevAudioView.setImageResource(prevDefaultImageRes);
                }
            } else {
                BaseVoiceHolder holder = (BaseVoiceHolder) view.getTag();
                final ImageView audioView = holder.getAudioView();
                prevAudioView = audioView;
                int defaultImageRes;
                if (direct == IMessage.DIRECTION_SEND) {
                    audioView.setImageResource(R.drawable.voice_anim_white);
                    defaultImageRes = R.drawable.voice_to_1;
                } else {
                    audioView.setImageResource(R.drawable.voice_anim_black);
                    defaultImageRes = R.drawable.voice_from_1;
                }

                prevDefaultImageRes = defaultImageRes;
                // The animation is read back from the view after setImageResource, so the stopped
                // and started object is the one actually displayed.
                final AnimationDrawable anim = (AnimationDrawable) holder.getAudioView().getDrawable();
                previousAnim = anim;

                if (data.getLocalUrl() != null) {
                    VoicePlayer.setDataSource(data.getLocalUrl());
                } else {
                    VoicePlayer.setDataSource(data.getRemoteUrl());
                }

                VoicePlayer.prepareAsync();
                final int finalDefaultRes = defaultImageRes;
                VoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        VoicePlayer.reset();
                        anim.stop();
                        audioView.setImageResource(finalDefaultRes);
                    }
                });
                VoicePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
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


    /**
     * Down starts recording and shows the popup. Move updates the button label. Up sends, cancels
     * or discards. Cancel stops without sending. Returning false leaves the button's own touch
     * handling in place.
     */
    private View.OnTouchListener mHoldVoiceListener = new View.OnTouchListener() {
        private float startY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LogUtils.d("action = " + event.getAction());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRecordingTime = System.currentTimeMillis();
                    startY = event.getY();
                    popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    // The timeout callback sends whatever was recorded. Amplitude maps to seven
                    // popup images in bands of 15 from 10 upwards: 60 falls in the 55 to 70 band
                    // and shows icon 05, while 1000 or more matches no band and keeps icon 01.
                    final ECChatManager.OnRecordTimeoutListener listener = new ECChatManager.OnRecordTimeoutListener() {
                        @Override
                        public void onRecordingTimeOut(long duration) {
                            LogUtils.d("[onRecordingTimeOut] duration = " + duration);
                            ToastUtil.showMessage("超过最大60s长度,发送语音");
                            popupWindow.dismiss();
                            IMChatManager.getInstance().stopRecordingAndSend(dialogue, message);
                        }

                        @Override
                        public void onRecordingAmplitude(double amplitude) {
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
                            if (lastPressImageRes != imageRes) {
                                layoutView.setImageResource(imageRes);
                                lastPressImageRes = imageRes;
                                LogUtils.d("[onRecordingTimeOut] ayoutView.setImageResource = " + imageRes);
                            }
                        }
                    };
                    // The returned message is stored in the field because the timeout callback and
                    // ACTION_UP both send that same object.
                    message = IMChatManager.getInstance().startRecording(voIPAccount, listener);
                    break;

                case MotionEvent.ACTION_MOVE:
                    long duration = System.currentTimeMillis() - startRecordingTime;
                    int stringRes;
                    // Under two seconds the label asks the user to keep holding; after that, a
                    // vertical drift of over 200 pixels shows the release-to-cancel label.
                    if (isTimeTooShort(duration)) {
                        stringRes = R.string.voice_label_continue;
                    } else if (isNeedCancel(event.getY())) {
                        stringRes = R.string.voice_label_up_cancel;
                    } else {
                        stringRes = R.string.voice_label_hold;
                    }
                    setText(v, getString(stringRes));
                    break;
                case MotionEvent.ACTION_UP:
                    setText(v, getString(R.string.voice_label));
                    long recordTime = System.currentTimeMillis() - startRecordingTime;
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    // Recordings under two seconds are discarded, and a drift of over 200 pixels
                    // cancels. Otherwise the body's duration is set in milliseconds and sent:
                    // holding 3.5 s with the finger 50 pixels from the start sends a 3500 ms voice
                    // message.
                    if (isTimeTooShort(recordTime)) {
                        ToastUtil.showMessage("录音时间过短");
                        IMChatManager.getInstance().stopRecording();
                    } else if (isNeedCancel(event.getY())) {
                        ToastUtil.showMessage("取消发送");
                        IMChatManager.getInstance().stopRecording();
                    } else {
                        ((ECVoiceMessageBody) message.getBody()).setDuration((int) recordTime);
                        IMChatManager.getInstance().stopRecordingAndSend(dialogue, message);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    IMChatManager.getInstance().stopRecording();
                    break;

                default:
                    break;
            }
            return false;
        }

        // Uses the absolute distance, so dragging either up or down past 200 pixels cancels.
        private boolean isNeedCancel(float endY) {
            return Math.abs((endY - startY)) > 200.0F;
        }

        private boolean isTimeTooShort(long duration) {
            return duration < 2000L;
        }


        // The hold button is a Button, which is a TextView, so the cast holds for the only view
        // this listener is attached to.
        private void setText(View v, String text) {
            ((TextView) v).setText(text);
        }


    };

    /**
     * The background step is empty. Its only effect is to run initView in a later main-thread
     * turn, after onCreate has returned, and then queue initData behind it.
     */
    private class AsyncLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            handleStartTime = System.currentTimeMillis();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            initView();
            postInitData();
            super.onPostExecute(aVoid);
        }

        private void postInitData() {
            Message message = new Message();
            message.what = WHAT_INIT_DATA;
            handler.sendMessage(message);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so initData runs there too.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_INIT_DATA:
                    initData(dialogue);
                    LogUtils.d("耗时:" + DateUtils.formatElapsedTime(System.currentTimeMillis() - handleStartTime));
                    break;
            }
            return false;
        }
    });


    /**
     * The message list is sorted by IMessage's natural order when set or paged, while live appends
     * are added at the end. The constructor and setData turn refresh off when fewer than 25
     * messages came back.
     */
    private class ChatAdapter extends BaseAdapter {
        private List<IMessage> mData;
        private LayoutInflater mInflater;

        public ChatAdapter(List<IMessage> data) {
            Collections.sort(data);
            mData = data;
            mInflater = LayoutInflater.from(getApplicationContext());
            if (mData.size() < DEFAULT_TAKE_NUM) {
                convList.setCanRefresh(false);
            }
        }

        public List<IMessage> getData() {
            return mData;
        }

        public void setData(List<IMessage> mData) {
            Collections.sort(mData);
            this.mData = mData;
            if (mData.size() < DEFAULT_TAKE_NUM) {
                convList.setCanRefresh(false);
            }
        }

        public List<IMessage> getmData() {
            return mData;
        }

        public void setmData(List<IMessage> mData) {
            this.mData = mData;
        }

        /**
         * Sorts the page, then puts it in front of the current rows, which assumes every paged
         * message is older than those already shown.
         */
        public void attachData(List<IMessage> mData) {
            Collections.sort(mData);
            this.mData.addAll(0, mData);
            if (mData.size() < DEFAULT_ATTACH_NUM) {
                convList.setCanRefresh(false);
            }
        }

        /**
         * Appends without sorting; used for messages that arrive while the screen is open.
         */
        public void attachNewData(List<IMessage> mData) {
            this.mData.addAll(mData);
        }

        public void attachNewData(IMessage mData) {
            this.mData.add(mData);
        }

        /**
         * Returns null for an empty list, which lets the receiver append the first message of a
         * new chat.
         */
        public IMessage getLastMessage() {
            return mData.isEmpty() ? null : mData.get(mData.size() - 1 < 0 ? 0 : mData.size() - 1);
        }


        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public IMessage getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A new view is inflated by direction, type and order flag, using the same grouping as
         * getItemViewType so recycled views always carry a matching holder. Sent and received
         * images share the plain text layouts. Drafts use the sent layouts. A recycled view takes
         * its holder from the view tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int direct = mData.get(position).getDirection();
            final int type = mData.get(position).getType();
            final boolean isOrder = mData.get(position).getOrder() != null;
            BaseChatHolder holder = null;
            if (convertView == null) {
                // 根据消息的方向和类型来获取layout
                switch (direct) {
                    case IMessage.DIRECTION_RECEIVE:
                        if (type == IMessage.TYPE_TEXT) {
                            if (isOrder) {
                                convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_from_pay, null);
                                holder = new ItemConversationTimelineListFromPayHolder(convertView);
                            } else {
                                convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_from, null);
                                holder = new ListFromChatHolder(convertView);
                            }
                        } else if (type == IMessage.TYPE_IMAGE) {
                            convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_from, null);
                            holder = new ListFromChatHolder(convertView);
                        } else if (type == IMessage.TYPE_VOICE) {
                            convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_from_voice, null);
                            holder = new ItemConversationTimelineListFromVoiceChatHolder(convertView);
                        } else if (type == IMessage.TYPE_FILE) {
                            convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_from_file, null);
                            holder = new ItemConversationTimelineListFromFileHolder(convertView);
                        }
                        break;
                    case IMessage.DIRECTION_DRAFT:
                    case IMessage.DIRECTION_SEND:
                        if (type == IMessage.TYPE_TEXT) {
                            if (isOrder) {
                                convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_to_pay, null);
                                holder = new ItemConversationTimelineListToPayHolder(convertView);
                            } else {
                                convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_to, null);
                                holder = new ListToChatHolder(convertView);
                            }
                        } else if (type == IMessage.TYPE_IMAGE) {
                            convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_to, null);
                            holder = new ListToChatHolder(convertView);
                        } else if (type == IMessage.TYPE_VOICE) {
                            convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_to_voice, null);
                            holder = new ItemConversationTimelineListToVoiceChatHolder(convertView);
                        } else if (type == IMessage.TYPE_FILE) {
                            convertView = mInflater.inflate(R.layout.item_conversation_timeline_list_to_file, null);
                            holder = new ItemConversationTimelineListToFileHolder(convertView);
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
                // The avatar's scale type is set once, at inflation, because recycled views keep
                // it.
                holder.getAvatar().setScaleType(ImageView.ScaleType.FIT_XY);
                convertView.setTag(holder);

            } else {
                holder = (BaseChatHolder) convertView.getTag();
            }
            InvokeHolder(direct, type, isOrder, position, holder);
            composeClipboardEvent(convertView, getItem(position));
            return convertView;
        }

        /**
         * Only text rows get long-press copy. Other rows have the listener cleared, because a sent
         * image row can reuse a view that a text row left a listener on.
         */
        private void composeClipboardEvent(View convertView, IMessage iMessage) {
            View view = convertView.findViewById(R.id.item_conversation_timeline_msg);
            if (view != null) {
                if (iMessage.getType() != IMessage.TYPE_TEXT) {
                    view.setOnLongClickListener(null);
                } else {
                    final String msg = iMessage.getMsg();
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            composeContextMenu(v, msg).show();
                            return false;
                        }
                    });
                }
            }
        }

        private PopupMenu composeContextMenu(View v, final String msg) {
            PopupMenu menu = new PopupMenu(mContext, v);
            menu.inflate(R.menu.item_chat_option);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.copy) {
                        ClipUtil.copy(mContext, msg);
                    }
                    return false;
                }
            });
            return menu;
        }

        /**
         * Drafts bind like sent rows and show the user's avatar plus a state from the holder.
         * Received rows show the sender's avatar. Order prices are prefixed with a yuan sign.
         * Voice durations are whole seconds, so 3500 ms shows as 3'. The time label is set last
         * for every row.
         */
        private void InvokeHolder(int direct, int type, boolean isOrder, int position, BaseChatHolder holder) {
            final IMessage message = mData.get(position);
            switch (direct) {
                case IMessage.DIRECTION_DRAFT:
                case IMessage.DIRECTION_SEND:
                    if (type == IMessage.TYPE_TEXT) {
                        if (isOrder) {
                            ItemConversationTimelineListToPayHolder toHolder = (ItemConversationTimelineListToPayHolder) holder;
                            toHolder.getItemConversationTimelineToMsg().setText("￥" + NumberUtil.formatNumber(message.getOrder().getPrice()));
                        } else {
                            ListToChatHolder toHolder = (ListToChatHolder) holder;
                            TextView txtSendView = toHolder.getItemConversationTimelineToMsg();
                            toHolder.getItemConversationTimelineToMsg().setVisibility(View.VISIBLE);
                            toHolder.getItemConversationTimelineToImage().setVisibility(View.GONE);
                            // Sent text and image rows share one layout, so a reused view may
                            // still hold an image bitmap from another row.
                            toHolder.getItemConversationTimelineToImage().setImageBitmap(null);
                            if (message != null) {
                                txtSendView.setText(message.getMsg());
                            } else {
                                txtSendView.setText("null");
                            }
                        }
                    }
                    else if (type == IMessage.TYPE_IMAGE) {
                        ListToChatHolder toHolder = (ListToChatHolder) holder;
                        if (message != null) {
                            toHolder.getItemConversationTimelineToMsg().setVisibility(View.GONE);
                            toHolder.getItemConversationTimelineToImage().setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(message.getThumbnailFileUrl())) {
                                // Sent thumbnails are decoded from a local path on the UI thread;
                                // received ones are loaded by Picasso from the stored thumbnail
                                // URL.
                                Bitmap bmp = BitmapFactory.decodeFile(message.getThumbnailFileUrl());
                                toHolder.getItemConversationTimelineToImage().setImageBitmap(bmp);
                            }
                        }
                    } else if (type == IMessage.TYPE_VOICE) {
                        ItemConversationTimelineListToVoiceChatHolder toHolder = (ItemConversationTimelineListToVoiceChatHolder) holder;
                        if (message != null) {
                            toHolder.getItemConversationTimelineToMsg().setText(message.getDuration() / 1000 + "\'");
                        }
                    } else if (type == IMessage.TYPE_FILE) {
                        ItemConversationTimelineListToFileHolder toHolder = (ItemConversationTimelineListToFileHolder) holder;
                        if (message != null) {
                            toHolder.getItemConversationTimelineToMsg().setText(message.getFileName());
                            if (isFileSending) {

                            }
                            // Binding a sent file row is what starts its upload; performSendFile's
                            // needSend flag keeps rebinding from uploading twice.
                            performSendFile(toHolder, message);
                        }
                    }
                    configUserAvatar(holder);
                    holder.setState(message.getState(), mContext);
                    break;
                case IMessage.DIRECTION_RECEIVE:
                    if (type == IMessage.TYPE_TEXT) {
                        if (isOrder) {
                            ItemConversationTimelineListFromPayHolder fromHolder = (ItemConversationTimelineListFromPayHolder) holder;
                            fromHolder.getItemConversationTimelineFromMsg().setText("￥" + NumberUtil.formatNumber(message.getOrder().getPrice()));
                            // The order id is stored on the price view's tag.
                            fromHolder.getItemConversationTimelineFromMsg().setTag(message.getOrder().getOrderId());
                        } else {
                            ListFromChatHolder fromHolder = (ListFromChatHolder) holder;
                            TextView txtRecView = fromHolder.getItemConversationTimelineFromMsg();
                            fromHolder.getItemConversationTimelineFromMsg().setVisibility(View.VISIBLE);
                            fromHolder.getItemConversationTimelineFromImage().setVisibility(View.GONE);
                            if (message != null) {
                                txtRecView.setText(message.getMsg());
                                txtRecView.setVisibility(View.VISIBLE);
                            } else {
                                txtRecView.setText("null");
                            }
                        }
                    }
                    else if (type == IMessage.TYPE_IMAGE) {
                        ListFromChatHolder fromHolder = (ListFromChatHolder) holder;
                        if (message != null) {
                            fromHolder.getItemConversationTimelineFromMsg().setVisibility(View.GONE);
                            fromHolder.getItemConversationTimelineFromImage().setVisibility(View.VISIBLE);
                            Picasso.with(mContext)
                                    .load(message.getThumbnailFileUrl())
                                    .into(fromHolder.getItemConversationTimelineFromImage());
                        }
                    }
                    else if (type == IMessage.TYPE_VOICE) {
                        ItemConversationTimelineListFromVoiceChatHolder fromHolder = (ItemConversationTimelineListFromVoiceChatHolder) holder;
                        if (message != null) {
                            fromHolder.getItemConversationTimelineFromMsg().setText(message.getDuration() / 1000 + "\'");
                        }
                    } else if (type == IMessage.TYPE_FILE) {
                        ItemConversationTimelineListFromFileHolder fromHolder = (ItemConversationTimelineListFromFileHolder) holder;
                        if (message != null) {
                            fromHolder.getItemConversationTimelineFromMsg().setText(message.getFileName());
                        }
                    }
                    configFriendAvatar(holder, message);
                    break;
            }
            configurationData(holder, position);
        }

        /**
         * Picks a resend action by type: plain text, image and file resend and then drop the old
         * row, while order text and voice get no action. It is attached only when the holder
         * implements RetryHandler.
         */
        private void configOnRetryEvent(BaseChatHolder holder, final IMessage message, int type, boolean isOrder) {
            View.OnClickListener listener = null;
            if (type == IMessage.TYPE_TEXT) {
                if (isOrder) {
                    listener = null;
                } else {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IMChatManager.getInstance().sendMsg(message.getMsg(), dialogue);
                            updateUI(message);
                        }
                    };
                }
            } else if (type == IMessage.TYPE_IMAGE) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendImageImmediately(message.getLocalUrl());
                        updateUI(message);
                    }
                };
            } else if (type == IMessage.TYPE_VOICE) {
                listener = null;
            } else if (type == IMessage.TYPE_FILE) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendFileImmediately(message.getLocalUrl());
                        updateUI(message);
                    }
                };
            }
            if (holder instanceof RetryHandler) {
                ((RetryHandler) holder).setOnFailedButtonClicked(listener);
            }
        }

        /**
         * Same removal as the activity's updateUI: the stored message is deleted and the row
         * dropped.
         */
        private void updateUI(IMessage message) {
            IMessageDao.getInstance(mContext).clearMessage(message);
            getData().remove(message);
            notifyDataSetChanged();
        }

        /**
         * Shows the sender's avatar URL when the message has a friend with one, otherwise the
         * placeholder image.
         */
        private void configFriendAvatar(BaseChatHolder holder, IMessage message) {
            if (message.getFriend() != null && !TextUtils.isEmpty(message.getFriend().getFriendAvatarUrl())) {
                Picasso.with(mContext).load(message.getFriend().getFriendAvatarUrl()).into(holder.getAvatar());
            } else {
                holder.getAvatar().setImageResource(R.drawable.person);
            }
            holder.getAvatar().setOnClickListener(friendAvatarListener);
        }

        private View.OnClickListener userAvatarListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent("com.sybetia.dalusi.action.view.private.details"));
            }
        };

        /**
         * Opens the detail screen for the dialogue's friend, not for the message's sender, so in
         * group chats the tap does nothing. An empty friend id only shows a toast.
         */
        private View.OnClickListener friendAvatarListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogue instanceof IFriend) {
                    IFriend friend = (IFriend) dialogue;
                    Intent it = new Intent("com.sybetia.dalusi.action.lawyer.detail");
                    String friendName;
                    if (TextUtils.isEmpty(friend.getFriendName())) {
                        friendName = friend.getVoIPAccount();
                    } else {
                        friendName = friend.getFriendName();
                    }
                    String friendId = friend.getFriendId();
                    if (TextUtils.isEmpty(friendId)) {
                        ToastUtil.showMessage("律师ID错误");
                    } else {
                        it.putExtra("lawyerId", friendId);
                        it.putExtra("lawyerName", friendName);
                        startActivity(it);
                    }
                }
            }
        };

        /**
         * Loads the current user's avatar when a URL is set; a tap opens the private details
         * screen.
         */
        private void configUserAvatar(BaseChatHolder holder) {
            if (UserConstants.getCurrentUserAvatarUrl() != null) {
                Picasso.with(mContext).load(UserConstants.getCurrentUserAvatarUrl()).into(holder.getAvatar());
            }
            holder.getAvatar().setOnClickListener(userAvatarListener);
        }

        /**
         * The first row always shows its time. Later rows show it only when more than five minutes
         * separate them from the previous row: 10:00 then 10:04 hides the label, while 10:00 then
         * 10:06 shows it.
         */
        private void configurationData(BaseChatHolder holder, int position) {
            TextView timeLabel = holder.getTime();
            long msgTime = mData.get(position).getMsgTime();
            if (position == 0) {
                timeLabel.setText(DateUtils.getRelativeTimeSpanString(msgTime));
                timeLabel.setVisibility(View.VISIBLE);
            } else if (position > 0) {
                long offTime = msgTime - mData.get(position - 1).getMsgTime();
                if (Math.abs(offTime) > MSG_TIME_LABEL_SHOW_LEAST_TIME) {
                    timeLabel.setText(DateUtils.getRelativeTimeSpanString(msgTime));
                    timeLabel.setVisibility(View.VISIBLE);
                } else {
                    timeLabel.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Five minutes in milliseconds, 300000.
         */
        private static final long MSG_TIME_LABEL_SHOW_LEAST_TIME = 5 * 60 * 1000;

        /**
         * getItemViewType returns values from 1 to 8, and each must stay below this count.
         */
        private static final int MAX_VIEW_TYPE = 1 + 8;

        @Override
        public int getViewTypeCount() {
            return MAX_VIEW_TYPE;
        }

        /**
         * Sent or draft text and image rows are 1 and received ones are 2. Voice is 3 sent and 4
         * received, files are 5 and 6, and orders are 7 and 8. A received message of an unmatched
         * type falls through to the send-side checks and ends at 1.
         */
        @Override
        public int getItemViewType(int position) {
            int direct = mData.get(position).getDirection();
            int type = mData.get(position).getType();
            boolean isOrder = mData.get(position).getOrder() != null;
            switch (direct) {
                case IMessage.DIRECTION_RECEIVE:
                    if (type == IMessage.TYPE_TEXT) {
                        if (isOrder) {
                            return 8;
                        } else {
                            return 2;
                        }
                    } else if (type == IMessage.TYPE_IMAGE) {
                        return 2;
                    } else if (type == IMessage.TYPE_VOICE) {
                        return 4;
                    } else if (type == IMessage.TYPE_FILE) {
                        return 6;
                    }
                case IMessage.DIRECTION_DRAFT:
                case IMessage.DIRECTION_SEND:
                    if (type == IMessage.TYPE_TEXT) {
                        if (isOrder) {
                            return 7;
                        } else {
                            return 1;
                        }
                    } else if (type == IMessage.TYPE_IMAGE) {
                        return 1;
                    } else if (type == IMessage.TYPE_VOICE) {
                        return 3;
                    } else if (type == IMessage.TYPE_FILE) {
                        return 5;
                    }
                default:
                    return 1;

            }

        }
    }

    /**
     * Runs during row binding. The needSend flag is cleared and saved before the upload starts, so
     * the same row bound again does not send twice. Rows that already have a remote URL just hide
     * their progress bar.
     */
    public synchronized void performSendFile(final ItemConversationTimelineListToFileHolder toHolder, IMessage message) {
        final ProgressBar mProgressBar = toHolder.getProgress();
        if (message.getRemoteUrl() == null) {
            if (message.isNeedSend()) {
                isFileSending = true;
                message.setNeedSend(false);
                IMessageDao.getInstance(mContext).update(message);
                IMChatManager.getInstance().sendFile(message, new IMChatManager.OnSendFileListener() {
                    @Override
                    public void onSuccess(ECError error, ECMessage mMessage) {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                            isFileSending = false;
                        }
                    }

                    @Override
                    public void onFailed(ECError error, ECMessage mMessage) {
                        if (mProgressBar != null) {
                            mProgressBar.setProgress(0);
                            isFileSending = false;
                        }
                    }

                    @Override
                    public void onProgress(long totalByte, long progressByte) {
                        if (mProgressBar != null) {
                            // Byte counts are cast to int, and the bar's maximum is set again on
                            // each progress callback.
                            mProgressBar.setMax((int) totalByte);
                            mProgressBar.setProgress((int) progressByte);
                        }
                    }
                });
            }

        } else {
            toHolder.getProgress().setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the default state is saved, so the dialogue is read again from the intent on
        // recreation.
        super.onSaveInstanceState(outState);

        LogUtils.d("onSaveInstanceState");
    }
}
