/*
 * Dialog offering a camera shot or an album pick for an image, on behalf of a hosting Activity. A
 * camera tap creates a new MediaStore image entry and starts a capture intent that writes into it,
 * using REQUEST_CHOOSER_TAKE_PHOTO. An album tap starts ACTION_PICK for images with
 * REQUEST_CHOOSER_IMAGE. Results arrive in the Activity's onActivityResult. For the camera case
 * the Activity then reads the target location back from this same dialog instance through
 * getPhotoUri or getPhotoRealPath. Every button dismisses the dialog.
 */
package com.sybetia.dalusi.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melvivia.utility.Tools;
import com.sybetia.dalusi.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureSelectorDialog extends Dialog {

    /**
     * Request codes that the hosting Activity compares in onActivityResult to tell a pick result
     * from a capture result.
     */
    public static final  int REQUEST_CHOOSER_IMAGE = 0x10;
    public static final  int REQUEST_CHOOSER_TAKE_PHOTO = 0x100;
    public static final  int REQUEST_CHOOSER_AVATAR = 0x400;

    @Bind(R.id.camera)
    Button camera;
    @Bind(R.id.album)
    Button album;
    @Bind(R.id.cancel)
    Button cancel;
    @Bind(R.id.pic_selector)
    RelativeLayout picSelector;

    private Activity activity;
    /**
     * Set only when the camera intent is built; it stays null until then.
     */
    private Uri photoUri;


    /**
     * Does not set activity; only the Activity constructor provides the activity that the click
     * handler launches from.
     */
    protected PictureSelectorDialog(Context context, int theme) {
        super(context, theme);
    }

    public PictureSelectorDialog(Activity activity) {
        this(activity, R.style.Theme_PicDialog);
        // Assigned after the chained constructor returns; clicks use it, and onCreate runs only
        // when the dialog is shown.
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pic_selector);
        initView();
    }

    private void initView() {
        ButterKnife.bind(this);
        camera = (Button) findViewById(R.id.camera);
        cancel = (Button) findViewById(R.id.cancel);
        album = (Button) findViewById(R.id.album);
        // One shared listener handles all three buttons and tells them apart by view id.
        camera.setOnClickListener(mSelectorListener);
        cancel.setOnClickListener(mSelectorListener);
        album.setOnClickListener(mSelectorListener);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.windowAnimations = R.style.style_pic_selector_dialog_anim; // 添加动画
    }

    private View.OnClickListener mSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancel matches no case and only dismisses.
            switch (view.getId()) {
                case R.id.camera:
                    activity.startActivityForResult(createTakePhotoIntent(), REQUEST_CHOOSER_TAKE_PHOTO);
                    break;
                case R.id.album:
                    activity.startActivityForResult(createPickIntent(), REQUEST_CHOOSER_IMAGE);
                    break;
            }
            dismiss();
        }

    };


    /**
     * Camera capture intent; the photo is written to a new MediaStore entry.
     */
    private Intent createTakePhotoIntent() {

        Intent chooserIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The title is the current time as yyyy_MM_dd_HH_mm_ss, so two captures within the same
        // second get the same title.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String filename = timeStampFormat.format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        // The insert creates the MediaStore row before the camera runs. The returned content Uri
        // is kept so the caller can find the photo once the capture returns.
        photoUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        return chooserIntent;
    }

    private Intent createPickIntent() {
        Intent chooserIntent = new Intent(Intent.ACTION_PICK);
        chooserIntent.setType("image/*");
        return chooserIntent;
    }

    /**
     * Non-null only after the camera option was chosen on this instance.
     */
    public Uri getPhotoUri() {
        return photoUri;
    }

    /**
     * Converts the capture Uri to a file path through Tools.getRealFilePath.
     */
    public String getPhotoRealPath() {
        return Tools.getRealFilePath(getContext(), getPhotoUri());
    }

}
