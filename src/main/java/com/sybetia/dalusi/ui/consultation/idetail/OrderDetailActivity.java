/*
 * Shows one consultation order, fetched from the server by the orderId passed in the intent, and
 * lets the user act on it according to its state. onCreate binds the views and calls requestList,
 * whose success parses the reply into orderDetailResult and hands it to updateView. updateView
 * derives the shared type field, which picks both the push button's label and what a click does:
 * fetch pay info and open a payment screen, push the order again, or open a chat. Cancel and
 * comment actions in the action bar also call the server. Cancel, re-push and a successful payment
 * close the screen with RESULT_OK, while a new comment reloads the order.
 */
package com.sybetia.dalusi.ui.consultation.idetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.NewOrderBean;
import com.sybetia.dalusi.gson.bean.OrderDetailResult;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.support.IMChatManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IMChatManager.RequestCallBack so that a lawyer missing from the local friend table
 * can be fetched remotely and then opened in chat through onSuccess.
 */
public class OrderDetailActivity extends GeneralActivity implements
        IMChatManager.RequestCallBack {
    /**
     * Request code for the payment screen. onActivityResult does not check it, because performPay
     * is the only place here that starts an activity for a result.
     */
    private static final int REQUEST_CODE_PAY = 1;
    @Bind(R.id.order_details_avatar)
    ImageView orderDetailsAvatar;
    @Bind(R.id.order_details_name)
    TextView orderDetailsName;
    @Bind(R.id.order_details_lawyer_business)
    TextView orderDetailsLawyerBusiness;
    @Bind(R.id.order_details_rate)
    TextView orderDetailsRate;
    @Bind(R.id.lawyerInfo)
    LinearLayout lawyerInfo;
    @Bind(R.id.order_details_specialty)
    TextView orderDetailsSpecialty;
    @Bind(R.id.order_details_profession_label)
    TextView orderDetailsProfessionLabel;
    @Bind(R.id.order_details_profession)
    RelativeLayout orderDetailsProfession;
    @Bind(R.id.order_details_location)
    TextView orderDetailsLocation;
    @Bind(R.id.order_details_region_label)
    TextView orderDetailsRegionLabel;
    @Bind(R.id.order_details_region)
    RelativeLayout orderDetailsRegion;
    @Bind(R.id.order_details_partment_label)
    TextView orderDetailsPartmentLabel;
    @Bind(R.id.order_details_partment)
    RelativeLayout orderDetailsPartment;
    @Bind(R.id.order_details_price_label)
    TextView orderDetailsPriceLabel;
    @Bind(R.id.order_details_price)
    RelativeLayout orderDetailsPrice;
    @Bind(R.id.order_details_remark)
    TextView orderDetailsRemark;
    @Bind(R.id.order_body)
    ScrollView orderBody;
    @Bind(R.id.order_details_push)
    Button orderDetailsPush;
    @Bind(R.id.platform_bottom)
    LinearLayout platformBottom;
    @Bind(R.id.comment_name)
    TextView commentName;
    @Bind(R.id.comment_time)
    TextView commentTime;
    @Bind(R.id.comment_content)
    TextView commentContent;
    @Bind(R.id.commentView)
    LinearLayout commentView;
    @Bind(R.id.order_details_order_id_label)
    TextView orderDetailsOrderIdLabel;
    @Bind(R.id.order_details_order_id)
    RelativeLayout orderDetailsOrderId;
    /**
     * Set only when requestList succeeds. requestAddComment, requestRepush, requestCancelOrder and
     * the chat branch all read it, and each of them can be reached only after updateView has run
     * with this result.
     */
    private OrderDetailResult orderDetailResult;
    /**
     * Zero until updateView runs, so a click on the push button falls to the default case and does
     * nothing before the order has loaded. After that it holds either one of three combined
     * category/status codes or the plain status.
     */
    private int type;
    /**
     * -1 marks a missing intent extra; in that case onCreate stops before binding views or loading
     * anything.
     */
    private int orderId;
    /**
     * Comment dialog, built lazily by generateDialog and then reused.
     */
    private AlertDialog dialog;
    /**
     * updateView installs this listener only for status 5 when the order has no comment yet; it
     * opens the comment dialog.
     */
    private OnOneActionClickedListener mOneActionClickedListener = new OnOneActionClickedListener() {

        @Override
        public void OnOneActionClicked(View oneAction) {
            generateDialog().show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        setActionbarMode(Modes.NO_ACTION);
        setActionStates(R.string.title_order_details);
        // getIntExtra returns -1 when the caller passed no orderId.
        orderId = getIntent().getIntExtra("orderId", -1);
        // With a missing id, only a toast is shown. The layout stays inflated, but the views are
        // never bound and no request is made.
        if (orderId == -1) {
            ToastUtil.showMessage("订单ID错误!");
        } else {
            // init view by binding instance of view
            initView();
            // init data
            initData();
        }
    }

    /**
     * Loading is a single detail request. requestList is also called again after a comment is
     * added, which redraws the screen.
     */
    private void initData() {
        requestList();
    }

    /**
     * Builds the dialog once and returns the cached instance on later calls. The same EditText is
     * therefore reused, and text left in it appears again the next time.
     */
    private AlertDialog generateDialog() {
        if (dialog != null) {
            return dialog;
        } else {
            final EditText et = new EditText(OrderDetailActivity.this);
            dialog = new AlertDialog.Builder(OrderDetailActivity.this)
                    .setTitle("添加评论")
                    .setView(et)
                    .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Editable text = et.getEditableText();
                            // TextUtils.isEmpty treats null and zero-length text alike. In that
                            // case no request is sent, and AlertDialog's default button handling
                            // still closes the dialog.
                            if (TextUtils.isEmpty(text)) {
                                ToastUtil.showMessage("评论不能为空");
                            } else {
                                requestAddComment(text.toString());
                                dialogInterface.dismiss();
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            return dialog;
        }
    }

    // Add Comment
    private void requestAddComment(String commentText) {
        // No request is sent and no wait indicator is shown when setToken returns false. Otherwise
        // the comment is posted with the loaded order's lawyer id and order id and a fixed rating
        // of 5.
        if (setToken()) {
            RequestParams param = new RequestParams();
            param.add("LawyerId", orderDetailResult.getLawyerId());
            param.add("OrderId", String.valueOf(orderDetailResult.getOrderId()));
            param.add("CommentText", commentText);
            param.add("Rating", "5");
            showWait();
            IMBaseManager.getClient().post(this, "https://203.0.113.10/Dlaws/api/U_Comment", param,
                    new TextHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                              Throwable throwable) {
                            dismissWait();
                            handleNetFailed(responseString);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            // Both listener branches dismiss the wait indicator and toast errMsg;
                            // only the success branch goes on to reload.
                            handleRequestStat(responseString, new GeneralActivity.RequestListener() {
                                @Override
                                public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                                    dismissWait();
                                    ToastUtil.showMessage(errMsg);
                                    // Reloading lets updateView see isCommented, so the comment
                                    // action is replaced by the comment view.
                                    requestList();
                                }

                                @Override
                                public void onRequestFailed(JSONObject result, String errMsg) {
                                    dismissWait();
                                    ToastUtil.showMessage(errMsg);
                                }
                            });
                        }
                    });
        }
    }


    private void requestList() {

        // Fetches the order by the orderId from the intent. Unlike the other requests here, it
        // shows no wait indicator.
        if (setToken()) {
            RequestParams param = new RequestParams();
            param.add("orderId", String.valueOf(orderId));
            IMBaseManager.getClient().get(this, "https://203.0.113.10/Dlaws/api/U_ViewOrderDetail",
                    param, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    handleNetFailed(responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      String responseString) {
                    handleRequestStat(responseString, new RequestListener() {

                        @Override
                        public void onRequestSuccess(JSONObject result,
                                                     String errMsg) throws JSONException {
                            // Gson reparses the whole success JSON into OrderDetailResult,
                            // replacing any earlier result before the view is redrawn.
                            orderDetailResult = new Gson()
                                    .fromJson(result.toString(),
                                            OrderDetailResult.class);
                            updateView(orderDetailResult);
                        }

                        @Override
                        public void onRequestFailed(JSONObject result,
                                                    String errMsg) {
                            ToastUtil.showMessage(errMsg);
                        }
                    });
                }
            });
        }
    }

    /**
     * Redraws the screen from result and decides the push button's role. Because << binds tighter
     * than |, the category is shifted and then ORed with the status: category 7 with status 1
     * gives 7 << 8 | 1 = 1792 + 1 = 1793. Any other combination falls through to a switch on the
     * status alone.
     */
    private void updateView(final OrderDetailResult result) {
        // type combines category (high bits) and order status (low 8 bits)
        type = result.getCategoryId() << 8 | result.getOrderStatusId();
        // init lawyer info
        if (!TextUtils.isEmpty(result.getLawyerVoip())) {
            // The lawyer panel is filled only when the order carries a lawyer VoIP account;
            // otherwise its visibility stays as the layout set it.
            lawyerInfo.setVisibility(View.VISIBLE);
            Picasso.with(this).load(result.getLawyerHeadPhotoUrl())
                    .into(orderDetailsAvatar);
            // Tapping the avatar opens the lawyer's detail screen, which viewLawyerEvent skips
            // when the lawyer id is empty.
            orderDetailsAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewLawyerEvent(result);
                }
            });
            orderDetailsLawyerBusiness.setText(result.getSkilledBussiness());
            orderDetailsRate.setText(result.getLawsuitWinPercent());
            orderDetailsName.setText(result.getLawyerName() + "\t律师");
        }
        // These three combined codes keep type as computed, so the click handler's cases 1793,
        // 1796 and 1794 match them. Only 1793 also offers cancel in the action bar.
        if (type == 1793) {
            orderDetailsPush.setText(R.string.button_earnest_pay);
            orderDetailsPush.setEnabled(true);
            setupCancel();
        } else if (type == 1796) {
            orderDetailsPush.setText(R.string.button_final_pay);
            orderDetailsPush.setEnabled(true);
        } else if (type == 1794) {
            orderDetailsPush.setText(R.string.button_repush);
            orderDetailsPush.setEnabled(true);
        } else {
            // Default label, kept by statuses 3 to 6 and by unknown statuses. type is narrowed to
            // the plain status so that the click handler's cases 1 to 5 match.
            orderDetailsPush.setText(R.string.button_contact);
            type = result.getOrderStatusId();
            switch (type) {
                case 1:
                    orderDetailsPush.setText(R.string.button_pay);
                    setupCancel();
                    orderDetailsPush.setEnabled(true);
                    break;
                case 2:
                    orderDetailsPush.setText(R.string.button_repush);
                    orderDetailsPush.setEnabled(true);
                    break;
                case 3:
                case 4:
                    orderDetailsPush.setEnabled(true);
                    break;
                case 5:
                    // An order that has a comment shows it and gets no action button. An order
                    // without one gets a comment action that opens the dialog.
                    if (result.isCommented()) {
                        commentView.setVisibility(View.VISIBLE);
                        commentContent.setText(result.getCommentBody());
                        commentTime.setText(result.getCommentTime());
                        setActionbarMode(Modes.NO_ACTION);
                        orderDetailsPush.setEnabled(true);
                    } else {
                        setActionbarMode(Modes.ONE_ACTION);
                        getActionBtn().setText("评论");
                        setOnOneActionClickedListener(mOneActionClickedListener);
                        orderDetailsPush.setEnabled(true);
                    }
                    break;
                // A disabled button receives no clicks, so the click handler is never reached for
                // status 6.
                case 6:
                    orderDetailsPush.setEnabled(false);
                    break;
                // Unknown statuses keep the contact label and whatever enabled state the button
                // already had; the click handler ignores them as well.
                default:
                    break;
            }
        }
        // The fields below are filled on every load, whatever the type. The price gets a yuan
        // suffix, and the region adds a tab and the city only when a city is present, so an empty
        // city leaves just the province.
        orderDetailsProfessionLabel.setText(result.getBussinessName());
        orderDetailsPartmentLabel.setText(result.getDepartment());
        orderDetailsPriceLabel.setText(result.getAmount() + "元");
        orderDetailsRemark.setText(result.getNote());
        orderDetailsRegionLabel.setText(result.getProvince()
                + (TextUtils.isEmpty(result.getCity()) ? "" : "\t" + result.getCity()));
    }

    /**
     * Opens the lawyer detail screen through an implicit action string, passing the id and name;
     * nothing happens when the id is empty.
     */
    private void viewLawyerEvent(OrderDetailResult result) {
        String lawyerId = result.getLawyerId();
        String lawyerName = result.getLawyerName();
        if (!TextUtils.isEmpty(lawyerId)) {
            Intent it = new Intent("com.sybetia.dalusi.action.lawyer.detail");
            it.putExtra("lawyerId", lawyerId);
            it.putExtra("lawyerName", lawyerName);
            startActivity(it);
        }
    }

    /**
     * Turns the action-bar button into a dark red cancel button that calls requestCancelOrder;
     * updateView uses it for status 1 and for combined code 1793.
     */
    private void setupCancel() {
        setActionbarMode(Modes.ONE_ACTION);
        getActionBtn().setText("撤销");
        getActionBtn().setTextColor(getResources().getColor(R.color.color_dark_red_bg));
        getActionBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCancelOrder();
            }
        });
    }

    /**
     * Must run after setContentView, because ButterKnife.bind finds the views in the inflated
     * layout. The order id label is filled from the intent before any data arrives.
     */
    private void initView() {
        ButterKnife.bind(this);
        orderDetailsOrderIdLabel.setText(String.valueOf(orderId));
        orderDetailsPush.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dispatches on the type that updateView left. Payment codes fetch pay info,
                // re-push codes send the order again, and statuses 3 to 5 open a chat with the
                // order's lawyer.
                switch (type) {
                    // 支付
                    case 1793:
                    case 1796:
                    case 1:
                        requestPayInfo();
                        orderDetailsPush.setEnabled(true);
                        break;
                    // 重新推送
                    case 1794:
                    case 2:
                        requestRepush();
                        orderDetailsPush.setEnabled(true);
                        break;
                    // 聊天
                    case 3:
                    case 4:
                    case 5:
                        orderDetailsPush.setEnabled(false);
                        // The lawyer's VoIP account is the chat key. A local friend entry is used
                        // directly; otherwise IMChatManager fetches the user and answers through
                        // onSuccess or onFailed.
                        String account = orderDetailResult.getLawyerVoip();
                        IFriendDao dao = IFriendDao.getInstance(OrderDetailActivity.this);
                        IFriend friend = dao.getFriend(account);
                        if (friend != null) {
                            enterChatUI(friend);
                        } else {
                            // request voip server
                            IFriend f = new IFriend();
                            f.setFriendVoIPAccount(account);
                            IMChatManager.getInstance().requestUserData(f, OrderDetailActivity.this);
                        }
                        // The button is enabled again before the handler returns, whichever chat
                        // path was taken.
                        orderDetailsPush.setEnabled(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Opens the chat screen for friend through an implicit action. It is called directly from the
     * click handler or from onSuccess after a remote lookup.
     */
    private void enterChatUI(IFriend friend) {
        orderDetailsPush.setEnabled(true);
        Intent it = new Intent();
        it.setAction("com.sybetia.dalusi.action.group.chat");
        it.putExtra("entity", friend);
        startActivity(it);
    }

    /**
     * Chooses the payment screen and the request-type extras from type. 1793 and 1796 each get
     * their own action and wx/alipay types; every other type, which from the click handler can
     * only be status 1, uses the full-payment types.
     */
    private void performPay(NewOrderBean result) {
        Intent it = new Intent();
        if (type == 1793) {
            // 定金
            it.setAction("com.sybetia.dalusi.action.earnest");
            it.putExtra("requestType", "1");
            it.putExtra("requestType_wx",
                    RequestConstant.TYPE_GET_WX_INFO_EARNEST);
            it.putExtra("requestType_alipay",
                    RequestConstant.TYPE_GET_ALIPAY_INFO_EARNEST);
        } else if (type == 1796) {
            // 尾款
            it.setAction("com.sybetia.dalusi.action.confirm.payment");
            it.putExtra("requestType", "3");
            it.putExtra("requestType_wx",
                    RequestConstant.TYPE_GET_WX_INFO_FINAL);
            it.putExtra("requestType_alipay",
                    RequestConstant.TYPE_GET_ALIPAY_INFO_FINAL);
        } else {
            // 全款
            it.setAction("com.sybetia.dalusi.action.confirm.payment");
            it.putExtra("requestType", "1");
            it.putExtra("requestType_wx",
                    RequestConstant.TYPE_GET_WX_INFO_ORDER);
            it.putExtra("requestType_alipay",
                    RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER);
        }
        // The pay info bean is passed to the payment screen. When that screen returns RESULT_OK,
        // onActivityResult closes this activity too.
        it.putExtra("Result", result);
        startActivityForResult(it, REQUEST_CODE_PAY);
    }

    /**
     * Unlike re-push and cancel, this request sends the orderId field from the intent rather than
     * the id from the loaded result.
     */
    private void requestPayInfo() {
        if (setToken()) {
            showWait();
            RequestParams param = new RequestParams();
            param.add("orderId", String.valueOf(orderId));
            IMBaseManager.getClient().get(this, "https://203.0.113.10/Dlaws/api/U_GetOrderPayInfo",
                    param, new TextHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            dismissWait();
                            handleNetFailed(responseString);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              String responseString) {
                            // The wait indicator is dismissed before the reply is handled, on both
                            // success and failure.
                            dismissWait();
                            handleRequestStat(responseString, new RequestListener() {

                                @Override
                                public void onRequestSuccess(JSONObject result,
                                                             String errMsg) throws JSONException {
                                    performPay(new Gson().fromJson(
                                            result.toString(), NewOrderBean.class));
                                }

                                @Override
                                public void onRequestFailed(JSONObject result,
                                                            String errMsg) {
                                    ToastUtil.showMessage(errMsg);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Asks the server to push the order again. On success this screen closes and reports RESULT_OK
     * to its caller; on failure only errMsg is shown.
     */
    private void requestRepush() {
        if (setToken()) {
            RequestParams param = new RequestParams();
            param.add("orderId", String.valueOf(orderDetailResult.getOrderId()));
            showWait();
            IMBaseManager.getClient().get(this, "https://203.0.113.10/Dlaws/api/U_RePush",
                    param, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    dismissWait();
                    handleNetFailed(responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      String responseString) {
                    dismissWait();
                    handleRequestStat(responseString, new RequestListener() {

                        @Override
                        public void onRequestSuccess(JSONObject result,
                                                     String errMsg) throws JSONException {
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onRequestFailed(JSONObject result,
                                                    String errMsg) {
                            ToastUtil.showMessage(errMsg);
                        }

                    });
                }
            });
        }
    }

    /**
     * Cancels the order by its loaded id. synchronized covers only the sending of the request; the
     * reply arrives later in the handler, outside the lock. Success toasts errMsg and closes the
     * screen with RESULT_OK.
     */
    private synchronized void requestCancelOrder() {
        if (setToken()) {
            RequestParams param = new RequestParams();
            param.add("orderId", String.valueOf(orderDetailResult.getOrderId()));
            showWait();
            IMBaseManager.getClient().get(this, "https://203.0.113.10/Dlaws/api/U_CancelOrder",
                    param, new TextHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            dismissWait();
                            handleNetFailed(responseString);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              String responseString) {
                            dismissWait();
                            handleRequestStat(responseString, new RequestListener() {

                                @Override
                                public void onRequestSuccess(JSONObject result,
                                                             String errMsg) throws JSONException {
                                    ToastUtil.showMessage(errMsg);
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                @Override
                                public void onRequestFailed(JSONObject result,
                                                            String errMsg) {
                                    ToastUtil.showMessage(errMsg);
                                }

                            });
                        }
                    });
        }
    }

    /**
     * Any RESULT_OK result is passed on to this screen's caller and closes this screen; other
     * result codes leave it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onSuccess(IFriend fri) {
        enterChatUI(fri);
    }

    /**
     * A failed remote lookup is ignored: no chat opens and no message is shown.
     */
    @Override
    public void onFailed() {
    }

}
