/*
 * Collects the fields for a new bank card (account holder name, card number, bank and card type)
 * and posts them to the add-card endpoint. Name and number are typed into input dialogs opened
 * from their TextViews. Bank and card type are picked from choice dialogs that store their ids as
 * view tags, and requestSubmit reads those tags back. The bank list is fetched once and cached in
 * bankList and bankChoiceDialog, and LastCheckedPosition is shared between the row click handler
 * and the adapter to mark the chosen bank. A successful submit returns RESULT_OK and finishes.
 */
package com.sybetia.dalusi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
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
import com.sybetia.dalusi.gson.bean.BankBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.viewholder.DialogChoiceItemHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCreditCardActivity extends GeneralActivity {
	private final static String TAG = AddCreditCardActivity.class.getSimpleName();
	/**
	 * The tag of this view holds the selected bank id, which is sent as BankId.
	 */
	@ViewInject(R.id.add_credit_card_bank_label) private TextView bankLabelView;
	@ViewInject(R.id.add_credit_card_card_number) private TextView cardNumberVIew;
	@ViewInject(R.id.add_credit_card_host_name) private TextView hostNameView;
	@ViewInject(R.id.add_credit_card_select_bank) private View selectBankView;
	@ViewInject(R.id.add_credit_card_type) private View cardTypeSelectorView;
	@ViewInject(R.id.add_credit_card_submit) private View submitView;
	/**
	 * The tag of this view holds the chosen card type as a 1-based index string, which is sent as
	 * CardTypeId.
	 */
	@ViewInject(R.id.add_credit_card_type_label) private TextView cardTypeLabelView;
	
	private AsyncHttpClient client;
	
	/**
	 * Stays null until the first bank-list tap, is then filled from the response, and is reused by
	 * the adapter.
	 */
	private Vector<BankBean> bankList;
	private Dialog bankChoiceDialog;
	private InnerAdapter adapter;
	/**
	 * Index of the bank row last tapped. It starts at 0, so the first row shows as checked before
	 * any pick is made.
	 */
	private int LastCheckedPosition;
	
	/**
	 * Built lazily on the first tap and reused afterwards, so the dialog keeps its own selection
	 * state between openings.
	 */
	private AlertDialog selectCardTypedialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_credit_card);
		setActionStates(R.string.title_add_credit_card);
		client = IMBaseManager.getClient();
		initView();
	}

	
	private void initView() {
		// Fills the @ViewInject fields; it must run before the listeners below are attached, or
		// those fields would still be null.
		ViewUtils.inject(this);
		selectBankView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestBankList();
			}
		});
		
		cardTypeSelectorView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectCardTypedialog == null) {
					selectCardTypedialog = createSelectCard();
				}
				selectCardTypedialog.show();
			}
		});
		// Both text fields share one listener that configures the input box by view id.
		cardNumberVIew.setOnClickListener(mOnDialogListener);
		hostNameView.setOnClickListener(mOnDialogListener);
		submitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestSubmit();
			}
		});
	}

	
	private void requestSubmit() {
		if (!verifyToken()) {
			ToastUtil.showMessage("用户未登录");
		} else {
			// The login token is applied to the shared client before the post, so the request
			// carries it.
			setToken(client);
			CharSequence accountName = hostNameView.getText();
			CharSequence cardNumber = cardNumberVIew.getText();
			// The tags are null until a choice dialog has set them, so the isEmpty checks below
			// catch an unpicked bank or type.
			String bankId = (String) bankLabelView.getTag(); 
			String cardType = (String) cardTypeLabelView.getTag();

			// The checks run in order and only the first failing one is shown as a toast.
			if(TextUtils.isEmpty(accountName)) {
				ToastUtil.showMessage("账户名不能为空");
			} else if (TextUtils.isEmpty(cardNumber)) {
				ToastUtil.showMessage("卡号不能为空");
			} else if (TextUtils.isEmpty(bankId)) {
				ToastUtil.showMessage("请选择卡属银行");
			} else if (TextUtils.isEmpty(cardType)) {
				ToastUtil.showMessage("请选择存储卡类型");
			} else if (cardNumber.length() > 19 || cardNumber.length() < 15) {
				ToastUtil.showMessage("银行卡位数不正确");
			} else {
				RequestParams params = new RequestParams();
				params.add("AccountName", accountName.toString());
				params.add("BankId", bankId);
				params.add("CardNumber", cardNumber.toString());
				params.add("CardTypeId", cardType);
				showWait();
				// On success the server's message is toasted and the activity closes with
				// RESULT_OK. On a server-reported failure only the message is shown and the form
				// stays filled.
				client.post(this, "https://203.0.113.10/Dlaws/api/AddBankCard", params, new TextHttpResponseHandler() {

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
						handleRequestStat(responseString, new RequestListener() {
							
							@Override
							public void onRequestSuccess(JSONObject result, String errMsg)
									throws JSONException {
								ToastUtil.showMessage(errMsg);
								setResult(RESULT_OK);
								finish();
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
	}


	private AlertDialog createSelectCard() {
		// Card type labels come from a resource array, and item 0 is pre-checked when the dialog
		// first opens.
		final String[] cardType = getResources().getStringArray(R.array.card_type);
		AlertDialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(cardType,0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cardTypeLabelView.setText(cardType[which]);
				// Stores a 1-based index: picking the first item (which = 0) stores "1", and the
				// third stores "3".
				cardTypeLabelView.setTag(String.valueOf(which+1));
				dialog.dismiss();
			}
		}).create();
		return dialog;
	}


	/**
	 * 获取银行列表
	 */
	private void requestBankList() {
		if (!verifyToken()) {
			ToastUtil.showMessage("用户未登录");

		} else {
			// There are three cases. On the first call the list is created and fetched. If the
			// list is empty or no dialog exists yet, it is fetched again. Otherwise the cached
			// dialog is shown without a request.
			if(bankList == null) bankList = new Vector<BankBean>();
			else if(bankList.isEmpty() || bankChoiceDialog == null) {
			}
			else {
				bankChoiceDialog.show();
				return;
			}
			
			showWait();
			client.get(this, "https://203.0.113.10/Dlaws/api/GetBankList", null, new TextHttpResponseHandler() {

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
					final Gson gson = new Gson();
					handleRequestStat(responseString, new RequestListener() {
						
						@Override
						public void onRequestSuccess(JSONObject result, String errMsg)
								throws JSONException {
							// Each entry of "BankList" is deserialized by Gson into a BankBean and
							// appended. An empty array opens no dialog, so the next tap fetches
							// again.
							JSONArray list = result.getJSONArray("BankList");
							for(int i = 0; i < list.length(); i++) {
								BankBean bean = gson.fromJson(list.getString(i), BankBean.class);
								bankList.add(bean);
							}
							
							if(!bankList.isEmpty()) {
								createChoiceDialog(bankList).show();
							}
						}
						
						// A server-reported failure is ignored silently; bankList stays empty, so
						// the next tap retries.
						@Override
						public void onRequestFailed(JSONObject result, String errMsg) {
						}
					});
				}
			});
		}
	}
	
	private Dialog createChoiceDialog(List<BankBean> mList){

		// The adapter is created once and bound to the list passed on that call. Because the only
		// caller passes bankList, later additions to that Vector are seen through it.
		if(adapter == null) adapter = new InnerAdapter(mList);
		// A new Dialog is built on each call and kept in bankChoiceDialog, which requestBankList
		// later reshows.
		bankChoiceDialog = new Dialog(this);

		ListView mListView = new ListView(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The holder comes from the row tag set in getView. If it is null, no selection is
				// recorded and the dialog is only dismissed.
				DialogChoiceItemHolder holder = (DialogChoiceItemHolder)view.getTag();
				if(holder != null){
					LastCheckedPosition = position;
					holder.getChoiceItemRb().setChecked(true);
					BankBean bean = adapter.getItem(position);
					bankLabelView.setText(bean.getBankName());
					bankLabelView.setTag(bean.getBankId());
				}
				bankChoiceDialog.dismiss();
			}
		});

		bankChoiceDialog.setContentView(mListView);  
		bankChoiceDialog.setTitle("请选择");
		return bankChoiceDialog;  
	}
	
	/**
	 * Backs the bank choice list. Each row shows a bank name and a radio button that is checked
	 * only at LastCheckedPosition.
	 */
	private class InnerAdapter extends BaseAdapter {
		private List<BankBean> mData;

		
		public List<BankBean> getmData() {
			return mData;
		}


		public void setmData(List<BankBean> mData) {
			this.mData = mData;
		}


		public InnerAdapter(List<BankBean> mData) {
			super();
			this.mData = mData;
		}

		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public BankBean getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Parses the bank id with Long.valueOf, so every id string must be numeric.
			return Long.valueOf(mData.get(position).getBankId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			DialogChoiceItemHolder holder = null;
			// A recycled row reuses its holder from the tag, and a new row is inflated and tagged
			// with a fresh holder.
			if (convertView == null) {
				v = LayoutInflater.from(AddCreditCardActivity.this).inflate(R.layout.dialog_choice_item, parent, false);
				holder = new DialogChoiceItemHolder(v);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (DialogChoiceItemHolder) v.getTag();
			}
			if(!mData.isEmpty()){
				holder.getChoiceItemLabel().setText(mData.get(position).getBankName());
				// Each bind resets the radio button, so recycled rows do not carry a stale check.
				holder.getChoiceItemRb().setChecked((position == LastCheckedPosition) ? true : false);
			}
			return v;
		}
	}
	/**
	 * Opens an input box for the tapped TextView and passes along the field's hint text. Its
	 * EditText is configured by view id: the holder name takes plain text up to 10 characters, and
	 * the card number takes digits up to 19.
	 */
	private View.OnClickListener mOnDialogListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView destView = (TextView) v;
			EditText editText = new EditText(AddCreditCardActivity.this);
			switch (v.getId()) {
			case R.id.add_credit_card_host_name:
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
				editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(10),
				});
				break;
			case R.id.add_credit_card_card_number:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(19),
				});
				break;
			// Any other view gets an EditText with no input type or length filter.
			default:
				break;
			}
			// The tapped view must have a hint, because getHint() is dereferenced here.
			createInputBoxDialog(AddCreditCardActivity.this, destView, destView.getHint().toString(), editText).show();
		}
	};
}
