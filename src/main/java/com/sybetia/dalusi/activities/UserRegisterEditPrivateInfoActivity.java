/*
 * Lets a user fill in or change their name, gender, email, region and avatar, and sends them to
 * the server. onCreate reads a token from the launching intent and adds it as a header on the
 * shared HTTP client. initView then wires the click handlers and fills in the labels, from intent
 * extras when show_type is "privateDetails" and otherwise from the app's current region. An avatar
 * change runs through chained activity results: an album pick or a camera capture leads to a crop
 * request, and the cropped file is shown and uploaded at once. requestSubmit checks the labels and
 * currRegional, posts them, and on Status 1 stores them through putString and finishes with
 * RESULT_OK.
 */
package com.sybetia.dalusi.activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.melvivia.utility.Tools;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.base.DLSApplication;
import com.sybetia.dalusi.dialogs.CitySelectorDialog;
import com.sybetia.dalusi.support.IMBaseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息注册和修改
 */
public class UserRegisterEditPrivateInfoActivity extends GeneralActivity {

    private static final String TAG = UserRegisterEditPrivateInfoActivity.class.getSimpleName();
    /**
     * Views that receive mOnClickListener in initView; any id not found in the current layout is
     * skipped by the null check there.
     */
    private static final int[] ids = {R.id.choice_avatar, R.id.edit_info_name, R.id.edit_info_sex, R.id.edit_info_mail, R.id.edit_info_loc, R.id.edit_info_submit};
    private static final int[] labelIds = {R.id.edit_info_name, R.id.edit_info_sex, R.id.edit_info_mail, R.id.edit_info_loc};
    /**
     * Null when external storage is not mounted; otherwise a fixed file under the storage root's
     * temp folder.
     */
    private static final String IMAGE_TEMP_PATH = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
            Environment.getExternalStorageDirectory() + "/temp/avatar.png" : null;
    /**
     * Request codes told apart in onActivityResult: album pick is 0, crop is 1 and camera capture
     * is 2. Both pick and capture end in a crop request.
     */
    private static final int REQUEST_CHOOSER_AVATAR = 0;
    private static final int REQUEST_CROP_AVATAR = 1;
    private static final int REQUEST_CHOOSER_TAKE_PHOTO = 2;
    // 头像选择器相关view
    private View cancelView, cameraView, albumView;
    // 编辑项目Label对象
    private TextView nameLabel, sexLabel, mailLabel, locLabel;
    // 头像
    private ImageView avatarView;
    // 选项对话框
    private View selector;
    // 被缓存图片路径
    private String avatarCachePath;
    /**
     * Placeholder shown in place of the avatar; it is hidden whenever avatarView is made visible.
     */
    private View hintView;
    /**
     * Set to this in onCreate and used as the Context for dialogs, the EditTexts and the upload
     * call.
     */
    private UserRegisterEditPrivateInfoActivity context;
    /**
     * Shared client from IMBaseManager; the Token header is added once in onCreate, so later posts
     * from this client carry it.
     */
    private AsyncHttpClient client;
    private Resources res;
    private String token;
    private Uri returnImageUri;
    private CitySelectorDialog mCitySelectorDialog;      //城市选择器对话框
    /**
     * Handles the three buttons of the slide-up picture picker: camera and album each start an
     * activity for a result, and cancel only closes the panel.
     */
    private View.OnClickListener mSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.camera:
                    startActivityForResult(createTakePhotoIntent(), REQUEST_CHOOSER_TAKE_PHOTO);
                    break;
                case R.id.album:
                    startActivityForResult(createPickIntent(), REQUEST_CHOOSER_AVATAR);
                    break;
                case R.id.cancel:
                default:
                    break;
            }
            // Runs after the switch for every button, so the panel slides away whichever one was
            // tapped.
            invisiableLayout();
        }
    };
    /**
     * Drawable decoded from the cropped avatar file and shown in avatarView.
     */
    private Drawable avatarCache;
    /**
     * Dispatches clicks for the views listed in ids.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.choice_avatar:
                    visiableLayout();
                    break;
                case R.id.edit_info_name: {
                    // A fresh EditText is built on each tap and passed to the inherited
                    // createInputBoxDialog with the target label and that label's hint as the
                    // prompt text.
                    EditText mEditText = new EditText(context);
                    mEditText.setMaxLines(10);
                    createInputBoxDialog(context,
                                         nameLabel,
                                         nameLabel.getHint().toString(),
                                         mEditText).show();
                }
                break;
                case R.id.edit_info_sex: {
                    createSexChoiceDialog().show();
                }
                break;
                case R.id.edit_info_mail: {
                    EditText mEditText = new EditText(context);
                    // The email input type makes the keyboard show an email-style layout.
                    mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    createInputBoxDialog(context,
                                         mailLabel,
                                         mailLabel.getHint().toString(),
                                         mEditText).show();
                }
                break;
                case R.id.edit_info_loc: {
                    // The dialog is built in initView, and its callbacks write to locLabel and
                    // currRegional.
                    mCitySelectorDialog.show();
                }
                break;
                case R.id.edit_info_submit:
                    requestSubmit();
                case R.id.edit_info_avatar_hint:
                default:
                    break;
            }
        }
    };
    /**
     * Holds province at index 0 and city at index 1. requestSubmit refuses to send while either
     * entry is empty, so the "no limit" choice, which replaces it with an array of two nulls,
     * blocks submission until a real region is picked.
     */
    private String[] currRegional = new String[2];
    /**
     * MediaStore entry created just before the camera is launched; it is used when the camera
     * result carries no data Uri.
     */
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_register_info);
        setActionStates(R.string.title_register_info);
        res = getResources();
        Intent intent = getIntent();
        if (intent != null) {
            token = intent.getStringExtra("token");
            if (TextUtils.isEmpty(token)) {
                ToastUtil.showMessage("未知错误 Error Token");
                finish();
            }
        }
        context = this;
        client = IMBaseManager.getClient();
        // Added before any request is made, so the avatar upload and the registration post are
        // both sent with this header.
        client.addHeader("Token", token);
        initView();

    }

    private void initView() {
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            if (view != null) {
                view.setOnClickListener(mOnClickListener);
            }
        }
        avatarView = (ImageView) findViewById(R.id.edit_info_avatar);
        hintView = findViewById(R.id.edit_info_avatar_hint);
        nameLabel = (TextView) findViewById(R.id.edit_info_label_name);
        sexLabel = (TextView) findViewById(R.id.edit_info_label_sex);
        mailLabel = (TextView) findViewById(R.id.edit_info_label_mail);
        locLabel = (TextView) findViewById(R.id.edit_info_label_loc);
        selector = findViewById(R.id.pic_selector);
        cancelView = findViewById(R.id.cancel);
        cameraView = findViewById(R.id.camera);
        albumView = findViewById(R.id.album);
        cancelView.setOnClickListener(mSelectorListener);
        cameraView.setOnClickListener(mSelectorListener);
        albumView.setOnClickListener(mSelectorListener);
        // Losing focus slides the picker away, the same as the cancel button.
        selector.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    invisiableLayout();
                }
            }
        });
        // Edit mode fills the labels from intent extras. An empty sex extra falls back to the
        // default label, and the avatar is loaded with Picasso from the URL stored under
        // key_user_avatar_url.
        if ("privateDetails".equals(getIntent().getStringExtra("show_type"))) {
            String sex = getIntent().getStringExtra("sex");
            nameLabel.setText(getIntent().getStringExtra("name"));
            sexLabel.setText(TextUtils.isEmpty(sex) ? "男" : sex);
            mailLabel.setText(getIntent().getStringExtra("email"));
            Picasso.with(this).load(getString("key_user_avatar_url")).into(avatarView);
            if (!TextUtils.isEmpty(getIntent().getStringExtra("area"))) {
                locLabel.setText(getIntent().getStringExtra("area"));
                // The area extra is "province\tcity", so splitting on the tab gives both parts;
                // for example "Hubei\tWuhan" gives ["Hubei", "Wuhan"].
                currRegional = getIntent().getStringExtra("area").split("\t");
            } else {
                // With no stored area, the app's current region is used when region lookup is
                // enabled.
                if (DLSApplication.isRegionEnable()) {
                    String pro = DLSApplication.getCurrentProvince();
                    String city = DLSApplication.getCurrentCity();
                    locLabel.setText(pro + "\t" + city);
                    currRegional[0] = pro;
                    currRegional[1] = city;
                }
            }
            // Switches the title so edit mode reads as a data reset rather than a registration.
            setActionStates(R.string.title_register_reset_data);
        } else {
            // Registration mode starts from the current region, when enabled, and the default
            // gender label.
            if (DLSApplication.isRegionEnable()) {
                String pro = DLSApplication.getCurrentProvince();
                String city = DLSApplication.getCurrentCity();
                locLabel.setText(pro + "\t" + city);
                currRegional[0] = pro;
                currRegional[1] = city;
            }
            sexLabel.setText("男");
        }
        // A stored avatar URL is enough to reveal avatarView in either mode.
        if (getString("key_user_avatar_url") != null) {
            avatarView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
        }
        mCitySelectorDialog = new CitySelectorDialog(this, new CitySelectorDialog.ClickListener() {
            @Override
            public void cancelClick() {

            }

            @Override
            public void confirmClick(String province, String city) {
                // The label shows only the first two characters of each name, tab-separated, while
                // the full names go into currRegional and from there to the server.
                locLabel.setText(province.substring(0, 2) + "\t" +
                                         city.substring(0, 2));
                currRegional[0] = province;
                currRegional[1] = city;
            }

            @Override
            public void noLimitClick(String location) {
                // "No limit" shows the given text but clears the stored region.
                locLabel.setText(location);
                currRegional = new String[2];
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, so a cancelled pick, capture or crop changes
        // nothing.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CHOOSER_AVATAR:
                    // The album returns the chosen image's Uri in the result intent, and that Uri
                    // is sent straight to the crop step.
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        startActivityForResult(createCropIntent(imageUri), REQUEST_CROP_AVATAR);
                    }
                    break;
                case REQUEST_CHOOSER_TAKE_PHOTO:
				/* 拍照选择 */
                    if (data == null || data.getData() == null)
                        imageUri = photoUri;
                    else
                        imageUri = data.getData();
                    startActivityForResult(createCropIntent(imageUri), REQUEST_CROP_AVATAR);
                    break;
                case REQUEST_CROP_AVATAR:
                    // Any earlier cropped file is deleted before the new result is taken, so only
                    // one cached avatar file is kept at a time.
                    Uri temp = data.getData();
                    if (!TextUtils.isEmpty(avatarCachePath)) {
                        clearAvatarCache(avatarCachePath);
                        avatarCachePath = null;
                    }
                    if (temp != null) {
                        // Tools.getRealFilePath turns the returned Uri into a file path; if it
                        // gives null, nothing is shown or uploaded.
                        avatarCachePath = Tools.getRealFilePath(this, temp);
                        if (avatarCachePath != null) {
                            avatarCache = Drawable.createFromPath(avatarCachePath);
                            avatarView.setImageDrawable(avatarCache);
                            if (avatarView != null && avatarView.getVisibility() != View.VISIBLE) {
                                avatarView.setVisibility(View.VISIBLE);
                                hintView.setVisibility(View.GONE);
                            }
                            try {
                                RequestParams params = new RequestParams();
                                // The upload sends picture type "1" plus the file under "avatar".
                                // RequestParams.put with a File throws FileNotFoundException when
                                // the file is missing, which the catch below handles.
                                params.put("UploadPictureType", "1");
                                params.put("avatar", new File(avatarCachePath));
                                Log.d(TAG, "token set = " + !TextUtils.isEmpty(token));
                                showWait();
                                // On both failure and success, the wait dialog is dismissed and
                                // the cached file is deleted. Success is judged only by a
                                // non-empty response body.
                                client.post(context, "https://203.0.113.1/Dlaws/api/Upload", params, new TextHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        handleNetFailed(TAG, responseString);
                                        dismissWait();
                                        clearAvatarCache(avatarCachePath);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                        Log.d(TAG, responseString);
                                        dismissWait();
                                        clearAvatarCache(avatarCachePath);
                                        if (!TextUtils.isEmpty(responseString)) {
                                            ToastUtil.showMessage("已上传");
                                        } else {
                                            ToastUtil.showMessage("error");
                                        }
                                    }

                                    @Override
                                    public void onProgress(long bytesWritten, long totalSize) {
                                        super.onProgress(bytesWritten, totalSize);
                                    }
                                });
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                default:
                    break;
            }
        }
    }

    private String renameFile(String avatarCachePath) {
        File f = new File(avatarCachePath);
        if (!f.exists())
            return null;
        return f.renameTo(new File("avatar.png")) ?
                f.getAbsolutePath() : null;

    }

    /**
     * ACTION_PICK limited to image MIME types opens a gallery-style chooser.
     */
    private Intent createPickIntent() {
        Intent chooserIntent = new Intent(Intent.ACTION_PICK);
        chooserIntent.setType("image/*");
        return chooserIntent;
    }

    /**
     * Inserts an empty MediaStore image row titled with a timestamp in
     * year_month_day_hour_minute_second form. Its Uri is passed as EXTRA_OUTPUT so the camera
     * writes the full image there, and it is kept in photoUri for onActivityResult.
     */
    private Intent createTakePhotoIntent() {
        Intent chooserIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        String filename = timeStampFormat.format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        return chooserIntent;
    }

    /**
     * Asks for a square crop: aspect 1 to 1, scaled to a 256 by 256 JPEG, with face detection off.
     * With return-data false, the result comes back as a Uri rather than a bitmap in the extras.
     */
    private Intent createCropIntent(Uri imageUri) {
        Intent CropIntent = new Intent("com.android.camera.action.CROP");
        CropIntent.setDataAndType(imageUri, "image/*");
        CropIntent.putExtra("crop", "true");
        CropIntent.putExtra("aspectX", 1);
        CropIntent.putExtra("aspectY", 1);
        CropIntent.putExtra("outputX", 256);
        CropIntent.putExtra("outputY", 256);
        CropIntent.putExtra("scale", true);
        CropIntent.putExtra("return-data", false);
        CropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        CropIntent.putExtra("noFaceDetection", true);
        return CropIntent;
    }

    /**
     * Deletes the file named by the avatarCachePath field through Tools.DeleteImage and returns
     * that call's boolean result.
     */
    private boolean clearAvatarCache(String path) {
        return Tools.DeleteImage(this, avatarCachePath);
    }

    @Override
    public void finish() {
        // finish, onBackPressed and onDestroy each call clearAvatarCache, so deleting the cached
        // avatar may be tried more than once on the way out.
        Log.d(TAG, "clear cache == " + clearAvatarCache(avatarCachePath));
        super.finish();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "clear cache == " + clearAvatarCache(avatarCachePath));
        // Hides the picture panel before the default back handling runs.
        selector.setVisibility(View.GONE);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "clear cache == " + clearAvatarCache(avatarCachePath));
        super.onDestroy();
    }

    /**
     * Items come from R.array.sex. The checked item is the index saved in sexLabel's tag, or 0
     * before any choice. A pick writes the text and saves its index in the tag, so reopening the
     * dialog highlights the last choice.
     */
    private Dialog createSexChoiceDialog() {
        final String[] sexArr = res.getStringArray(R.array.sex);
        Object tag = sexLabel.getTag();
        AlertDialog mDialog = new AlertDialog.Builder(context).setTitle("请选择性别")
                .setSingleChoiceItems(sexArr, tag == null ? 0 : (int) tag, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sexLabel != null) {
                            sexLabel.setText(sexArr[which]);
                            sexLabel.setTag(which);
                            dialog.dismiss();
                        }

                    }
                })
                .create();
        return mDialog;
    }

    private void createChooser() {

    }

    /**
     * Slides the panel down by the common_measure_362dp dimension over 300 ms. The view stays
     * VISIBLE but is moved off its place rather than removed.
     */
    private void invisiableLayout() {
        if (selector != null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(selector, "translationY", 0,
                    getResources().getDimension(R.dimen.common_measure_362dp));
            animator.setDuration(300);
            animator.start();
        }
    }

    /**
     * Makes the panel visible, then slides it up from that same offset to 0 over 300 ms, reversing
     * invisiableLayout.
     */
    private void visiableLayout() {
        selector.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(selector, "translationY",
                getResources().getDimension(R.dimen.common_measure_362dp), 0);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Reads the values from the labels and currRegional, then checks them in order: name, gender,
     * email, region. The first empty one shows a toast and nothing is sent.
     */
    public synchronized void requestSubmit() {
        final String userName = nameLabel.getText().toString();
        final String gender = sexLabel.getText().toString();
        final String email = mailLabel.getText().toString();
        final String province = currRegional[0];
        final String city = currRegional[1];
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.showMessage("姓名不能为空");
        } else if (TextUtils.isEmpty(gender)) {
            ToastUtil.showMessage("请选择性别");
        } else if (TextUtils.isEmpty(email)) {
            ToastUtil.showMessage("邮箱不能为空");
        } else if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city)) {
            ToastUtil.showMessage("请选择地区");
        } else {
            // 对邮箱进行格式检查
            String re = "^[a-zA-Z0-9]+([-_.][a-zA-Z0-9]+)*@[a-zA-Z0-9]+([-_.][a-zA-Z0-9]+)*\\.[A-Za-z]{2,}$";
            Pattern p = Pattern.compile(re);
            Matcher matcher = p.matcher(email);
            if (!matcher.find()) {
                ToastUtil.showMessage("邮箱格式错误");
                return;
            }
            RequestParams params = new RequestParams();
            params.add("UserName", userName);
            params.add("Gender", gender);
            params.add("Email", email);
            params.add("Province", province);
            params.add("City", city);
            Log.d(TAG, "pro = " + province + ", city = " + city);
            // 请求数据
            showWait();
            // Gets the shared client again in case the field was never set.
            if (client == null) {
                client = IMBaseManager.getClient();
            }
            client.post(this, "https://203.0.113.1/Dlaws/api/U_RegisterUser", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dismissWait();
                    handleNetFailed(TAG, responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    dismissWait();
                    try {
                        // Only Status 1 counts as success; any other status, and any response that
                        // is not JSON, is just logged and the screen stays open.
                        JSONObject json = new JSONObject(responseString);
                        int err = json.getInt("Status");
                        if (err != 0) {
                            if (1 == err) {
                                // The submitted values are saved through the inherited putString,
                                // overwriting the stored name, gender, email and region.
                                putString("key_user_name", userName);
                                putString("key_user_gender", gender);
                                putString("key_user_email", email);
                                // 重置地区信息
                                putString("key_user_region_pro", province);
                                putString("key_user_region_city", city);
                                // RESULT_OK tells the launching activity the profile was saved;
                                // finish also clears the avatar cache.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, responseString);
                }
            });
        }
    }
}
