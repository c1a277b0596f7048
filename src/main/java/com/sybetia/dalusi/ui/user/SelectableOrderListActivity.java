/*
 * Base screen for a list of checkable orders that runs in a mode chosen by the subclass. onCreate
 * binds the views and asks initSelectorMode for the mode. initView then builds the adapter, wires
 * the action bar and submit button, and lets initData call the subclass's requestData. In single
 * choice mode a row click goes to onSingleItemClicked. In multi select mode a click flips that
 * row's checked flag, the action bar button checks or clears every row, and submit calls
 * onConfirm. Check state lives on each data item, and OrderAdapter reads it both when drawing rows
 * and in getCheckedData.
 */
package com.sybetia.dalusi.ui.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lidroid.xutils.util.LogUtils;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.adapter.IAdapter;
import com.sybetia.dalusi.gson.bean.CheckableData;
import com.sybetia.dalusi.view.CustomListView;
import com.sybetia.dalusi.viewholder.ItemInvoiceOrderListHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * T must be CheckableData because selection is stored with setChecked on the items themselves.
 * Subclasses fill each row in configOrder.
 */
public abstract class SelectableOrderListActivity<T extends CheckableData> extends GeneralActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener, GeneralActivity.OnOneActionClickedListener {

    // ==========================================================================
    //                             Fields
    // ==========================================================================

    @Bind(R.id.list)
    CustomListView list;

    @Bind(R.id.pricewar_publish)
    Button submitView;

    private OrderAdapter mOrderAdapter;
    /**
     * Set once in onCreate before initView. initView, onItemClick and the adapter's initSelector
     * all switch on it.
     */
    private MODE mode;
    /**
     * Used by the adapter's LayoutInflater in getView; it is assigned in onCreate before initView
     * creates the adapter.
     */
    private Context mContext;
    private List<T> mCheckedData;

    // 是否点击了全选
    private boolean isSelectAll = false;

    // ==========================================================================
    //                             Methods
    // ==========================================================================


    @Override
    public void OnOneActionClicked(View oneAction) {
        TextView actionView = (TextView) oneAction;
        // isSelectAll records only what this button did last. Row taps in onMultiSelectEvent never
        // change it, so after checking every row by hand the button still shows 全选 and checks them
        // all again.
        if (isSelectAll) {
            iteratorCheckBox(false);
            actionView.setText("全选");
            actionView.setTextColor(getResources().getColor(R.color.textColor_tab_label_selected));
        } else {
            iteratorCheckBox(true);
            actionView.setText("反选");
            actionView.setTextColor(getResources().getColor(R.color.color_dark_red_bg));
        }
        isSelectAll = !isSelectAll;
    }

    /**
     * 遍历列表，设置全选或反选
     */
    private void iteratorCheckBox(boolean setCheck) {
        // Writes the flag into every item and refreshes the list. The log then recounts through
        // getCheckedData, giving 5 after a check-all on 5 rows.
        mOrderAdapter.setCheckAllData(setCheck);
        LogUtils.d("select num = " + getCheckedData().size());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind looks up list and submitView. The mode
        // must be known before initView, which switches on it.
        setContentView(R.layout.activity_base_order_list);
        mContext = this;
        ButterKnife.bind(this);
        mode = initSelectorMode();
        initView();
    }


    public OrderAdapter getOrderAdapter() {
        return mOrderAdapter;
    }


    protected void initView() {
        mOrderAdapter = new OrderAdapter();
        list.setAdapter(mOrderAdapter);
        list.setOnItemClickListener(this);
        list.setItemsCanFocus(false);

        // SINGLE_CHOICE hides the submit button and the action bar action. MULTI_SELECT shows the
        // 全选 action with this activity as listener and routes submit taps to onClick.
        switch (mode) {
            case SINGLE_CHOICE:
                submitView.setVisibility(View.GONE);
                setActionbarMode(Modes.NO_ACTION);
                break;
            case MULTI_SELECT:
                setActionbarMode(Modes.ONE_ACTION);
                setOnOneActionClickedListener(this);
                submitView.setOnClickListener(this);
                TextView actionView = getActionBtn();
                actionView.setText("全选");
                actionView.setTextColor(getResources().getColor(R.color.textColor_tab_label_selected));
                break;
        }
        // Loading starts only after the adapter is attached to the list.
        initData();
    }


    protected abstract MODE initSelectorMode();


    protected void initData() {
        requestData();
    }


    protected abstract void requestData();

    /**
     * 更新视图
     */
    protected abstract void refreshView(List<T> obj);


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is taken one lower before reading the adapter: list position 1 reads
        // adapter item 0, and position 0 would give -1.
        int tempPos = position - 1;
        switch (mode) {
            case SINGLE_CHOICE:
                onSingleItemClicked(mOrderAdapter.getItem(tempPos));
                break;
            case MULTI_SELECT:
                onMultiSelectEvent(tempPos);
                break;
        }
    }

    protected void setSubmitViewLabel(String label) {
        submitView.setText(label);
    }


    protected void onSingleItemClicked(T obj) {

    }


    private void onMultiSelectEvent(int position) {
        // Flips the clicked item's own flag and redraws; configSelector then shows the new state
        // on the row's CheckBox.
        T data = mOrderAdapter.getItem(position);
        data.setChecked(!data.isChecked());
        mOrderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pricewar_publish:
                onConfirm();
                break;
        }
    }


    protected abstract void onConfirm();


    protected abstract void configOrder(ItemInvoiceOrderListHolder holder, T obj);


    /**
     * Builds a fresh list from the adapter on each call and also keeps it in mCheckedData. It is
     * empty when nothing is checked.
     */
    public List<T> getCheckedData() {
        mCheckedData = mOrderAdapter.getCheckedData();
        return mCheckedData;
    }

    // ==========================================================================
    //                              Inner and Anonymous Classes
    // ==========================================================================
    public enum MODE {
        SINGLE_CHOICE(0),
        MULTI_SELECT(1);

        private int value;


        private MODE(int value) {
            this.value = value;
        }


        public int getValue() {
            return value;
        }
    }


    /**
     * Uses the outer activity's mode and mContext and calls its configOrder, so it is created in
     * initView after both are set.
     */
    public class OrderAdapter extends IAdapter<T> {

        public Vector<Integer> checkedList = new Vector<>();


        protected OrderAdapter() {
        }


        /**
         * 全选数据或取消选择
         *
         * @param ifCheck true->全选；false->取消选择
         */
        public void setCheckAllData(boolean ifCheck) {
            // Sets every item first and then notifies once, so all rows redraw together; an empty
            // list only triggers a refresh.
            List<T> dataList = getData();
            for (T object : dataList) {
                object.setChecked(ifCheck);
            }
            notifyDataSetChanged();
        }

        /**
         * 获取选中的数据
         *
         * @return 选中的数据
         */
        public List<T> getCheckedData() {
            // Collects the checked items into a new ArrayList in adapter order, so adding or
            // removing entries there leaves the adapter's data unchanged.
            ArrayList<T> mList = new ArrayList<>();
            List<T> dataList = getData();
            for (T object : dataList) {
                if (object.isChecked()) {
                    mList.add(object);
                }
            }
            return mList;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemInvoiceOrderListHolder holder;
            // A holder is built only when no recycled view is offered. CheckBox visibility is set
            // just then, because the mode stays fixed for the activity.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_invoice_order_list,
                        parent, false);
                holder = new ItemInvoiceOrderListHolder(convertView);
                initSelector(holder.getSelector());
                convertView.setTag(holder);
            } else {
                holder = (ItemInvoiceOrderListHolder) convertView.getTag();
            }

            T obj = getItem(position);
            // Check state is reapplied on every call because a recycled row still shows the
            // previous item's CheckBox state. configOrder then fills the rest of the row.
            configSelector(holder, obj);
            configOrder(holder, obj);
            return convertView;
        }

        private void initSelector(CheckBox selector) {
            switch (mode) {
                case SINGLE_CHOICE:
                    selector.setVisibility(View.GONE);
                    break;
                case MULTI_SELECT:
                    selector.setVisibility(View.VISIBLE);
                    break;
                default:
                    selector.setVisibility(View.GONE);
                    break;
            }
        }


        private void configSelector(ItemInvoiceOrderListHolder holder, T obj) {
            CheckBox selector = holder.getSelector();
            selector.setChecked(obj.isChecked());
        }

    }
}
