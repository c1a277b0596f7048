/*
 * Shows the current user's friends and groups as one sorted conversation list, each row with a
 * name, an unread badge, an avatar, a status label and a preview of the latest stored message. A
 * broadcast receiver registered on the activity in onCreate reloads the whole list through
 * initData whenever one of six app actions arrives, and onDestroy unregisters it. The root view is
 * cached and reattached when the fragment's view is recreated. Tapping a row opens a chat activity
 * for that entity, and a row's delete button removes it from the database and the list.
 */
package com.sybetia.dalusi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;

import com.jauker.widget.BadgeView;
import com.squareup.picasso.Picasso;
import com.melvivia.utility.ViewUtils;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.adapter.IAdapter;
import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.dao.IGroupDao;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.db.model.Dialogue;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IGroup;
import com.sybetia.dalusi.db.model.IMessage;
import com.sybetia.dalusi.model.DialogueExt;
import com.sybetia.dalusi.view.ext.DelSlideListView;
import com.sybetia.dalusi.viewholder.ItemConversationListHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 当前用户的会话列表
 */
public class ConversationListFragment extends Fragment {
	private static final int VIEW_TAG_NOTI_MASK = 1;
	private static final int VIEW_TAG_STATE_MASK = 2;
	
	private FragmentActivity context;
	private LayoutInflater inflater;
	private DelSlideListView listView;
	private AdapterConversationList mAdapter;
	private MessageHandler msgHanlder;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		inflater = LayoutInflater.from(context);
		configReceiver();
	}

	/**
	 * Each listed action, such as a handled message or a friend or group update, triggers the same
	 * full reload in MessageHandler.
	 */
	private void configReceiver() {
		msgHanlder = new MessageHandler();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.sybetia.dalusi.msg.handled");
		mFilter.addAction("com.sybetia.dalusi.friend.update");
		mFilter.addAction("com.sybetia.dalusi.group.update");
		mFilter.addAction("com.sybetia.dalusi.unread.update");
		mFilter.addAction("com.sybetia.dalusi.user.logout");
		mFilter.addAction("com.sybetia.dalusi.user.login");

		// Registration is on the host activity, so onDestroy must unregister on the same activity.
		getActivity().registerReceiver(msgHanlder, mFilter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (rootView != null) {
			ViewUtils.reAttachView(rootView);
		} else {
			// On later calls the cached root is reattached instead, so initView and its click
			// listener are set up once per fragment instance.
			rootView = inflater.inflate(R.layout.fragment_conversation_list,
					null);
			initView(rootView);
		}
		return rootView;
	}

	private void initView(View rootView) {
		listView = (DelSlideListView) rootView
				.findViewById(R.id.conversation_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent();
				// Friends and groups use the same chat action; the entity extra keeps its concrete
				// type so the receiver can tell which one it got.
				Dialogue dialogue = mAdapter.getItem(position);
				if (dialogue instanceof IFriend) {
					it.setAction("com.sybetia.dalusi.action.group.chat");
					it.putExtra("entity", (IFriend) dialogue);
				} else if (dialogue instanceof IGroup) {
					it.setAction("com.sybetia.dalusi.action.group.chat");
					it.putExtra("entity", (IGroup) dialogue);
				}
				startActivity(it);
			}
		});

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initData();
	}

	private void initData() {

		// Friends are added before groups, but the final order comes from Collections.sort, which
		// uses DialogueExt's own comparison.
		List<DialogueExt> data = new ArrayList<DialogueExt>();
		// 加载好友和群组并合并然后排序数据.
		List<IFriend> friends = IFriendDao.getInstance(context)
				.getAllFriends(false);
		List<IGroup> group = IGroupDao.getInstance(context).getAllGroups();
		if (!friends.isEmpty()) {
			data.addAll(friends);
		}
		if (!group.isEmpty()) {
			data.addAll(group);
		}

		Collections.sort(data);
		// The first load creates and attaches the adapter; later reloads from broadcasts swap its
		// data and notify it.
		if (mAdapter == null) {
			mAdapter = new AdapterConversationList(data);
			listView.setAdapter(mAdapter);
		} else {
			mAdapter.setData(data);
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Holds the merged friend and group list in the data field inherited from IAdapter, and
	 * getView binds one row per entry.
	 */
	private class AdapterConversationList extends IAdapter<DialogueExt> {
		public AdapterConversationList(List<DialogueExt> data) {
			this.data = data;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ItemConversationListHolder holder;
			// A fresh row gets its holder plus two badges on the avatar: one for the unread count
			// and one, hidden by GONE, with a camera icon at the bottom end. Both badges are
			// stored as the avatar's tag so recycled rows can reach them.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_conversation_list, null);
				holder = new ItemConversationListHolder(convertView);
				ImageView mImageView = holder.getItemConversationListAvatar();

				BadgeView notiMask = new BadgeView(getActivity());
				notiMask.setTargetView(mImageView);
				notiMask.setText("1");

				BadgeView stateMask = new BadgeView(getActivity());
				stateMask.setTargetView(mImageView);
				stateMask.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
						android.R.drawable.ic_menu_camera)));
				stateMask.setBadgeGravity(Gravity.END | Gravity.BOTTOM);
				stateMask.setTextColor(Color.TRANSPARENT);
				stateMask.setVisibility(View.GONE);
				TagMask mTagMask = new TagMask(notiMask, stateMask);
				mImageView.setTag(mTagMask);
				convertView.setTag(holder);
			} else {
				holder = (ItemConversationListHolder) convertView.getTag();
			}
			final Dialogue dialogue = data.get(position);

			// 设置姓名
			holder.getItemConversationListName().setText(dialogue.getName());

			TagMask mTagMask = (TagMask) (holder.getItemConversationListAvatar()
					.getTag());
			// The unread count is shown as plain text, e.g. 3 unread gives "3".
			mTagMask.getNotiMask().setText(
					String.valueOf(dialogue.getUnreadNum()));
			// 加载图片
			if (dialogue.getAvatar() != null) {
				// A non-null avatar is loaded by Picasso; otherwise a person or group placeholder
				// is chosen by the entry's type.
				Picasso.with(getActivity()).load(dialogue.getAvatar())
						.into(holder.getItemConversationListAvatar());
			} else {
				if (dialogue instanceof IFriend) {
					holder.getItemConversationListAvatar().setImageResource(
							R.drawable.person);
				} else {
					holder.getItemConversationListAvatar().setImageResource(
							R.drawable.group);
				}
			}
			// A friend shows "in progress" in the selected tab colour while pending and
			// "completed" in the unselected colour otherwise; a group always shows "in progress".
			if (dialogue instanceof IFriend) {
				if (((IFriend) dialogue).isPending()) {
					holder.getItemConversationListState().setText("正在进行");
					holder.getItemConversationListState().setTextColor(
							getResources().getColor(
									R.color.textColor_tab_label_selected));
				} else {
					holder.getItemConversationListState().setText("已完成");
					holder.getItemConversationListState().setTextColor(
							getResources().getColor(
									R.color.textColor_tab_label_unselected));
				}
			} else {
				holder.getItemConversationListState().setText("正在进行");
				holder.getItemConversationListState().setTextColor(
						getResources().getColor(
								R.color.textColor_tab_label_selected));
			}

			// The listener is reset on every bind so that a recycled row deletes the entry and
			// position it currently shows.
			holder.getDelete().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performRemoveFriend(dialogue, position);
				}
			});
			// The latest message is queried from the message DAO on each bind of the row.
			IMessage iMessage = IMessageDao.getInstance(context)
					.getLatestMessage(dialogue);

			if (iMessage != null) {
				// 方向 3 为收到的消息；类型 3 文本、4 图片、2 语音、1 文件
				if (iMessage.getDirection() == IMessage.DIRECTION_RECEIVE) {
					// For received messages, non-text types get "sent you a ..." wording; outgoing
					// messages below use short bracket labels such as "[image]".
					if (iMessage.getType() == IMessage.TYPE_TEXT) {
						holder.getItemConversationListMsg().setText(
								iMessage.getMsg());
					} else if (iMessage.getType() == IMessage.TYPE_IMAGE) {
						holder.getItemConversationListMsg().setText("[发来了一张图片]");
					} else if (iMessage.getType() == IMessage.TYPE_VOICE) {
						holder.getItemConversationListMsg().setText("[发来了一段语音]");
					} else if (iMessage.getType() == IMessage.TYPE_FILE) {
						holder.getItemConversationListMsg().setText("[发来了一个文件]");
					}
				} else {
					if (iMessage.getType() == IMessage.TYPE_TEXT) {
						holder.getItemConversationListMsg().setText(
								iMessage.getMsg());
					} else if (iMessage.getType() == IMessage.TYPE_IMAGE) {
						holder.getItemConversationListMsg().setText("[图片]");
					} else if (iMessage.getType() == IMessage.TYPE_VOICE) {
						holder.getItemConversationListMsg().setText("[语音]");
					} else if (iMessage.getType() == IMessage.TYPE_FILE) {
						holder.getItemConversationListMsg().setText("[文件]");
					}
				}

				long timeStamp = iMessage.getLogTime();
				// A positive log time is shown relative to now, e.g. "5 minutes ago"; zero or a
				// negative value shows "no messages yet".
				if (timeStamp > 0) {
					holder.getItemConversationListTime()
							.setText(
									DateUtils.getRelativeTimeSpanString(timeStamp));
				} else {
					holder.getItemConversationListTime().setText("暂无消息");
				}
			} else {
				// With no message at all, the preview is cleared and the time shows "no messages
				// yet".
				holder.getItemConversationListMsg().setText("");
				holder.getItemConversationListTime().setText("暂无消息");

			}
			return convertView;
		}

		/**
		 * Any entry that is not an IFriend is treated as an IGroup. A DAO result above zero counts
		 * as success: the entry is dropped from data, listView.deleteItem() runs and the adapter
		 * is invalidated. Otherwise listView.reset() is called and the list is left unchanged.
		 */
		private void performRemoveFriend(Dialogue dialogue, int position) {
			int err = -1;
			if (dialogue instanceof IFriend) {
				err = IFriendDao.getInstance(context).removeFriend(
						(IFriend) dialogue);
			} else {
				err = IGroupDao.getInstance(context).removeGroup(
						(IGroup) dialogue);
			}
			if (err > 0) {
				data.remove(position);
				listView.deleteItem();
				notifyDataSetInvalidated();
			} else {
				listView.reset();
			}
		}

	}

	/**
	 * Pairs the unread badge and the state badge that belong to one row's avatar view.
	 */
	private class TagMask {
		private BadgeView notiMask;
		private BadgeView stateMask;

		public TagMask(BadgeView notiMask, BadgeView stateMask) {
			setNotiMask(notiMask);
			setStateMask(stateMask);
		}

		public BadgeView getNotiMask() {
			return notiMask;
		}

		public void setNotiMask(BadgeView notiMask) {
			this.notiMask = notiMask;
		}

		public BadgeView getStateMask() {
			return stateMask;
		}

		public void setStateMask(BadgeView stateMask) {
			this.stateMask = stateMask;
		}

	}

	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {

			return false;
		}
	});

	@Override
	public void onDestroy() {
		// The null check skips unregistering when configReceiver never ran.
		if (msgHanlder != null) {
			getActivity().unregisterReceiver(msgHanlder);
		}
		super.onDestroy();
	}

	/**
	 * Reacts to every registered action in the same way, by rebuilding the list from the friend
	 * and group DAOs.
	 */
	private class MessageHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 处理会话状态
			initData();
			if ("com.sybetia.dalusi.user.logout".equals(action)) {
			}
		}
	}

}
