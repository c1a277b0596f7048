/*
 * Shows legal documents for sale and places an order for the price the user chooses.
 * onActivityCreated requests the first 20 documents and sets a row-tap handler that opens the
 * detail screen with the document id. requestList posts Skip and Take, parses DocumentList into
 * DocumentItem objects with Gson and passes them to updateView. InnerAdapter shows each document's
 * first price and, when there are exactly two, a second price behind a choice dialog. Either path
 * calls requestAddOrder with the document id and a price id, and a successful order opens the
 * payment confirmation screen with the server result.
 */
package com.sybetia.dalusi.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.LegalConsultBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemLegalConsultationListHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegalInstrumentFragment extends ContentListFragment {
    private static final String TAG = LegalInstrumentFragment.class.getSimpleName();
    /**
     * HTTP client from IMBaseManager, taken in onCreate and used by both requests; setToken is
     * applied to it before each call.
     */
    private AsyncHttpClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = IMBaseManager.getClient();
    }

    @Override
    protected void initView(View rootView) {
    }

    @Override
    protected ListAdapter initAdapter() {
        return new InnerAdapter();
    }

    /**
     * Shows rows straight from the document list, without copying it; getCount and getItem treat a
     * null list as empty.
     */
    private class InnerAdapter extends BaseAdapter {
        private List<DocumentItem> data;
        /**
         * The dialog from the latest purchase tap on a two-price row; each such tap builds a new
         * one.
         */
        private Dialog mChoiceDialog;

        public List<DocumentItem> getData() {
            return data;
        }

        public void setData(List<DocumentItem> data) {
            this.data = data;
        }

        public InnerAdapter() {
        }

        public InnerAdapter(List<DocumentItem> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public DocumentItem getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ItemLegalConsultationListHolder holder;
            // Reuses the consultation row layout and its holder, which is kept as the root view's
            // tag so reused rows skip inflation.
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(getActivity())
                        .inflate(R.layout.item_legal_consultation_list, parent,
                                false);
                holder = new ItemLegalConsultationListHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemLegalConsultationListHolder) convertView.getTag();
            }

            // Every document must have at least one price, since the first price is read below
            // without a check.
            DocumentItem item = data.get(position);
            final List<LegalConsultBean.ListPrice> list = item.getPriceList();
            View.OnClickListener mChoiceListner;
            // The second price column is looked up on each bind because its visibility is set
            // again for every reused row.
            View seclayout = convertView.findViewById(R.id.item_legal_con_sec_layout);
            // Exactly two prices open a choice dialog; one price, or more than two, orders the
            // first price with a single tap.
            if (list.size() == 2) {
                holder.getItemLegalConVoiceLabel().setText(list.get(1).getPriceName());
                holder.getItemLegalConVoicePrice().setText(String.valueOf(list.get(1).getPrice()) + "元");
                seclayout.setVisibility(View.VISIBLE);
                // Dialog entries follow the price list's order, so the chosen index maps straight
                // back to PriceList in createChoiceDialog; index 0, the first price, starts
                // selected.
                final String[] choiceArr = {list.get(0).getPriceName(), list.get(1).getPriceName()};
                mChoiceListner = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            DocumentItem data = (DocumentItem) v.getTag();
                            // build per click so the dialog orders the tapped item
                            mChoiceDialog = createChoiceDialog(choiceArr, parent,
                                    0, data);
                            mChoiceDialog.show();
                        }
                    }
                };
            } else {
                mChoiceListner = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag() != null) {
                            DocumentItem data = (DocumentItem) view.getTag();
                            // The document id comes from the button's tag and the price id from
                            // the list captured in the same bind, so both belong to one row.
                            requestAddOrder(data.getDocumentId(),list.get(0).getPriceId());
                        }
                    }
                };
                seclayout.setVisibility(View.GONE);
            }
            String bussinessName = item.getDocumentName();
            holder.getItemLegalConBussType().setText(bussinessName);
            holder.getItemLegalConGraphLabel().setText(list.get(0).getPriceName());
            holder.getItemLegalConGraphPrice().setText(list.get(0).getPrice() + "元");
            // The button's tag carries the row's DocumentItem; both listeners read it back and do
            // nothing while it is null.
            holder.getItemLegalConsultPurchase().setTag(item);
            holder.getItemLegalConsultPurchase().setOnClickListener(mChoiceListner);
            holder.getItemLegalConsultPurchase().setTag(item);
            return convertView;
        }
    }

    /**
     * Single-choice dialog with defaultPos preselected. Picking index orders data's price at that
     * index and closes the dialog; with null data it stays open and nothing is sent.
     */
    private Dialog createChoiceDialog(String[] arr, ViewGroup parent, int defaultPos,
                                      final DocumentItem data){
        AlertDialog mDialog = new AlertDialog.Builder(parent.getContext())
                .setSingleChoiceItems(arr,defaultPos , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        if(data != null) {
                            requestAddOrder(data.getDocumentId(), data.getPriceList().get(index).getPriceId());
                            dialogInterface.dismiss();
                        }

                    }
                }).create();
        return mDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests the first page of up to 20 documents; only this page is requested here.
        requestList(0,20);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent it = new Intent("com.sybetia.dalusi.action.view.buss.detail");
                // Row taps send only the document id to the detail screen; buying goes through the
                // row's purchase button.
                it.putExtra("documentId", ((DocumentItem) getListAdapter().getItem(position)).getDocumentId());
                startActivityForResult(it,1);
            }
        });
    }

    /**
     * Pages through documents with skip as the offset and take as the page size; nothing is sent
     * when setToken reports false.
     */
    private void requestList(int skip, int take) {
        if(setToken(client)) {
            RequestParams params = new RequestParams();
            params.add("Skip", String.valueOf(skip));
            params.add("Take", String.valueOf(take));
            showWait();
            client.post(getActivity(),"https://203.0.113.10/Dlaws/api/U_GetLegalDocumentList",params,new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dismissWait();
                    handleNetFailed(TAG,responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    dismissWait();
                    handleRequestStat(responseString, new RequestListener() {
                        @Override
                        public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                            JSONArray arr = result.getJSONArray("DocumentList");
                            List<DocumentItem> documentItemList = new Vector<>();
                            // Each DocumentList element is parsed by Gson into a DocumentItem,
                            // matching JSON keys such as DocumentId and PriceList to field names.
                            for (int i = 0; i < arr.length(); i++) {
                                documentItemList.add(new Gson().fromJson(arr.getJSONObject(i).toString(), DocumentItem.class));
                            }
                            // The newly built list replaces the adapter's data as a whole.
                            updateView(documentItemList);
                        }

                        @Override
                        public void onRequestFailed(JSONObject result, String errMsg) throws JSONException {
                            ToastUtil.showMessage(errMsg);
                        }

                    });
                }
            });
        }
    }

    /**
     * Creates and attaches an adapter holding the list if none is set; otherwise puts the list
     * into the existing adapter and redraws.
     */
    private void updateView(List<DocumentItem> documentItemList) {
        if(getListAdapter() == null) {
            setListAdapter(new InnerAdapter(documentItemList));
        }else {
            InnerAdapter mAdapter = (InnerAdapter) getListAdapter();
            mAdapter.setData(documentItemList);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the document and price ids as parameters of a GET. The wait indicator appears only
     * once the request goes out and is dismissed on both success and failure.
     */
    private void requestAddOrder(String documentId, String priceId) {
        if(setToken(client)) {
            RequestParams params = new RequestParams();
            params.add("documentId", documentId);
            params.add("priceId", priceId);
            showWait();
            client.get(getActivity(),"https://203.0.113.10/Dlaws/api/U_AddLeagalDocumentOrder", params,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            dismissWait();
                            handleNetFailed(TAG,responseString);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            dismissWait();
                            handleRequestStat(responseString, new RequestListener() {
                                @Override
                                public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
                                    // The server's whole result JSON is forwarded as the Result
                                    // extra, and requestType is always "2" on this path.
                                    Intent it = new Intent("com.sybetia.dalusi.action.confirm.payment");
                                    it.putExtra("Result", result.toString());
                                    it.putExtra("requestType", "2");
                                    startActivity(it);
                                }

                                @Override
                                public void onRequestFailed(JSONObject result, String errMsg) throws JSONException {
                                    ToastUtil.showMessage(errMsg);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Gson target for one DocumentList entry. Its public field names are the JSON keys, so
     * renaming them stops those values from being filled.
     */
    public class DocumentItem {
        public String DocumentId;
        public String DocumentName;
        public List<LegalConsultBean.ListPrice> PriceList;

        public List<LegalConsultBean.ListPrice> getPriceList() {
            return PriceList;
        }

        public void setPriceList(List<LegalConsultBean.ListPrice> priceList) {
            PriceList = priceList;
        }

        public String getDocumentId() {
            return DocumentId;
        }

        public void setDocumentId(String documentId) {
            DocumentId = documentId;
        }

        public String getDocumentName() {
            return DocumentName;
        }

        public void setDocumentName(String documentName) {
            DocumentName = documentName;
        }
    }
}
