/*
 * Shows the service agreement. onCreate sets the layout, removes the action bar action and sets
 * the title, then configView loads the text from the app's assets into the announce TextView.
 */
package com.sybetia.dalusi.ui.user;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.TextView;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;

import java.io.InputStream;

public class ServiceAnnounceActivity extends GeneralActivity {

    // ==========================================================================
    //                             Methods
    // ==========================================================================


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announce);
        setActionbarMode(Modes.NO_ACTION);
        setTitle("大律司服务协议");
        configView();
    }

    private void configView() {
        TextView announce = (TextView) findViewById(R.id.announce);
        String txt = initData(getAssets());
        announce.setText(txt);
    }


    /**
     * Reads the whole asset with one read into a buffer sized by available() and decodes it as
     * UTF-8. On any exception it prints the stack trace, calls finish and returns null.
     */
    public String initData(AssetManager am) {
        String str = null;
        try {
            InputStream is = am.open("anno.data");
            int len = is.available();
            byte[] buffer = new byte[len];
            is.read(buffer);
            str = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        return str;
    }
}
