/*
 * Shows the user's profile, read from the key_user_* stored strings, and opens an edit screen when
 * any row is tapped. initView injects the annotated views with xUtils and wires the rows, and
 * onStart copies the stored strings into the views each time the screen becomes visible. Returning
 * from the edit screen, whatever its result, calls reloaUserData, which fetches the profile with
 * the token header, stores each field again and refreshes the views through initData.
 */
package com.sybetia.dalusi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.support.IMBaseManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateDetailsActivity extends GeneralActivity {

	@ViewInject(R.id.private_details_avatar_label)
	private ImageView avatarView;
	@ViewInject(R.id.private_details_name_label)
	private TextView nameView;
	@ViewInject(R.id.private_details_sex_label)
	private TextView genderView;
	@ViewInject(R.id.private_details_email_label)
	private TextView emailView;
	@ViewInject(R.id.private_details_locale_label)
	private TextView regionView;
	private AsyncHttpClient client;

	/**
	 * The five row containers, all sharing one click listener.
	 */
	private static final int[] ids = { R.id.private_details_avatar, R.id.private_details_name,
			R.id.private_details_sex, R.id.private_details_email, R.id.private_details_locale };

	private static final int REQUEST_CODE_EDIT_INFO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_details);
		setActionStates(R.string.title_private_info);
		client = IMBaseManager.getClient();
		initView();
	}

	private void initView() {
		// Fills the @ViewInject fields; this must happen in onCreate, since initData in onStart
		// writes into them.
		ViewUtils.inject(this);
		for (int i = 0; i < ids.length; i++) {
			View view = findViewById(ids[i]);
			view.setOnClickListener(mOnClickListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		initData();
	}

	private void initData() {
		String avaUrl = getString("key_user_avatar_url");
		String name = getString("key_user_name");
		String gender = getString("key_user_gender");
		String email = getString("key_user_email");
		String province = getString("key_user_region_pro");
		String city = getString("key_user_region_city");

		// An empty stored value leaves the view's current text in place rather than clearing it.
		if (!TextUtils.isEmpty(avaUrl))
			Picasso.with(PrivateDetailsActivity.this).load(avaUrl).into(avatarView);
		if (!TextUtils.isEmpty(name))
			nameView.setText(name);
		if (!TextUtils.isEmpty(gender))
			genderView.setText(gender);
		if (!TextUtils.isEmpty(email))
			emailView.setText(email);
		// Shown as province, tab, city whenever either part is non-empty, even if the other part
		// is empty.
		if (!TextUtils.isEmpty(province) || !TextUtils.isEmpty(city))
			regionView.setText(province + '\t' + city);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String token = getString("key_user_token");
			Intent it = new Intent("com.sybetia.dalusi.action.edit.private.info");
			// Limits the edit action to activities in this app's own package.
			it.setPackage(getPackageName());
			it.putExtra("token", token);
			it.putExtra("show_type", "privateDetails");
			it.putExtra("name", nameView.getText().toString());
			it.putExtra("sex", genderView.getText().toString());
			it.putExtra("email", emailView.getText().toString());
			it.putExtra("area", regionView.getText().toString());
			startActivityForResult(it, REQUEST_CODE_EDIT_INFO);
		}
	};

	/**
	 * The token is added as a header on the shared client and remains there for its later
	 * requests.
	 */
	private synchronized void reloaUserData() {
		String token = getString("key_user_token");
		client.addHeader("Token", token);
		showWait();
		client.get(this, "https://203.0.113.10/Dlaws/api/U_ViewSelfInfo", null, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dismissWait();
				ToastUtil.showMessage("读取用户信息失败，请检查网络");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					dismissWait();
					JSONObject result = new JSONObject(responseString);
					// Status 1 stores every field and refreshes the views, 0 and 2 show an error
					// toast, other values do nothing; a JSONException is only printed, after the
					// wait dialog has already closed.
					int err = result.getInt("Status");
					switch (err) {
					case 0:
						ToastUtil.showMessage("未知错误?");
						break;
					case 1:
						putString("key_user_avatar_url", result.getString("HeadPhotoUrl"));
						putString("key_user_name", result.getString("UserName"));
						putString("key_user_gender", result.getString("Gender"));
						putString("key_user_email", result.getString("Email"));
						putString("key_user_region_pro", result.getString("Province"));
						putString("key_user_region_city", result.getString("City"));
						putString("key_user_id", result.getString("UserId"));
						initData();
						break;
					case 2:
						ToastUtil.showMessage("读取用户信息失败，是否未登录?");
						break;

					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads after every return, including a cancelled edit, since neither the request code
		// nor the result code is checked.
		reloaUserData();
	}
}
