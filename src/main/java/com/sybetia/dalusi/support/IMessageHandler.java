/*
 * Turns each incoming instant-messaging SDK message into a ChatInfoBean row linked to a
 * LawyerBean, stores it through ChatInfoDao, and broadcasts an intent so other components can
 * refresh. handleMessage picks one builder per message type. Each builder copies the direction,
 * times, session and recipient, converts the SDK body into the app's own body model, and creates
 * the row. A voice message with only a remote URL is downloaded to a cache file first, so its row
 * is saved later in the HTTP callback. The handler is a lazily created singleton that keeps the
 * first Context it was given.
 */
package com.sybetia.dalusi.support;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.melvivia.utility.FileUtil;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECMessage.Direction;
import com.yuntongxun.ecsdk.ECMessage.Type;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.sybetia.dalusi.db.dao.ChatInfoDao;
import com.sybetia.dalusi.model.ChatInfoBean;
import com.sybetia.dalusi.model.FileMsgBody;
import com.sybetia.dalusi.model.ImageMsgBody;
import com.sybetia.dalusi.model.LawyerBean;
import com.sybetia.dalusi.model.TextMsgBody;
import com.sybetia.dalusi.model.VoiceMsgBody;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.http.Header;

public class IMessageHandler {

	/**
	 * Intent action names used as broadcast keys; this class sends only ACTION_HANDLED_MSG, once
	 * per handleMessage call and once more after a deferred voice row is stored.
	 */
	public final static String ACTION_MSG_PENDING = "com.sybetia.dalusi.msg.pending";
	public final static String ACTION_MSG_STATE_UPDATED = "com.sybetia.dalusi.msg.update";
	public final static String ACTION_HANDLED_MSG = "com.sybetia.dalusi.msg.handled";
	public static final String ACTION_FRIEND_DATA_UPDATED = "com.sybetia.dalusi.friend.update";
	public static final String ACTION_GROUP_DATA_UPDATED = "com.sybetia.dalusi.group.update";
	public static final String ACTION_UNREAD_UPDATE = "com.sybetia.dalusi.unread.update";
	
	private static IMessageHandler mInstance;
	private Context context;
	
	public IMessageHandler(Context context){
		this.context = context;
	}
	
	/**
	 * Later calls return the instance built on the first call and ignore their own context
	 * argument.
	 */
	public static IMessageHandler getInstance(Context context){
		if(mInstance == null){
			mInstance = new IMessageHandler(context);
		}
		return mInstance;
	}
	
	/**
	 * The lock covers dispatch and the synchronous database insert, but not the voice download
	 * callback, which runs after this method has returned.
	 */
	public synchronized void handleMessage(LawyerBean lawyer,ECMessage msg){

		// 1.message type
		Type type = msg.getType();
		
		if (type == Type.TXT) {
			// handle text message
			LogUtils.d("[handleMessage] (textMessageBody) msgTime = "
					+ msg.getMsgTime()
					+ "]");
			handleMessageText(lawyer,msg);
		} else if (type == Type.FILE) {
			// handle chatting for file message
			handleMessageFile(lawyer,msg);
		} else if (type == Type.IMAGE) {

			// handle chatting for image message
			handleMessageImage(lawyer,msg);
		}else if(type == Type.VOICE){
			
			handleMessageVoice(lawyer,msg);
		}else {
			// Unsupported types are only logged; no row is created, yet the broadcast below still
			// goes out.
			Log.e("ECSDK_Demo", "Can't handle msgType="+type.name()+" , then ignore.");
		}
		// Sent for every call, including ignored types, failed inserts and voice messages whose
		// download is still pending.
		context.sendBroadcast(new Intent(ACTION_HANDLED_MSG));
	}
	
	/**
	 * 处理语音消息
	 */
	private void handleMessageVoice(LawyerBean lawyer, ECMessage msg) {
		ChatInfoBean chat = new ChatInfoBean();
		chat.setDirection(getDirection(msg.getDirection()));
		chat.setLogTime(System.currentTimeMillis());
		chat.setMsgTime(msg.getMsgTime());
		chat.setSessionId(msg.getSessionId());
		chat.setTo(msg.getTo());
		// 1文件2语言3文本4图片
		chat.setType(getType(msg.getType()));
		// 构造声音消息体
		ECVoiceMessageBody mECVoiceMessageBody = (ECVoiceMessageBody) msg.getBody();
		VoiceMsgBody mVoiceMsgBody = new VoiceMsgBody();
		// The local file is preferred; the remote URL is used only when no local path exists, and
		// when both are null nothing is stored.
		String localFileUrl = mECVoiceMessageBody.getLocalUrl();
		String remoteFileUrl = mECVoiceMessageBody.getRemoteUrl();
		mVoiceMsgBody.setLocalUrl(mECVoiceMessageBody.getLocalUrl());
		mVoiceMsgBody.setFileName(mECVoiceMessageBody.getFileName());
		mVoiceMsgBody.setFileExt(mECVoiceMessageBody.getFileExt());
		mVoiceMsgBody.setRemoteUrl(mECVoiceMessageBody.getRemoteUrl());
		try {
			if(localFileUrl!=null){
				// The duration is read from the file as AMR; an IOException here jumps to the
				// catch below, so the row is never created.
				mVoiceMsgBody.setDuration(FileUtil.getAmrDuration(new File(localFileUrl)));
				chat.setVoiceMsgBody(mVoiceMsgBody);
				chat.setLawyer(lawyer);
				// 保存录音消息到数据库
				ChatInfoDao.getInstance(context).getOpr().create(chat);
				LogUtils.d("[handleMessageVoice] insert a voice msg chat id = " + chat.get_id()
						+ " voice ("+ mVoiceMsgBody.toString());
			}else if (remoteFileUrl!=null) {
				// 先缓存语音文件，成功后再保存到数据库
				IMBaseManager.getClient().post(remoteFileUrl, new FileAsyncHttpResponseHandler(FileUtil.getCacheFile(context, lawyer.getLawyerVoIPAccount())) {

					// Runs once the remote voice file has been written to the cache file that
					// FileUtil.getCacheFile builds from the lawyer's VoIP account. The local URL
					// is then replaced with the cached file's path before the row is saved.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File file) {
						try {
							mVoiceMsgBody.setDuration(FileUtil.getAmrDuration(file));
							mVoiceMsgBody.setLocalUrl(file.getAbsolutePath());
							chat.setVoiceMsgBody(mVoiceMsgBody);
							chat.setLawyer(lawyer);
							ChatInfoDao.getInstance(IMessageHandler.this.context).getOpr().create(chat);
							LogUtils.d("[handleMessageVoice] insert a voice msg chat id = " + chat.get_id()
									+ " voice ("+ mVoiceMsgBody.toString());
							// A second broadcast is needed here because the one in handleMessage
							// went out before this row existed.
							IMessageHandler.this.context.sendBroadcast(new Intent(ACTION_HANDLED_MSG));
						} catch (SQLException e) {
							e.printStackTrace();
						}catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
						// A failed download drops the message: no row is created and no extra
						// broadcast is sent.
						LogUtils.d("[handleMessageVoice] cache voice file failed! Ignore this msg .");
					}
				});
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理文件消息
	 */
	private void handleMessageFile(LawyerBean lawyer, ECMessage msg) {
		ChatInfoBean chat = new ChatInfoBean();
		chat.setDirection(getDirection(msg.getDirection()));
		chat.setLogTime(System.currentTimeMillis());
		chat.setMsgTime(msg.getMsgTime());
		chat.setSessionId(msg.getSessionId());
		chat.setTo(msg.getTo());
		// 1文件2语言3文本4图片
		chat.setType(getType(msg.getType()));
		// 构造文件消息
		ECFileMessageBody mECFileMessageBody = (ECFileMessageBody) msg.getBody();
		FileMsgBody mFileMsgBody = new FileMsgBody();
		mFileMsgBody.setLocalUrl(mECFileMessageBody.getLocalUrl());
		mFileMsgBody.setRemoteUrl(mECFileMessageBody.getRemoteUrl());
		mFileMsgBody.setFileName(mECFileMessageBody.getFileName());
		mFileMsgBody.setFileExt(mECFileMessageBody.getFileExt());
		// File messages are stored without downloading anything, so the stored local URL may be
		// whatever the SDK supplied, including null.
		mFileMsgBody.setLength(mECFileMessageBody.getLength());
		chat.setFileMsgBody(mFileMsgBody);
		chat.setLawyer(lawyer);
		// 保存文件消息到数据库
		try {
			ChatInfoDao.getInstance(context).getOpr().create(chat);
			LogUtils.d("[handleMessageFile] insert a file msg chat id = " + chat.get_id()
					+ " file ("+ mFileMsgBody.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理图片消息
	 */
	private void handleMessageImage(LawyerBean lawyer, ECMessage msg) {
		ChatInfoBean chat = new ChatInfoBean();
		chat.setDirection(getDirection(msg.getDirection()));
		chat.setLogTime(System.currentTimeMillis());
		chat.setMsgTime(msg.getMsgTime());
		chat.setSessionId(msg.getSessionId());
		chat.setTo(msg.getTo());
		// 1文件2语言3文本4图片
		chat.setType(getType(msg.getType()));
		// 构造图片消息体
		ECImageMessageBody mECImageMessageBody = (ECImageMessageBody) msg.getBody();
		ImageMsgBody mImageMsgBody = new ImageMsgBody();
		mImageMsgBody.setLocalUrl(mECImageMessageBody.getLocalUrl());
		mImageMsgBody.setRemoteUrl(mECImageMessageBody.getRemoteUrl());
		// The image's local, remote and thumbnail URLs are stored; no image data is fetched here.
		mImageMsgBody.setThumbnailUrl(mECImageMessageBody.getThumbnailFileUrl());
		chat.setImageMsgBody(mImageMsgBody);
		chat.setLawyer(lawyer);
		// 保存图片消息到数据库
		try {
			ChatInfoDao.getInstance(context).getOpr().create(chat);
			LogUtils.d("[handleMessageText] insert a image msg chat id = " + chat.get_id()
					+ " image ("+ mImageMsgBody.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理文本消息 
	 */
	private ChatInfoBean handleMessageText(LawyerBean fromLawyer, ECMessage msg) {
		ChatInfoBean chat = new ChatInfoBean();
		chat.setDirection(getDirection(msg.getDirection()));
		chat.setLogTime(System.currentTimeMillis());
		chat.setMsgTime(msg.getMsgTime());
		chat.setSessionId(msg.getSessionId());
		chat.setTo(msg.getTo());
		// 1文件2语言3文本4图片
		chat.setType(getType(msg.getType()));
		// 构造文本消息体
		ECTextMessageBody mECTextMessageBody = (ECTextMessageBody) msg.getBody();
		TextMsgBody mTextBody = new TextMsgBody();
		String txtMsg = mECTextMessageBody.getMessage();
		// Null or empty text leaves the body's message unset, but the row is still created.
		if (!TextUtils.isEmpty(txtMsg)) {
			mTextBody.setMessage(txtMsg);
		}
		chat.setTextMsgBody(mTextBody);
		chat.setLawyer(fromLawyer);
		// 保存文本消息到数据库
		try {
			ChatInfoDao.getInstance(context).getOpr().create(chat);
			LogUtils.d("[handleMessageText] insert a msg chat id = " + chat.get_id());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The bean is returned even when the insert failed; handleMessage does not use the return
		// value.
		return chat;
	}
	
	/**
	 * 将ECMessage.Type类型转换为int类型
	 */
	public int getType(ECMessage.Type type){
		// Checks the types in order: text, file, voice, image. For example, Type.VOICE fails the
		// first two checks and maps to TYPE_VOICE, and any other type falls through to
		// TYPE_UNKNOWN.
		return type.equals(Type.TXT)?ChatInfoBean.TYPE_TEXT:type.equals(Type.FILE)?ChatInfoBean.TYPE_FILE:type.equals(Type.VOICE)?ChatInfoBean.TYPE_VOICE:type.equals(Type.IMAGE)?ChatInfoBean.TYPE_IMAGE:ChatInfoBean.TYPE_UNKNOWN;
	}
	/**
	 * 将ECMessage.Direction类型转换为int类型 
	 */
	public int getDirection(ECMessage.Direction direction){
		// Identity comparison against the three SDK directions. Any other value, including null,
		// yields 0 rather than a named ChatInfoBean constant.
		return direction==Direction.DRAFT?ChatInfoBean.DIRECTION_DRAFT:direction==Direction.SEND?ChatInfoBean.DIRECTION_SEND:direction==Direction.RECEIVE?ChatInfoBean.DIRECTION_RECEIVE:0;
	}

}
