/*
 * Half-height bottom window that loads one business's prices, groups them under tabs by type, and
 * lets the user select a price row. onCreate reads the business and category ids from the intent,
 * starts the detail request, injects the views and fills a number picker. When the reply arrives,
 * remixList splits the prices into per-type lists kept in dataMap and shows a tab for each
 * non-empty group. updateView then checks the first visible tab, and the tab's change listener
 * hands that group to the adapter. For escort categories a fourth tab shows a custom view whose
 * amount is the picker value times PRICE.
 */
package com.sybetia.dalusi.ui.consultation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.melvivia.utility.Tools;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.activities.TabListActivity;
import com.sybetia.dalusi.adapter.IAdapter;
import com.sybetia.dalusi.dialogs.ScrollerNumberPicker;
import com.sybetia.dalusi.gson.bean.BusiDetail;
import com.sybetia.dalusi.gson.bean.DocumentPriceItem;
import com.sybetia.dalusi.gson.bean.PriceItem;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemBussServicePriceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide payment before submit
 */
public class PayImmediatelyActivity extends TabListActivity {

    private static final String TAG = PayImmediatelyActivity.class.getSimpleName();

    private static final int WHAT_UPDATE_PRICE = 1;
    /**
     * Unit price multiplied by the picker value to give the amount shown in the custom view.
     */
    private static final short PRICE = 199;
    protected AsyncHttpClient client;
    protected int bussId;
    protected InnerAdapter mAdapter;
    /**
     * Price items keyed by DocumentPriceItem type; only non-empty groups get an entry. It stays
     * null until the detail reply arrives.
     */
    private Map<Integer, List<DocumentPriceItem>> dataMap;
    /**
     * Category from the intent, or -1 if absent; it decides whether the custom tab appears.
     */
    private int cateId;

    @ViewInject(R.id.tabRb_01)
    private RadioButton tabRb_01;
    @ViewInject(R.id.tabRb_02)
    private RadioButton tabRb_02;
    @ViewInject(R.id.tabRb_03)
    private RadioButton tabRb_03;
    @ViewInject(R.id.tabRb_04)
    private RadioButton tabRb_04;
    @ViewInject(R.id.customView)
    protected ViewGroup customView;

    @ViewInject(R.id.selector)
    protected ScrollerNumberPicker selector;

    @ViewInject(R.id.price)
    private TextView priceView;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE_PRICE:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        // The id arrives as a long extra and is narrowed to int; it is -1 when the extra is
        // missing.
        bussId = (int) it.getLongExtra("BussinessId", -1);
        cateId = it.getIntExtra("CategoryId", -1);
        client = IMBaseManager.getClient();
        // The reply is handled after onCreate returns. By then initView has injected the radio
        // buttons and views that remixList and updateView use.
        requestBussDetail(bussId);
        initView();
        initData();
    }

    private void initData() {
        ArrayList<String> str = new ArrayList<>();
        // Picker choices are the strings "2" through "167", which is 166 values.
        for (int i = 2; i < 168; i++) {
            str.add(String.valueOf(i));
        }
        selector.setData(str);
        selector.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {
            // Both callbacks work out the amount from the shown text. For example, "3" gives 3 ×
            // 199 = 597.0, which is shown as ￥597.0.
            @Override
            public void endSelect(int id, String text) {
                // 计算价格
                double num = Double.valueOf(text) * PRICE;
                priceView.setText("￥" + num);
            }

            @Override
            public void selecting(int id, String text) {
                double num = Double.valueOf(text) * PRICE;
                priceView.setText("￥" + num);
            }
        });
    }

    private void initView() {
        ViewUtils.inject(this);
        RadioGroup pager = getPager();
        // Tabs 1 to 3 show the normal, paper and email groups. Tab 4 clears the list and shows the
        // custom view, then returns early so the custom view is not hidden again and no refresh is
        // requested. A group that is missing from dataMap gives the adapter null.
        pager.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.tabRb_01:
                        mAdapter.setData(dataMap.get(DocumentPriceItem.TYPE_NORMAL));
                        break;
                    case R.id.tabRb_02:
                        mAdapter.setData(dataMap.get(DocumentPriceItem.TYPE_PAPER));
                        break;
                    case R.id.tabRb_03:
                        mAdapter.setData(dataMap.get(DocumentPriceItem.TYPE_EMAIL));
                        break;
                    case R.id.tabRb_04:
                        mAdapter.setData(null);
                        customView.setVisibility(View.VISIBLE);
                        return;
                }
                customView.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        });
        initWindow();
    }

    /**
     * Sizes the window to half the display height and the full width, moves it down by its own
     * height, and removes the dim behind it. On a display 1920 pixels tall, both height and y
     * become 960.
     */
    private void initWindow() {
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.height = (int) (d.getHeight() * 0.5);
        p.width = (int) (d.getWidth() * 1.0);
        p.alpha = 1.0f;      //设置本身透明度
        p.dimAmount = 0.0f;      //设置黑暗度
        p.y = p.height;
        getWindow().setWindowAnimations(-1);
        getWindow().setAttributes(p);
    }

    /**
     * Entry and exit use the same pair of transition animations.
     */
    @Override
    protected void AnimatedIn() {
        overridePendingTransition(R.anim.slide_up, R.anim.slide_bottom);
    }

    @Override
    protected void AnimatedOut() {
        overridePendingTransition(R.anim.slide_up, R.anim.slide_bottom);
    }

    @Override
    protected ListAdapter initAdapter() {
        return new InnerAdapter();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_tab_list;
    }

    /**
     * Fetches the business details, but only if setToken accepts the client. A transport failure
     * closes the activity. A failed status only shows the server message and leaves the window
     * open with no prices.
     */
    private void requestBussDetail(int bussinessId) {
        if (setToken(client)) {
            RequestParams params = new RequestParams();
            params.add("BussinessId", String.valueOf(bussinessId));
            showWait();
            client.post(this, "https://203.0.113.10/Dlaws/api/U_ViewBussinessDetails", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dismissWait();
                    handleNetFailed(TAG, responseString);
                    finish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    dismissWait();
                    handleRequestStat(responseString, new GeneralActivity.RequestListener() {
                        @Override
                        public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                            // The whole result object is mapped onto BusiDetail, and only its
                            // price list is used.
                            BusiDetail bean = new Gson().fromJson(result.toString(), BusiDetail.class);
                            if (bean != null) {
                                updateView(bean.getPriceList());
                            }
                        }

                        @Override
                        public void onRequestFailed(JSONObject result, String errMsg) {
                            ToastUtil.showMessage(errMsg);
                        }
                    });
                }
            });
        }
    }

    /**
     * mAdapter is assigned before a tab is checked, because checking fires the change listener,
     * which calls mAdapter. The loop checks the first visible radio button, so the first non-empty
     * group is shown; if no button is visible, nothing is checked.
     */
    private void updateView(List<DocumentPriceItem> priceItems) {
        dataMap = remixList(priceItems);
        mAdapter = (InnerAdapter) getAdapter();
        for (int i = 0; i < getPager().getChildCount(); i++) {
            View child = getPager().getChildAt(i);
            if (child instanceof RadioButton && child.getVisibility() == View.VISIBLE) {
                getPager().check(child.getId());
                break;
            }
        }
        // Pull-to-refresh is turned off for this fixed list.
        getListView().setMode(PullToRefreshBase.Mode.DISABLED);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id) {
                // The clicked position is lowered by one before it is stored as the selected row
                // that getView compares against pos.
                mAdapter.setLastSelectedPos(position - 1);
                mAdapter.notifyDataSetChanged();
            }
        });
        Tools.setListViewHeightBasedOnChildren(getListView(), mAdapter);
    }

    /**
     * Splits the items into normal, email and paper lists and drops items of any other type. Each
     * non-empty list goes into the map and makes its tab visible: normal on tab 1, paper on tab 2,
     * email on tab 3. An empty list gets no entry and leaves its tab's visibility as it was. Tab 4
     * is shown only for CATEGORY_ESCORT or CATEGORY_ESCORT_BUSINESS.
     */
    private Map<Integer, List<DocumentPriceItem>> remixList(List<DocumentPriceItem> priceItems) {
        Map<Integer, List<DocumentPriceItem>> data = new HashMap<Integer, List<DocumentPriceItem>>();
        List<DocumentPriceItem> email = new ArrayList<DocumentPriceItem>();
        List<DocumentPriceItem> normal = new ArrayList<DocumentPriceItem>();
        List<DocumentPriceItem> paper = new ArrayList<DocumentPriceItem>();
        for (DocumentPriceItem item : priceItems) {
            switch (item.getType()) {
                case DocumentPriceItem.TYPE_NORMAL:
                    normal.add(item);
                    break;
                case DocumentPriceItem.TYPE_EMAIL:
                    email.add(item);
                    break;
                case DocumentPriceItem.TYPE_PAPER: {
                    paper.add(item);
                    break;
                }
            }
        }
        if (!normal.isEmpty()) {
            data.put(DocumentPriceItem.TYPE_NORMAL, normal);
            tabRb_01.setVisibility(View.VISIBLE);
        }
        if (!email.isEmpty()) {
            data.put(DocumentPriceItem.TYPE_EMAIL, email);
            tabRb_03.setVisibility(View.VISIBLE);
        }
        if (!paper.isEmpty()) {
            data.put(DocumentPriceItem.TYPE_PAPER, paper);
            tabRb_02.setVisibility(View.VISIBLE);
        }
        if (cateId == AbsConsultationFragment.CATEGORY_ESCORT_BUSINESS || cateId == AbsConsultationFragment.CATEGORY_ESCORT) {
            tabRb_04.setVisibility(View.VISIBLE);
        }
        return data;
    }

    /**
     * Row views are reused through the holder stored in each view's tag. Each row shows the price
     * with a 元 suffix and the price name, and its chooser is checked only when pos equals the last
     * selected position.
     */
    protected class InnerAdapter extends IAdapter<DocumentPriceItem> {
        @Override
        public View getView(int pos, View convertView, ViewGroup viewGroup) {
            ItemBussServicePriceHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(PayImmediatelyActivity.this)
                        .inflate(R.layout.item_buss_service_price, viewGroup, false);
                holder = new ItemBussServicePriceHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemBussServicePriceHolder) convertView.getTag();
            }
            PriceItem item = data.get(pos);
            holder.getItemPriceListPrice().setText(item.getPrice() + "元");
            holder.getItemPriceListTitle().setText(item.getPriceName());
            holder.getItemPriceListChooser().setChecked(pos == mLastSelectedPos);
            return convertView;
        }
    }
}
