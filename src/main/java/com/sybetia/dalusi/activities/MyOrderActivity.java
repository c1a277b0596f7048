/*
 * Shows the user's orders as a two-tab list. Checking a tab radio button fetches orders of type 1
 * or 2 from the server, parses each JSON entry with Gson into an OrderBean, sorts them by OrderNum
 * in descending order and hands them to the inner adapter. The adapter's whole list is replaced on
 * each response, so only the most recent tab's results are on screen. Tapping a row opens the
 * order detail action with that order's id. When any started activity returns RESULT_OK, the first
 * tab is checked and reloaded. Pull-to-refresh is turned off.
 */
package com.sybetia.dalusi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemMyOrderListHolder;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 文件名称: MyOrderActivity.java
 * <p>
 * 文件描述: 我的订单
 */
public class MyOrderActivity extends TabListActivity {
    private static final String TAG = MyOrderActivity.class.getSimpleName();

    /**
     * Values sent as the "type" query parameter: the first tab asks for 1 and the second tab for
     * 2.
     */
    private static final int REQUEST_ORDER_TYPE_PENDING = 1;
    private static final int REQUEST_ORDER_TYPE_COMPLETED = 2;

    /**
     * Request code passed to startActivityForResult when a row is opened. onActivityResult does
     * not compare against it.
     */
    private static final int REQUEST_CODE_VIEW_DETAILS = 1;

    /**
     * Both are set in onCreate. The inflater creates row views in the adapter, and the shared
     * client sends every order-list request.
     */
    private LayoutInflater inflater;
    private AsyncHttpClient client;

    /**
     * Holds the adapter that initAdapter returned, so refreshView updates the same instance the
     * list view displays.
     */
    private IAdapter mOrderAdapter;

    /**
     * The activity itself. Picasso uses it to load row avatars.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        inflater = LayoutInflater.from(context);
        client = IMBaseManager.getClient();

        setActionStates(R.string.title_order);
        initView();
    }

    private void initView() {
        // 两个单选按钮实现tab
        RadioGroup pager = getPager();
        // Requires child 0 to be a RadioButton. Checking it below fires this listener, which sends
        // the first request for tab one (type 1). Without that call the list would stay empty
        // until the user taps a tab.
        if (pager != null && pager.getChildCount() > 0) {
            pager.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any other checked id is ignored and sends no request.
                    switch (checkedId) {
                        case R.id.tabRb_01:
                            requestOrderList(MyOrderActivity.REQUEST_ORDER_TYPE_PENDING);
                            break;
                        case R.id.tabRb_02:
                            requestOrderList(MyOrderActivity.REQUEST_ORDER_TYPE_COMPLETED);
                            break;
                        default:
                            break;
                    }
                }
            });

            // 初始化请求第一个列表的数据
            ((RadioButton) pager.getChildAt(0)).setChecked(true);
        }

        // Rows are reloaded only by switching tabs or by returning from the detail screen, never
        // by pulling.
        getListView().setMode(PullToRefreshBase.Mode.DISABLED);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent it = new Intent("com.sybetia.dalusi.action.order.detail");
                // The adapter index is the list position minus one, so the first order is expected
                // at list position 1. For example, tapping position 3 reads data index 2. The id
                // is put as an int extra named "orderId".
                it.putExtra("orderId", mOrderAdapter.getOrderId(position - 1));
                startActivityForResult(it, REQUEST_CODE_VIEW_DETAILS);
            }

        });
    }

    @Override
    protected ListAdapter initAdapter() {
        // Assigning the field here lets later responses reach this same adapter through setData.
        // Its data starts as null, so getCount reports 0.
        return mOrderAdapter = new IAdapter();
    }

    /**
     * Fetches one tab's orders. The type goes in the "type" query parameter, and a successful
     * parse replaces the adapter contents.
     */
    private void requestOrderList(int type) {
        // Without a token no request is sent, no wait indicator appears and the current rows stay
        // as they are.
        if (!setToken(client)) {
            return;
        }

        RequestParams params = new RequestParams();
        params.add("type", String.valueOf(type));

        // Each of the two callbacks below calls dismissWait first, so the indicator closes on both
        // success and failure.
        showWait();
        client.get(this, "https://203.0.113.10/Dlaws/api/U_GetOrderList", params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        dismissWait();
                        handleNetFailed(TAG, responseString);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        dismissWait();
                        handleRequestStat(responseString,
                                new RequestListener() {

                                    @Override
                                    public void onRequestSuccess(
                                            JSONObject result, String errMsg) throws JSONException {
                                        // A missing "OrderList" key makes getJSONArray throw
                                        // JSONException out of this listener before any rows
                                        // change. An empty array gives an empty list and clears
                                        // the rows.
                                        JSONArray array = result
                                                .getJSONArray("OrderList");
                                        List<OrderBean> orderBeanList = new Vector<OrderBean>();
                                        for (int index = 0; index < array
                                                .length(); index++) {
                                            // Each element is turned back into a JSON string and
                                            // mapped by the @SerializedName keys on OrderBean.
                                            orderBeanList.add(new Gson()
                                                    .fromJson(
                                                            array.getJSONObject(
                                                                    index)
                                                                    .toString(),
                                                            OrderBean.class));
                                        }
                                        // 更新UI
                                        refreshView(orderBeanList);
                                    }

                                    @Override
                                    public void onRequestFailed(
                                            JSONObject result, String errMsg) {
                                        ToastUtil.showMessage(errMsg);
                                    }
                                });
                    }
                });
    }

    /**
     * Sorts in place with OrderBean.compareTo, so the highest OrderNum ends up at index 0. The
     * list is then installed and the view is notified.
     */
    protected void refreshView(List<OrderBean> orderBeanList) {
        Collections.sort(orderBeanList);

        // Creates a new adapter only when initAdapter has not yet assigned one. Otherwise the
        // existing adapter keeps its identity and just takes the new list.
        if (mOrderAdapter == null) {
            mOrderAdapter = new IAdapter(orderBeanList);
        } else {
            mOrderAdapter.setData(orderBeanList);
        }
        mOrderAdapter.notifyDataSetChanged();
        // Called after the notify, so the list already holds the new rows when its position is
        // reset.
        resetListViewPos();
    }

    /**
     * Backs the list with a list of OrderBean. Until setData or the one-argument constructor
     * provides a list, data is null, and every accessor then returns 0 or null instead of indexing
     * it.
     */
    private class IAdapter extends BaseAdapter {
        private List<OrderBean> data;

        public IAdapter(List<OrderBean> data) {
            super();
            this.data = data;
        }

        public IAdapter() {
        }

        public List<OrderBean> getData() {
            return data;
        }

        public void setData(List<OrderBean> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public OrderBean getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the order id widened to long, so row ids match server order ids.
            return data == null ? 0 : Long.valueOf(data.get(position)
                    .getOrderId()).longValue();
        }

        /**
         * Returns the int order id for a data index. The click handler uses this index, not the
         * raw list position.
         */
        public int getOrderId(int position) {
            return data == null ? 0 : Integer.valueOf(data.get(position)
                    .getOrderId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemMyOrderListHolder holder;
            // Inflates and tags a holder only for new rows. Recycled rows reuse the holder kept in
            // their tag.
            if (convertView == null) {
                convertView = MyOrderActivity.this.inflater.inflate(
                        R.layout.item_my_order_list, parent, false);
                holder = new ItemMyOrderListHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemMyOrderListHolder) convertView.getTag();
            }

            OrderBean bean = data.get(position);
            // Picasso loads the lawyer avatar URL in the background into the holder's image view.
            Picasso.with(context).load(bean.getLawyerHeadPhotoUrl())
                    .into(holder.getItemConversationListAvatar());
            holder.getItemMyOrderListBussName().setText(bean.getBussinessName());
            // The empty case explicitly clears the text, because a recycled row would otherwise
            // keep the previous order's lawyer name.
            if (!TextUtils.isEmpty(bean.getLawyerName())) {
                holder.getItemMyOrderListLawyerName().setText(
                        bean.getLawyerName() + "\t律师");
            } else {
                holder.getItemMyOrderListLawyerName().setText("");
            }
            holder.getItemMyOrderListMsg().setText("购买" + bean.getPriceName());
            holder.getItemMyOrderListTime().setText(bean.getStartDate());
            holder.getItemMyOrderListState().setText(bean.getOrderStatus());

            // 按订单状态设置状态文字颜色
            switch (bean.getOrderStatusId()) {
                case 1:
                    holder.getItemMyOrderListState().setTextColor(
                            getResources().getColor(R.color.color_dark_red_bg));
                    break;
                case 2:
                case 3:
                    holder.getItemMyOrderListState().setTextColor(
                            getResources().getColor(R.color.orange));

                    break;
                case 4:
                    holder.getItemMyOrderListState().setTextColor(
                            getResources().getColor(
                                    R.color.textColor_tab_label_selected));
                    break;
                case 5:
                case 6:
                    holder.getItemMyOrderListState().setTextColor(
                            getResources().getColor(
                                    R.color.textColor_tab_label_unselected));
                    break;
                default:
                    break;
            }

            return convertView;
        }

    }

    private class OrderBean implements Comparable<OrderBean> {
        @SerializedName("CategoryId")
        private int CategoryId;
        @SerializedName("OrderId")
        private int OrderId;
        @SerializedName("OrderNum")
        private int OrderNum;
        @SerializedName("LawyerId")
        private String LawyerId;
        @SerializedName("LawyerHeadPhotoUrl")
        private String LawyerHeadPhotoUrl;
        @SerializedName("BussinessName")
        private String BussinessName;
        @SerializedName("PriceName")
        private String PriceName;
        @SerializedName("LawyerName")
        private String LawyerName;
        /**
         * The server's "OrderTime" value lands in StartDate and is shown as the row's time text.
         */
        @SerializedName("OrderTime")
        private String StartDate;
        @SerializedName("OrderStatus")
        private String OrderStatus;
        @SerializedName("OrderStatusId")
        private int OrderStatusId;

        public int getCategoryId() {
            return CategoryId;
        }

        public void setCategoryId(int categoryId) {
            CategoryId = categoryId;
        }

        public String getOrderStatus() {
            return OrderStatus;
        }

        public void setOrderStatus(String orderStatus) {
            OrderStatus = orderStatus;
        }

        public int getOrderStatusId() {
            return OrderStatusId;
        }

        public void setOrderStatusId(int orderStatusId) {
            OrderStatusId = orderStatusId;
        }

        public int getOrderId() {
            return OrderId;
        }

        public void setOrderId(int orderId) {
            OrderId = orderId;
        }

        public int getOrderNum() {
            return OrderNum;
        }

        public void setOrderNum(int orderNum) {
            this.OrderNum = orderNum;
        }

        public String getLawyerId() {
            return LawyerId;
        }

        public void setLawyerId(String lawyerId) {
            LawyerId = lawyerId;
        }

        public String getLawyerHeadPhotoUrl() {
            return LawyerHeadPhotoUrl;
        }

        public void setLawyerHeadPhotoUrl(String lawyerHeadPhotoUrl) {
            LawyerHeadPhotoUrl = lawyerHeadPhotoUrl;
        }

        public String getBussinessName() {
            return BussinessName;
        }

        public void setBussinessName(String bussinessName) {
            BussinessName = bussinessName;
        }

        public String getLawyerName() {
            return LawyerName;
        }

        public void setLawyerName(String lawyerName) {
            LawyerName = lawyerName;
        }

        public String getPriceName() {
            return PriceName;
        }

        public void setPriceName(String priceName) {
            PriceName = priceName;
        }

        public String getStartDate() {
            return StartDate;
        }

        public void setStartDate(String startDate) {
            StartDate = startDate;
        }

        @Override
        public int compareTo(OrderBean orderBean) {
            // Orders by OrderNum, largest first. For example, comparing 5 against 3 returns -1, so
            // 5 sorts before 3, and equal numbers return 0.
            return this.getOrderNum() > orderBean.getOrderNum() ? -1 : this
                    .getOrderNum() < orderBean.getOrderNum() ? 1 : 0;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_OK, including a cancelled detail screen, leaves the
        // list untouched.
        if (resultCode == RESULT_OK) {
            performCheck();
        }
    }

    private void performCheck() {
        // RadioGroup.check does not notify when the first tab is already checked, so the explicit
        // request below still reloads type 1 in that case.
        getPager().check(R.id.tabRb_01);
        requestOrderList(REQUEST_ORDER_TYPE_PENDING);
    }
}
