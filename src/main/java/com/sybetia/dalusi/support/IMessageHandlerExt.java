/*
 * Turns messages from the yuntongxun ECSDK into local database rows and tells the rest of the app
 * that a message was stored. Each incoming one-to-one or group message is mapped into an IMessage.
 * Voice bodies are downloaded first, so their AMR duration and local path can be saved. After a
 * successful insert, the unread count is updated, a tone or system notification may be raised, and
 * an ACTION_HANDLED_MSG broadcast is sent. Outgoing messages are stored as pending and read, and
 * the new row id is written back onto the ECMessage. The lawyer-based handlers store into
 * ChatInfoBean rows instead.
 */
package com.sybetia.dalusi.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.melvivia.utility.FileUtil;
import com.melvivia.utility.FileUtil.OnFileCachedListener;
import com.melvivia.utility.PkgUtil;
import com.melvivia.utility.RingtoneUtil;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECMessage.Direction;
import com.yuntongxun.ecsdk.ECMessage.Type;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.sybetia.dalusi.R;
import com.sybetia.dalusi.activities.GroupConversationActivity;
import com.sybetia.dalusi.db.dao.ChatInfoDao;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.db.model.Dialogue;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IGroup;
import com.sybetia.dalusi.db.model.IMessage;
import com.sybetia.dalusi.db.model.IOrder;
import com.sybetia.dalusi.entries.UserConstants;
import com.sybetia.dalusi.gson.bean.PayOrder;
import com.sybetia.dalusi.model.ChatInfoBean;
import com.sybetia.dalusi.model.FileMsgBody;
import com.sybetia.dalusi.model.ImageMsgBody;
import com.sybetia.dalusi.model.LawyerBean;
import com.sybetia.dalusi.model.VoiceMsgBody;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.http.Header;

public class IMessageHandlerExt {
	
	/**
	 * Broadcast with no extras, sent after a message row is written, so receivers learn only that
	 * stored messages changed and must reload what they need.
	 */
	public static  final String  ACTION_HANDLED_MSG = "com.sybetia.dalusi.msg.handled";
	
	/**
	 * One fixed id for every notify call, so each new-message notification replaces the previous
	 * one instead of stacking.
	 */
	private static final int CODE_NOTIFICATION = 1;
	/**
	 * Shared instance created lazily by getInstance; it keeps the context passed on the first
	 * call, and contexts passed on later calls are ignored.
	 */
	private static IMessageHandlerExt mInstance;
	 /**
	  * Used for DAO lookups, file downloads, broadcasts and notifications; every handler below
	  * depends on it.
	  */
	 private Context context;
	 
	 
	public IMessageHandlerExt(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the shared handler, creating it on the first call with that call's context.
	 */
	public static IMessageHandlerExt getInstance(Context context){
		
		if(mInstance == null){
			mInstance = new IMessageHandlerExt(context);
		}
		
		return mInstance;
		
	}
	
	/**
	 * Builds an IMessage for a one-to-one message and stores it through cacheData. TXT copies the
	 * text. FILE and IMAGE copy metadata plus the remote URL, and are dropped if that URL is
	 * empty. VOICE is stored only from the download callback. The SDK message id must be a decimal
	 * int string, or Integer.parseInt throws NumberFormatException before anything is saved.
	 */
	public synchronized void  handleReceiveMessage(IFriend friend, ECMessage msg) {
		Type type = msg.getType();
		final IMessage iMessage = new IMessage();
		iMessage.setType(getType(type));
		iMessage.setMsgId(Integer.parseInt(msg.getMsgId()));
		iMessage.setDirection(getDirection(msg.getDirection()));
		iMessage.setFriend(friend);
		// logTime is the local arrival time, while msgTime keeps the SDK's own timestamp.
		iMessage.setLogTime(System.currentTimeMillis());
		iMessage.setMsgTime(msg.getMsgTime());
		
		/*附加订单的信息*/
		String json = msg.getUserData();
		
		// User data is read as an optional order. Data that is not valid JSON is logged and
		// ignored, data with no order info is ignored, and the message is still stored without
		// an order.
		if(!TextUtils.isEmpty(json)){
			LogUtils.d("has extra orderData");
			try{
				Gson gson = new Gson();
				PayOrder payOrder = gson.fromJson(json, PayOrder.class);
				// A JSON object without payOrderInfo parses to a PayOrder whose info is null, so
				// no order is attached and the message is stored as plain.
				if(payOrder != null && payOrder.getPayOrderInfo() != null){
					IOrder order = new IOrder();
					order.setOrderId(payOrder.getPayOrderInfo().getOrderId());
					order.setPrice(payOrder.getPayOrderInfo().getPrice());
					iMessage.setOrder(order);
				}
			}catch(JsonSyntaxException e){
				LogUtils.d("Extra data is not order info , ignore it");
			}
		}
		/*end 附加订单的信息*/
		
		if (type == Type.TXT) {
			
			ECTextMessageBody textMessageBody = (ECTextMessageBody) msg.getBody();
			LogUtils.d("[handleMessage] (textMessageBody) msgTime = "+ msg.getMsgTime() + "]");
			iMessage.setMsg(textMessageBody.getMessage());
			
		} else {
			String url = null;
			String thumbnailUrl = null;
			if (type == Type.FILE) {
				ECFileMessageBody fileMsgBody = (ECFileMessageBody) msg.getBody();
				iMessage.setFileExt(fileMsgBody.getFileExt());
				iMessage.setLength(fileMsgBody.getLength());
				iMessage.setFileName(fileMsgBody.getFileName());
				url = fileMsgBody.getRemoteUrl();
				iMessage.setRemoteUrl(fileMsgBody.getRemoteUrl());
				
			} else if (type == Type.IMAGE) {
				ECImageMessageBody imageMsgBody = (ECImageMessageBody) msg.getBody();
				thumbnailUrl = imageMsgBody.getThumbnailFileUrl();
				iMessage.setThumbnailFileUrl(thumbnailUrl);
				url =  imageMsgBody.getRemoteUrl();
				iMessage.setRemoteUrl(imageMsgBody.getRemoteUrl());
			} else if (type == Type.VOICE) {
				ECVoiceMessageBody voiceMsgBody = (ECVoiceMessageBody) msg.getBody();
				url =  voiceMsgBody.getRemoteUrl();
				iMessage.setRemoteUrl(url);
				
				// The download is keyed by the friend's VoIP account. The message is stored only
				// in onSuccess, once the AMR duration and local path are known. A failed download,
				// or an IOException while reading the duration, is only logged, and the message is
				// never stored.
				FileUtil.downloadFile(context, url,friend.getFriendVoIPAccount(), new OnFileCachedListener() {
					
					@Override
					public void onSuccess(File file) {
						try {
							iMessage.setDuration(FileUtil.getAmrDuration(file));
							iMessage.setLocalUrl(file.getAbsolutePath());
							cacheData(iMessage, msg, friend);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(File failFile) {
						LogUtils.e("[handleReceiveMessage] [downloadFile] [audio] failed!");
					}

					@Override
					public void onProgress(long count, long total) {
						
					}
				});
				// Returning here keeps the shared cacheData call below from inserting the voice
				// message a second time, before its duration and local file exist.
				return;
			} else {
				// For an unhandled type, url stays null, so the empty check below returns and
				// nothing is stored. For example, a type other than TXT, FILE, IMAGE or VOICE is
				// logged and dropped.
				LogUtils.e("ECSDK_Demo" + " Can't handle msgType=" + type.name() + " , then ignore.");
			}

			// FILE or IMAGE messages without a remote URL are dropped here, so no row is written
			// and no notification is raised.
			if (TextUtils.isEmpty(url)) {
				return;
			}
			
			if(!TextUtils.isEmpty(thumbnailUrl)){
				
			}
		}
		
		cacheData(iMessage, msg,friend);
	}
	
	/**
	 * Group variant of the receive path. It marks the row as a group message with both sender and
	 * group, and it does not read the order user data. The voice cache is keyed by the group's
	 * VoIP account. Storing goes through the four-argument cacheData, so any notification is
	 * titled with the group.
	 */
	public synchronized void  handleReceiveMessage(IGroup group, IFriend friend, ECMessage msg) {
		Type type = msg.getType();
		final IMessage iMessage = new IMessage();
		iMessage.setType(getType(type));
		iMessage.setMsgId(Integer.parseInt(msg.getMsgId()));
		iMessage.setDirection(getDirection(msg.getDirection()));
		iMessage.setGroup(group);
		iMessage.setFriend(friend);
		iMessage.setIsGroupMessage(true);
		iMessage.setLogTime(System.currentTimeMillis());
		iMessage.setMsgTime(msg.getMsgTime());
		
		if (type == Type.TXT) {
			
			ECTextMessageBody textMessageBody = (ECTextMessageBody) msg.getBody();
			LogUtils.d("[handleMessage] (textMessageBody) msgTime = "+ msg.getMsgTime() + "]");
			iMessage.setMsg(textMessageBody.getMessage());
			
		} else {
			String url = null;
			String thumbnailUrl = null;
			if (type == Type.FILE) {
				ECFileMessageBody fileMsgBody = (ECFileMessageBody) msg.getBody();
				iMessage.setFileExt(fileMsgBody.getFileExt());
				iMessage.setLength(fileMsgBody.getLength());
				iMessage.setFileName(fileMsgBody.getFileName());
				url = fileMsgBody.getRemoteUrl();
				iMessage.setRemoteUrl(fileMsgBody.getRemoteUrl());
				fileMsgBody.setDownloadCallback();
			} else if (type == Type.IMAGE) {
				ECImageMessageBody imageMsgBody = (ECImageMessageBody) msg.getBody();
				thumbnailUrl = imageMsgBody.getThumbnailFileUrl();
				iMessage.setThumbnailFileUrl(thumbnailUrl);
				url =  imageMsgBody.getRemoteUrl();
				iMessage.setRemoteUrl(imageMsgBody.getRemoteUrl());
			} else if (type == Type.VOICE) {
				ECVoiceMessageBody voiceMsgBody = (ECVoiceMessageBody) msg.getBody();
				url =  voiceMsgBody.getRemoteUrl();
				iMessage.setRemoteUrl(url);
				// Unlike the one-to-one path, the cache key here is the group's VoIP account
				// rather than the sender's.
				FileUtil.downloadFile(context, url,group.getGroupVoIPAccount(), new OnFileCachedListener() {
					
					@Override
					public void onSuccess(File file) {
						try {
							iMessage.setDuration(FileUtil.getAmrDuration(file));
							iMessage.setLocalUrl(file.getAbsolutePath());
							cacheData(iMessage, msg, friend,group);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(File failFile) {
						LogUtils.e("[handleReceiveMessage] [downloadFile] [audio] failed!");
					}

					@Override
					public void onProgress(long count, long total) {
						
					}
				});
				// Same early return as the one-to-one path; the row is written only from the
				// download callback.
				return;
			} else {
				LogUtils.e("ECSDK_Demo" + " Can't handle msgType=" + type.name() + " , then ignore.");
			}

			if (TextUtils.isEmpty(url)) {
				return;
			}
			
			if(!TextUtils.isEmpty(thumbnailUrl)){
				
			}
		}
		
		cacheData(iMessage, msg, friend, group);
	}

	/**
	 * Picks one alert per stored message. Nothing happens when PkgUtil reports
	 * GroupConversationActivity in the foreground. A tone plays when another screen of the app is
	 * in the foreground. A system notification is posted only when the app is not in the
	 * foreground and push is enabled.
	 */
	private void initNotification(IFriend entity, IGroup group, ECMessage msg) {
		 NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		 if(PkgUtil.isRunningForeground(getContext(), GroupConversationActivity.class.getName())){
			return;
		}else{
			if(PkgUtil.isRunningForeground(getContext())){
				RingtoneUtil.playTone(getContext());
			}else{
				if(UserConstants.isPushEnable()){
					Notification notification = createNewEventNotification(entity,group,msg, Notification.DEFAULT_ALL);
					mNotificationManager.notify(CODE_NOTIFICATION, notification);
				}
			}
		}
	}
	
	/**
	 * Builds a legacy Notification that opens GroupConversationActivity with the friend or group
	 * under the "entity" extra. The body is the text itself for TXT and a bracketed label for
	 * other types. The title falls back to the VoIP account when no name is set. The fixed request
	 * code 0xFF01 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras. For
	 * example, a group message after a friend message makes the tap open the group.
	 */
	private Notification createNewEventNotification(IFriend entity, IGroup group, ECMessage msg, int defaults) {
		Notification mNotification = new Notification();
		mNotification.when = System.currentTimeMillis();
		// Auto-cancel removes the notification from the shade once it is tapped.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.sound = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
		mNotification.defaults = defaults;
		mNotification.icon = R.drawable.ic_launcher;
		// Fallback text, kept for any type not matched below.
		String content = "[您有一条新的消息]";
		if(msg.getType() == Type.TXT){
			content = ((ECTextMessageBody) msg.getBody()).getMessage();
		}else if(msg.getType() == Type.IMAGE){
			content = "[图片]";
		}else if(msg.getType() == Type.FILE){
			content = "[文件]";
		}else if(msg.getType() == Type.VOICE){
			content = "[语音]";
		}
		Intent chatIntent = new Intent(getContext(), GroupConversationActivity.class);
		// A null group marks a one-to-one message, so the friend is passed and used for the title.
		if(group == null){
			chatIntent.putExtra("entity", entity);
			mNotification.setLatestEventInfo(getContext(), 
					entity.getFriendName() == null ? entity.getFriendVoIPAccount() : entity.getFriendName(), 
					content, PendingIntent.getActivity(getContext(), 0xFF01 ,chatIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}else{
			chatIntent.putExtra("entity", group);
			mNotification.setLatestEventInfo(getContext(), 
					group.getGroupName() == null ? group.getVoIPAccount() : group.getGroupName(), 
					content, PendingIntent.getActivity(getContext(), 0xFF01 ,chatIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return mNotification;
	}

	public  Context getContext() {
		return context;
	}

	/**
	 * One-to-one form; the null group makes the notification use the friend's name or account.
	 */
	private void cacheData(IMessage iMessage, ECMessage msg, IFriend friend) {
		cacheData(iMessage, msg, friend, null);
	}
	
	/**
	 * Treats a positive insertNewMessage result as success. Only then are the unread count
	 * updated, the alert chosen and the broadcast sent, in that order. A failed insert is logged,
	 * and no alert or broadcast follows.
	 */
	private void cacheData(IMessage iMessage, ECMessage msg, IFriend friend,IGroup group) {
		if (IMessageDao.getInstance(context).insertNewMessage(iMessage) > 0) {
			LogUtils.d("[handleReceiveMessage] insert new msg!" +msg.toString());
			handleEventAfterCachedData(friend, group, msg);
			context.sendBroadcast(new Intent(ACTION_HANDLED_MSG));
		}else{
			LogUtils.e("[handleReceiveMessage] insert msg failed!!" +msg.toString());
		}
	}

	/**
	 * Updates the unread count before alerting, so the count is refreshed before the broadcast
	 * that cacheData sends next.
	 */
	private void handleEventAfterCachedData(IFriend friend, IGroup group, ECMessage msg) {
		// 更新未读消息数
		IMessageDao.getInstance(context).updateUnreadMessage();
		initNotification(friend, group, msg);
	}
	
/**
 * Records an outgoing message before delivery. It is marked read and STATE_PENDING, and msgTime
 * uses the local clock rather than the SDK time. The entity decides whether the friend or the
 * group is set; any other Dialogue leaves both unset. The broadcast is sent even when the insert
 * returns null.
 */
public synchronized void  handleSendMessage(Dialogue entity, ECMessage msg) {
		
		Type type = msg.getType();
		IMessage message = new IMessage();
		message.setDirection(getDirection(msg.getDirection()));
		message.setLogTime(System.currentTimeMillis());
		message.setMsgTime(System.currentTimeMillis());
		message.setSessionId(msg.getSessionId());
		message.setTo(msg.getTo());
		message.setIsRead(true);
		message.setType(getType(msg.getType()));
		
		/*附加订单的信息*/
		String json = msg.getUserData();
		
		if(!TextUtils.isEmpty(json)){
			LogUtils.d("has extra orderData");
			try{
				Gson gson = new Gson();
				PayOrder payOrder = gson.fromJson(json, PayOrder.class);
				IOrder order = new IOrder();
				order.setOrderId(payOrder.getPayOrderInfo().getOrderId());
				order.setPrice(payOrder.getPayOrderInfo().getPrice());
				// Orders attached to outgoing messages are stored as completed, while the receive
				// path leaves that flag untouched.
				order.setCompleted(true);
				message.setOrder(order);
			}catch(JsonSyntaxException e){
				LogUtils.e("Extra data is not Order , ignore it");
			}
		}
		/*end 附加订单的信息*/
		
		if(entity instanceof IFriend){
			message.setFriend((IFriend)entity);
			message.setIsGroupMessage(false);
		}else if(entity instanceof IGroup){
			message.setGroup((IGroup)entity);
			message.setIsGroupMessage(true);
		}
		message.setState(IMessage.STATE_PENDING);
		
		if (type == Type.TXT) {
			String txt = ((ECTextMessageBody) msg.getBody()).getMessage();
			message.setMsg(txt);
		} else if (type == Type.FILE) {
			ECFileMessageBody fileMsgBody = (ECFileMessageBody) msg.getBody();
			String localUrl = fileMsgBody.getLocalUrl();
			message.setLocalUrl(localUrl);
			message.setFileName(fileMsgBody.getFileName());
			message.setLength(fileMsgBody.getLength());
			// Only FILE rows are flagged needSend; the other types are stored without it.
			message.setNeedSend(true);
		} else if (type == Type.IMAGE) {
			ECImageMessageBody imageMsgBody = (ECImageMessageBody) msg.getBody();
			String thumbnailUrl = imageMsgBody.getThumbnailFileUrl();
			String localUrl = imageMsgBody.getLocalUrl();
			message.setThumbnailFileUrl(thumbnailUrl);
			message.setLocalUrl(localUrl);
		} else if (type == Type.VOICE) {
			ECVoiceMessageBody voiceMsgBody = (ECVoiceMessageBody) msg.getBody();
			String localUrl = voiceMsgBody.getLocalUrl();
			message.setLocalUrl(localUrl);
			// Duration is read from the local AMR file. If that read fails, the row is still
			// stored, without a duration.
			try {
				message.setDuration(FileUtil.getAmrDuration(new File(localUrl)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("ECSDK_Demo", "Can't handle msgType=" + type.name() + " , then ignore.");
		}
		
		message = IMessageDao.getInstance(context).insertMessage(message);
		// On a successful insert, the local row id is copied onto the ECMessage, so the SDK object
		// and the stored row share an id.
		if(message != null){
			LogUtils.d("[handleMessageText] insert a msg chat id = " + message.get_id() +" eccmsgid = " + msg.getMsgId()+"/"+msg.getId() );
			msg.setId(message.get_id());
		}
		context.sendBroadcast(new Intent(ACTION_HANDLED_MSG));
	}
	
	/**
	 * Stores a voice message as a ChatInfoBean linked to a lawyer. With a local path it saves at
	 * once, without a broadcast. Otherwise, with a remote URL, it downloads to a cache file keyed
	 * by the lawyer's VoIP account, then saves and broadcasts. With neither path, nothing is
	 * stored.
	 */
	private void handleMessageVoice(LawyerBean lawyer, ECMessage msg) {

		ChatInfoBean chat = new ChatInfoBean();
		
		//保存公用参数
		chat.setDirection(getDirection(msg.getDirection()));
		chat.setLogTime(System.currentTimeMillis());
		chat.setMsgTime(msg.getMsgTime());
		chat.setSessionId(msg.getSessionId());
		chat.setTo(msg.getTo());
		chat.setType(getType(msg.getType()));
		
		//保存不同的各种数据model
		ECVoiceMessageBody mECVoiceMessageBody = ((ECVoiceMessageBody) msg.getBody());
		
		VoiceMsgBody mVoiceMsgBody = new VoiceMsgBody();
		
		String localUrl = mECVoiceMessageBody.getLocalUrl();
		String remoteUrl = mECVoiceMessageBody.getRemoteUrl();
		
		mVoiceMsgBody.setLocalUrl(mECVoiceMessageBody.getLocalUrl());
		mVoiceMsgBody.setFileName(mECVoiceMessageBody.getFileName());
		mVoiceMsgBody.setFileExt(mECVoiceMessageBody.getFileExt());
		mVoiceMsgBody.setRemoteUrl(mECVoiceMessageBody.getRemoteUrl());
		
		try {
			if (localUrl != null) {
				mVoiceMsgBody.setDuration(FileUtil.getAmrDuration(new File(localUrl)));
				chat.setVoiceMsgBody(mVoiceMsgBody);
				chat.setLawyer(lawyer);
				ChatInfoDao.getInstance(context).getOpr().create(chat);
				LogUtils.d("[handleMessageVoice] insert a voice msg chat id = "+ chat.get_id()+" voice (" + mVoiceMsgBody.toString());
			} else  if (remoteUrl != null) {
				// download audio  file
					IMBaseManager.getClient().post(remoteUrl, new FileAsyncHttpResponseHandler(FileUtil.getCacheFile(context, lawyer.getLawyerVoIPAccount())) {
						
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
							LogUtils.d("[handleMessageVoice] cache voice file failed! Ignore this msg .");
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, File file) {
							try {
								mVoiceMsgBody.setDuration(FileUtil.getAmrDuration(file));
								mVoiceMsgBody.setLocalUrl(file.getAbsolutePath());
								chat.setVoiceMsgBody(mVoiceMsgBody);
								chat.setLawyer(lawyer);
								ChatInfoDao.getInstance(context).getOpr().create(chat);

								LogUtils.d("[handleMessageVoice] insert a voice msg chat id = "+ chat.get_id()+" voice (" + mVoiceMsgBody.toString());
								
								// Only this deferred path broadcasts; the immediate local-file
								// path above does not.
								context.sendBroadcast(new Intent(ACTION_HANDLED_MSG));
							} catch (SQLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Stores file metadata for a lawyer chat as a ChatInfoBean, without downloading anything or
	 * sending a broadcast. A SQLException is only printed.
	 */
	private void handleMessageFile(LawyerBean lawyer, ECMessage msg) {
		ChatInfoBean chat = new ChatInfoBean();
		
		//保存公用参数
		chat.setDirection(getDirection(msg.getDirection()));
		chat.setLogTime(System.currentTimeMillis());
		chat.setMsgTime(msg.getMsgTime());
		chat.setSessionId(msg.getSessionId());
		chat.setTo(msg.getTo());
		chat.setType(getType(msg.getType()));
		
		//保存不同的各种数据model
		ECFileMessageBody mECFileMessageBody = ((ECFileMessageBody) msg.getBody());
		
		FileMsgBody mFileMsgBody = new FileMsgBody();
		
		mFileMsgBody.setLocalUrl(mECFileMessageBody.getLocalUrl());
		mFileMsgBody.setRemoteUrl(mECFileMessageBody.getRemoteUrl());
		mFileMsgBody.setFileName(mECFileMessageBody.getFileName());
		mFileMsgBody.setFileExt(mECFileMessageBody.getFileExt());
		mFileMsgBody.setLength(mECFileMessageBody.getLength());
		
		chat.setFileMsgBody(mFileMsgBody);
		chat.setLawyer(lawyer);
		
		try {
			ChatInfoDao.getInstance(context).getOpr().create(chat);
			LogUtils.d("[handleMessageFile] insert a file msg chat id = "+ chat.get_id() +" file ("+ mFileMsgBody.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores image local, remote and thumbnail URLs for a lawyer chat, without a download or a
	 * broadcast. A SQLException is only printed.
	 */
	private void handleMessageImage(LawyerBean lawyer, ECMessage msg) {
		ChatInfoBean chat = new ChatInfoBean();
		
		//保存公用参数
		chat.setDirection(getDirection(msg.getDirection()));
		chat.setLogTime(System.currentTimeMillis());
		chat.setMsgTime(msg.getMsgTime());
		chat.setSessionId(msg.getSessionId());
		chat.setTo(msg.getTo());
		chat.setType(getType(msg.getType()));
		
		//保存不同的各种数据model
		ECImageMessageBody mECImageMessageBody = ((ECImageMessageBody) msg.getBody());
		
		ImageMsgBody mImageMsgBody = new ImageMsgBody();
		
		mImageMsgBody.setLocalUrl(mECImageMessageBody.getLocalUrl());
		mImageMsgBody.setRemoteUrl(mECImageMessageBody.getRemoteUrl());
		mImageMsgBody.setThumbnailUrl(mECImageMessageBody.getThumbnailFileUrl());
		
		chat.setImageMsgBody(mImageMsgBody);
		chat.setLawyer(lawyer);
		
		try {
			ChatInfoDao.getInstance(context).getOpr().create(chat);
			LogUtils.d("[handleMessageText] insert a image msg chat id = "+ chat.get_id() +" image ("+ mImageMsgBody.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the text and friend on the given IMessage, inserts it and returns the object the DAO
	 * gives back, which carries the row id.
	 */
	private IMessage handleMessageText(IMessage message, IFriend entity, ECMessage msg) {
		String txt = ((ECTextMessageBody) msg.getBody()).getMessage();
		message.setMsg(txt);
		message.setFriend(entity);
		message = IMessageDao.getInstance(context).insertMessage(message);
		LogUtils.d("[handleMessageText] insert a msg chat id = " + message.get_id() +" eccmsgid = " + msg.getMsgId()+"/"+msg.getId() );
		return message;
	}

	/**
	 * Maps SDK types onto IMessage constants, testing TXT, FILE, VOICE and IMAGE in turn; anything
	 * else becomes TYPE_UNKNOWN.
	 */
	public  int getType(Type type){

		return type.equals(Type.TXT) ? IMessage.TYPE_TEXT : (
				type.equals(Type.FILE) ? IMessage.TYPE_FILE :(
				type.equals(Type.VOICE) ? IMessage.TYPE_VOICE : (
				type.equals(Type.IMAGE) ? IMessage.TYPE_IMAGE : IMessage.TYPE_UNKNOWN
			)
		));
	}
	
	/**
	 * Maps SDK direction to IMessage constants with reference checks. Any other value, including
	 * null, yields 0. For example, RECEIVE gives DIRECTION_RECEIVE and null gives 0.
	 */
	public  int getDirection(Direction direction){
		
		return direction == Direction.DRAFT ? IMessage.DIRECTION_DRAFT : ( 
				direction == Direction.SEND ? IMessage.DIRECTION_SEND : ( 
				direction == Direction.RECEIVE ? IMessage.DIRECTION_RECEIVE : 0
			)
		);

	}
}
