/*
 * Runs the main four-tab screen and ties it to app-wide services. onCreate builds the action bar
 * and its popup menu, fills a FragmentTabHost from two parallel arrays of fragment classes and
 * tags, binds DLSCoreService, registers two broadcast receivers and switches to the tab tagged
 * tabtag_idetails when no current user id is set. Each onStart refreshes the unread badge on the
 * conversation tab and shows stored push records as dialogs, and the push receiver repeats that
 * check whenever its broadcast arrives. A new intent returns to the conversation tab and may show
 * a pending-order dialog, and onDestroy releases the receivers and service binding set up in
 * onCreate.
 */
package com.sybetia.dalusi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.jauker.widget.BadgeView;
import com.lidroid.xutils.util.LogUtils;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.common.VersionUpdateHelper;
import com.sybetia.dalusi.db.dao.IPushDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.db.dao.UserDao;
import com.sybetia.dalusi.db.model.IPush;
import com.sybetia.dalusi.entries.UserConstants;
import com.sybetia.dalusi.fragments.ConsultationPilesFragment;
import com.sybetia.dalusi.fragments.ConversationListFragment;
import com.sybetia.dalusi.fragments.IDetailsFragment;
import com.sybetia.dalusi.gson.bean.JPushExtra;
import com.sybetia.dalusi.model.LawyerBean;
import com.sybetia.dalusi.model.UserBean;
import com.sybetia.dalusi.service.DLSCoreService;
import com.sybetia.dalusi.ui.consultation.business.BusinessConsultationPilesFragment;

import java.sql.SQLException;
import java.util.List;

public class HomeActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Index i of this array pairs with index i of TAGS_HOME_FRAGMENTS in initView, so both arrays
     * must keep the same length and order; tabs appear on screen in this order.
     */
    private static final Class[] CLASSES_HOME_FRAGMENTS = new Class[]{
            ConversationListFragment.class,
            ConsultationPilesFragment.class,
            BusinessConsultationPilesFragment.class,
            IDetailsFragment.class
    };
    /**
     * These tags are matched as literal strings in getTabSpec, resetPage and
     * turn2privateIfNotLogin; a tag changed here but not there gets no label or icon and is never
     * selected by those methods.
     */
    private static final String[] TAGS_HOME_FRAGMENTS = new String[]{
            "tabtag_conversation",
            "tabtag_consultation",
            "tabtag_lawsuit",
            "tabtag_idetails"
    };
    private static final String IS_SHOWN = "key_is_shown";
    private static final int REQUEST_PRICE_WAR = 1;
    private LayoutInflater inflate;
    /**
     * Time in milliseconds of the last back press that only showed the exit hint; it starts at
     * zero, so the first press always shows the hint.
     */
    private long mLastBackPressedTime;
    private FragmentTabHost tabHost;

    private Intent mIMSvcIntent;
    private MessageHandler messageHandler;
    /**
     * Badge attached to the conversation tab's layout by addBadgedView; if that tab is not built,
     * this stays null and updateUnreadView does nothing.
     */
    private BadgeView idleNoticer;
    private PushHandler pushHandler;
    private View btn_more;
    private View btn_search;
    private PopupWindow mPopupWindow;
    /**
     * Binder from DLSCoreService, set and cleared by the connection callbacks; it is null until
     * the asynchronous bind completes.
     */
    private DLSCoreService.IDLSCoreService iDLSCoreService;
    private ServiceConnection mServiceConn;
    private IPushDao pushDao;
    private int requestPage;

    /**
     * Shared by both action-bar buttons and dispatched on view id: the more button opens the popup
     * below itself, and the search button starts the search screen with the same request code used
     * for the popup items.
     */
    private View.OnClickListener mOnMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_more:
                    if (mPopupWindow != null) {

                        Log.d(TAG, "onClick");
                        mPopupWindow.showAsDropDown(v);
                    }
                    break;
                case R.id.action_search:
                    startActivityForResult(
                            new Intent("com.sybetia.dalusi.action.search"),
                            REQUEST_PRICE_WAR);
                    break;
            }
        }
    };

    /**
     * Clicks inside the popup act only while it is showing, and the popup is dismissed after any
     * click, whether or not the id matched an item.
     */
    private View.OnClickListener OnMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                switch (v.getId()) {
                    case R.id.action_order_release:
                        startActivityForResult(
                                new Intent("com.sybetia.dalusi.action.pricewar"),
                                REQUEST_PRICE_WAR);
                        break;
                    case R.id.action_view_lawyers:
                        startActivityForResult(
                                new Intent("com.sybetia.dalusi.action.view.lawyers"),
                                REQUEST_PRICE_WAR);
                        break;
                }
                mPopupWindow.dismiss();
            }
        }
    };

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locks the screen to portrait before the content view is built.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvtivity_home);
        inflate = getLayoutInflater();
        DLSApplication.setActivity(this);
        // initActionbar must run after setContentView and after inflate is assigned, because it
        // looks up views in the layout and inflates the popup with inflate.
        initActionbar();
        // initView assigns tabHost, which getTabSpec, resetPage and turn2privateIfNotLogin all
        // use; for that reason turn2privateIfNotLogin runs last.
        initView();
        initService();
        configReceiver();
        checkIfNeedUpdate();
        turn2privateIfNotLogin();
    }

    private void checkIfNeedUpdate() {
        // The update event fires only when the helper reports a newer version.
        if (VersionUpdateHelper.getInstance().checkIfHasNewVersion()) {
            VersionUpdateHelper.getInstance().performUpdateEventIfNeed();
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the binder is cast to
     * DLSCoreService.IDLSCoreService, so any other binder type would throw a ClassCastException in
     * the callback.
     */
    private void initService() {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                iDLSCoreService = (DLSCoreService.IDLSCoreService) iBinder;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                iDLSCoreService = null;
            }
        };
        bindService(new Intent(this, DLSCoreService.class), mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * pushDao is assigned here because showPushAlertDialog uses it to clear each record it
     * handles; an empty list shows nothing.
     */
    private void checkIfNeedShowPushAlert() {
        pushDao = IPushDao.getInstance(this);
        List<IPush> push = pushDao.getAllPush();
        if (!push.isEmpty()) {
            showPushAlertDialog(push);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so that showWaitAlertDialog reads orderId from this
        // new intent rather than from the launch intent.
        setIntent(intent);
        resetPage();
        showWaitAlertDialog();
    }

    private void resetPage() {
        tabHost.setCurrentTabByTag("tabtag_conversation");
    }

    private void showWaitAlertDialog() {
        // Acts only while the application reports a pending order; the flag is cleared right after
        // the dialog is shown, so each pending order produces one dialog.
        if (DLSApplication.hasPendingOrder(this)) {
            final String orderId = getIntent().getStringExtra("orderId");
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dialog_pending_order_title))
                    .setMessage(getResources().getString(R.string.dialog_pending_order_content))
                    .setNegativeButton("好", null);
            // The order-detail button is added only for a non-empty orderId, which is parsed to an
            // int for the extra, e.g. "42" becomes 42; otherwise the dialog has only the dismiss
            // button.
            if (!TextUtils.isEmpty(orderId)) {
                builder.setPositiveButton("查看订单", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent it = new Intent("com.sybetia.dalusi.action.order.detail");
                        it.putExtra("orderId", Integer.parseInt(orderId));
                        startActivity(it);
                    }
                });
            }
            builder.create().show();
            DLSApplication.completePendingOrder(this);
        }
    }

    /**
     * MessageHandler refreshes the unread badge on unread, login and logout broadcasts, and
     * PushHandler rechecks stored pushes; both are unregistered in onDestroy.
     */
    private void configReceiver() {
        messageHandler = new MessageHandler();
        IntentFilter mIF = new IntentFilter();
        mIF.addAction("com.sybetia.dalusi.unread.update");
        mIF.addAction("com.sybetia.dalusi.user.logout");
        mIF.addAction("com.sybetia.dalusi.user.login");
        registerReceiver(messageHandler, mIF);

        pushHandler = new PushHandler();
        IntentFilter mIF2 = new IntentFilter();
        mIF2.addAction("com.sybetia.dalusi.push.handle");
        registerReceiver(pushHandler, mIF2);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the badge count and any queued push dialogs
        // are refreshed after other screens close.
        updateUnreadView();
        checkIfNeedShowPushAlert();
    }

    private void turn2privateIfNotLogin() {
        // Without a current user id, the screen opens on the tabtag_idetails tab instead of the
        // first tab.
        if (tabHost != null && UserConstants.getCurrentUserId() == null) {
            tabHost.setCurrentTabByTag("tabtag_idetails");
        }
    }

    private void test() {
        List<UserBean> userList = UserDao.getInstance(this).getAllUser();
        for (UserBean bean : userList) {
            LogUtils.d(bean.toString());
            try {
                LawyerBean lawyer = (LawyerBean) bean.getLawyers().closeableIterator().current();
                LogUtils.d(lawyer == null ? "lawyer == null ." : lawyer.toString());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before addTab; tab fragments are placed into R.id.realtabcontent.
        tabHost.setup(getApplicationContext(), getSupportFragmentManager(), R.id.realtabcontent);
        for (int i = 0; i < CLASSES_HOME_FRAGMENTS.length; i++) {
            tabHost.addTab(getTabSpec(TAGS_HOME_FRAGMENTS[i]), CLASSES_HOME_FRAGMENTS[i], null);
        }
        tabHost.getTabWidget().setDividerDrawable(null);
        // An alpha of 0 makes the tab bar background fully transparent.
        tabHost.getTabWidget().setBackgroundColor(Color.argb(0, 255, 255, 255));
        tabHost.setOnTabChangedListener(this);

    }

    private void initActionbar() {

        btn_more = findViewById(R.id.action_more);
        btn_search = findViewById(R.id.action_search);
        btn_more.setOnClickListener(mOnMenuClickListener);
        btn_search.setOnClickListener(mOnMenuClickListener);

        View contentView = inflate.inflate(R.layout.popupwindow_home, null);
        View order = contentView.findViewById(R.id.action_order_release);
        View viewer = contentView.findViewById(R.id.action_view_lawyers);
        order.setOnClickListener(OnMenuItemClickListener);
        viewer.setOnClickListener(OnMenuItemClickListener);
        // The final constructor argument makes the popup focusable, and together with outside
        // touches enabled it receives taps outside its bounds.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setContentView(contentView);
        mPopupWindow.setOutsideTouchable(true);
        BitmapFactory.decodeResource(getResources(), R.drawable.ye_k);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());


    }

    /**
     * Builds one tab indicator from tab_item_view, choosing the label and a StateListDrawable that
     * swaps icons on the selected state. An unknown tag gets an indicator with no label text and
     * no image set. Only the conversation tab gets the badge.
     */
    private TabHost.TabSpec getTabSpec(String tabTag) {
        View view = inflate.inflate(R.layout.tab_item_view, null);
        LinearLayout mView = (LinearLayout) view.findViewById(R.id.home_tab_item_layout);
        TextView mLabel = (TextView) view.findViewById(R.id.home_tab_item_label);
        ImageView mImage = (ImageView) view.findViewById(R.id.home_tab_item_image);
        StateListDrawable drawable = new StateListDrawable();
        if (tabTag.equals("tabtag_conversation")) {
            mLabel.setText(getString(R.string.tab_msg));
            // The negated state entry matches when the tab is not selected, and the second entry
            // matches when it is selected.
            drawable.addState(new int[]{-android.R.attr.state_selected}, getResources().getDrawable(
                    R.drawable.tab_msg_73));
            drawable.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(
                    R.drawable.tab_msg_selected_93));
            mImage.setImageDrawable(drawable);
            addBadgedView(mView);
        } else if (tabTag.equals("tabtag_consultation")) {
            mLabel.setText(getString(R.string.tab_consulating));
            drawable.addState(new int[]{-android.R.attr.state_selected}, getResources().getDrawable(
                    R.drawable.consulating_76));
            drawable.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(
                    R.drawable.consulating_seleteced));
            mImage.setImageDrawable(drawable);
        } else if (tabTag.equals("tabtag_lawsuit")) {
            mLabel.setText(getString(R.string.tab_lawsuit));
            drawable.addState(new int[]{-android.R.attr.state_selected}, getResources().getDrawable(
                    R.drawable.business_lawyer_03));
            drawable.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(
                    R.drawable.business_lawyer_checked_05));
            mImage.setImageDrawable(drawable);
        } else if (tabTag.equals("tabtag_idetails")) {
            mLabel.setText(getString(R.string.tab_me));
            drawable.addState(new int[]{-android.R.attr.state_selected}, getResources().getDrawable(
                    R.drawable.me_81));
            drawable.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(
                    R.drawable.me_selected_96));
            mImage.setImageDrawable(drawable);
        }
        return tabHost.newTabSpec(tabTag).setIndicator(view);
    }

    private void addBadgedView(View mView) {
        idleNoticer = new BadgeView(this);
        idleNoticer.setTargetView(mView);
        // Margin and circle size come from dimension resources converted to pixels, and the badge
        // is drawn on a red background.
        idleNoticer.setBadgeMargin(0, (int) getResources().getDimension(R.dimen.common_measure_4dp), 0, 0);
        idleNoticer.setBackground((int) getResources().getDimension(R.dimen.common_measure_14dp),
                Color.parseColor("#FF3030"));
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        long currentPressedTime = System.currentTimeMillis();
        // Exiting needs two presses within 3000 ms. Presses at t=10000 and t=11500 differ by 1500,
        // so the second press finishes the activity; a second press at t=14000 differs by 4000, so
        // it only resets the window and shows the hint again.
        if ((currentPressedTime - mLastBackPressedTime) > 3000) {
            mLastBackPressedTime = currentPressedTime;
            ToastUtil.showMessage("再按一次返回键退出程序");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Each release is guarded by a null check on the field that onCreate assigned.
        if (messageHandler != null) {
            unregisterReceiver(messageHandler);
        }
        if (pushHandler != null) {
            unregisterReceiver(pushHandler);
        }
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }

    /**
     * The badge shows the total unread count from IUserDao, and a negative count is shown as 0: -1
     * displays 0, while 5 displays 5.
     */
    private void updateUnreadView() {
        if (idleNoticer != null) {
            long num = IUserDao.getInstance(this).getAllUnreadNum();
            LogUtils.d("[updateUnreadView] num = ");
            if (num < 0) {
                idleNoticer.setText("0");
            } else {
                idleNoticer.setText(String.valueOf(num));
            }
        }
    }

    private class MessageHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateUnreadView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        // Registers this activity with DLSApplication again on each resume. createPushAlertDialog
        // builds its dialogs on DLSApplication.getActivity(), and other activities such as
        // LauncherActivity also call setActivity.
        DLSApplication.setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    /**
     * Shows one dialog per record and passes every record to clearPush, including those with no
     * title and no content. A BadTokenException stops the loop, so the remaining records stay
     * stored until the next check.
     */
    private void showPushAlertDialog(List<IPush> data) {
        try {
            for (IPush push : data) {
                Dialog dialog = createPushAlertDialog(push);
                if (dialog != null) {
                    dialog.show();
                } else {
                    LogUtils.e("title and content is empty");
                }
                pushDao.clearPush(push);
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    private Dialog createPushAlertDialog(IPush data) {
        String title = data.getTitle();
        String content = data.getContent();
        String extra = data.getExtras();
        LogUtils.d("extra = " + extra);
        // The extras JSON is parsed first so that the order button can use its order id; if the
        // parse returns null, the button does nothing.
        final JPushExtra result = new Gson().fromJson(extra, JPushExtra.class);
        AlertDialog dialog = null;
        // A dialog is built unless both title and content are empty, so one non-empty field is
        // enough; otherwise null is returned.
        if (!(TextUtils.isEmpty(content) && TextUtils.isEmpty(title))) {
            // The builder uses the activity last registered in DLSApplication rather than this
            // one, so the dialog attaches to that window.
            dialog = new
                    AlertDialog.Builder(DLSApplication.getActivity())
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setNegativeButton("查看订单", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 跳转到订单详情
                            if (result != null) {
                                Intent it = new Intent("com.sybetia.dalusi.action.order.detail");
                                it.putExtra("orderId", result.getOrderId());
                                startActivity(it);
                            }
                        }
                    }).create();
            // Touching outside the dialog does not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    private class PushHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again here, although the filter registered in configReceiver
            // lists only this action.
            if ("com.sybetia.dalusi.push.handle".equals(action)) {
                checkIfNeedShowPushAlert();
            }
        }
    }

}
