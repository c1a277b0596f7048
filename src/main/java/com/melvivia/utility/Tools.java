package com.melvivia.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sybetia.dalusi.adapter.IAdapter;

import java.io.File;

public class Tools {

    /**
     * Removes the image both from the media store and from the disk. True when either of the
     * two removed something; an empty path gives false.
     */
    public static boolean DeleteImage(Activity activity, String imgPath) {
        if (TextUtils.isEmpty(imgPath)) {
            return false;
        }
        int rows = 0;
        try {
            rows = activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{imgPath});
        } catch (SecurityException e) {
            // the image belongs to another app; the file itself may still be ours to delete
            e.printStackTrace();
        }
        File file = new File(imgPath);
        boolean deleted = file.exists() && file.delete();
        return rows > 0 || deleted;
    }

    /**
     * Rounded to the nearest pixel, e.g. 100 dp at density 1.5 give 150 px.
     */
    public static int dip2px(Activity activity, float dpValue) {
        float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A uri without a scheme is taken as a plain path. Content and file uris are resolved by
     * FileUtil.getPath, so any other scheme gives null, and so does a null uri.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null) {
            return uri.getPath();
        }
        return FileUtil.getPath(context, uri);
    }

    /**
     * Sets the height of a list or grid that sits inside a scrolling parent to the height of all
     * its rows, so that it shows every row without scrolling itself. A grid counts its rows
     * from its number of columns. Nothing changes while the adapter is unset.
     */
    public static void setListViewHeightBasedOnChildren(AbsListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height;
        if (listView instanceof GridView) {
            height = gridHeight((GridView) listView, adapter);
        } else {
            int dividerHeight = listView instanceof ListView ? ((ListView) listView).getDividerHeight() : 0;
            height = rowsHeight(adapter, listView, widthSpec(listView), dividerHeight);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    /**
     * The same for a pull-to-refresh list, whose rows come from the given adapter; the height is
     * set on the pull-to-refresh view that holds the list.
     */
    public static void setListViewHeightBasedOnChildren(PullToRefreshListView listView, IAdapter<?> adapter) {
        ListView refreshableView = listView.getRefreshableView();
        int height = rowsHeight(adapter, listView, widthSpec(listView), refreshableView.getDividerHeight());
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + refreshableView.getPaddingTop() + refreshableView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    private static int gridHeight(GridView gridView, ListAdapter adapter) {
        int columns = Math.max(1, gridView.getNumColumns());
        int widthSpec = gridView.getColumnWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(gridView.getColumnWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        int rows = 0;
        int height = 0;
        for (int first = 0; first < count; first += columns) {
            int rowHeight = 0;
            for (int i = first; i < Math.min(first + columns, count); i++) {
                rowHeight = Math.max(rowHeight, itemHeight(adapter, i, gridView, widthSpec));
            }
            height += rowHeight;
            rows++;
        }
        if (rows > 1) {
            height += gridView.getVerticalSpacing() * (rows - 1);
        }
        return height;
    }

    private static int rowsHeight(ListAdapter adapter, ViewGroup parent, int widthSpec, int dividerHeight) {
        int count = adapter.getCount();
        int height = 0;
        for (int i = 0; i < count; i++) {
            height += itemHeight(adapter, i, parent, widthSpec);
        }
        if (count > 1) {
            height += dividerHeight * (count - 1);
        }
        return height;
    }

    private static int itemHeight(ListAdapter adapter, int position, ViewGroup parent, int widthSpec) {
        View item = adapter.getView(position, null, parent);
        item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return item.getMeasuredHeight();
    }

    /**
     * Rows are measured at the view's inner width once it has been laid out, so that wrapping
     * text gets its real height; before that they are measured at their natural width.
     */
    private static int widthSpec(View view) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (width > 0) {
            return View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
