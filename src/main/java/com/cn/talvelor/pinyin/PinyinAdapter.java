/*
 * Shows lawyer items in an expandable list, grouped and ordered through an AssortPinyinList that
 * sort() rebuilds from strList in the constructor and in recomposeData. sort() adds every item,
 * orders the group keys with one comparator and then each group's items with another. Group and
 * child lookups all read from that grouping, not from strList directly. Each group header shows
 * getFirstChar of its first lawyer's name, and each child row binds name, business, region and an
 * avatar loaded through Picasso.
 */
package com.cn.talvelor.pinyin;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.gson.bean.LawyerItem;
import com.sybetia.dalusi.viewholder.ItemPrivateLawyerListHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pingyin.LanguageComparator_CN;
import org.pingyin.LawyerComparator_CN;

public class PinyinAdapter extends BaseExpandableListAdapter {

	/**
	 * Replaced on every sort(), so anything that kept the old instance from getAssort() stops
	 * matching the list shown.
	 */
	private AssortPinyinList assort = new AssortPinyinList();
	private LayoutInflater inflater;
	/**
	 * Source items; a null list from the constructor becomes an empty list so sort() can iterate
	 * it.
	 */
	private List<LawyerItem> strList;
	private Context context;

	/**
	 * 图片地址是否需要拼接服务器地址
	 */
	private boolean urlWithHost = false;

	private LawyerComparator_CN lawyerSort = new LawyerComparator_CN();
	private LanguageComparator_CN cnSort = new LanguageComparator_CN();

	public List<LawyerItem> getStrList() {
		return strList;
	}

	/**
	 * Only swaps the reference without regrouping, so rows keep showing the old groups until
	 * recomposeData or another sort() runs.
	 */
	public void setStrList(List<LawyerItem> strList) {
		this.strList = strList;
	}

	/**
	 * Rebuilds the groups but does not notify the list view itself.
	 */
	public void recomposeData(List<LawyerItem> strList) {
		this.strList = strList;
		sort();
	}

	public PinyinAdapter(Context context, List<LawyerItem> strlist) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.strList = strlist;
		if (this.strList == null) {
			this.strList = new ArrayList<LawyerItem>();
		}
		sort();
	}

	public boolean isUrlWithHost() {
		return urlWithHost;
	}

	public void setUrlWithHost(boolean urlWithHost) {
		this.urlWithHost = urlWithHost;
	}

	@SuppressWarnings("unchecked")
	private void sort() {
		// A fresh instance keeps items from an earlier list out of the new grouping.
		assort = new AssortPinyinList();
		for (LawyerItem str : strList)
			assort.getHashList().add(str);
		/**
		 * sort for group
		 */
		assort.getHashList().sortKeyComparator(cnSort);
		/**
		 * sort for every group
		 */
		int len = assort.getHashList().size();
		// Each group's list is sorted in place after the keys are ordered, so a group of three
		// items keeps its position while its three rows are reordered by lawyerSort.
		for (int i = 0; i < len; i++) {
			Collections.sort(assort.getHashList().getValueListIndex(i),
					lawyerSort);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.assort.getHashList().getValueIndex(groupPosition,
				childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is just the position inside the group, so the same id repeats across groups.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ItemPrivateLawyerListHolder holder = null;
		// Recycled rows reuse the holder stored in the tag instead of looking up their views
		// again.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_private_lawyer_list, null);
			holder = new ItemPrivateLawyerListHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemPrivateLawyerListHolder) convertView.getTag();
		}
		LawyerItem bean = assort.getHashList().getValueIndex(
				groupPosition, childPosition);
		TextView tvName = holder.getItemPrivateLawyerName();
		tvName.setText(bean.getLawyerName());

		holder.getItemPrivateLawyerBuss().setText(bean.getBussiness());
		holder.getItemPrivateLawyerRegion().setText(bean.getRegion());

		String loadUrl = bean.getPhotoUrl();
		// A missing or empty photo path shows the default person image, and a load still pending for
		// the recycled row is dropped.
		if (TextUtils.isEmpty(loadUrl)) {
			Picasso.with(context).cancelRequest(holder.getItemPrivateLawyerAvatar());
			holder.getItemPrivateLawyerAvatar().setImageResource(R.drawable.person);
		} else {
			// Photo paths are then treated as relative and prefixed with the fixed server base, so
			// "a.jpg" becomes that base plus "a.jpg".
			if (urlWithHost) {
				loadUrl = "https://203.0.113.10/app/" + loadUrl;
			}
			Picasso.with(context).load(loadUrl).into(holder.getItemPrivateLawyerAvatar());
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return assort.getHashList().getValueListIndex(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return assort.getHashList().getValueListIndex(groupPosition);
	}

	@Override
	public int getGroupCount() {

		return assort.getHashList().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_item_lawyer_book_elist,
					parent, false);
			convertView.setClickable(true);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.name);
		// Reads child 0, so it relies on every group holding at least one item.
		tv.setText(assort.getFirstChar(assort.getHashList()
				.getValueIndex(groupPosition, 0).getLawyerName()));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public AssortPinyinList getAssort() {
		return assort;
	}

}
