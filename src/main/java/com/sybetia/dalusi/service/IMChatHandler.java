/*
 * Receives IM message broadcasts that carry an SDK ECMessage under KEY_MSG_ENTRY. For the sending
 * and receiving actions it copies the message into a ChatInfoBean, stores it through ChatInfoDao
 * and then broadcasts ACTION_MSG_HANDLED. The other send-state actions are matched but do nothing.
 * getType and getDirection turn SDK enums into the local database codes that handleMsg writes.
 */
package com.sybetia.dalusi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.sybetia.dalusi.db.dao.ChatInfoDao;
import com.sybetia.dalusi.model.ChatInfoBean;
import com.sybetia.dalusi.model.TextMsgBody;

import java.sql.SQLException;

public class IMChatHandler extends BroadcastReceiver {
	
	private static final String TAG = IMChatHandler.class.getSimpleName();
	
	/** IM 收到消息 */
	public static final String ACTION_MSG_RECEIVE_RECEIVING = "com.sybetia.dalusi.action.msg.receiving";
	/** IM 正在发送消息 */
	public static final String ACTION_MSG_SENDING = "com.sybetia.dalusi.action.msg.sending";
	/** IM 已经发送消息 */
	public static final String ACTION_MSG_HANDLED = "com.sybetia.dalusi.action.msg.sent";
	/** IM 消息发送成功 */
	public static final String ACTION_MSG_SEND_SUCCESSED = "com.sybetia.dalusi.action.msg.send.successed";
	/** IM 消息发送失败 */
	public static final String ACTION_MSG_SEND_FAILED = "com.sybetia.dalusi.action.msg.send.failed";
	
	/** 消息entry key (附带有从sdk返回回来的需要处理的消息实体) */
	public static final String KEY_MSG_ENTRY = "msg_entry_key";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String mAction = intent.getAction();
		// Intents without this extra are ignored whatever their action.
		ECMessage mECMessage = intent.getParcelableExtra(KEY_MSG_ENTRY);
		if (mECMessage != null) {
			try {
				// Sending and receiving both go through handleMsg, and the stored direction field
				// tells the two apart.
				if (mAction.equals(ACTION_MSG_SENDING)) {
					handleMsg(context, mECMessage);
				} else if (mAction.equals(ACTION_MSG_HANDLED)){
					
				} else if (mAction.equals(ACTION_MSG_SEND_SUCCESSED)) {
					
				} else if (mAction.equals(ACTION_MSG_SEND_FAILED)) {
					
				} else if (mAction.equals(ACTION_MSG_RECEIVE_RECEIVING)) {
					handleMsg(context, mECMessage);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			
		}
	}
	
	/** 转换类型(云通讯->本地数据库),type */
	public int getType(ECMessage.Type type) {
		// Local type codes: TXT→3, FILE→1, VOICE→2, IMAGE→4, anything else→0. handleMsg switches
		// on TYPE_TEXT to read the text body, so changing this mapping means changing that switch too.
		return type.equals(ECMessage.Type.TXT) ? 
				ChatInfoBean.TYPE_TEXT : type.equals(ECMessage.Type.FILE) ? 
						ChatInfoBean.TYPE_FILE : type.equals(ECMessage.Type.VOICE) ?
								ChatInfoBean.TYPE_VOICE : type.equals(ECMessage.Type.IMAGE) ?
										ChatInfoBean.TYPE_IMAGE : ChatInfoBean.TYPE_UNKNOWN;
	}
	
	/** 转换类型(云通讯->本地数据库),direction */
	public int getDirection(ECMessage.Direction direction) {
		// DRAFT, SEND and RECEIVE map to local constants. Any other value, including null, gives
		// 0.
		return direction == ECMessage.Direction.DRAFT ? ChatInfoBean.DIRECTION_DRAFT : 
			direction == ECMessage.Direction.SEND ? ChatInfoBean.DIRECTION_SEND : 
				direction == ECMessage.Direction.RECEIVE ? ChatInfoBean.DIRECTION_RECEIVE : 0;
	}
	
	/** 发送广播 */
	private void sendBroadcast(Context context, String action, Parcelable entry) {
		context.sendBroadcast(createBroadCastIntent(action, entry));
	}
	
	/**
	 * Builds an intent in the same shape onReceive reads: the action, plus the message under
	 * KEY_MSG_ENTRY.
	 */
	private Intent createBroadCastIntent(String action, Parcelable entry) {
		Intent mIntent = new Intent();
		mIntent.putExtra(KEY_MSG_ENTRY, entry);
		mIntent.setAction(action);
		return mIntent;
	}
	
	/** 处理消息 */
	private void handleMsg(Context context, ECMessage msg) throws SQLException {
		// Builds one row per message with metadata common to all types, adds a body only for text,
		// then inserts it.
		ChatInfoBean bean = new ChatInfoBean();
		
		int direct = getDirection(msg.getDirection());
		bean.setDirection(direct);
		// LogTime is this device's clock at handling time, while MsgTime comes from the message,
		// so the two can differ.
		bean.setLogTime(System.currentTimeMillis());
		bean.setMsgTime(msg.getMsgTime());
		bean.setSessionId(msg.getSessionId());
		bean.setTo(msg.getTo());
		// Every row gets a type. Only text rows get a body, so file, voice, image and unknown rows
		// hold metadata alone.
		int type = getType(msg.getType());
		bean.setType(type);
		
		switch (type) {
		case ChatInfoBean.TYPE_TEXT:
			// The cast holds because getType returns TYPE_TEXT only for TXT.
			ECTextMessageBody mECTextMessageBody = (ECTextMessageBody) msg.getBody();
			TextMsgBody mBody = new TextMsgBody();
			String txt = mECTextMessageBody.getMessage();
			// Null or empty text leaves the body's message unset, but the body is still attached
			// to the bean.
			if (!TextUtils.isEmpty(txt)) mBody.setMessage(txt);
			bean.setTextMsgBody(mBody);
			break;
		default:
			break;
		}
		
		// The insert result is only logged, not checked.
		int insert = ChatInfoDao.getInstance(context).add(bean);
		Log.d(TAG, "[ACTION_MSG_SENDING] [insert = " + insert + "]");
		
		// This broadcast carries no KEY_MSG_ENTRY extra, so if it reaches this receiver, onReceive
		// returns without doing anything.
		context.sendBroadcast(new Intent(ACTION_MSG_HANDLED));
	}
	
	
	
}
