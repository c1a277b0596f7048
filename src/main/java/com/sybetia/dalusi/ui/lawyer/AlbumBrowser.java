/*
 * Shows one lawyer's photos as a list that loads more pages on pull-up, and opens a preview when a
 * row is tapped. onCreate needs a LawyerId extra and finishes at once without it. Otherwise
 * initView wires up the list and requests the first page. Each page is a POST with LawyerId, Skip
 * and Take. Gson parses the response, and the rows either replace the adapter's data (first page)
 * or go to attachData (later pages). An empty page turns pulling off, and a failure reported by
 * the server shows its message and closes the screen.
 */
package com.sybetia.dalusi.ui.lawyer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ToastUtil;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GeneralActivity;
import com.sybetia.dalusi.adapter.IAdapter;
import com.sybetia.dalusi.gson.bean.LawyerPictureList;
import com.sybetia.dalusi.support.IMBaseManager;
import com.sybetia.dalusi.util.ImagePreviewActivity;
import com.sybetia.dalusi.viewholder.ItemPhotoHolder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumBrowser extends GeneralActivity {
    /**
     * Page size sent as Take, both for the first request and for each pull-up load.
     */
    private static final int DEFAULT_TAKE_NUM = 20;
    /**
     * The activity itself, kept for the adapter's layout inflation and Picasso calls.
     */
    private Context mContext;
    private PullToRefreshListView mListView;
    private AlbumAdapter albumAdapter;
    /**
     * Builds the full picture URL from the server root plus the row's relative path, then opens it
     * in ImagePreviewActivity.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // the list has a header row, so positions are shifted by one
            performImageEvent("https://203.0.113.10" + albumAdapter.getPhotoUrl(position - 1));
        }
    };
    /**
     * Set from the intent before initView runs; every request sends it, so initView must not be
     * called before it is assigned.
     */
    private String lawyerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_user_follows);
        setActionbarMode(Modes.NO_ACTION);
        setActionStates(R.string.title_album);
        // Without the extra there is nothing to query, so the activity finishes and initView never
        // runs, which leaves the list and adapter unset.
        if (!getIntent().hasExtra("LawyerId")) {
            finish();
        } else {
            lawyerId = getIntent().getStringExtra("LawyerId");
            initView();
        }
    }

    /**
     * The absolute URL travels under the remotePath extra.
     */
    private void performImageEvent(String url) {
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("remotePath", url);
        startActivity(intent);
    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(android.R.id.list);
        // The adapter is assigned inline so that the click listener and refresh callbacks, which
        // run later, all use this same instance.
        mListView.setAdapter(albumAdapter = new AlbumAdapter());
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    // Left empty: the list only allows pulling from the end, so only pull-up loads
                    // data.
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Skip is the number of rows already shown, so with 20 rows loaded the
                        // next request asks for rows 20 to 39.
                        initData(albumAdapter.getCount(), DEFAULT_TAKE_NUM, true);
                    }
                });
        // The mode is set before the first load so the list starts with pull-up enabled;
        // updateView may disable it later.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        initData(0, DEFAULT_TAKE_NUM, false);
    }

    /**
     * isAttach is false only for the first page. It decides how the rows reach the adapter and
     * whether an empty album is reported to the user.
     */
    private void initData(int skip, int take, final boolean isAttach) {
        RequestParams params = new RequestParams();
        params.add("LawyerId", lawyerId);
        params.add("Skip", String.valueOf(skip));
        params.add("Take", String.valueOf(take));
        IMBaseManager.getClient().post(this, "https://203.0.113.10/Dlaws/api/U_ViewLawyerAlbum", params,
                new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        // The refresh indicator is stopped on network failure too; otherwise the
                        // pull-up spinner would stay visible.
                        mListView.onRefreshComplete();
                        handleNetFailed(responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        // The body goes to handleRequestStat along with callbacks for a success
                        // result and a failure result.
                        handleRequestStat(responseString, new RequestListener() {

                                    @Override
                                    public void onRequestSuccess(
                                            JSONObject result, String errMsg)
                                            throws JSONException {

                                        // The whole result object is parsed into
                                        // LawyerPictureList, and its picture list feeds the
                                        // adapter.
                                        final LawyerPictureList list = new Gson()
                                                .fromJson(result.toString(),
                                                        LawyerPictureList.class);
                                        updateView(list, isAttach);

                                        // The empty-album toast appears only for the first page;
                                        // an empty later page just ends paging in updateView.
                                        if (list.getLawyerPictureList()
                                                .isEmpty() && !isAttach) {
                                            ToastUtil.showMessage("该律师暂未上传照片");
                                        }
                                    }

                                    @Override
                                    public void onRequestFailed(
                                            JSONObject result, String errMsg) {
                                        ToastUtil.showMessage(errMsg);
                                        // Any reported failure closes the screen, including one on
                                        // a pull-up load.
                                        finish();
                                    }
                                });
                    }
                });
    }

    /**
     * Replaces or attaches the rows and redraws, then stops the refresh indicator so the next pull
     * can start.
     */
    private void updateView(LawyerPictureList list, boolean isAttach) {
        if (isAttach) {
            albumAdapter.attachData(list.getLawyerPictureList());
        } else {
            albumAdapter.setData(list.getLawyerPictureList());
        }
        albumAdapter.notifyDataSetChanged();
        mListView.onRefreshComplete();
        // An empty page means no more photos, so pulling is disabled; a null list leaves the mode
        // unchanged.
        if (list.getLawyerPictureList() != null && list.getLawyerPictureList().isEmpty()) {
            mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    /**
     * Rows recycle convertView and keep their ItemPhotoHolder in its tag, so a holder is built
     * only when a new row is inflated.
     */
    private class AlbumAdapter extends IAdapter<LawyerPictureList.LawyerPictureListEntity> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemPhotoHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_photo, parent, false);
                holder = new ItemPhotoHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemPhotoHolder) convertView.getTag();
            }

            LawyerPictureList.LawyerPictureListEntity item = getItem(position);
            String url = item.getPictureUrl();
            String time = item.getPhotoTime();
            String description = item.getDescription();
            holder.getContent().setText(description);
            holder.getTime().setText(time);

            // Picture paths are relative and get prefixed with the server root. Rows without a
            // path show no picture, and a load still pending for the recycled row is dropped.
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(mContext).load("https://203.0.113.10" + url)
                        .into(holder.getPhoto());
            } else {
                Picasso.with(mContext).cancelRequest(holder.getPhoto());
                holder.getPhoto().setImageDrawable(null);
            }

            return convertView;
        }

        /**
         * Reads the relative path straight from the backing list. The caller has already removed
         * the header offset, and a position outside the list throws.
         */
        private String getPhotoUrl(int position) {
            return data.get(position).getPictureUrl();
        }
    }
}
