/*
 * Shows the signed-in user's bank cards in a swipe list loaded from a web API. Depending on the
 * launching intent's action, the user can pick a card or just view and unbind cards. onStart loads
 * the list only when the adapter holds no data, and the add-card button opens another screen for a
 * result, reloading on RESULT_OK. Unbinding happens in two steps: after the server confirms the
 * delete, the row's close animation starts with isPerformClose set, and onClosed then removes that
 * row from the adapter's list and clears the flag. In select mode, tapping a card's front view
 * hands it back as the "bean" extra and finishes.
 */
package com.sybetia.dalusi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.ToastUtil;
import com.melvivia.utility.Tools;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.BankCardBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.ItemCreditCardHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCreditCardActivity extends GeneralActivity {

	private static final String TAG = SelectCreditCardActivity.class.getSimpleName();

	public boolean isCardSelectable() {
		return isCardSelectable;
	}

	public void setIsCardSelectable(boolean isCardSelectable) {
		this.isCardSelectable = isCardSelectable;
	}

	private SwipeListView mList;

	private CreditCardAdapter bankListAdapter;

	private LayoutInflater inflater;

	private Context context;

	private AsyncHttpClient client;

	private boolean forceLoad;

	private static final int REQUEST_CODE_ADD_CREDIT_CARD = 1;
	
	/**
	 * Set by a successful unbind just before the row's close animation starts, so onClosed can
	 * tell that this close should remove the row rather than only hide its back view; reset to
	 * false once the row is removed.
	 */
	private Boolean isPerformClose = false;

	/**
	 * True only when launched with the select action; it decides whether tapping a card returns it
	 * to the caller or just closes open rows.
	 */
	private boolean isCardSelectable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_credit_card);
		String action = getIntent().getAction();
		// An intent with no action, or with neither known action, leaves the title unset and
		// selection off.
		if (action != null) {
			if (action.equals("com.sybetia.dalusi.action.select.credit.card")) {
				setActionStates(R.string.title_select_credit_card);
				setIsCardSelectable(true);
			} else if (action.equals("com.sybetia.dalusi.action.view.credit.card")) {
				setActionStates(R.string.title_my_credit_card);
				setIsCardSelectable(false);
			}
		}
		context = getApplicationContext();
		inflater = LayoutInflater.from(context);
		client = IMBaseManager.getClient();
		initView();
	}

	private void initView() {
		mList = (SwipeListView) findViewById(R.id.credit_card_list);
		View addCard = findViewById(R.id.credit_card_add_card);
		addCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent("com.sybetia.dalusi.action.add.credit.card"), REQUEST_CODE_ADD_CREDIT_CARD);
			}
		});
		bankListAdapter = new CreditCardAdapter();
		mList.setAdapter(bankListAdapter);
		mList.setLongClickable(false);
		mList.setSwipeListViewListener(new BaseSwipeListViewListener() {

			// The back view is revealed by swiping; tapping it asks the server to delete that
			// card, identified by the id the adapter parses from the bean.
			@Override
			public void onClickBackView(int position) {
				super.onClickBackView(position);
				Long memberBankCardId = bankListAdapter.getItemId(position);
				requestUnbindCreditCard(memberBankCardId, position);
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				super.onClosed(position, fromRight);
				synchronized (isPerformClose) { 
					if (isPerformClose) {
						mList.dismiss(position);
						mList.unselectedChoiceStates();
						bankListAdapter.getmData().remove(position);
						bankListAdapter.notifyDataSetChanged();
						isPerformClose = false;
					}
				}
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				super.onDismiss(reverseSortedPositions);
				// Recomputes the list's height from its remaining children after a row is
				// dismissed.
				Tools.setListViewHeightBasedOnChildren(mList);

			}

			@Override
			public void onClickFrontView(int position) {
				super.onClickFrontView(position);
				if (isCardSelectable) {
					BankCardBean bean = bankListAdapter.getItem(position);
					// The result intent is this activity's own launching intent with the chosen
					// card added as the "bean" extra.
					SelectCreditCardActivity.this.setResult(Activity.RESULT_OK, getIntent().putExtra("bean", bean));
					finish();
				} else {
					mList.closeOpenedItems();
				}
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetches only when there is nothing to show, so returning to this screen does not reload
		// a list that already has cards, while a list that came back empty is requested again on
		// every start.
		if (bankListAdapter == null || bankListAdapter.getmData() == null || bankListAdapter.getmData().isEmpty()) {
			requestBankList();
		}
	}

	private void requestUnbindCreditCard(Long memberBankCardId, final int position) {
		// getItemId yields 0 when the adapter has no data, so 0 is treated as an invalid card and
		// no request is sent.
		if (memberBankCardId == 0) {
			ToastUtil.showMessage("错误卡号");
		} else {
			setToken(client);
			RequestParams params = new RequestParams();
			params.add("memberBankCardId", String.valueOf(memberBankCardId));
			// The wait indicator is dismissed in both the failure and success callbacks.
			showWait();
			client.get(this, "https://203.0.113.1/Dlaws/api/DeleteBankCard?", params, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					dismissWait();
					handleNetFailed(TAG, responseString);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					dismissWait();
					handleRequestStat(responseString, new RequestListener() {

						@Override
						public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
							// The row is not removed here; closing it with animation and setting
							// isPerformClose lets onClosed remove the entry at this position once
							// the animation ends.
							ToastUtil.showMessage(errMsg);
							synchronized (isPerformClose) {
								if (mList != null && bankListAdapter != null && bankListAdapter.getmData() != null) {
									mList.closeAnimate(position);
									isPerformClose = true;
									Log.d(TAG, "isPerformClose size = " + bankListAdapter.getmData().size());
								} else {
									Log.d(TAG, "error");
								}
							}

						}

						@Override
						public void onRequestFailed(JSONObject result, String errMsg) {
						}
					});
				}
			});
		}
	}

	private void requestBankList() {
		// Without a valid token the screen closes instead of requesting.
		if (!verifyToken()) {
			ToastUtil.showMessage(getString(R.string.not_login));
			finish();
		} else {
			setToken(client);
			client.get(this, "https://203.0.113.1/Dlaws/api/ViewSelfBankCard", null, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					handleNetFailed(TAG, responseString);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					handleRequestStat(responseString, new RequestListener() {

						@Override
						public void onRequestSuccess(JSONObject result, String errMsg) throws JSONException {
							// Each element of ListBankCard is turned back into a JSON string and
							// mapped by Gson to a BankCardBean.
							List<BankCardBean> bankCardBeanList = new Vector<BankCardBean>();
							JSONArray list = result.getJSONArray("ListBankCard");
							Gson gson = new Gson();
							for (int index = 0; index < list.length(); index++) {
								bankCardBeanList.add(gson.fromJson(list.getJSONObject(index).toString(), BankCardBean.class));
							}
							// An empty array leaves the adapter's current data and the list
							// unchanged.
							if (!bankCardBeanList.isEmpty()) {
								updateListView(bankCardBeanList);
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
	 * Replaces the adapter's data, resizes the list view to its children, then sets the swipe
	 * offset from the list's current width.
	 */
	private void updateListView(List<BankCardBean> bankCardBeanList) {
		if (bankListAdapter != null) {
			bankListAdapter.setmData(bankCardBeanList);
			bankListAdapter.notifyDataSetChanged();
		} else {
			bankListAdapter = new CreditCardAdapter(bankCardBeanList);
		}
		Tools.setListViewHeightBasedOnChildren(mList);

		// The left offset is 60% of the list's width, e.g. a 1080 px wide list gives 648; a width
		// of 0, as before the first layout pass, gives 0.
		int offset = (int) (mList.getWidth() * 0.6);
		Log.d(TAG, "updateListView mList.getWidth() = " + mList.getWidth());
		mList.setOffsetLeft(offset);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only after a card was actually added; a cancelled add keeps the current list.
		if (requestCode == REQUEST_CODE_ADD_CREDIT_CARD && resultCode == Activity.RESULT_OK) {
			forceLoad = true;
			requestBankList();
		}
	}

	/**
	 * Adapter over the card list; mData stays null until the first successful load, and the count,
	 * item and id queries treat null as empty.
	 */
	private class CreditCardAdapter extends BaseAdapter {

		private List<BankCardBean> mData;

		public CreditCardAdapter() {

		}

		public CreditCardAdapter(List<BankCardBean> mData) {
			this.mData = mData;
		}

		public List<BankCardBean> getmData() {
			return mData;
		}

		public void setmData(List<BankCardBean> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public BankCardBean getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the card's member bank card id string parsed as a long, and it is what the
			// unbind request sends; a non-numeric string throws NumberFormatException.
			return mData == null ? 0 : Long.parseLong(mData.get(position).getMemberBankCardId());
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parrent) {
			ItemCreditCardHolder holder = null;
			// A new row inflates the layout and stores its holder as the view's tag, and a
			// recycled row reuses that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_credit_card, parrent, false);
				holder = new ItemCreditCardHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemCreditCardHolder) convertView.getTag();
			}
			BankCardBean bean = mData.get(pos);
			if (bean != null) {
				String memberBankCardId = bean.getMemberBankCardId();
				String accountName = bean.getAccountName();
				String bankName = bean.getBankName();
				String cardType = bean.getCardType();
				String cardNumber = bean.getCardNumber();
				if (!TextUtils.isEmpty(bankName)) {
					holder.getCreditCardBank().setText(bankName);
				}
				if (!TextUtils.isEmpty(accountName)) {
					holder.getCreditCardName().setText(accountName);
				}
				if (!TextUtils.isEmpty(cardType)) {
					holder.getCreditCardType().setText(cardType);
				}
				if (!TextUtils.isEmpty(cardNumber)) {
					// only the last four digits are shown
					if (cardNumber.length() > 4) {
						// For example, "123456789" is shown as "6789"; a number of four characters
						// or fewer is shown whole.
						holder.getCreditCardNumber().setText(cardNumber.substring(cardNumber.length() - 4));
					} else {
						holder.getCreditCardNumber().setText(cardNumber);
					}
				}
				if (!TextUtils.isEmpty(memberBankCardId)) {
					// The card id is kept as the bank name view's tag.
					holder.getCreditCardBank().setTag(memberBankCardId);
				}
			}
			return convertView;
		}
	}
}
