package com.sybetia.dalusi.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.melvivia.utility.ToastUtil;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows one picture full screen: the local file in extra "localUrl" when it exists, otherwise
 * the picture at extra "remotePath". A tap closes it.
 */
public class ImagePreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);

        String localUrl = getIntent().getStringExtra("localUrl");
        String remotePath = getIntent().getStringExtra("remotePath");
        if (!TextUtils.isEmpty(localUrl) && new File(localUrl).exists()) {
            Picasso.with(this).load(new File(localUrl)).into(imageView);
        } else if (!TextUtils.isEmpty(remotePath)) {
            Picasso.with(this).load(remotePath).into(imageView);
        } else {
            ToastUtil.showMessage("图片不存在");
            finish();
        }
    }
}
