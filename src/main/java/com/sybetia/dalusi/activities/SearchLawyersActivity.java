/*
 * Collects lawyer search criteria on one form and hands them to SearchResultActivity. Two city
 * selector dialogs fill the region and birthplace arrays, and a business-area list loaded from the
 * server sets the business field's text and tag. The name and win-rate fields are read directly.
 * On submit, requestSearch copies each non-empty criterion into a SearchParam and opens the result
 * screen only when at least one was set. The dialogs and the business adapter are built on first
 * use and kept in fields for reuse while the activity lives.
 */
package com.sybetia.dalusi.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.dialogs.CitySelectorDialog;
import com.sybetia.dalusi.entries.SearchParam;
import com.sybetia.dalusi.gson.bean.BussinessBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.DialogChoiceItemHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLawyersActivity extends GeneralActivity {
    private static final String TAG = SearchLawyersActivity.class.getSimpleName();
    @ViewInject(R.id.search_lawyer_comfirm) private TextView submitView;
    @ViewInject(R.id.search_lawyer_name) private EditText search_lawyer_name;
    @ViewInject(R.id.search_lawyer_region) private TextView search_lawyer_region;
    @ViewInject(R.id.search_lawyer_birth) private TextView search_lawyer_birth;
    @ViewInject(R.id.search_lawyer_buss) private TextView search_lawyer_buss;
    @ViewInject(R.id.search_lawyer_rate) private EditText search_lawyer_rate;


    private AsyncHttpClient client;
    /**
     * Identifier given to the prepended "不限" business row. SearchResultActivity sends a
     * BussinessId only when it parses above zero, so picking this row counts as a filled field
     * here but adds no business filter to the request.
     */
    private static final String NO_LIMIT_OPTION_ID = "-1";
    private InnerAdapter proAdapter;//业务领域
    private Dialog proChoiceDialog;
    /**
     * Each place field gets its own dialog, built lazily by initCitySelector and reused on every
     * later click.
     */
    private CitySelectorDialog birthSelectorDialog;
    private CitySelectorDialog regionSelectorDialog;
    private InnerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_lawyer);
        setActionStates(R.string.title_search);
        client = IMBaseManager.getClient();
        initView();
    }

    private void initView() {
        ViewUtils.inject(this);
        // One listener serves both place fields; initCitySelector picks the matching dialog by the
        // clicked view's id.
        mCityChoiceListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initCitySelector((TextView) view).show();
            }
        };
        this.search_lawyer_region.setOnClickListener(mCityChoiceListener);
        this.search_lawyer_birth.setOnClickListener(mCityChoiceListener);
        this.search_lawyer_buss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestProList();
            }
        });
        this.submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestSearch();
            }
        });
    }
    /**
     * 地区选择回调，初始化城市操作
     */
    private View.OnClickListener mCityChoiceListener;
    /**
     * Returns the cached dialog for the clicked field, or builds and caches it on first use. Its
     * callbacks write the chosen names into birth_region or region, which requestSearch later
     * reads. Only the two place fields carry this listener, so one branch matches on each call.
     */
    private Dialog initCitySelector(final TextView view) {
        Dialog dialog = null;
        if (view.getId() == R.id.search_lawyer_birth){
            if (birthSelectorDialog != null) {
                dialog = birthSelectorDialog;
            } else {
                dialog = birthSelectorDialog = new CitySelectorDialog(this, new CitySelectorDialog.ClickListener() {
                    @Override public void noLimitClick(String resultRegion) {
                        // Choosing no limit replaces the array with empty slots, so requestSearch
                        // skips the birthplace filter.
                        view.setText(resultRegion);
                        birth_region = new String[2];
                    }

                    @Override public void cancelClick() {

                    }

                    @Override public void confirmClick(String resultRegion, String resultCity) {
                        // Only the first two characters of province and city are shown: "广东省" and
                        // "广州市" display as "广东\t广州". The full names are kept for the request.
                        view.setText(resultRegion.substring(0, 2) + "\t" + resultCity.substring(0, 2));
                        birth_region[0] = resultRegion;
                        birth_region[1] = resultCity;
                    }
                });
            }
        }else if (view.getId() == R.id.search_lawyer_region){
            if (regionSelectorDialog != null) {
                dialog = regionSelectorDialog;
            } else {
                dialog = regionSelectorDialog = new CitySelectorDialog(this, new CitySelectorDialog.ClickListener() {
                    @Override public void noLimitClick(String resultRegion) {
                        // As for birthplace, no limit empties the array so the region filter is
                        // left out.
                        view.setText(resultRegion);
                        region = new String[2];
                    }

                    @Override public void cancelClick() {

                    }

                    @Override public void confirmClick(String resultRegion, String resultCity) {
                        view.setText(resultRegion.substring(0, 2) + "\t" + resultCity.substring(0, 2));
                        region[0] = resultRegion;
                        region[1] = resultCity;
                    }
                });
            }
        }

        return dialog;
    }

    /**
     * Loads the business areas once and shows them in a single-choice dialog. Later clicks reuse
     * the cached dialog without a network call. With no token, nothing is requested.
     */
    protected void requestProList() {
        if (!setToken(client)) {
            return;
        }
        // A request is made while the adapter, its data or the dialog is still missing. Otherwise
        // the else branch only reopens the existing dialog.
        if (proAdapter == null || proAdapter.getmData() == null || proChoiceDialog == null) {
            showWait();
            RequestParams params = new RequestParams();
            params.add("type", "3");
            client.get(this, "https://203.0.113.10/Dlaws/api/GetBussinessList?", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    dismissWait();
                    handleNetFailed(TAG, responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    dismissWait();
                    // handleRequestStat passes the "data" object on success, or the server message
                    // on failure.
                    handleRequestStat(responseString, new RequestListener() {
                        @Override
                        public void onRequestSuccess(JSONObject data, String message) throws JSONException {
                            List<BussinessBean> BussinessList = new Vector<BussinessBean>();
                            JSONArray arr = data.getJSONArray("BussinessList");
                            Gson gson = new Gson();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                BussinessList.add(gson.fromJson(obj.toString(), BussinessBean.class));
                            }
                            // An empty list shows no dialog, and the next click requests the list
                            // again because the dialog is still null.
                            if (!BussinessList.isEmpty()) {
                                if (proChoiceDialog == null) {
                                    createChoiceDialog(BussinessList).show();
                                } else {
                                    // The isShowing check keeps a repeated tap from calling show
                                    // on a dialog that is already open.
                                    if (!proChoiceDialog.isShowing()) {
                                        proChoiceDialog.show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onRequestFailed(JSONObject data, String message) {
                            ToastUtil.showMessage(message);
                        }
                    });
                }
            });
        } else if (proChoiceDialog != null) {
            proChoiceDialog.show();
        }
    }
    /**
     * Inserts the no-limit row at index 0 of the given list, which changes the caller's list. It
     * then builds a fresh dialog around a ListView and stores it in proChoiceDialog, which
     * requestProList uses to decide whether another request is needed.
     */
    protected Dialog createChoiceDialog(List<BussinessBean> mList) {
        BussinessBean noLimit = new BussinessBean();
        noLimit.setBussinessId(NO_LIMIT_OPTION_ID);
        noLimit.setBussinessName("不限");
        mList.add(0, noLimit);
        // An existing adapter is kept, so its earlier data stays in use.
        if (proAdapter == null) {
            proAdapter = new InnerAdapter(mList);
        }
        proChoiceDialog = new Dialog(this);
        ListView mListView = new ListView(this);
        mListView.setAdapter(proAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DialogChoiceItemHolder holder = (DialogChoiceItemHolder) view.getTag();
                if (holder != null) {
                    // Remembering the position lets getView mark only this row when rows are
                    // redrawn or recycled.
                    mLastCheckedPosition = i;
                    holder.getChoiceItemRb().setChecked(true);
                    BussinessBean data = proAdapter.getItem(i);
                    search_lawyer_buss.setText(data.getBussinessName());
                    // The tag holds the business id that requestSearch reads. It stays null until
                    // some row is picked.
                    search_lawyer_buss.setTag(data.getBussinessId());
                }
                // The dialog closes on every tap, even when the row has no holder.
                proChoiceDialog.dismiss();
            }
        });
        proChoiceDialog.setContentView(mListView);
        proChoiceDialog.setTitle("请选择");
        return proChoiceDialog;
    }
    /**
     * -1 means no row is checked, so every radio button starts cleared.
     */
    private int mLastCheckedPosition = -1;//单选默认项

    /**
     * Feeds BussinessBean rows to the choice dialog. Each row shows the name, and its radio button
     * carries the id as its tag.
     */
    protected class InnerAdapter extends BaseAdapter{
        public List<BussinessBean> getmData() {
            return mData;
        }

        public void setmData(List<BussinessBean> mData) {
            this.mData = mData;
        }

        private List<BussinessBean> mData;

        public InnerAdapter(List<BussinessBean> mData) {
            this.mData = mData;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public BussinessBean getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Parses the business id as a number, so the no-limit row yields -1.
            return mData == null ? -1 : Long.valueOf(mData.get(i).getBussinessId());
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DialogChoiceItemHolder holder;
            if (view == null) {
                view = LayoutInflater.from(SearchLawyersActivity.this).inflate(R.layout.dialog_choice_item, viewGroup, false);
                holder = new DialogChoiceItemHolder(view);
                view.setTag(holder);
            } else {
                holder = (DialogChoiceItemHolder) view.getTag();
            }
            if (!mData.isEmpty()){
                holder.getChoiceItemLabel().setText(mData.get(i).getBussinessName());
                holder.getChoiceItemRb().setTag(mData.get(i).getBussinessId());
                // The checked state is set on every bind, so a recycled row cannot keep an earlier
                // row's check mark.
                holder.getChoiceItemRb().setChecked(i == mLastCheckedPosition);
            }
            return view;
        }
    }
    /**
     * Slot 0 holds the province and slot 1 the city. The confirm callback fills them, and no limit
     * resets them to null.
     */
    private String[] region = new String[2];
    private String[] birth_region = new String[2];
    /**
     * Builds a SearchParam from the form and counts the filled criteria. For example, a name alone
     * gives count 1 and starts the search, while an empty form gives 0 and only shows a toast.
     * Nothing happens when setToken fails.
     */
    private void requestSearch() {
        if (!setToken(client)) {
            return;
        }
        CharSequence lawyerName = search_lawyer_name.getText();
        Object bussId = search_lawyer_buss.getTag();
        CharSequence rate = search_lawyer_rate.getText();
        int count = 0;
        Intent it = new Intent(this,SearchResultActivity.class);
        SearchParam param = new SearchParam();
        if (!TextUtils.isEmpty(lawyerName)){
            param.setLawyerName(lawyerName.toString());
            ++count;
        }
        // Any chosen row counts, including "不限" with id "-1".
        if (bussId != null) {
            param.setBussinessId((String) bussId);
            ++count;
        }
        if (!TextUtils.isEmpty(rate)) {
            param.setLawsuitWinPercent(rate.toString());
            ++count;
        }
        // Province and city must both be set; one alone is ignored and not counted.
        if (!TextUtils.isEmpty(region[0]) && !TextUtils.isEmpty(region[1])) {
            param.setProvince(region[0]);
            param.setCity(region[1]);
            ++count;
        }
        if (!TextUtils.isEmpty(birth_region[0]) && !TextUtils.isEmpty(birth_region[1])) {
            param.setLawyerBirthProvince(birth_region[0]);
            param.setLawyerBirthCity(birth_region[1]);
            ++count;
        }

        if (count == 0){
            ToastUtil.showMessage("参数不正确，请至少填写一项!");
        }else {
            // SearchResultActivity reads this extra under the same "result" key as a Parcelable.
            it.putExtra("result",param);
            startActivity(it);
        }
    }
}
