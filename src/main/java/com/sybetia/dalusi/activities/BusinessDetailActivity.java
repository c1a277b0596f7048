/*
 * Shows one business item's details and price options, lets the user pick an option, a quantity or
 * escort hours and a region, then places an order and hands the result to a payment screen.
 * onCreate reads the extras, and initView binds views and adapters and picks the document or
 * escort layout by category. requestBussDetail then fetches the detail, and its response flows
 * through updateView and configOptionCard to fill the type and option grids. Selection state lives
 * in the two adapters plus mSelectedNum, region and the quantity field, and generateRequestParam
 * reads all of them when requestAddOrder posts. When the payment screen returns RESULT_OK, the
 * activity finishes after 400 ms and then opens the order list.
 */
package com.sybetia.dalusi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.melvivia.utility.Tools;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.adapter.OptionCardAdapter;
import com.sybetia.dalusi.adapter.TypeAdapter;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.dialogs.CitySelectorDialog;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.DocumentPriceItem;
import com.sybetia.dalusi.gson.bean.NewOrderBean;
import com.sybetia.dalusi.gson.bean.Result;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.ui.consultation.AbsConsultationFragment;
import com.sybetia.dalusi.view.TimeSelector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务详情选择
 */
public class BusinessDetailActivity extends
		GeneralActivity implements Runnable {
	private static final String TAG = BusinessDetailActivity.class
			.getSimpleName();

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Holds the options of the currently selected price type; its checked position and checked
	 * type decide the shown price and whether PriceId or AccompanyingHours is sent.
	 */
	private OptionCardAdapter mContentAdapter;

	/**
	 * Read as a long extra and narrowed to int; -1 when the extra is absent.
	 */
	private int bussId;

	@ViewInject(R.id.buss_detail_image)
	private ImageView buss_detail_image;
	@ViewInject(R.id.buss_detail_remark)
	private TextView buss_detail_remark;
	@ViewInject(R.id.buss_detail_purchase)
	private View buss_detail_purchase;
	@ViewInject(R.id.buss_details_buy_count)
	private TextView buss_details_buy_count;
	@ViewInject(R.id.buss_details_price)
	private TextView buss_details_price;

	private TextView service_type_label;
	private TextView goods_type_label;

	/**
	 * Holds the price-type keys of dataMap, in the ascending order getTypedArray returns them.
	 */
	private TypeAdapter mTypeAdapter;

	/**
	 * Checked in requestAddOrder; while it is 0 the "<0" test is false, so the && short-circuits
	 * and customChooserIcon is not read.
	 */
	private int mLastSelectedPos = 0;

	@ViewInject(R.id.type_view)
	private View typeView;
	@ViewInject(R.id.number)
	private EditText customNumber;
	@ViewInject(R.id.plus)
	private Button customPlus;
	@ViewInject(R.id.minus)
	private Button customMinus;
	@ViewInject(R.id.item_custom_price_chooser)
	private View customChooser;
	private RadioButton customChooserIcon;
	@ViewInject(R.id.item_custom_region)
	private TextView customRegion;
	@ViewInject(R.id.item_custom_region_chooser)
	private View customRegionChooser;
	@ViewInject(R.id.item_custom_time)
	private TextView customTime;
	@ViewInject(R.id.item_custom_time_chooser)
	private View customTimeChooser;

	@ViewInject(R.id.custom_num_view)
	private View customNumView;

	/**
	 * Shared by the detail request and the order request; requestAddOrder attaches the login token
	 * to it through setToken.
	 */
	private AsyncHttpClient client;

	/** 中文省份、城市 */
	private String[] region = new String[2];
	/** 选择的陪护小时数 */
	private int mSelectedNum = 2;

	private static final int REQUEST_CODE_MODE_DOCUMENT = 2;

	@ViewInject(R.id.customView)
	private View customView;

	/**
	 * Created lazily by either showCustomEscortTimeSelector or the custom time chooser; whichever
	 * creates it first sets its confirm listener, and later calls reuse that listener.
	 */
	private TimeSelector timeSelector;

	/** 业务分类ID */
	private int categoryId;

	/**
	 * Passed to the payment screen as requestType and returned by getPriceType.
	 */
	private static final String REQUEST_PRICE_TYPE_NOMRAL = "1";

	/**
	 * Built by remixList: keys 0 to 4 in ascending order, and every stored list is non-empty.
	 */
	private Map<Integer, List<DocumentPriceItem>> dataMap;

	@ViewInject(R.id.time_selector)
	private GridView content_selector;
	@ViewInject(R.id.type_selector)
	private GridView type_selector;

	/**
	 * Created on the first region tap and reused afterwards.
	 */
	private CitySelectorDialog citySelectDialog;

	private String documentId;
	private int requestType_alipay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either extra is enough to build the screen; with neither, a toast is shown and the
		// activity closes.
		if (getIntent().hasExtra("BussinessId")
				|| getIntent().hasExtra("documentId")) {
			bussId = (int) getIntent().getLongExtra("BussinessId", -1);

			categoryId = getIntent().getIntExtra("CategoryId", -1);
			documentId = getIntent().getStringExtra("documentId")
					;
			requestType_alipay = getIntent()
					.getIntExtra("requestType_alipay", -1);

			final String title = getIntent().getStringExtra("title");

			// The layout must be set before initView, whose findViewById calls need it; categoryId
			// is also read first because initView switches on it.
			setContentView(getLayoutRes());

			setActionStates(R.string.title_bussiness_detail);
			if (!TextUtils.isEmpty(title)) {
				setTitle(title);
			}

			client = IMBaseManager.getClient();
			context = this;
			inflater = LayoutInflater.from(context);
			// initView runs before the request so the adapters exist when updateView fills them.
			initView();
			requestBussDetail(bussId);

		} else {
			ToastUtil.showMessage("错误的业务ID");
			finish();
		}
	}

	protected int getLayoutRes() {
		return R.layout.activity_bussiness_details;
	}

	/**
	 * Shows a wait dialog and posts the id. On success, handleRequestStat decides success or
	 * failure and the JSON is parsed into BussDetail; on a network failure the screen closes.
	 */
	private void requestBussDetail(final int bussinessId) {
		RequestParams params = new RequestParams();
		params.add("BussinessId", String.valueOf(bussinessId));
		showWait();
		client.post(this, "https://203.0.113.10/Dlaws/api/U_ViewBussinessDetails", params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						dismissWait();
						handleRequestStat(responseString,
								new RequestListener() {

									@Override
									public void onRequestSuccess(
											JSONObject result, String errMsg)
											throws JSONException {
										BussDetail bean = new Gson().fromJson(
												result.toString(),
												BussDetail.class);
										if (bean != null) {
											updateView(bean);
										}

									}

									@Override
									public void onRequestFailed(
											JSONObject result, String errMsg) {
										ToastUtil.showMessage(errMsg);
									}
								});
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						dismissWait();
						handleNetFailed(TAG, responseString);
						finish();
					}
				});
	}

	private void updateView(BussDetail bussDetail) {
		// The picture path is appended to the host to build the full image address; an empty path
		// leaves the image untouched.
		String bussBigPic = bussDetail.getBussinessBigPicture();
		if (!TextUtils.isEmpty(bussBigPic)) {
			Picasso.with(this)
					.load("https://203.0.113.10"
							+ bussDetail.getBussinessBigPicture())
					.into(buss_detail_image);
		}

		String desc = bussDetail.getBussinessDescription();
		if (!TextUtils.isEmpty(desc)) {
			buss_detail_remark.setText(desc);
		}

		// For example, a BuyerCount of 12 gives "已有12人购买".
		String buyer_cnt = "已有" + bussDetail.getBuyerCount() + "人购买";
		buss_details_buy_count.setText(buyer_cnt);

		// The purchase button is enabled here, after the detail has been received.
		buss_detail_purchase.setEnabled(true);

		configOptionCard(bussDetail);
	}

	/**
	 * Each listener is attached only if none is set yet, so a repeated call refreshes the data
	 * without stacking handlers.
	 */
	private void configOptionCard(BussDetail bussDetail) {
		dataMap = remixList(bussDetail);

		// With zero or one price type there is nothing to choose, so the type row is hidden.
		if (dataMap.size() <= 1) {
			typeView.setVisibility(View.GONE);
		}
		List<Integer> typedLabel = getTypedArray(dataMap);

		mTypeAdapter.setData(typedLabel);
		if (type_selector.getOnItemClickListener() == null) {
			type_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mTypeAdapter.setmLastCheckedPos(position);
					mTypeAdapter.notifyDataSetChanged();

					// 是否自定义时间
					if ((int) id == DocumentPriceItem.TYPE_CUSTOM) {
						customTimeChooser.setVisibility(View.VISIBLE);
						content_selector.setVisibility(View.GONE);
					} else {
						customTimeChooser.setVisibility(View.GONE);
						content_selector.setVisibility(View.VISIBLE);
					}

					List<DocumentPriceItem> data = dataMap.get((int) id);

					mContentAdapter.setData(data);
					// Keeps the previous checked position if it still fits the new list, otherwise
					// resets to 0; for example, a position of 3 with a 2-item list gives 3 <= 1
					// false, so 0.
					mContentAdapter
							.setmLastCheckedPos(mContentAdapter
									.getmLastCheckedPos() <= mContentAdapter
									.getCount() - 1 ? mContentAdapter
									.getmLastCheckedPos() : 0);

					// Columns are capped at 4: six options give 4 columns, three options give 3.
					int numColumn = mContentAdapter.getCount() <= 4 ? mContentAdapter
							.getCount() : 4;
					content_selector.setNumColumns(numColumn);

					mContentAdapter.notifyDataSetChanged();
					// Every dataMap list is non-empty, so the checked position always points to an
					// item whose price can be shown.
					buss_details_price.setText(String.valueOf(mContentAdapter
							.getItem(mContentAdapter.getmLastCheckedPos()).getPrice())
							+ "元");

				}
			});
		}

		if (content_selector.getOnItemClickListener() == null) {
			content_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Any tap resets the hours to -1, so after choosing the custom escort option
					// the user must confirm a time before requestAddOrder accepts the order.
					mSelectedNum = -1;
					mContentAdapter.setmLastCheckedPos(position);
					mContentAdapter.notifyDataSetChanged();

				}
			});
		}

		if (mContentAdapter.getmOnItemCheckedChangeListener() == null) {
			mContentAdapter
					.setmOnItemCheckedChangeListener(new OptionCardAdapter.OnItemCheckedChangeListener() {

						@Override
						public void OnItemCheckedChange(int pos,
								RadioButton checkedView) {

							// 是否自定义时间
							if (isEscort()) {
								if (mContentAdapter.getItem(pos).getType() == DocumentPriceItem.TYPE_CUSTOM) {
									showCustomEscortTimeSelector(checkedView);
								}
							}
							buss_details_price
									.setText(String.valueOf(mContentAdapter
											.getItem(pos).getPrice())
											+ "元");

						}
					});
		}

		// A TreeMap iterates its keys in ascending order, so the grid starts with the lowest type
		// present, for example key 0 when normal prices exist.
		Iterator<Integer> key = dataMap.keySet().iterator();
		if (key.hasNext()) {
			mContentAdapter.setData(dataMap.get(dataMap.keySet().iterator()
					.next()));
		}

		int numColumn = mContentAdapter.getCount() <= 4 ? mContentAdapter
				.getCount() : 4;
		content_selector.setNumColumns(numColumn);

		mContentAdapter.notifyDataSetChanged();
		mTypeAdapter.notifyDataSetChanged();

		checkIfBusinessCountable(bussDetail.isCanBuyMultiple());

		// 按内容调整高度
		Tools.setListViewHeightBasedOnChildren(content_selector);
		// Both grids are resized after their data changes so that they show every cell.
		Tools.setListViewHeightBasedOnChildren(type_selector);
	}

	/**
	 * Only ever hides the quantity view; when multiple purchases are allowed, its visibility is
	 * left as initView set it.
	 */
	private void checkIfBusinessCountable(boolean isCanBuyMultiple) {
		if (!isCanBuyMultiple) {
			customNumView.setVisibility(View.GONE);
			customNumView.setEnabled(false);
		}
	}

	/**
	 * The confirm listener captures the checkedView passed on the first call, because the selector
	 * and its listener are built only once.
	 */
	private void showCustomEscortTimeSelector(final RadioButton checkedView) {
		if (timeSelector == null) {

			timeSelector = new TimeSelector(this);
			TimeSelector.OnConfirmListener onConfirmListener = new TimeSelector.OnConfirmListener() {

				@Override
				public void OnConfirm(int num, double price) {
					totalPrice = price;
					mSelectedNum = num;
					buss_details_price.setText(String.valueOf(totalPrice)
							+ "元");
					// For example, confirming 4 hours sets the option text to "4小时陪护" and puts the
					// confirmed price in the label.
					checkedView.setText(String.valueOf(num) + "小时陪护");
				}
			};

			timeSelector.setOnConfirmListener(onConfirmListener);
		}

		timeSelector.show();
	}

	/**
	 * 按价格类型分组；陪护业务在类型0中追加自定义选项
	 */
	private Map<Integer, List<DocumentPriceItem>> remixList(
			BussDetail bussDetail) {
		// A TreeMap keeps the type keys sorted, which configOptionCard relies on for its initial
		// selection.
		Map<Integer, List<DocumentPriceItem>> remixMap = new TreeMap<Integer, List<DocumentPriceItem>>();

		List<DocumentPriceItem> email = new ArrayList<DocumentPriceItem>();
		List<DocumentPriceItem> normal = new ArrayList<DocumentPriceItem>();
		List<DocumentPriceItem> paper = new ArrayList<DocumentPriceItem>();
		List<DocumentPriceItem> pro = new ArrayList<DocumentPriceItem>();
		List<DocumentPriceItem> standard = new ArrayList<DocumentPriceItem>();

		// Items whose type matches none of these cases are dropped.
		for (DocumentPriceItem priceItem : bussDetail.getPriceList()) {
			int type = priceItem.getType();
			switch (type) {
			case DocumentPriceItem.TYPE_NORMAL:
				normal.add(priceItem);
				break;
			case DocumentPriceItem.TYPE_EMAIL:
				email.add(priceItem);
				break;
			case DocumentPriceItem.TYPE_PAPER:
				paper.add(priceItem);
				break;
			case DocumentPriceItem.TYPE_STANDARD:
				standard.add(priceItem);
				break;
			case DocumentPriceItem.TYPE_PROFESSION:
				pro.add(priceItem);
				break;
			}
		}

		// The custom item is appended to the normal list, so an escort business always has key 0,
		// even with no normal prices.
		if (isEscort()) {
			DocumentPriceItem customItem = new DocumentPriceItem();
			customItem.setType(DocumentPriceItem.TYPE_CUSTOM);
			customItem.setPriceName("自定义");

			normal.add(customItem);
		}

		// The keys 0 to 4 are fixed here, whatever the TYPE_ constants hold; for example, escort
		// items of NORMAL and PAPER type give {0:[normal, custom], 2:[paper]}.
		if (!normal.isEmpty()) {
			remixMap.put(0, normal);
		}

		if (!email.isEmpty()) {
			remixMap.put(1, email);
		}

		if (!paper.isEmpty()) {
			remixMap.put(2, paper);
		}

		if (!standard.isEmpty()) {
			remixMap.put(3, standard);
		}

		if (!pro.isEmpty()) {
			remixMap.put(4, pro);
		}

		return remixMap;
	}

	/**
	 * 是否是陪护服务
	 */
	private boolean isEscort() {
		return categoryId == AbsConsultationFragment.CATEGORY_ESCORT_BUSINESS
				|| categoryId == AbsConsultationFragment.CATEGORY_ESCORT;
	}

	/**
	 * Copies the keys in the map's iteration order, so {0, 2} becomes [0, 2].
	 */
	private List<Integer> getTypedArray(
			Map<Integer, List<DocumentPriceItem>> remixList) {
		List<Integer> arr = new ArrayList<Integer>();

		Iterator<Integer> keySet = remixList.keySet().iterator();

		while (keySet.hasNext()) {
			arr.add(keySet.next());
		}

		return arr;
	}

	/**
	 * 获取价格类型
	 */
	private String getPriceType() {
		return REQUEST_PRICE_TYPE_NOMRAL;
	}

	/**
	 * The views are looked up again by id and assigned to the fields, and the two adapters are
	 * attached before any data arrives.
	 */
	protected void initView() {
		content_selector = (GridView) findViewById(R.id.time_selector);
		type_selector = (GridView) findViewById(R.id.type_selector);

		buss_detail_purchase = findViewById(R.id.buss_detail_purchase);
		buss_detail_remark = (TextView) findViewById(R.id.buss_detail_remark);
		buss_details_buy_count = (TextView) findViewById(R.id.buss_details_buy_count);
		buss_details_price = (TextView) findViewById(R.id.buss_details_price);

		customNumber = (EditText) findViewById(R.id.number);
		customPlus = (Button) findViewById(R.id.plus);
		customMinus = (Button) findViewById(R.id.minus);
		customChooser = findViewById(R.id.item_custom_price_chooser);
		customView = findViewById(R.id.customView);
		customRegionChooser = findViewById(R.id.item_custom_region_chooser);
		customRegion = (TextView) findViewById(R.id.item_custom_region);
		customTime = (TextView) findViewById(R.id.item_custom_time);
		customTimeChooser = findViewById(R.id.item_custom_time_chooser);
		customNumView = findViewById(R.id.custom_num_view);
		buss_detail_image = (ImageView) findViewById(R.id.buss_detail_image);

		service_type_label = (TextView) findViewById(R.id.service_type_label);
		goods_type_label = (TextView) findViewById(R.id.goods_type_label);
		typeView = findViewById(R.id.type_view);

		mTypeAdapter = new TypeAdapter(this);
		mContentAdapter = new OptionCardAdapter(this);

		content_selector.setAdapter(mContentAdapter);
		type_selector.setAdapter(mTypeAdapter);

		buss_detail_purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestAddOrder();
			}
		});

		// Document categories get the quantity controls and escort categories get the time and
		// region controls; any other category gets neither.
		switch (categoryId) {
		case AbsConsultationFragment.CATEGORY_LETTER:
		case AbsConsultationFragment.CATEGORY_REVIEW:
		case AbsConsultationFragment.CATEGORY_DRAFT:
		case AbsConsultationFragment.CATEGORY_LETTER_BUSINESS:
		case AbsConsultationFragment.CATEGORY_CONTRACT_BUSINESS:
			handleDmUI();
			break;
		case AbsConsultationFragment.CATEGORY_ESCORT:
		case AbsConsultationFragment.CATEGORY_ESCORT_BUSINESS:// 陪护
			handleEscortUI();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows the escort controls, wires the time chooser to the shared selector and the region
	 * chooser to the city dialog, relabels the sections and fills in the region from the app's
	 * location.
	 */
	protected void handleEscortUI() {
		customView.setVisibility(View.VISIBLE);

		final TimeSelector.OnConfirmListener onConfirmListener = new TimeSelector.OnConfirmListener() {

			@Override
			public void OnConfirm(int num, double price) {
				totalPrice = price;
				mSelectedNum = num;
				buss_details_price.setText(String.valueOf(totalPrice)
						+ "元");

				customTime.setText(String.valueOf(num) + "小时");
			}
		};

		customTimeChooser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (timeSelector == null) {

					timeSelector = new TimeSelector(BusinessDetailActivity.this);
					timeSelector.setOnConfirmListener(onConfirmListener);
				}

				timeSelector.show();
			}
		});

		customRegionChooser.setOnClickListener(mRegionSelector);

		service_type_label.setText("陪护时间");
		goods_type_label.setText("套餐类型");

		checkExistRegionState();
	}

	/**
	 * When no location is available, region stays unset until the user picks one in the city
	 * dialog.
	 */
	private void checkExistRegionState() {
		if (DLSApplication.isRegionEnable()) {
			String pro = DLSApplication.getCurrentProvince();
			String city = DLSApplication.getCurrentCity();

			configRegionLabel(pro, city);

		} else {
			ToastUtil.showMessage("未定位到当前地区，请手动选择陪护区域!");
		}
	}

	/**
	 * region[0] holds the province and region[1] the city; generateRequestParam sends both, and
	 * the label shows them separated by a tab.
	 */
	private void configRegionLabel(String pro, String city) {
		region[0] = pro;
		region[1] = city;
		customRegion.setText(pro + "\t" + city);
	}

	protected TextView getCustomRegion() {
		return this.customRegion;
	}

	/**
	 * Shows the quantity controls; the plus and minus buttons share mCustomListener, and the caret
	 * is moved to the end of the number.
	 */
	private void handleDmUI() {
		customNumView.setVisibility(View.VISIBLE);
		customNumber.setSelection(customNumber.length());
		customMinus.setOnClickListener(mCustomListener);
		customPlus.setOnClickListener(mCustomListener);

		customNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field or a value below 1 is reset to "1" only if it is still invalid
				// one second later, so the user can clear the field and type a new number.
				if (TextUtils.isEmpty(s) || Integer.valueOf(s.toString()) < 1) {
					customNumber.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (TextUtils.isEmpty(customNumber.getText())
									|| Integer.valueOf(customNumber.getText()
											.toString()) < 1) {
								customNumber.setText("1");
							}
						}
					}, 1000);
				}
				// Keeps the caret at the end after every edit, including the reset to "1".
				customNumber.setSelection(customNumber.getText().length());
			}
		});

		service_type_label.setText("交付时间");
		goods_type_label.setText("交付版本");
	}

	/**
	 * Set by the time selector's confirm and shown in the price label.
	 */
	private double totalPrice;

	// 购买
	private void requestAddOrder() {
		// With no token, the login screen opens instead of an order being placed.
		if (!setToken(client)) {
			startActivity(new Intent("com.sybetia.dalusi.action.login"));
		} else {
			if (mLastSelectedPos < 0 && !customChooserIcon.isChecked()) {
				ToastUtil.showMessage("请先选择要购买的服务");
			} else {
				String url = "https://203.0.113.10/Dlaws/api/U_AddOrder?";

				// Escort orders go to their own endpoint and need a confirmed hour count whenever
				// the custom option is checked.
				if (categoryId == AbsConsultationFragment.CATEGORY_ESCORT
						|| categoryId == AbsConsultationFragment.CATEGORY_ESCORT_BUSINESS) {
					if (mSelectedNum <= 0
							&& mContentAdapter.getLastCheckedType() == DocumentPriceItem.TYPE_CUSTOM) {
						ToastUtil.showMessage("请先选择陪护时间");
						return;
					}
					url = "https://203.0.113.10/Dlaws/api/U_AddAccompanyingLawyerOrder";
				}

				RequestParams params = generateRequestParam();

				showWait();
				client.post(this, url, params, new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {

						dismissWait();
						handleRequestStat(responseString,
								new RequestListener() {
									@Override
									public void onRequestSuccess(
											JSONObject result, String errMsg)
											throws JSONException {
										// The parsed order and the payment request types are
										// passed on; starting it for a result lets
										// onActivityResult close this screen once payment
										// succeeds.
										Intent it = new Intent(
												"com.sybetia.dalusi.action.confirm.payment");
										it.putExtra(
												"Result",
												new Gson()
														.fromJson(
																result.toString(),
																NewOrderBean.class));
										/** 默认基础模式 */
										it.putExtra("requestType",
												REQUEST_PRICE_TYPE_NOMRAL);
										it.putExtra("requestType_wx",
												RequestConstant.TYPE_GET_WX_INFO_ORDER);
										it.putExtra(
												"requestType_alipay",
												RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER);

										it.putExtra("requestGoHome", true);
										startActivityForResult(it,
												REQUEST_ORDER_NOMRAL);
									}

									@Override
									public void onRequestFailed(
											JSONObject result, String errMsg) {
										ToastUtil.showMessage(errMsg);
									}
								});
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

						// Unlike the detail request, a failed order leaves the screen open so the
						// user can retry.
						dismissWait();
						handleNetFailed(TAG, responseString);
					}
				});
			}
		}
	}

	private static final int REQUEST_ORDER_NOMRAL = 1;

	/**
	 * Builds the order form. A regular option sends the adapter item id at the checked position as
	 * PriceId, while the custom option sends mSelectedNum as AccompanyingHours. Number defaults to
	 * 1: an empty field or "0" gives 1, and "3" gives 3.
	 */
	private RequestParams generateRequestParam() {

		RequestParams params = new RequestParams();

		params.add("BussinessId", String.valueOf(bussId));

		if (mContentAdapter.getLastCheckedType() != DocumentPriceItem.TYPE_CUSTOM) {
			params.add(
					"PriceId",
					String.valueOf(mContentAdapter
							.getItemId(mContentAdapter.getmLastCheckedPos())));
		} else {
			params.add("AccompanyingHours", String.valueOf(mSelectedNum));
		}

		params.add("Province", region[0]);
		params.add("City", region[1]);

		int num = 1;
		if (!TextUtils.isEmpty(customNumber.getText())) {
			num = Integer.parseInt(customNumber.getText().toString());
			if (num < 1) {
				num = 1;
			}
		}
		params.add("Number", String.valueOf(num));

		return params;
	}

	/**
	 * 地区选择
	 */
	private View.OnClickListener mRegionSelector = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Choosing no limit replaces region with a new empty array, so Province and City go
			// out as null; confirming sets both values and the label.
			citySelectDialog = citySelectDialog == null ? new CitySelectorDialog(
					BusinessDetailActivity.this,
					new CitySelectorDialog.ClickListener() {

						@Override
						public void noLimitClick(String citySelected) {
							BusinessDetailActivity.this.region = new String[2];
							customRegion.setText("不限区域");
						}

						@Override
						public void cancelClick() {
						}

						@Override
						public void confirmClick(String provinceSelected,
								String citySelected) {
							configRegionLabel(provinceSelected, citySelected);
						}
					})
					: citySelectDialog;

			citySelectDialog.show();

		}
	};

	/**
	 * Reads the field, steps it by one and clamps it at 1; for example, minus on "1" gives 0,
	 * which is shown as "1". An empty field is left unchanged.
	 */
	private View.OnClickListener mCustomListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (customNumber == null
					|| TextUtils.isEmpty(customNumber.getEditableText())) {
				return;
			}

			int cn = Integer.parseInt(customNumber.getEditableText().toString());
			switch (v.getId()) {
			case R.id.minus:
				cn--;
				break;
			case R.id.plus:
				cn++;
				break;
			}

			customNumber.setText(cn < 1 ? "1" : String.valueOf(cn));
			customNumber.setSelection(customNumber.length());
		}
	};

	/**
	 * The callback returns false and handles no messages; the handler is used only to post delayed
	 * runnables.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});

	@Override
	public void run() {
		finish();

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startActivity(new Intent("com.sybetia.dalusi.action.view.my.order"));

			}
		}, 400);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code returning RESULT_OK triggers the delayed finish.
		if (resultCode == RESULT_OK) {
			finishDelayed();
		}
	}

	private void finishDelayed() {
		handler.postDelayed(this, 400);
	}

	/**
	 * The Gson target for the detail response; the JSON names are mapped to fields through
	 * SerializedName.
	 */
	private class BussDetail extends Result {
		@SerializedName("BussinessBigPicture")
		private String bussinessBigPicture;
		@SerializedName("BussinessDescription")
		private String bussinessDescription;
		@SerializedName("PriceList")
		private List<DocumentPriceItem> priceList;
		@SerializedName("BuyerCount")
		private int BuyerCount;
		@SerializedName("CanBuyMultiple")
		private boolean CanBuyMultiple;

		public boolean isCanBuyMultiple() {
			return CanBuyMultiple;
		}

		public void setCanBuyMultiple(boolean canBuyMultiple) {
			CanBuyMultiple = canBuyMultiple;
		}

		public int getBuyerCount() {
			return BuyerCount;
		}

		public void setBuyerCount(int buyerCount) {
			BuyerCount = buyerCount;
		}

		public String getBussinessBigPicture() {
			return bussinessBigPicture;
		}

		public void setBussinessBigPicture(String bussinessBigPicture) {
			this.bussinessBigPicture = bussinessBigPicture;
		}

		public String getBussinessDescription() {
			return bussinessDescription;
		}

		public void setBussinessDescription(String bussinessDescription) {
			this.bussinessDescription = bussinessDescription;
		}

		public List<DocumentPriceItem> getPriceList() {
			return priceList;
		}

		public void setPriceList(List<DocumentPriceItem> priceList) {
			this.priceList = priceList;
		}
	}

}
