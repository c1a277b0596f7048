/*
 * Two-level province/city picker dialog built from a JSON region list: each entry has a "province"
 * name and a "citys" array of objects with a "city" name. The list comes from DLSApplication's
 * cached array or, failing that, from the asset area.jsons. The first wheel lists provinces, and
 * ending a scroll on it rebuilds the second wheel with that province's cities. Each of the three
 * buttons reports to the ClickListener given at construction and then closes the dialog.
 * setLimitVisible only takes effect if it is called before the dialog is first shown, because the
 * visibility is applied in onCreate.
 */
package com.sybetia.dalusi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sybetia.dalusi.R;
import com.sybetia.dalusi.base.DLSApplication;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitySelectorDialog extends Dialog implements View.OnClickListener {
    private ScrollerNumberPicker picker_1;
    private ScrollerNumberPicker picker_2;
    private Button btn_noLimit;
    private TextView tv_cancel;
    private TextView tv_confirm;
    private Context context;
    private ArrayList<String> cityList;
    /**
     * Region array that province indexes point into; it is replaced by the loaded array in
     * initPick_1.
     */
    private JSONArray jsonArray = new JSONArray();
    /**
     * provinceItem is the default province index and selects which "citys" array feeds the second
     * wheel; cityItem is reset to 0 whenever the province changes.
     */
    private int provinceItem = 0;
    private int cityItem = 0;
    /**
     * Stored here and applied to the no-limit button only in initView, which runs once from
     * onCreate.
     */
    private int limitVisibility = View.VISIBLE;

    private ClickListener clickListener;
    private ArrayList<String> provinceList;
    private JSONArray arrayCity;

    public CitySelectorDialog(Context context, ClickListener clickListener) {
        super(context, R.style.my_dialog);
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_city_selector);
        setCanceledOnTouchOutside(true);
        initView();
        initValue();

    }

    private void initView() {
        picker_1 = (ScrollerNumberPicker) findViewById(R.id.selector_1);
        picker_2 = (ScrollerNumberPicker) findViewById(R.id.selector_2);
        btn_noLimit = (Button) findViewById(R.id.btn_no_limit);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        if (btn_noLimit != null) {
            btn_noLimit.setVisibility(limitVisibility);
        }
    }

    /**
     * Calls made after onCreate have no visible effect, because the button's visibility is not
     * reapplied.
     */
    public void setLimitVisible(int visibility) {
        this.limitVisibility = visibility;
    }

    /**
     * Sizes the window, loads the wheels and attaches the click handlers; it must run after
     * initView, which looks up the views.
     */
    private void initValue() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Divides before multiplying, so a 1080 px screen gives 108 * 9 = 972 px, and so does a
        // 1085 px screen.
        lp.width = screenWidth / 10 * 9;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        // Created before initPick_1, because initPicker_2 clears and refills this list.
        cityList = new ArrayList<String>();
        initPick_1();
        btn_noLimit.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Every branch falls through to cancel() and dismiss(), so any button closes the dialog
        // after the listener call. Confirm passes the current texts of both wheels, and the
        // no-limit button passes a fixed label instead.
        switch (v.getId()) {
            case R.id.btn_no_limit:
                clickListener.noLimitClick("不限");
                break;
            case R.id.tv_cancel:
                clickListener.cancelClick();
                break;
            case R.id.tv_confirm:
                clickListener.confirmClick(picker_1.getSelectedText(), picker_2.getSelectedText());
                break;
        }
        cancel();
        dismiss();
    }


    public interface  ClickListener {
        void noLimitClick(String noLimit);
        void cancelClick();
        void confirmClick(String proName, String cityName);
    }
    /**
     * 第一个级联
     */
    private void initPick_1() {
        // Uses the application's cached region array when one exists, and otherwise parses the
        // bundled asset.
        JSONArray regionArray = DLSApplication.getRegionArray();
        if (regionArray == null) {
            regionArray = getArea(context.getAssets());
        }
        JSONObject jsonObject;
        jsonArray = regionArray;
        provinceList = new ArrayList<String>();
        // An entry that lacks "province" throws, is logged and is left out of the list.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObject = jsonArray.getJSONObject(i);
                String provinceName = jsonObject.getString("province");
                provinceList.add(provinceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        picker_1.setData(provinceList);
        picker_1.setDefault(provinceItem);
        picker_1.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {
            @Override
            public void selecting(int id, String text) {

            }

            @Override
            public void endSelect(int id, String text) {
                // Ending a scroll on the province wheel records the index and rebuilds the city
                // wheel, which restarts at its first city.
                provinceItem = id;
                cityItem = 0;
                initPicker_2(provinceItem);
            }
        });
        // Fills the city wheel once for the default province before the user touches anything.
        initPicker_2(provinceItem);
    }

    /**
     * 第二个级联
     */
    private void initPicker_2(int proId) {
        // A negative index leaves the city wheel as it was.
        if (proId > -1) {
            cityList.clear();
            cityItem = 0;
            try {
                // Any JSON error here keeps the cities read so far, and the wheel is still given
                // that partial list.
                arrayCity = jsonArray.getJSONObject(proId).getJSONArray("citys");
                for (int i = 0; i < arrayCity.length(); i++) {
                    String cityName = arrayCity.getJSONObject(i).getString("city");
                    cityList.add(cityName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            picker_2.setData(cityList);
            picker_2.setDefault(cityItem);
            // A new listener replaces the previous one on each rebuild, so cityItem always follows
            // the current province's wheel.
            picker_2.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {
                @Override
                public void selecting(int id, String text) {

                }

                @Override
                public void endSelect(int id, String text) {
                    cityItem = id;
                }
            });

        }
    }

    /**
     * Reads the whole asset into memory, parses it as a JSON object, and parses the text of its
     * "all" member as the region array. Any failure is logged and returns null.
     */
    public JSONArray getArea(AssetManager asset) {
        try {
            InputStream is = asset.open("area.jsons");
            // The buffer is sized from available(), and a single read call fills it.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);

            //to string
            String text = new String(buffer,"UTF-8");

            // The top-level object is only a wrapper; the array is taken from its "all" member.
            JSONObject obj = new JSONObject(text);
            String jsonStr = obj.getString("all");
            return new JSONArray(jsonStr);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
