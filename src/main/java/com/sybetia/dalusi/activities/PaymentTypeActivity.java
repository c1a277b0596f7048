/*
 * Shows a list of payment methods and hands the tapped one back to the caller. onCreate reads an
 * "option" extra, which picks one of two string arrays for the rows, and an "id" extra, which
 * marks a row as checked. PaymentAdapter builds each row, sets its icon by position and, for the
 * third row, sends a wallet-balance request whose reply is written into that row. A tap stores the
 * position, returns a PaymentType of the name and the position as text under KEY_INDEX, and
 * finishes. The checked position is kept across recreation through the saved instance state.
 */
package com.sybetia.dalusi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.model.PaymentType;
import com.sybetia.dalusi.support.IMBaseManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeActivity extends GeneralActivity {
	private final static String TAG = PaymentTypeActivity.class.getSimpleName();
	public static final String KEY_INDEX = "index";
	private ListView mListView;
	private PaymentAdapter adapter;
	/**
	 * -1 means no row is checked; getView checks a row only when this is above -1 and equals its
	 * position.
	 */
	private int mSelectedPos = -1;

	private Context context;
	private LayoutInflater inflater;

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_type);
		setActionStates(R.string.title_payment_type);
		String option = getIntent().getStringExtra("option");
		// Without an "id" extra the default -1 leaves every row unchecked.
		mSelectedPos = getIntent().getIntExtra("id", -1);
		context = getApplicationContext();
		inflater = LayoutInflater.from(context);
		initView(option);
	}

	/**
	 * Nothing is sent unless setToken() returns true. On a successful reply the Balance value is
	 * written in parentheses with a currency suffix into the row's own balance view. Since getView
	 * calls this whenever row 2 is built, every redraw of that row sends another request.
	 */
	private void requestWalletBalance(final TextView textView_balance) {
		if (setToken()) {
			IMBaseManager.getClient().get(context, "https://203.0.113.10/Dlaws/api/CheckWalletBalance?",
					new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					handleNetFailed(responseString);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					handleRequestStat(responseString, new RequestListener() {

						@Override
						public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
							double d = result.getDouble("Balance");
							textView_balance.setText("(" + d + "元)");
						}

						@Override
						public void onRequestFailed(JSONObject result, String errMsg) {
							
						}
					});
				}
			});
		}
	}

	private void initView(String option) {
		mListView = (ListView) findViewById(R.id.payment_type_list);
		String[] names;
		// A null or empty option selects the first array; any other value selects the second.
		if (TextUtils.isEmpty(option)) {
			names = getResources().getStringArray(R.array.payment_type);
		} else {
			names = getResources().getStringArray(R.array.payment_type_without_wallet);
		}
		mListView.setAdapter(adapter = new PaymentAdapter(names));

		// Final copy so the click listener can read the names by position.
		final String[] type = names;
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedPos = position;
				// Redraws the radio buttons so the tapped row shows as checked before the screen
				// closes.
				adapter.notifyDataSetChanged();
				// The position goes in as a string, e.g. tapping the second row returns its name
				// with "1".
				setResult(RESULT_OK, new Intent().putExtra(KEY_INDEX, new PaymentType(type[position],
						String.valueOf(position))));
				finish();
			}
		});
	}

	/**
	 * Finishes the activity for any message it receives; returning false lets Handler's own
	 * handleMessage run as well.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			finish();
			return false;
		}
	});

	private class PaymentAdapter extends BaseAdapter {

		private String[] arr;

		public PaymentAdapter(String[] arr) {
			this.arr = arr;
		}

		@Override
		public int getCount() {
			return arr.length;
		}

		@Override
		public Object getItem(int position) {

			return arr[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call instead of reusing convertView, so each balance
			// request writes into a view that belongs only to the row it was sent for.
			View view = inflater.inflate(R.layout.item_payment_type, parent, false);
			ImageView iconView = (ImageView) view.findViewById(R.id.payment_type_icon);
			TextView titleView = (TextView) view.findViewById(R.id.payment_type_title);
			TextView textView_balance = (TextView) view.findViewById(R.id.textView_balance);
			RadioButton selectorView = (RadioButton) view.findViewById(R.id.payment_type_selecter);

			titleView.setText(arr[position]);
			// Icons are tied to positions 0 to 2; rows past 2 keep the layout's default icon and
			// send no request.
			switch (position) {
			case 0:
				iconView.setImageResource(R.drawable.logo_alipay_36);
				break;

			case 1:
				iconView.setImageResource(R.drawable.logo_webchat_50);
				break;

			case 2:
				iconView.setImageResource(R.drawable.recharge_58);
				requestWalletBalance(textView_balance);
				break;
			}

			// E.g. with mSelectedPos 1, only row 1 is checked and every other row is explicitly
			// unchecked, which matters when rows are redrawn.
			if (mSelectedPos > -1 && position == mSelectedPos) {
				selectorView.setChecked(true);
			} else {
				selectorView.setChecked(false);
			}

			return view;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads the key written by onSaveInstanceState before the superclass restores the views.
		mSelectedPos = savedInstanceState.getInt("mSelectedPos");
		Log.d(TAG, "[onRestoreInstanceState] mSelectedPos = " + mSelectedPos);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("mSelectedPos", mSelectedPos);
		Log.d(TAG, "[onRestoreInstanceState] mSelectedPos = " + mSelectedPos);
		super.onSaveInstanceState(outState);
	}
}
