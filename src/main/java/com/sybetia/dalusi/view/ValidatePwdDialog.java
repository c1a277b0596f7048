/*
 * Shows a password entry dialog that keeps the soft keyboard open, clears the field each time it
 * starts, and passes the typed text to an OnInputCompletedListener. Text is delivered when the
 * keyboard's Done action fires or through the branch in dispatchKeyEvent. In both paths it goes
 * out only if a listener is set and the text is non-empty. A close button hides the keyboard and
 * dismisses the dialog.
 */
package com.sybetia.dalusi.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvivia.utility.IMEUtils;
import com.sybetia.dalusi.R;

public class ValidatePwdDialog extends Dialog {
    private static final String TAG = ValidatePwdDialog.class.getSimpleName();
    private EditText nums;
    private OnInputCompletedListener mInputCompletedListener;
    private EditText[] mTexts;

    public ValidatePwdDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ValidatePwdDialog(Context context) {
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_validate_password);
        Window window = getWindow();
        // Asks for the keyboard to be shown whenever this window gets focus, so the user can type
        // without tapping the field first.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        View view = findViewById(R.id.validate_dialog_close);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismissing, and only while the dialog is showing,
                // so a tap after dismissal does nothing.
                if (isShowing()) {
                    IMEUtils.hiddenSoftInputMethod(getContext(), v);
                    ValidatePwdDialog.this.dismiss();
                }
            }
        });

        nums = (EditText) findViewById(R.id.number1);
        nums.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        String pwd = getPassword();
                        // getPassword returns null for empty text, so the isEmpty check also skips
                        // the callback when nothing was typed.
                        if (mInputCompletedListener != null && !TextUtils.isEmpty(pwd)) {
                            mInputCompletedListener.onInputCompleted(pwd);
                        }
                        break;
                    default:
                        break;
                }

                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs after the callback.
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every show, so a reopened dialog never keeps the previous entry.
        clearPwd();
    }

    public OnInputCompletedListener getOnInputCompletedListener() {
        return mInputCompletedListener;
    }

    public void setOnInputCompletedListener(OnInputCompletedListener inputCompletedListener) {
        this.mInputCompletedListener = inputCompletedListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Compares the event's action value with KEYCODE_ENTER; in that branch, with a listener
        // set and empty text, it returns false and the event never reaches super.
        switch (event.getAction()) {
            case KeyEvent.KEYCODE_ENTER:
                if (mInputCompletedListener != null) {
                    CharSequence pwd = nums.getText();
                    if (TextUtils.isEmpty(pwd)) {
                        return false;
                    }
                    mInputCompletedListener.onInputCompleted(pwd.toString());
                }
                break;

            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    private String getPassword() {
        // Returns null rather than an empty string to signal that nothing was entered.
        return TextUtils.isEmpty(nums.getText()) ? null : nums.getText()
                .toString();
    }

    private void clearPwd() {
        Editable editable = nums.getText();
        // Skips clear when the field is already empty.
        if (!TextUtils.isEmpty(editable)) {
            editable.clear();
        }
    }

    public static interface OnInputCompletedListener {
        public void onInputCompleted(String password);
    }
}
