/*
 * Fetches up to 50 lawyers from the server, turns each JSON entry into a LawyerItem and shows them
 * in an expandable list grouped by PinyinAdapter, with every group open. onCreate starts the
 * request. The success callback parses the array and passes it to AsyncAttachTask, which builds
 * the adapter through initData in the background. Its post-execute step runs initView on the UI
 * thread only when the adapter has rows. initView also wires the AssortView index bar: touching a
 * letter jumps to that group and shows the letter in a centered popup, which is removed when the
 * finger lifts.
 */
package com.sybetia.dalusi.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn.talvelor.pinyin.AssortView;
import com.cn.talvelor.pinyin.PinyinAdapter;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.DisplayUtil;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.LawyerItem;
import com.sybetia.dalusi.support.IMBaseManager;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 律师通讯录
 *
 */

public class LawyersBookActivity extends GeneralActivity {
	
	private AsyncHttpClient client;
    private ExpandableListView eListView;
    private View layoutView;
    private PinyinAdapter adapter;
    private AssortView assortView;
    private TextView text;
    
    /**
     * Non-null only while a finger is on the index bar; created on the first touch event and
     * cleared on release.
     */
    protected PopupWindow popupWindow;
    
    /**
     * Built once and reused, so a later initView call attaches the same listener instance.
     */
    private AssortView.OnTouchAssortListener mOnTouchAssortListener;
    
    private List<String> names;
    
    private Context context;
    private Resources res;
    
    private final static String  TAG = LawyersBookActivity.class.getSimpleName();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lawyers_book);
		setActionStates(R.string.title_laywers_book);
		client = IMBaseManager.getClient();
		context = getApplicationContext();
		res = getResources();
		// The arguments do not reach the request: requestLawyer always sends Skip 0 and Take 50.
		requestLawyer(0, 0);
	}

    private void initView() {

        eListView = (ExpandableListView) findViewById(R.id.elist);
        assortView = (AssortView) findViewById(R.id.assort);

        // The adapter is set only by initData, so before data arrives nothing is bound and the
        // index bar gets no listener.
        if(adapter != null){
            eListView.setAdapter(adapter);

            // Every group is expanded so the list reads as one alphabetical directory under letter
            // headers.
            int length = adapter.getGroupCount();
            for (int i = 0; i < length; i++) {
                eListView.expandGroup(i);
            }

            // eListView is passed only so layout params resolve; attachToRoot is false because the
            // view becomes popup content.
            layoutView = LayoutInflater.from(context).inflate(R.layout.alert_dialog_menu_layout, eListView, false);

            text = (TextView) layoutView.findViewById(R.id.content);
            // This size is replaced by a pixel size based on the popup width when the popup is
            // first shown.
            text.setTextSize(res.getDimension(R.dimen.common_measure_70dp));
            if(mOnTouchAssortListener == null){
                mOnTouchAssortListener = new AssortView.OnTouchAssortListener() {
                    @Override
                    public void onTouchAssort(String str) {
                        // indexOfKey gives the group position for the touched letter, or -1 when
                        // no lawyer falls under it, in which case the list does not move.
                        int index = adapter.getAssort().getHashList().indexOfKey(str);

                        if(index!=-1){
                            eListView.setSelectedGroup(index);
                        }

                        // While the finger drags, the existing popup is reused and only its text
                        // changes.
                        if(popupWindow!=null) {
                            text.setText(str);
                        }else{
                            // The width from DisplayUtil is used for both sides, so the popup is
                            // square; the text is a quarter of that side, e.g. a 400 px side gives
                            // 100 px text.
                            DisplayUtil.ScreenElement se = DisplayUtil.getReallyScreenSize(LawyersBookActivity.this, 0.35f);
                            int wh = (int) se.getWidth();
                            popupWindow = new PopupWindow(layoutView, wh, wh, false);
                            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                            text.setText(str);
                            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (wh*0.25));
                        }

                        // Translucent white backing marks the bar as active until onTouchAssortUP
                        // clears it.
                        assortView.setBackgroundColor(Color.argb(120, 255,255,255));
                    }

                    @Override
                    public void onTouchAssortUP() {
                        assortView.setBackgroundDrawable(null);
                        if(popupWindow!=null) popupWindow.dismiss();
                        // Reset so the next touch builds and shows a new popup.
                        popupWindow = null;
                    }

                };
            }

            assortView.setOnTouchAssortListener(mOnTouchAssortListener);
        }
    }

    /**
     * Creates the adapter only on the first call; later calls return the existing adapter and
     * ignore the new list.
     */
    private PinyinAdapter initData(List<LawyerItem> lawyerItemList) {

        if (adapter == null) {
            adapter = new PinyinAdapter(this, lawyerItemList);
            adapter.setUrlWithHost(true);
        }

        return adapter;
    }
    
    /**
     * 请求律师数据（固定取前50条）
     */
    private void requestLawyer(int skip, int take) {
    	// When setToken returns false, nothing is sent and no wait indicator appears.
    	if(setToken(client)){
    		RequestParams params = new RequestParams();
            params.add("Skip", String.valueOf(0));
            params.add("Take", String.valueOf(50));
    		showWait();
    		client.post(this, "https://203.0.113.10/Svc/api/U_GetLawyerCollection", params, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					handleNetFailed(TAG, responseString);
					dismissWait();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					dismissWait();
					handleRequestStat(responseString, new RequestListener() {
						
						@Override
						public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
							// A missing LawyerList key throws JSONException out of this callback,
							// and handleRequestStat receives it.
							JSONArray arr = result.getJSONArray("LawyerList");
							List<LawyerItem> lawyerItemList = new Vector<LawyerItem>();
							Gson gson = new Gson();
							for(int i = 0; i < arr.length(); i++) {
								lawyerItemList.add(gson.fromJson(arr.getJSONObject(i).toString(), LawyerItem.class));
							}
							// The list is handed to a background task; views are touched only in
							// onPostExecute, which runs on the UI thread.
							AsyncAttachTask mAsyncAttachTask = new AsyncAttachTask(lawyerItemList);
							mAsyncAttachTask.execute();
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

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private class AsyncAttachTask extends AsyncTask<Void, Void, PinyinAdapter> {
		
		private List<LawyerItem> lawyerItemList;
		
		public AsyncAttachTask(List<LawyerItem> lawyerItemList) {
			this.lawyerItemList = lawyerItemList;
		}

		@Override
		protected PinyinAdapter doInBackground(Void... params) {
			return initData(lawyerItemList);
		}

		@Override
		protected void onPostExecute(PinyinAdapter result) {
			super.onPostExecute(result);
			// A null or empty adapter leaves the list unbound and the index bar inactive.
			if(result!=null && !result.isEmpty()) {
				initView();
			}
		}
		
	}

}
