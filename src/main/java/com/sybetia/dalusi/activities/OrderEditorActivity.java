/*
 * A screen for editing the remark of a release order. onCreate inflates the layout, sets the title
 * and the action label, and looks up the scroll container and the remark field that the scroll
 * runnable works on.
 */
package com.sybetia.dalusi.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.sybetia.dalusi.R;

public class OrderEditorActivity extends GeneralActivity {
	
	private static final String TAG = OrderEditorActivity.class.getSimpleName();
	
	private ScrollView mBody;
	private EditText mEditor;
	private Button mConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_editor);
		setActionStates(R.string.title_edit_relase_order, R.string.action_save, R.color.textColor_tab_label_selected);
		
		mBody = (ScrollView) findViewById(R.id.order_body);
		mEditor = (EditText) findViewById(R.id.order_editor_remark);
	}

	/**
	 * Scrolls the body to its bottom and then moves focus into the remark field. The mBody check
	 * skips this work if the views have not been looked up yet.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBody != null) {
				mBody.fullScroll(View.FOCUS_DOWN);
				mEditor.requestFocus();
				Log.d(TAG, "mBody.fullScroll(ScrollView.FOCUS_DOWN);");
			}
		}
	};
}
