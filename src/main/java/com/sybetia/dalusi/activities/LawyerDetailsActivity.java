/*
 * Shows one lawyer's profile screen. onCreate reads the lawyer id, name and type from the
 * launching Intent, injects views, then sends two requests on the shared client: one for the
 * profile, which updateView renders, and one for the first page of comments, which
 * updateCommentView renders. The profile's Focused flag sets the action-bar button through
 * switchFollowState, and each tap posts the opposite state and flips the button again on success.
 * toChat posts a consultation order and opens a payment screen by Intent action. A second chain
 * goes from a business choice dialog to a price dialog to an order post, with both dialogs and
 * their adapters cached in fields.
 */
package com.sybetia.dalusi.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.melvivia.utility.Tools;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.entries.RequestConstant;
import com.sybetia.dalusi.gson.bean.BussinessBean;
import com.sybetia.dalusi.gson.bean.NewOrderBean;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.ui.lawyer.AlbumBrowser;
import com.sybetia.dalusi.viewholder.DialogChoiceItemHolder;
import com.sybetia.dalusi.viewholder.ItemBussServicePriceHolder;
import com.sybetia.dalusi.viewholder.ItemLawyerDetailsCommentHolder;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request here shows the wait indicator first and dismisses it in both the success and
 * failure callbacks. On success the response text goes to the inherited handleRequestStat, which
 * answers through the RequestListener's onRequestSuccess or onRequestFailed.
 */
public class LawyerDetailsActivity extends GeneralActivity {
	/**
	 * Assigned from IMBaseManager in onCreate and used by every request. Calls that need a login
	 * first check setToken(client).
	 */
	private AsyncHttpClient client;
	private static final String TAG = LawyerDetailsActivity.class
			.getSimpleName();

	/**
	 * Sent as the "Type" parameter of the follow request. requestFollow sends this value when the
	 * lawyer is not yet followed and REQUEST_PARAM_TYPE_UNFOLLOW when already followed.
	 */
	private static final String REQUEST_PARAM_TYPE_FOLLOW = "1";
	private static final String REQUEST_PARAM_TYPE_UNFOLLOW = "2";

	/**
	 * Set only when the Intent carries "lawyerId". requestPrivate reads this field, while
	 * generateRequestParam and the comment row click read the Intent extra again.
	 */
	private String lawyerId;

	@ViewInject(R.id.laywer_detail_avatar)
	private ImageView laywer_detail_avatar;
	@ViewInject(R.id.laywer_detail_buss)
	private TextView laywer_detail_buss;
	@ViewInject(R.id.laywer_detail_name)
	private TextView laywer_detail_name;
	@ViewInject(R.id.laywer_detail_license)
	private TextView laywer_detail_license;
	@ViewInject(R.id.laywer_detail_region)
	private TextView laywer_detail_region;
	@ViewInject(R.id.laywer_detail_iine_time)
	private TextView laywer_detail_iine_time;
	@ViewInject(R.id.laywer_detail_consulted_time)
	private TextView laywer_detail_consulted_time;
	@ViewInject(R.id.laywer_detail_signature)
	private TextView laywer_detail_signature;
	@ViewInject(R.id.laywer_detail_price)
	private TextView laywer_detail_price;
	@ViewInject(R.id.laywer_detail_album)
	private View laywer_detail_album;
	@ViewInject(R.id.lawyer_details_comment_title)
	private TextView lawyer_details_comment_title;
	@ViewInject(R.id.lawyer_details_comment_rl)
	private RelativeLayout lawyer_details_comment_rl;
	@ViewInject(R.id.purchase)
	private Button purchaseView;

	/**
	 * Rebuilt on every switchFollowState call, so the followed value it captures always matches
	 * the label currently on the button.
	 */
	private View.OnClickListener mFollowListener;

	private ListView mListView;

	/**
	 * Read from the Intent with a default of 1. Only 1 and 2 lead to an order request; for any
	 * other value, toChat does nothing once the token check passes.
	 */
	private int lawyerType;

	private int requestNumber = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra the screen closes before setContentView, so no views are injected and
		// no request is sent.
		if (!getIntent().hasExtra("lawyerId")) {
			ToastUtil.showMessage("错误律师ID");
			finish();
		} else {
			lawyerId = getIntent().getStringExtra("lawyerId");
			String lawyerName = getIntent().getStringExtra("lawyerName");
			lawyerType = getIntent().getIntExtra("lawyerType", 1);
			setContentView(R.layout.activity_lawyer_details);

			setActionStates(lawyerName + " 律师", "",
					R.color.textColor_tab_label_selected);
			client = IMBaseManager.getClient();

			// initView must come before initData: the response handlers write into injected views
			// and into mListView, which initView sets up.
			initView(lawyerId);
			initData(lawyerId);
		}

	}

	private void initData(String lawyerId) {
		requestLawyer(lawyerId);
		// Asks for the first page: skip 0, take 10.
		requestComment(lawyerId, 0, 10);
	}

	private void initView(final String lawyerId) {
		ViewUtils.inject(this);
		// AlbumBrowser receives the id under the key "LawyerId", spelled differently from the
		// "lawyerId" key this screen reads.
		laywer_detail_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(LawyerDetailsActivity.this,
						AlbumBrowser.class);
				it.putExtra("LawyerId", lawyerId);
				startActivity(it);
			}
		});

		purchaseView.setEnabled(true);

		mListView = (ListView) findViewById(R.id.list_lawyer_details_comment);
		// The adapter starts without data, so getCount returns 0 until comments arrive.
		// updateCommentView later finds this adapter and hands it the list with setData.
		mListView.setAdapter(new CommentsAdapter());

		// Runs again at the end of updateCommentView, after the list content changes.
		Tools.setListViewHeightBasedOnChildren(mListView);

	}

	/**
	 * 关注 user need to login
	 * 
	 * @param lawyerId
	 * @param followed
	 *            true：已经关注，false:未关注
	 */
	private void requestFollow(final String lawyerId, final boolean followed) {
		// When setToken returns false, nothing happens: no request and no login screen, unlike
		// requestLawyerOrder.
		if (setToken(client)) {
			RequestParams params = new RequestParams();
			params.add("lawyerId", lawyerId);
			String type = null;
			// Chooses the opposite of the current state. For example, followed=false sends "1"; on
			// success the button becomes "取消关注" and the next tap sends "2".
			if (followed) {
				type = REQUEST_PARAM_TYPE_UNFOLLOW;
			} else {
				type = REQUEST_PARAM_TYPE_FOLLOW;
			}
			params.add("Type", type);
			showWait();
			client.post(this, "https://203.0.113.10/Dlaws/api/U_UserFocusLawyer", params,
					new TextHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							dismissWait();
							handleNetFailed(TAG, responseString);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							dismissWait();
							handleRequestStat(responseString, new RequestListener() {
								@Override
								public void onRequestSuccess(JSONObject result,
										String errMsg) throws JSONException {
									// Passing !followed also rebinds the click listener, so the
									// next tap sends the other type.
									switchFollowState(!followed, lawyerId);

								}

								@Override
								public void onRequestFailed(JSONObject result,
										String errMsg) {
									ToastUtil.showMessage(errMsg);
								}
							});

						}
					});
		}
	}

	/**
	 * 律师信息
	 * 
	 * @param lawyerId
	 */
	private void requestLawyer(final String lawyerId) {
		RequestParams params = new RequestParams();
		params.add("lawyerId", lawyerId);
		// This request does not call setToken, so the profile loads without a login.
		showWait();
		client.get(this, "https://203.0.113.10/Dlaws/api/U_ViewLawyer", params,
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						dismissWait();
						handleNetFailed(TAG, responseString);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						dismissWait();
						handleRequestStat(responseString, new RequestListener() {
							@Override
							public void onRequestSuccess(JSONObject result,
									String errMsg) throws JSONException {
								// Gson maps the result object's keys onto LawyerDetail through its
								// @SerializedName names.
								LawyerDetail bean = new Gson().fromJson(
										result.toString(), LawyerDetail.class);
								if (bean != null) {
									updateView(bean, lawyerId);
								}
							}

							@Override
							public void onRequestFailed(JSONObject result,
									String errMsg) {
								ToastUtil.showMessage(errMsg);
								// A failed profile request closes the screen after the toast; a
								// failed comment or order request only shows the toast.
								finish();
							}
						});

					}
				});
	}

	/**
	 * 律师评论
	 * 
	 * @param lawyerId
	 * @param skip
	 * @param take
	 */
	private void requestComment(final String lawyerId, int skip, int take) {
		RequestParams params = new RequestParams();
		params.add("LawyerId", lawyerId);
		// Skip and Take are sent as strings and select which slice of the lawyer's comments is
		// returned.
		params.add("Skip", String.valueOf(skip));
		params.add("Take", String.valueOf(take));
		showWait();
		client.post(this, "https://203.0.113.10/Dlaws/api/GetLawyerComment?", params,
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						dismissWait();
						handleNetFailed(TAG, responseString);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						dismissWait();
						handleRequestStat(responseString, new RequestListener() {
							@Override
							public void onRequestSuccess(JSONObject result,
									String errMsg) throws JSONException {
								// getJSONArray and getString throw JSONException when the key is
								// missing; onRequestSuccess declares that exception.
								JSONArray commentList = result
										.getJSONArray("CommentList");
								String commentCount = result
										.getString("CommentCount");
								List<CommentItem> commentItemList = new Vector<CommentItem>();
								for (int j = 0; j < commentList.length(); j++) {
									commentItemList
											.add(new Gson()
													.fromJson(
															commentList
																	.getJSONObject(
																			j)
																	.toString(),
															CommentItem.class));
								}
								// CommentCount is passed as the raw string from the response and
								// parsed only in updateCommentView.
								updateCommentView(commentItemList, commentCount);

							}

							@Override
							public void onRequestFailed(JSONObject result,
									String errMsg) {
								ToastUtil.showMessage(errMsg);
							}
						});

					}
				});
	}

	private void updateCommentView(List<CommentItem> commentItemList,
			String commentCount) {
		// The title depends on whether the returned page is empty, and the number shown comes from
		// CommentCount. For example, 3 items with a count of "12" give "评论(12条)", while an empty
		// page gives "暂无评论".
		String title = "暂无评论";
		if (!commentItemList.isEmpty()) {
			title = "评论(" + commentCount + "条)";
		}
		lawyer_details_comment_title.setText(title);
		// The adapter set in initView is found here and takes the new list through setData before
		// notifyDataSetChanged.
		CommentsAdapter mAdapter = (CommentsAdapter) mListView.getAdapter();
		if (mAdapter == null) {
			mAdapter = new CommentsAdapter(commentItemList);
		} else {
			mAdapter.setData(commentItemList);
		}
		mAdapter.notifyDataSetChanged();
		// Integer.parseInt throws NumberFormatException on a non-numeric count. With a count of
		// "0", the comment row gets no click listener.
		if (Integer.parseInt(commentCount) != 0) {
			lawyer_details_comment_rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(LawyerDetailsActivity.this,
							CommentActivity.class);
					// The id is read from the Intent again rather than from the lawyerId field.
					intent.putExtra("lawyerId",
							getIntent().getStringExtra("lawyerId"));
					startActivity(intent);
				}
			});
		}
		Tools.setListViewHeightBasedOnChildren(mListView);
	}

	/**
	 * 执行刷新页面操作
	 */
	private void updateView(LawyerDetail bean, String lawyerId) {
		// Picasso loads the photo asynchronously and sets it on the avatar view when it arrives.
		Picasso.with(this).load(bean.getLawyerHeadPhotoUrl())
				.into(laywer_detail_avatar);
		laywer_detail_buss.setText(bean.getBussiness());
		laywer_detail_name.setText(bean.getLawyerName() + " 律师");
		laywer_detail_license.setText(bean.getLicenseNum());
		// Both counts are strings in LawyerDetail and are shown with the suffix "人"; for example,
		// "35" becomes "35人".
		laywer_detail_consulted_time
				.setText(bean.getConsultedTimes() + "人");
		laywer_detail_iine_time
				.setText(bean.getGoodComment() + "人");
		// Province and city are joined by a tab character.
		laywer_detail_region.setText(bean.getProvince() + "\t" + bean.getCity());
		laywer_detail_signature.setText(bean.getSigniture());
		laywer_detail_price.setText(bean.getPrice() + "元");
		// The button's first state comes from the profile's Focused flag. After that only follow
		// responses change it.
		switchFollowState(bean.getFocused(), lawyerId);

	}

	/**
	 * 动态切换关注,取消关注按钮状态
	 * 
	 * @param followed
	 */
	private synchronized void switchFollowState(final boolean followed,
			final String lawyerId) {
		// Not followed shows "关注" in the tab-label color; followed shows "取消关注" in orange. The new
		// listener captures the same followed value, so a tap always requests the opposite of the
		// label's state.
		TextView action = getActionBtn();
		if (!followed) {
			action.setText("关注");
			action.setTextColor(getResources().getColor(
					R.color.textColor_tab_label_selected));
		} else {
			action.setText("取消关注");
			action.setTextColor(getResources().getColor(R.color.orange));
		}
		mFollowListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestFollow(lawyerId, followed);
			}
		};
		action.setOnClickListener(mFollowListener);

	}

	/**
	 * 去咨询
	 * 
	 * @param v
	 */
	public void toChat(View v) {
		requestLawyerOrder();
	}

	/**
	 * 请求创建咨询订单
	 */
	private void requestLawyerOrder() {
		// Without a token, a login screen is started by its action string and no order is
		// requested.
		if (!setToken(client)) {
			startActivity(new Intent("com.sybetia.dalusi.action.login"));
		} else {
			// Types 1 and 2 share one order path. Any other type falls through without a request.
			switch (lawyerType) {
			case 1:
			case 2:
				requestPrivate();
				break;
			}
		}
	}

	private void requestPrivate() {
		RequestParams params = new RequestParams();
		params.add("LawyerId", lawyerId);
		// The lawyer type is sent as the order "Type", for example "2" for lawyerType 2.
		params.add("Type", String.valueOf(lawyerType));
		String url = null;
		// url stays null for types other than 1 and 2. The only shown caller, requestLawyerOrder,
		// passes just those two.
		switch (lawyerType) {
		case 1:
		case 2:
			url = "https://203.0.113.10/Dlaws/api/U_AddPrivateLawyerOrder";
			break;
		}
		showWait();
		client.post(this, url, params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				dismissWait();
				handleNetFailed(TAG, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissWait();
				handleRequestStat(responseString, new RequestListener() {

					@Override
					public void onRequestFailed(JSONObject result, String errMsg) {
						ToastUtil.showMessage(errMsg);
					}

					@Override
					public void onRequestSuccess(JSONObject result,
							String errMsg) throws JSONException {
						// The payment screen receives the parsed NewOrderBean, request type "1",
						// the order constants for both payment-info keys, and requestGoHome=true.
						Intent it = new Intent(
								"com.sybetia.dalusi.action.confirm.payment");
						it.putExtra("Result", new Gson().fromJson(
								result.toString(), NewOrderBean.class));
						it.putExtra("requestType",
								"1");
						it.putExtra(
								RequestConstant.KEY_GET_ALIPAY_INFO,
								RequestConstant.TYPE_GET_ALIPAY_INFO_ORDER);
						it.putExtra(RequestConstant.KEY_GET_WX_INFO,
								RequestConstant.TYPE_GET_WX_INFO_ORDER);
						it.putExtra("requestGoHome", true);
						startActivity(it);
					}
				});

			}
		});

	}

	/**
	 * The dialog is cached after its first creation; see createPriceListDialog.
	 */
	private Dialog priceChoiceDialog;
	/**
	 * The InnerAdapter rows read this to decide which radio button is checked. It starts at 0, so
	 * the first row shows as checked before any choice is made.
	 */
	private int LastCheckedPosition;
	/**
	 * Both adapters are created once and then reused, so each keeps the list it was built with.
	 */
	private InnerAdapter adapter;
	private PriceListAdapter priceAdapter;

	/**
	 * 请求主营信息
	 */
	private void requestProList() {
		// Without a token the screen closes, rather than opening login as requestLawyerOrder does.
		if (!setToken(client)) {
			finish();
		} else {
			// When the business dialog and its adapter data already exist, the cached dialog is
			// shown without a new request.
			if (adapter != null && adapter.getmData() != null
					&& proChoiceDialog != null) {
				proChoiceDialog.show();
			} else {
				showWait();
				client.get(this, "https://203.0.113.10/Dlaws/api/GetBussinessList?",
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
								handleRequestStat(responseString, new RequestListener() {
									@Override
									public void onRequestSuccess(
											JSONObject result, String errMsg)
											throws JSONException {
										// Each array element is converted to a BussinessBean by
										// one shared Gson instance.
										List<BussinessBean> BussinessList = new Vector<BussinessBean>();
										JSONArray arr = result
												.getJSONArray("BussinessList");
										Gson gson = new Gson();
										for (int j = 0; j < arr.length(); j++) {
											BussinessList
													.add(gson
															.fromJson(
																	arr.getJSONObject(
																			j)
																			.toString(),
																	BussinessBean.class));
										}
										// An empty list shows no dialog and no message.
										if (!BussinessList.isEmpty()) {
											// The dialog is built only on the first non-empty
											// response. Later responses just show the existing
											// dialog if it is hidden.
											if (proChoiceDialog == null) {
												createChoiceDialog(
														BussinessList).show();
											} else {
												if (!proChoiceDialog
														.isShowing()) {
													proChoiceDialog.show();
												}
											}
										}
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

		}
	}

	private Dialog proChoiceDialog;

	/**
	 * 创建主营选择对话框
	 *
	 * @param mList
	 */
	private Dialog createChoiceDialog(List<BussinessBean> mList) {
		// The adapter is created only on the first call; later calls keep its original list.
		if (adapter == null) {
			adapter = new InnerAdapter(mList);
		}
		// A new Dialog is built on every call and replaces the one held in proChoiceDialog.
		proChoiceDialog = new Dialog(this);
		ListView mListView = new ListView(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// The holder comes from the tag set in InnerAdapter.getView. Only with a holder is
				// the choice recorded, the radio checked and the price list requested for that
				// business.
				DialogChoiceItemHolder holder = (DialogChoiceItemHolder) view
						.getTag();
				if (holder != null) {
					LastCheckedPosition = i;
					holder.getChoiceItemRb().setChecked(true);
					BussinessBean bean = adapter.getItem(i);
					requestPriceList(bean.getBussinessId());
				}
				// The dialog closes after every tap, whether or not a choice was recorded.
				proChoiceDialog.dismiss();
			}
		});
		proChoiceDialog.setContentView(mListView);
		proChoiceDialog.setTitle("请选择");
		return proChoiceDialog;
	}

	/**
	 * 请求服务价目表
	 */
	private void requestPriceList(final String bussinessId) {
		if (!setToken(client)) {
			finish();
		} else {
			RequestParams params = new RequestParams();
			params.add("bussinessId", bussinessId);
			showWait();
			client.get(this, "https://203.0.113.10/Dlaws/api/U_GetBussinessPriceList", params,
					new TextHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							dismissWait();
							handleNetFailed(TAG, responseString);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							dismissWait();
							handleRequestStat(responseString, new RequestListener() {
								@Override
								public void onRequestSuccess(JSONObject result,
										String errMsg) throws JSONException {
									// Each PriceList element becomes a ListPrice through Gson; an
									// empty array still opens the price dialog, with no rows.
									List<ListPrice> priceList = new Vector<ListPrice>();
									JSONArray arr = result
											.getJSONArray("PriceList");
									Gson gson = new Gson();
									for (int j = 0; j < arr.length(); j++) {
										priceList.add(gson.fromJson(arr
												.getJSONObject(j).toString(),
												ListPrice.class));
									}
									// The business id is passed along so the price dialog's click
									// handler can include it in the order.
									createPriceListDialog(priceList, bussinessId)
											.show();
								}

								@Override
								public void onRequestFailed(JSONObject result,
										String errMsg) {
									ToastUtil.showMessage(errMsg);
								}
							});

						}
					});
		}
	}

	private Dialog createPriceListDialog(List<ListPrice> priceList,
			final String bussinessId) {
		// priceAdapter is built once from the first price list it receives.
		if (priceAdapter == null) {
			priceAdapter = new PriceListAdapter(priceList);
		}
		// After the first call the cached dialog is returned as is, so its rows and the
		// bussinessId captured by its click listener stay those of the first call.
		if (priceChoiceDialog != null) {
			return priceChoiceDialog;
		}
		priceChoiceDialog = new Dialog(this);
		ListView mListView = new ListView(this);
		mListView.setAdapter(priceAdapter);
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int i, long l) {
						ItemBussServicePriceHolder holder = (ItemBussServicePriceHolder) view
								.getTag();
						if (holder != null) {
							// The selected position is stored before the radio is checked, so the
							// row stays checked when getView redraws it.
							priceAdapter.setmLastSelectedPos(i);
							holder.getItemPriceListChooser().setChecked(true);
							requestAddOrder(priceAdapter.getItem(i),
									bussinessId);
						}
						priceChoiceDialog.dismiss();
					}
				});
		priceChoiceDialog.setContentView(mListView);
		priceChoiceDialog.setTitle("请选择");
		return priceChoiceDialog;
	}

	/**
	 * 添加服务订单
	 * 
	 * @param data
	 * @param bussId
	 */
	private void requestAddOrder(final ListPrice data, final String bussId) {
		// Nothing happens without a token or with a null price entry.
		if (setToken(client) && data != null) {
			RequestParams params = generateRequestParam(data, bussId);
			showWait();
			client.post(this, "https://203.0.113.10/Dlaws/api/U_AddOrder?", params,
					new TextHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							dismissWait();
							handleNetFailed(TAG, responseString);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							dismissWait();
							handleRequestStat(responseString, new RequestListener() {
								@Override
								public void onRequestSuccess(JSONObject result,
										String errMsg) throws JSONException {
									Intent it = new Intent(
											"com.sybetia.dalusi.action.confirm.payment");
									// Here the payment screen gets the raw JSON string as "Result"
									// and no payment-info extras, whereas requestPrivate passes a
									// parsed NewOrderBean and both payment keys.
									it.putExtra("Result", result.toString());
									it.putExtra("requestType",
											"1");
									it.putExtra("requestGoHome", true);
									startActivity(it);
								}

								@Override
								public void onRequestFailed(JSONObject result,
										String errMsg) {
									ToastUtil.showMessage(errMsg);
								}
							});

						}
					});
		}

	}

	private RequestParams generateRequestParam(ListPrice data, String bussId) {
		RequestParams params = new RequestParams();
		// CategoryId and IsPublicService are fixed values; only the business, price and lawyer
		// fields vary.
		params.add("CategoryId", "6");
		params.add("BussinessId", bussId);
		params.add("PriceId", data.getPriceId());
		params.add("PriceName", data.getPriceName());
		// The lawyer id comes from the launching Intent, not from the lawyerId field.
		params.add("LawyerId", getIntent().getStringExtra("lawyerId"));
		params.add("IsPublicService", "false");
		return params;
	}

	/**
	 * Gson target for one PriceList entry. Price is a double, so PriceListAdapter shows 200 as
	 * "200.0元".
	 */
	private class ListPrice {
		@SerializedName("Price")
		private double price;
		@SerializedName("PriceId")
		private String priceId;
		@SerializedName("PriceName")
		private String priceName;

		public String getPriceName() {
			return priceName;
		}

		public void setPriceName(String priceName) {
			this.priceName = priceName;
		}

		public String getPriceId() {
			return priceId;
		}

		public void setPriceId(String priceId) {
			this.priceId = priceId;
		}

		public double getPrice() {
			return price;
		}

		public void setPrice(double price) {
			this.price = price;
		}
	}

	/**
	 * Gson target for the profile response. Price and both counts are strings and are shown as
	 * received, with a suffix; Focused decides the follow button's first state.
	 */
	private class LawyerDetail {
		@SerializedName("Price")
		private String price;
		@SerializedName("Focused")
		private boolean Focused;
		@SerializedName("LawyerHeadPhotoUrl")
		private String LawyerHeadPhotoUrl;
		@SerializedName("LawyerName")
		private String LawyerName;
		@SerializedName("Bussiness")
		private String Bussiness;
		@SerializedName("LicenseNum")
		private String LicenseNum;
		@SerializedName("Province")
		private String Province;
		@SerializedName("City")
		private String City;
		@SerializedName("Signiture")
		private String Signiture;
		@SerializedName("ConsultedTimes")
		private String ConsultedTimes;
		@SerializedName("GoodComment")
		private String GoodComment;

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		/**
		 * isFocused and getFocused return the same field; updateView uses getFocused.
		 */
		public boolean isFocused() {
			return Focused;
		}

		public boolean getFocused() {
			return Focused;
		}

		public void setFocused(boolean focused) {
			Focused = focused;
		}

		public String getLawyerHeadPhotoUrl() {
			return LawyerHeadPhotoUrl;
		}

		public void setLawyerHeadPhotoUrl(String lawyerHeadPhotoUrl) {
			LawyerHeadPhotoUrl = lawyerHeadPhotoUrl;
		}

		public String getLawyerName() {
			return LawyerName;
		}

		public void setLawyerName(String lawyerName) {
			LawyerName = lawyerName;
		}

		public String getBussiness() {
			return Bussiness;
		}

		public void setBussiness(String bussiness) {
			Bussiness = bussiness;
		}

		public String getLicenseNum() {
			return LicenseNum;
		}

		public void setLicenseNum(String licenseNum) {
			LicenseNum = licenseNum;
		}

		public String getProvince() {
			return Province;
		}

		public void setProvince(String province) {
			Province = province;
		}

		public String getCity() {
			return City;
		}

		public void setCity(String city) {
			City = city;
		}

		public String getSigniture() {
			return Signiture;
		}

		public void setSigniture(String signiture) {
			Signiture = signiture;
		}

		public String getConsultedTimes() {
			return ConsultedTimes;
		}

		public void setConsultedTimes(String consultedTimes) {
			ConsultedTimes = consultedTimes;
		}

		public String getGoodComment() {
			return GoodComment;
		}

		public void setGoodComment(String goodComment) {
			GoodComment = goodComment;
		}
	}

	/**
	 * Gson target for one CommentList entry; all three fields are strings shown verbatim by
	 * CommentsAdapter.
	 */
	private class CommentItem {
		@SerializedName("UserName")
		private String UserName;
		@SerializedName("CommentTime")
		private String CommentTime;
		@SerializedName("CommentText")
		private String CommentText;

		public String getUserName() {
			return UserName;
		}

		public void setUserName(String userName) {
			UserName = userName;
		}

		public String getCommentTime() {
			return CommentTime;
		}

		public void setCommentTime(String commentTime) {
			CommentTime = commentTime;
		}

		public String getCommentText() {
			return CommentText;
		}

		public void setCommentText(String commentText) {
			CommentText = commentText;
		}
	}

	/**
	 * Rows in the business choice dialog. The checked radio follows the activity's
	 * LastCheckedPosition, not state kept in the adapter.
	 */
	public class InnerAdapter extends BaseAdapter {
		private List<BussinessBean> mData;

		public InnerAdapter(List<BussinessBean> mData) {
			this.mData = mData;
		}

		public List<BussinessBean> getmData() {
			return mData;
		}

		public void setmData(List<BussinessBean> mData) {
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
			// Long.valueOf throws NumberFormatException when a BussinessId is not a decimal
			// number.
			return Long.valueOf(mData.get(i).getBussinessId());
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			DialogChoiceItemHolder holder = null;
			// A recycled view already carries its holder in its tag; a new view gets one here. The
			// click handlers rely on that tag.
			if (view == null) {
				view = LayoutInflater.from(LawyerDetailsActivity.this).inflate(
						R.layout.dialog_choice_item, viewGroup, false);
				holder = new DialogChoiceItemHolder(view);
				view.setTag(holder);
			} else {
				holder = (DialogChoiceItemHolder) view.getTag();
			}
			if (!mData.isEmpty()) {
				holder.getChoiceItemLabel().setText(
						mData.get(i).getBussinessName());
				// Every redraw checks only the row equal to LastCheckedPosition and clears all the
				// others.
				holder.getChoiceItemRb().setChecked(
						i == LastCheckedPosition);
			}
			return view;
		}
	}

	public class PriceListAdapter extends BaseAdapter {
		private List<ListPrice> mData;
		/**
		 * -1 means no selection, so no row is checked until the user taps one.
		 */
		private int mLastSelectedPos = -1;

		public PriceListAdapter(List<ListPrice> mData) {
			this.mData = mData;
		}

		public int getmLastSelectedPos() {
			return mLastSelectedPos;
		}

		public void setmLastSelectedPos(int mLastSelectedPos) {
			this.mLastSelectedPos = mLastSelectedPos;
		}

		public List<ListPrice> getmData() {
			return mData;
		}

		public void setmData(List<ListPrice> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public ListPrice getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ItemBussServicePriceHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(LawyerDetailsActivity.this).inflate(
						R.layout.item_buss_service_price, viewGroup, false);
				holder = new ItemBussServicePriceHolder(view);
				view.setTag(holder);
			} else {
				holder = (ItemBussServicePriceHolder) view.getTag();
			}
			// Each row shows the price with "元" and the price name, and is checked only when it
			// matches mLastSelectedPos.
			ListPrice bean = mData.get(i);
			holder.getItemPriceListPrice().setText(bean.getPrice() + "元");
			holder.getItemPriceListTitle().setText(bean.getPriceName());
			holder.getItemPriceListChooser().setChecked(
					i == mLastSelectedPos ? true : false);
			return view;
		}
	}

	/**
	 * Comment rows for the profile screen. The no-argument constructor leaves data null, and
	 * getCount and getItem treat null as an empty list.
	 */
	public class CommentsAdapter extends BaseAdapter {
		private List<CommentItem> data;

		public CommentsAdapter(List<CommentItem> data) {
			this.data = data;
		}

		public CommentsAdapter() {

		}

		public List<CommentItem> getData() {
			return data;
		}

		public void setData(List<CommentItem> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public CommentItem getItem(int position) {
			return data == null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parrentView) {
			ItemLawyerDetailsCommentHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(LawyerDetailsActivity.this)
						.inflate(R.layout.item_lawyer_details_comment,
								parrentView, false);
				holder = new ItemLawyerDetailsCommentHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemLawyerDetailsCommentHolder) convertView.getTag();
			}
			// The list view only asks for positions below getCount, so data is non-null here.
			CommentItem item = data.get(position);
			holder.getCommentContent().setText(item.getCommentText());
			holder.getCommentName().setText(item.getUserName());
			holder.getCommentTime().setText(item.getCommentTime());
			return convertView;
		}
	}

}
