/*
 * Wraps the ECDevice chat and group managers in one lazily created instance that sends text,
 * order, image, file and voice messages, downloads attachments, handles live and offline incoming
 * messages, and creates, quits and deletes groups. Each outgoing message is built as a DRAFT
 * ECMessage, stored through IMessageHandlerExt.handleSendMessage, then passed to sendMessage with
 * this object as listener. onSendMessageComplete then updates the stored row by the message's
 * local id and broadcasts an update. File sends take two calls in order: prepareSendFile stores
 * and queues the message, then sendFile sends the queued entry whose id matches. Incoming messages
 * pass through solveNewMsgEvent, which creates missing friend and group rows, hands the message
 * on, and fetches lawyer details over HTTP when the friend has no id.
 */
package com.sybetia.dalusi.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.j256.ormlite.dao.ForeignCollection;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melvivia.utility.FileUtil;
import com.melvivia.utility.ImageUtil;
import com.melvivia.utility.NumberUtil;
import com.melvivia.utility.ToastUtil;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECMessageBody;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;
import com.yuntongxun.ecsdk.im.group.ECInviterMsg;
import com.yuntongxun.ecsdk.im.group.ECProposerMsg;
import com.sybetia.dalusi.db.dao.IFriendDao;
import com.sybetia.dalusi.db.dao.IGroupDao;
import com.sybetia.dalusi.db.dao.IMessageDao;
import com.sybetia.dalusi.db.dao.IUserDao;
import com.sybetia.dalusi.db.dao.UserDao;
import com.sybetia.dalusi.db.model.Dialogue;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IGroup;
import com.sybetia.dalusi.db.model.IMessage;
import com.sybetia.dalusi.db.model.IUser;
import com.sybetia.dalusi.entries.Constants;
import com.sybetia.dalusi.entries.UserConstants;
import com.sybetia.dalusi.gson.bean.PayOrder;
import com.sybetia.dalusi.model.LawyerBean;
import com.sybetia.dalusi.model.UserBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the send listener to every sendMessage call in this class and as the group-detail
 * listener in updateGroupData. Its OnChatReceiveListener methods route both live and offline
 * messages into solveNewMsgEvent.
 */
public class IMChatManager implements ECChatManager.OnSendMessageListener, OnChatReceiveListener,
		ECGroupManager.OnGetGroupDetailListener {

	private static String TAG = IMChatManager.class.getSimpleName();
	/**
	 * The single shared instance, created by getInstance.
	 */
	private static IMChatManager mInstance;

	private IMChatManager() {
	}

	/**
	 * Default shared preferences, cached on the first getSharp call. The field is static, so every
	 * caller shares it.
	 */
	private static SharedPreferences sharp;
	/**
	 * Reused across createGroup calls: built once, then retargeted with setFriend, so it holds
	 * only the latest friends and callback.
	 */
	private OnCreateGroupListenerExt mOnCreateGroupListenerExt;
	private RingtoneManager mRingtoneManager;

	/**
	 * DAO lookups, broadcasts and file helpers in this class use this application context.
	 * downloadFile is the exception: it uses its own Context for the dialog and the DAO.
	 */
	public Context getContext() {
		return Constants.getApplicationContext();
	}

	/**
	 * Creates the instance on the first call. The constructor is private, so this is the only way
	 * to obtain one.
	 */
	public static IMChatManager getInstance() {
		if (mInstance == null) {
			mInstance = new IMChatManager();
		}
		return mInstance;
	}

	private boolean msgSending = false;
	/**
	 * Holds file messages queued by prepareSendFile until sendFile sends them. Each prepare clears
	 * the list first, so at most one message waits at a time. Vector gives synchronized access to
	 * the list.
	 */
	private Vector<ECMessage> preparedToSendList = new Vector<ECMessage>();
	/**
	 * Last count reported by onOfflineMessageCount.
	 */
	private int mOfflineMessageCount;


	/**
	 * Sends a text message to the dialogue's VoIP account. If isConnected fails it returns
	 * silently. Otherwise the DRAFT message is stored through handleSendMessage before
	 * sendMessage, and onSendMessageComplete later updates that stored row by msg.getId().
	 */
	public void sendMsg(String msgTxt, Dialogue dialogue) {
		if (!isConnected()) {
			return;
		}
		// 获取到通讯管理类
		ECChatManager chatMgr = ECDevice.getECChatManager();

		ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
		msg.setMsgTime(System.currentTimeMillis());
		// 创建一个文本消息体，并添加到消息对象中
		ECTextMessageBody mBody = new ECTextMessageBody(msgTxt);
		msg.setBody(mBody);
		// 设置消息接收者
		msg.setTo(dialogue.getVoIPAccount());
		// Text, order and image messages use this fixed session id. File and voice messages use
		// the recipient account instead.
		msg.setSessionId("123");
		// DRAFT is the direction given to every outgoing message here; the stored state changes
		// only when onSendMessageComplete reports success or failure.
		msg.setDirection(ECMessage.Direction.DRAFT);
		// 调用SDK发送接口发送消息到服务器
		IMessageHandlerExt.getInstance(getContext()).handleSendMessage(dialogue, msg);
		chatMgr.sendMessage(msg, this);
	}

	/**
	 * Sends a payment notice. The visible text shows the formatted price, and the whole PayOrder
	 * travels as Gson JSON in the user data, so the receiver can rebuild the order.
	 */
	public void sendOrderMsg(PayOrder payOrder, Dialogue dialogue) {
		if (!isConnected()) {
			return;
		}
		// 获取到通讯管理类
		ECChatManager chatMgr = ECDevice.getECChatManager();

		ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
		msg.setMsgTime(System.currentTimeMillis());
		// 创建一个文本消息体，并添加到消息对象中
		ECTextMessageBody mBody = new ECTextMessageBody("已支付" + NumberUtil.formatNumber(payOrder.getPayOrderInfo().getPrice()) + "元");
		msg.setBody(mBody);
		// Writes the formatted price back into the order before serialising, so the JSON carries
		// the same rounded value the text shows. This changes the caller's PayOrder object.
		payOrder.getPayOrderInfo().setPrice(Double.parseDouble(NumberUtil.formatNumber(payOrder.getPayOrderInfo().getPrice())));
		String json = new Gson().toJson(payOrder);
		msg.setUserData(json);
		// 设置消息接收者
		msg.setTo(dialogue.getVoIPAccount());
		msg.setSessionId("123");
		msg.setDirection(ECMessage.Direction.DRAFT);
		// 调用SDK发送接口发送消息到服务器
		IMessageHandlerExt.getInstance(getContext()).handleSendMessage(dialogue, msg);
		chatMgr.sendMessage(msg, this);
	}

	/**
	 * @param url      图片地址
	 * @param dialogue 联系人
	 */
	public void sendImage(String url, Dialogue dialogue) {
		if (!isConnected()) {
			return;
		}
		ECChatManager chatMgr = ECDevice.getECChatManager();

		ECMessage msg = ECMessage.createECMessage(ECMessage.Type.IMAGE);
		msg.setMsgTime(System.currentTimeMillis());
		// 创建一个文件消息体，并添加到消息对象中.
		ECImageMessageBody mBody = new ECImageMessageBody(new File(url));
		// The thumbnail is a compressed copy named account_timestamp.jpg. If compressImage cannot
		// find the source, the exception is only printed and the image is still sent without a
		// thumbnail URL.
		try {
			mBody.setThumbnailFileUrl(ImageUtil.compressImage(getContext(), url,
					dialogue.getVoIPAccount() + "_" + System.currentTimeMillis() + ".jpg", 10));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		msg.setBody(mBody);
		// 设置消息接收者
		msg.setTo(dialogue.getVoIPAccount());
		msg.setSessionId("123");
		msg.setDirection(ECMessage.Direction.DRAFT);
		// 调用SDK发送接口发送消息到服务器
		IMessageHandlerExt.getInstance(getContext()).handleSendMessage(dialogue, msg);
		chatMgr.sendMessage(msg, this);

	}

	/**
	 * 下载文件
	 */
	public void downloadFile(final Context mContext, String fileName, String sourcePath,
	                         final ProgressBar mProgressBar, final IMessage data) {
		if (!isConnected()) {
			return;
		}
		// The target is a cache file named by fileName. A FILE message carrying the local and
		// remote URLs is built only so downloadMediaMessage knows where to fetch from and where to
		// write.
		final File file = FileUtil.getCacheFile(fileName, mContext);
		ECMessage ecMessage = ECMessage.createECMessage(ECMessage.Type.FILE);
		ECFileMessageBody fileMessageBody = new ECFileMessageBody();
		fileMessageBody.setLocalUrl(file.getAbsolutePath());
		fileMessageBody.setRemoteUrl(sourcePath);
		ecMessage.setBody(fileMessageBody);
		ECChatManager ecChatManager = ECDevice.getECChatManager();
		ecChatManager.downloadMediaMessage(ecMessage, new ECChatManager.OnDownloadMessageListener() {
			/**
			 * 此接口回调下载附件结果以及下载到sd卡中的路径
			 * @param ecError 文件下载的状态，当errCode=200的时候为文件下载成功
			 * @param message 发送消息类型为图片或文件类型的时候，此值为下载文件
			 */
			@Override
			public void onDownloadMessageComplete(ECError ecError,
			                                      ECMessage message) {
				// Error code 200 means success. The IMessage row gets the local path and the
				// downloaded length, a toast shows the path, and a dialog offers to open the file
				// through FileUtil.viewFile.
				if (ecError.errorCode == 200) {
					// 下载成功
					data.setLocalUrl(file.getAbsolutePath());
					data.setLength(file.length());
					IMessageDao.getInstance(mContext).update(data);

					ToastUtil.showMessage("文件保存在:" + file.getAbsolutePath());
					AlertDialog dialog =
							new AlertDialog.Builder(mContext).setMessage("要打开文件吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									boolean flag = FileUtil.viewFile(mContext, file);
									if (!flag) {
										ToastUtil.showMessage("无法打开此文件!");
									}
								}
							}).setNegativeButton("取消", null).create();
					dialog.show();
					// The bar is reset to 0 of 100 on both success and failure, so it reads as
					// idle once the download ends.
					if (mProgressBar != null) {
						mProgressBar.setMax(100);
						mProgressBar.setProgress(0);
					}

				} else if (mProgressBar != null) {
					mProgressBar.setMax(100);
					mProgressBar.setProgress(0);
					// 下载失败
				}
			}

			/**
			 * 当当前为文件下载时，报告相关的进度
			 * @param fileName 文件名
			 * @param count    文件总大小
			 * @param i        已下载大小
			 */
			@Override
			public void onProgress(String fileName, int count, int i) {
				if (mProgressBar != null) {
					// Max is the total size and progress is the bytes so far; a 2000-byte file
					// that is half downloaded shows 1000 of 2000.
					mProgressBar.setMax(count);
					mProgressBar.setProgress(i);
				}
			}
		});
	}

	public boolean isConnected() {
		IMBaseManager.getInstance().getState();
		// Counts as connected only when both the chat and group managers exist. Otherwise it asks
		// IMBaseManager to reinitialise the SDK and returns false, and callers drop the current
		// operation instead of retrying.
		if (ECDevice.getECChatManager() != null && ECDevice.getECGroupManager() != null) {
			return true;
		} else {
			LogUtils.d("失去与服务器的连接，尝试重新登录...");
			IMBaseManager.getInstance().initECDevice();
			return false;
		}
	}

	/**
	 * First step of a file send. It builds a DRAFT FILE message from a local path, stores it
	 * through handleSendMessage and queues it for sendFile. A missing file only shows a toast and
	 * nothing is queued. Any exception is logged and swallowed.
	 */
	public void prepareSendFile(String path, Dialogue dialogue) {
		if (!isConnected()) {
			return;
		}

		try {
			ECMessage msg = ECMessage.createECMessage(ECMessage.Type.FILE);
			// 发送时间
			msg.setMsgTime(System.currentTimeMillis());
			// 设置消息接收者
			msg.setTo(dialogue.getVoIPAccount());
			// 设置消息内部的sessionId
			msg.setSessionId(dialogue.getVoIPAccount());
			msg.setDirection(ECMessage.Direction.DRAFT);
			// 创建一个文件消息体，并添加到消息对象中
			ECFileMessageBody msgBody = new ECFileMessageBody();
			// sdcard上的路径
			File file = new File(path);
			if (!file.exists()) {
				ToastUtil.showMessage("文件不存在");
			} else {
				msgBody.setFileName(file.getName());
				msgBody.setLocalUrl(file.getAbsolutePath());
				msgBody.setLength(file.length());
				msg.setBody(msgBody);
				IMessageHandlerExt.getInstance(getContext()).handleSendMessage(dialogue, msg);
				// Clearing before adding keeps only the newest prepared file, so preparing a
				// second file before sendFile drops the first from the queue.
				preparedToSendList.clear();
				preparedToSendList.add(msg);
			}
		} catch (Exception e) {
			Log.e("ECSDK_Demo", "send message fail , e=" + e.getMessage());
		}
	}

	/**
	 * Variant for a stored IMessage. The ECMessage takes the row's id and time, so the id match in
	 * sendFile and the update in onSendMessageComplete both point back to the same database
	 * record.
	 */
	public void prepareSendFile(IMessage message, Dialogue dialogue) {
		if (!isConnected()) {
			return;
		}

		try {
			ECMessage msg = ECMessage.createECMessage(ECMessage.Type.FILE);
			msg.setId(message.get_id());
			// 发送时间
			msg.setMsgTime(message.getMsgTime());
			// 设置消息接收者
			msg.setTo(dialogue.getVoIPAccount());
			// 设置消息内部的sessionId
			msg.setSessionId(dialogue.getVoIPAccount());
			msg.setDirection(ECMessage.Direction.DRAFT);
			// 创建一个文件消息体，并添加到消息对象中
			ECFileMessageBody msgBody = new ECFileMessageBody();
			// sdcard上的路径
			File file = new File(message.getLocalUrl());
			if (!file.exists()) {
				ToastUtil.showMessage("文件不存在");
			} else {
				msgBody.setFileName(message.getFileName());
				msgBody.setLocalUrl(message.getLocalUrl());
				msgBody.setLength(message.getLength());
				msg.setBody(msgBody);
				IMessageHandlerExt.getInstance(getContext()).handleSendMessage(dialogue, msg);
				preparedToSendList.clear();
				preparedToSendList.add(msg);
			}
		} catch (Exception e) {
			Log.e("ECSDK_Demo", "send message fail , e=" + e.getMessage());
		}
	}

	/**
	 * Set by sendFile. onSendMessageComplete forwards results to it and then clears it, and
	 * onProgress forwards progress to it while it is set.
	 */
	private OnSendFileListener mOnSendFileListener;

	public interface OnSendFileListener {
		void onSuccess(ECError ecError, ECMessage msg);
		void onFailed(ECError ecError, ECMessage msg);
		void onProgress(long totalSize, long bytesWritten);
	}

	/**
	 * Second step of a file send. It stores the listener, then sends each queued message whose SDK
	 * id equals the IMessage's database id. If none matches, nothing is sent.
	 */
	public synchronized void sendFile(IMessage message, OnSendFileListener onSendFileListener) {
		if (!isConnected()) {
			return;
		}
		mOnSendFileListener = onSendFileListener;
		// 获取到通讯管理类
		ECChatManager manager = ECDevice.getECChatManager();
		for (ECMessage msg : preparedToSendList) {
			if (msg.getId() == message.get_id()) {
				manager.sendMessage(msg, this);
			}
		}
	}

	/**
	 * Starts SDK voice recording into a new VOICE message addressed to the lawyer account. The
	 * file is named account_timestamp and written in the image directory. The caller keeps the
	 * returned message for stopRecordingAndSend; the method returns null when not connected.
	 */
	public ECMessage startRecording(String lawyerVoIPAccount, ECChatManager.OnRecordTimeoutListener listener) {
		if (!isConnected()) {
			return null;
		}
		ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
		message.setForm("$Alice的账号");
		message.setMsgTime(System.currentTimeMillis());
		//发送消息
		message.setTo(lawyerVoIPAccount);
		message.setSessionId(lawyerVoIPAccount);
		message.setDirection(ECMessage.Direction.DRAFT);
		ECVoiceMessageBody messageBody =
				new ECVoiceMessageBody(
						new File(
								ImageUtil.getImageDir(getContext()) + "/" + lawyerVoIPAccount + "_" + System.currentTimeMillis()),
						0);
		message.setBody(messageBody);
		// 获取到通讯管理类
		ECChatManager manager = ECDevice.getECChatManager();
		manager.startVoiceRecording(message, listener);
		return message;
	}

	/**
	 * Stops recording. Once the SDK reports completion, the message is stored and sent like a text
	 * message, but only if validateVoiceMessage finds a positive AMR duration. An empty recording
	 * shows a microphone-permission toast instead.
	 */
	public void stopRecordingAndSend(final Dialogue dialogue, final ECMessage message) {
		if (!isConnected()) {
			return;
		}
		// 获取到通讯管理类
		final ECChatManager manager = ECDevice.getECChatManager();
		manager.stopVoiceRecording(new ECChatManager.OnStopVoiceRecordingListener() {
			@Override
			public void onRecordingComplete() {
				LogUtils.d("[stopRecordingAndSend]");
				if (message != null) {
					if (!validateVoiceMessage(message)) {
						ToastUtil.showMessage("请检查话筒权限是否已打开");
					} else {
						IMessageHandlerExt.getInstance(getContext()).handleSendMessage(dialogue, message);
						manager.sendMessage(message, IMChatManager.this);
					}
				} else {
					LogUtils.e("stopRecordingAndSend failed! message == null!");
				}
			}
		});
	}

	/**
	 * 验证录音文件是否有效（话筒是否可用）
	 * @param message ECMessage
	 * @return boolean
	 */
	private boolean validateVoiceMessage(ECMessage message) {
		ECMessageBody body = message.getBody();
		if (body instanceof ECVoiceMessageBody) {
			ECVoiceMessageBody voiceBody = (ECVoiceMessageBody) body;
			String filePath = voiceBody.getLocalUrl();
			try {
				// A zero duration, an unreadable file or a non-voice body all end in false.
				if (FileUtil.getAmrDuration(new File(filePath)) > 0) {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Stops recording with no completion listener, so the recorded message is neither validated
	 * nor sent.
	 */
	public void stopRecording() {
		if (!isConnected()) {
			return;
		}
		// 获取到通讯管理类
		ECChatManager manager = ECDevice.getECChatManager();
		manager.stopVoiceRecording(null);
	}

	@Override
	public void onSendMessageComplete(ECError ecError, ECMessage msg) {
		LogUtils.d("onSendMessageComplete : msgId = " + msg.getId() + "/"
				+ msg.getMsgId() + ecError.errorMsg + "error : "
				+ ecError.errorCode + " msgTime = " + msg.getMsgTime());
		long _id = msg.getId();

		// On 200 the stored state is updated from the returned message; on any other code the row
		// is marked failed. In both cases the file listener is notified and then cleared.
		if (ecError.errorCode == 200) {
			IMessageDao.getInstance(getContext()).updateMessageState(_id, msg);
			if (mOnSendFileListener != null) {
				mOnSendFileListener.onSuccess(ecError, msg);
			}
		} else {
			IMessageDao.getInstance(getContext()).updateMessageState(_id,
					false);
			if (mOnSendFileListener != null) {
				mOnSendFileListener.onFailed(ecError, msg);
			}
		}
		mOnSendFileListener = null;
		// The broadcast carries the local _Id, so receivers can refresh just that message.
		Intent it = new Intent("com.sybetia.dalusi.msg.update");
		it.putExtra("_Id", _id);
		getContext().sendBroadcast(it);

	}

	/**
	 * Generic SDK completion hook that only logs.
	 */
	public void onComplete(ECError ecError) {
		LogUtils.d("[onComplete] ecError " + ecError);
	}

	@Override
	public void onProgress(String fileName, int totalSize, int bytesWritten) {
		// 报告当前文件的发送进度
		LogUtils.d("[onProgress] " + fileName + " : " + totalSize + "/"
				+ bytesWritten);
		if (mOnSendFileListener != null) {
			mOnSendFileListener.onProgress(totalSize, bytesWritten);
		}
	}

	@Override
	public void OnReceivedMessage(ECMessage msg) {
		LogUtils.d("[OnReceivedMessage]");
		// Null messages are logged and dropped; all others go through the shared receive path.
		if (msg == null) {
			LogUtils.d("New Msg = null!");
			return;
		}
		solveNewMsgEvent(msg);
	}

	@Override
	public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice) {
		LogUtils.d("[OnReceiveGroupNoticeMessage]  = " + notice.getDateCreated());
		if (notice == null) {
			return;
		}
		// Only invitations change local state. The invited group is saved under the current user
		// with the SDK group id as its account, then a friend-list update is broadcast.
		if (notice.getType() == ECGroupNoticeMessage.ECGroupMessageType.PROPOSE) {
			//申请结果回调
			ECProposerMsg msg = (ECProposerMsg) notice;
		} else if (notice.getType() == ECGroupNoticeMessage.ECGroupMessageType.INVITE) {//收到邀请
			ECInviterMsg inviteMsg = (ECInviterMsg) notice;
			IGroupDao dao = IGroupDao.getInstance(getContext());
			IGroup group = new IGroup();
			group.setGroupName(inviteMsg.getGroupName());
			group.setUser(IUserDao.getInstance(getContext()).getCurrentUser());
			group.setGroupVoIPAccount(inviteMsg.getGroupId());
			dao.createNewGroup(group);
			sendBroadcast("com.sybetia.dalusi.friend.update");
		}
	}

	@Override
	public void onOfflineMessageCount(int count) {
		LogUtils.d("[onOfflineMessageCount]  = " + count + "]");
		// Stores the count the SDK reports ahead of delivering offline messages.
		mOfflineMessageCount = count;
	}

	@Override
	public int onGetOfflineMessage() {
		LogUtils.d("[onGetOfflineMessage] ECDevice.SYNC_OFFLINE_MSG_ALL  = -1]");
		// Returns -1, which the log line ties to ECDevice.SYNC_OFFLINE_MSG_ALL, so the SDK
		// delivers every offline message.
		return -1;
	}

	@Override
	public void onReceiveOfflineMessage(List<ECMessage> list) {
		LogUtils.d("[onReceiveOfflineMessage] list size = " + list.size());
		// Offline messages follow the same path as live ones, one at a time and in list order.
		for (ECMessage msg : list) {
			solveNewMsgEvent(msg);
		}
	}

	/**
	 * Synchronized, so live and offline deliveries through this method run one at a time and
	 * cannot both create the same friend or group. It ensures a friend row exists for the sender,
	 * named by its account until real data arrives. For group messages it also ensures a group
	 * row, then hands the message to IMessageHandlerExt.
	 */
	private synchronized void solveNewMsgEvent(ECMessage msg) {
		//判断是否存在对话，不存在先创建对话（联系人、群组）
		String friendAccount = msg.getForm();
		IUser user = IUserDao.getInstance(getContext()).getCurrentUser();
		//先更新联系人
		IMessageDao messageDao = IMessageDao.getInstance(getContext());
		IFriendDao friendDao = IFriendDao.getInstance(getContext());
		IFriend friend = friendDao.isFriendExist(friendAccount);
		if (friend == null) {
			friend = new IFriend();
			friend.setFriendVoIPAccount(friendAccount);
			friend.setFriendName(friendAccount);
			friend.setUser(user);
			friend = friendDao.createNewFriend(friend);
			LogUtils.d("[OnReceivedMessage] add friend =" + friend.toString());
		}
		// For group messages the recipient is the group account, so the group is keyed by
		// msg.getTo() while the sender remains the friend.
		if (messageDao.isGroupMessage(msg)) {
			String groupAccount = msg.getTo();
			//再更新群组
			IGroupDao groupDao = IGroupDao.getInstance(getContext());
			IGroup group = groupDao.isGroupExist(groupAccount);
			if (group == null) {
				group = new IGroup();
				group.setGroupVoIPAccount(groupAccount);
				group.setUser(user);
				// Temporary name made from the current millis plus 临时会话. updateGroupData replaces
				// it with the server name when onGetGroupDetailComplete runs.
				group.setGroupName(System.currentTimeMillis() + "临时会话");
				group = groupDao.createNewGroup(group);
			}
			updateGroupData(groupAccount);
			IMessageHandlerExt.getInstance(getContext()).handleReceiveMessage(group, friend, msg);
		} else {
			IMessageHandlerExt.getInstance(getContext()).handleReceiveMessage(friend, msg);
		}
		//用户id为空，则向服务器请求该用户信息
		if (friend != null && friend.getFriendId() == null) {
			requestUserData(friend);
		}
	}

	private void updateGroupData(String groupAccount) {
		ECGroupManager groupManager = ECDevice.getECGroupManager();
		// Asynchronous; the result arrives in onGetGroupDetailComplete on this same instance.
		groupManager.getGroupDetail(groupAccount, this);
	}

	@Override
	public void onReceiveOfflineMessageCompletion() {
		LogUtils.d("");
	}

	/**
	 * Required by the receive interface and left empty, like the two callbacks after it.
	 */
	@Override
	public void onServicePersonVersion(int i) {

	}

	@Override
	public void onReceiveDeskMessage(ECMessage ecMessage) {

	}

	@Override
	public void onSoftVersion(String s, int i) {

	}

	private void sendBroadcast(String action, Parcelable data) {
		getContext().sendBroadcast(createBroadCastIntent(action, data));
	}

	private void sendBroadcast(String action) {
		getContext().sendBroadcast(createBroadCastIntent(action, null));
	}

	private void notifyFriendDataUpdate() {
		getContext().sendBroadcast(
				createBroadCastIntent("com.sybetia.dalusi.friend.update", null));
	}

	/**
	 * Every broadcast carries the msg_entry_key extra, which is null when no data is passed.
	 */
	private Intent createBroadCastIntent(String action, Parcelable data) {
		Intent mIntent = new Intent();
		mIntent.putExtra("msg_entry_key", data);
		mIntent.setAction(action);
		return mIntent;
	}

	public SharedPreferences getSharp() {
		if (sharp == null) {
			sharp = PreferenceManager.getDefaultSharedPreferences(getContext());
		}
		return sharp;
	}

	/**
	 * Looks up a lawyer through the DAO behind the current user's lawyer collection; the query
	 * filters only on lawyerVoIPAccount. It returns null when no user is logged in, no row matches
	 * or the query throws.
	 */
	private LawyerBean getLocalExistLawyerByVOIPAccount(String lawyerVOIPAccount) {
		LawyerBean existLawyer = null;
		UserBean user = UserDao.getInstance(getContext()).getCurrentUser();
		if (user == null) {
			LogUtils.e("[requestUserData] current loggin user not found!!!");
		} else {
			ForeignCollection<LawyerBean> lawyers = user.getLawyers();
			try {
				existLawyer = lawyers.getDao()
						                .queryBuilder()
						                .where()
						                .eq("lawyerVoIPAccount", lawyerVOIPAccount)
						                .queryForFirst();
				if (existLawyer != null) {
					return existLawyer;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return existLawyer;
	}

	private IFriend getLocalExistFriendByVOIPAccount(String friendVOIPAccount) {
		return IFriendDao.getInstance(getContext()).isFriendExist(friendVOIPAccount);
	}

	public interface RequestCallBack {
		void onSuccess(IFriend friend);
		void onFailed();
	}

	public void requestUserData(IFriend friend) {
		// Form without a callback; only the database and the broadcast reflect the result.
		requestUserData(friend, null);
	}

	/**
	 * Fetches lawyer details for the friend's VoIP account over HTTP. Status 2 or 3 means failure,
	 * and any other value is read as success. A network failure is only logged and never reaches
	 * the callback.
	 */
	public void requestUserData(final IFriend friend, final RequestCallBack callback) {
		final String account = friend.getFriendVoIPAccount();
		LogUtils.d("account = " + account);
		RequestParams params = new RequestParams();
		params.add("cloopenVoipAccount", account);
		LogUtils.d(params.toString());
		IMBaseManager.getClient().get("https://203.0.113.10/Dlaws/api/U_GetLawyerChatAccountInfo?", params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LogUtils.d(responseString == null ? "[requestUserData] failed!" : responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject result = new JSONObject(responseString);
					int err = result.getInt("Status");
					switch (err) {
						case 2://请求失败
							LogUtils.e("[requestUserData] failed! err = 请求失败(未能成功获取律师相关信息，屏蔽此次更新信息)");
							if (callback != null) {
								callback.onFailed();
							}
							break;
						case 3://未登录
							LogUtils.e("[requestUserData] failed! err = 未登录");
							if (callback != null) {
								callback.onFailed();
							}
							break;
						default:
							// On success the passed friend object is filled in first. Then either
							// it is saved as a new non-desk row owned by the current user, or the
							// existing row with the same account gets the new name, avatar and
							// phone. The callback receives whichever object was saved.
							String lawyerId = result.getString("LawyerId");
							String lawyerName = result.getString("LawyerName");
							String lawyerHeadPhotoUrl = result.getString("LawyerHeadPhotoUrl");
							String lawyerPhone = result.getString("LawyerPhone");
							boolean hasDoingBussiness = result.getBoolean("HasDoingBussiness");
							friend.setFriendId(lawyerId);
							friend.setFriendAvatarUrl(lawyerHeadPhotoUrl);
							friend.setFriendName(lawyerName);
							friend.setFriendPhoneNo(lawyerPhone);
							friend.setIsPending(hasDoingBussiness);
							// The unread count is recomputed from the stored messages for this
							// friend.
							friend.setUnreadNum(IMessageDao.getInstance(getContext()).getFriendUnreadNum(friend));
							//更新
							IFriendDao dao = IFriendDao.getInstance(getContext());
							IFriend existFriend = dao.isFriendExist(friend.getFriendVoIPAccount());
							if (existFriend == null) {
								friend.setIsDesk(false);
								friend.setUser(IUserDao.getInstance(getContext()).getCurrentUser());
								dao.createNewFriend(friend);
								LogUtils.d("[requestUserData] Update friend data , create new one ");
								if (callback != null) {
									callback.onSuccess(friend);
								}
							} else {
								existFriend.setFriendAvatarUrl(lawyerHeadPhotoUrl);
								existFriend.setFriendName(lawyerName);
								existFriend.setFriendPhoneNo(lawyerPhone);
								dao.update(existFriend);
								LogUtils.d("[requestUserData] Update friend data , update exist one ");
								if (callback != null) {
									callback.onSuccess(existFriend);
								}
							}
							// The passed friend object is also written through update. The
							// friend-update broadcast comes last, so list views reload after both
							// writes.
							int num = IFriendDao.getInstance(getContext()).update(friend);
							LogUtils.d("[requestUserData] Update friend data , num = " + num);
							notifyFriendDataUpdate();
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected interface OnUpdatedLawyerInfoListener {
		void onUpdatedLawyerInfo(LawyerBean lawyer, ECMessage msg);
	}

	/**
	 * Uses the same endpoint as requestUserData, but keyed by the message sender. The result is
	 * stored as a LawyerBean in the current user's lawyer collection. An empty LawyerId or a
	 * missing user stops before the listener is called.
	 */
	private void requestLawyerInfo(final ECMessage msg, final OnUpdatedLawyerInfoListener updateListener) {
		final String lawyerAccount = msg.getForm();
		LogUtils.d("LawyerAccount = " + lawyerAccount);
		RequestParams params = new RequestParams();
		params.add("cloopenVoipAccount", lawyerAccount);
		IMBaseManager.getClient().get("https://203.0.113.10/Dlaws/api/U_GetLawyerChatAccountInfo?", params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LogUtils.d(responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject result = new JSONObject(responseString);
					int err = result.getInt("Status");
					switch (err) {
						case 2://请求失败
							LogUtils.e("[requestUserData] failed! err = 请求失败(未能成功获取律师相关信息，屏蔽此次接收消息)");
							break;
						case 3://未登录
							LogUtils.e("[requestUserData] failed! err = 未登录");
							break;
						default:
							String lawyerId = result.getString("LawyerId");
							String lawyerName = result.getString("LawyerName");
							String lawyerHeadPhotoUrl = result.getString("LawyerHeadPhotoUrl");
							if (TextUtils.isEmpty(lawyerId)) {
								LogUtils.e("[requestUserData] lawyerId can not be null!!!!");
							} else {
								UserBean user = UserDao.getInstance(getContext()).getCurrentUser();
								if (user == null) {
									LogUtils.e("[requestUserData] current loggin user not found!!!");
								} else {
									ForeignCollection<LawyerBean> lawyers = user.getLawyers();
									// Existing lawyers are matched by lawyerId, not by VoIP
									// account.
									LawyerBean existLawyer =
											lawyers.getDao().queryBuilder().where().eq("lawyerId", lawyerId).queryForFirst();
									LawyerBean lawyer;
									if (existLawyer == null) {
										lawyer = new LawyerBean();
										lawyer.setLawyerVoIPAccount(lawyerAccount);
										lawyer.setLawyerId(lawyerId);
										lawyer.setLawyerName(lawyerName);
										lawyer.setLawyerAvatarUrl(lawyerHeadPhotoUrl);
										lawyer.setUser(user);
										// When add succeeds, lawyer is replaced by the current
										// element of a fresh iterator over the collection. When it
										// fails, the unsaved object is passed on.
										if (lawyers.add(lawyer)) {
											lawyer = lawyers.getWrappedIterable().closeableIterator().current();
											LogUtils.d("[requestUserData] add new Lawyer ,lawyerId = " + lawyerId );
										} else {
											LogUtils.d("[requestUserData] add new Lawyer failed! lawyerId = " + lawyerId);
										}
									} else {
										lawyer = existLawyer;
									}
									if (updateListener != null) {
										updateListener.onUpdatedLawyerInfo(lawyer, msg);
									}
								}
							}
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onGetGroupDetailComplete(ECError ecError, ECGroup ecGroup) {
		LogUtils.d("[onGetGroupDetailComplete]");
		IGroupDao dao = IGroupDao.getInstance(getContext());
		// Copies the server name onto the stored group with the same id and broadcasts a group
		// update. A null DAO, a null ecGroup or an unknown id leaves everything unchanged.
		IGroup group = dao == null || ecGroup == null ? null : dao.getGroup(ecGroup.getGroupId());
		if (group != null) {
			group.setGroupName(ecGroup.getName());
			dao.update(group);
			sendBroadcast("com.sybetia.dalusi.group.update");
		}
	}

	/**
	 * Creates a temporary private SDK group named after the current user and the first friend;
	 * user A with friend B gives A、B. friends must hold at least one element. If the group manager
	 * is missing, nothing happens and the callback never fires.
	 */
	public void createGroup(GroupCallback callback, IFriend... friends) {
		ECGroup group = new ECGroup();
		String prefix = UserConstants.getUserName() + "、";
		group.setName(prefix + friends[0].getFriendName());
		group.setDeclare("临时客服讨论组");
		group.setScope(ECGroup.Scope.TEMP); // 默认为企业权限，如需第三方权限请使用ECGroup.Scope.THRIPARTY
		group.setPermission(
				ECGroup.Permission.PRIVATE); // permission 添加好友的验证权限,参考ECGroup.Permission.XXX
		// 获取到通讯管理类
		ECGroupManager groupManager = ECDevice.getECGroupManager();
		// 异步操作
		if (groupManager != null) {
			// Builds the shared listener on first use, or points it at this call's friends and
			// callback, before createGroup. The listener's state therefore matches this request
			// when the result arrives.
			synchronized (friends) {
				if (mOnCreateGroupListenerExt == null) {
					mOnCreateGroupListenerExt = new OnCreateGroupListenerExt(friends, groupManager, callback);
				} else {
					mOnCreateGroupListenerExt.setFriend(friends, callback);
				}

				groupManager.createGroup(group, mOnCreateGroupListenerExt);
			}
		}
	}

	/**
	 * Handles both the creation result and the invite result for createGroup. Its group field
	 * keeps the last group created.
	 */
	private class OnCreateGroupListenerExt implements ECGroupManager.OnCreateGroupListener, ECGroupManager.OnInviteJoinGroupListener {

		private IFriend[] friends;

		private ECGroupManager groupManager;

		private GroupCallback callback;

		private IGroup group;

		public IFriend[] getFriends() {
			return friends;
		}

		public void setFriend(IFriend[] friends, GroupCallback callback) {
			this.friends = friends;
			this.callback = callback;
		}

		public OnCreateGroupListenerExt(IFriend[] friends, ECGroupManager groupManager, GroupCallback callback) {
			this.friends = friends;
			this.groupManager = groupManager;
			this.callback = callback;
		}

		@Override
		public void onCreateGroupComplete(ECError ecError, ECGroup ecGroup) {
			// On success the group is saved locally unless a row with the same account exists.
			// Every friend is then invited, and the callback, if set, gets the group followed by a
			// text message listing the invitees.
			if (ecError.errorCode == 200) {
				group = new IGroup();
				group.setGroupName(ecGroup.getName());
				group.setGroupVoIPAccount(ecGroup.getGroupId());
				group.setUser(IUserDao.getInstance(getContext()).getCurrentUser());
				IGroupDao dao = IGroupDao.getInstance(getContext());
				if (dao.isGroupExist(group.getGroupVoIPAccount()) == null) {
					dao.createNewGroup(group);
					LogUtils.e("[onCreateGroupComplete] Success create new Group "
							+ group.toString());
					notifyFriendDataUpdate();
				} else {
					LogUtils.e("[onCreateGroupComplete] Already has indicated group "
							+ group.toString());
				}
				//发送邀请加入群组
				String[] accounts = new String[friends.length];
				String[] name = new String[friends.length];
				for (int i = 0; i < friends.length; ++i) {
					// A friend with no name is shown by its VoIP account instead.
					name[i] = friends[i].getFriendName() == null ? friends[i].getFriendVoIPAccount() : friends[i].getFriendName();
					accounts[i] = friends[i].getFriendVoIPAccount();
				}
				groupManager.inviteJoinGroup(group.getVoIPAccount(),
						UserConstants.getUserName() + "邀请您进入客服讨论组",
						accounts, 1, this);
				if (callback != null) {
					callback.onSuccess(group);
					//发送信息
					StringBuilder sb = new StringBuilder();
					sb.append(UserConstants.getUserName() + "创建客服讨论组");
					// With invitees B and C the text is the user name plus 创建客服讨论组, a line break,
					// then 邀请B、C、加入客服讨论组, since every name is followed by 、.
					sb.append("\r\n邀请");
					for (String n : name) {
						sb.append(n);
						sb.append("、");
					}
					sb.append("加入客服讨论组");
					// The IGroup is passed as the Dialogue, so the group's VoIP account becomes
					// the recipient of the announcement.
					sendMsg(sb.toString(), group);
					// Cleared so a repeated completion does not call it again; setFriend installs
					// the callback for the next request.
					callback = null;
				}
			} else {
				LogUtils.e("ECSDK_Demo , create group fail , errorCode="
						+ ecError.errorCode);
			}
		}

		@Override
		public void onInviteJoinGroupComplete(ECError error, String groupId,
		                                      String[] members) {
			// 邀请加群结果通知
			if (error.errorCode == 200) {
				LogUtils.d("[onInviteJoinGroupComplete] members = " + members);
			} else {
				LogUtils.e("ECSDK_Demo , invite join group fail , errorCode="
						+ error.errorCode);
			}
		}

		public void onComplete(ECError ecError) {

		}

	}

	public interface GroupCallback {
		void onSuccess(IGroup group);
	}

	public void abandonGroup(final IGroup group) {
		group.getGroupVoIPAccount();
		// 获取到通讯管理类
		ECGroupManager groupManager = ECDevice.getECGroupManager();
		// Deletes the group on the server by its VoIP account. The local row is removed only when
		// the SDK returns 200, and removeGroup returning -1 is logged as a failed removal.
		groupManager.deleteGroup(group.getVoIPAccount(), new ECGroupManager.OnDeleteGroupListener() {
			@Override
			public void onDeleteGroupComplete(ECError error, String groupId) {
				if (error.errorCode == 200) {
					int err = IGroupDao.getInstance(getContext()).removeGroup(group);
					if (err != -1) {
						LogUtils.d("[abandonGroup] success , remove group from db ,id = " + err);
					} else {
						LogUtils.e("[abandonGroup] success , remove group failed ," + err);
					}
				} else {
					LogUtils.e("ECSDK_Demo , del group fail , errorCode=" + error.errorCode);
				}
			}

			public void onComplete(ECError ecError) {
			}
		});
	}

	public void quitGroup(final IGroup group, final GroupCallback callback) {
		String groupId = group.getVoIPAccount();
		// 获取到通讯管理类
		ECGroupManager groupManager = ECDevice.getECGroupManager();
		groupManager.quitGroup(groupId, new ECGroupManager.OnQuitGroupListener() {
			@Override
			public void onQuitGroupComplete(ECError error, String groupId) {
				// Codes 200 and 590019 are both handled as success: the local row is removed, the
				// callback runs and a friend-list update is broadcast. Any other code is only
				// logged, and the callback is not called.
				switch (error.errorCode) {
					// 退群成功，不再接收该群的消息
					case 200:
					case 590019:
						int err = IGroupDao.getInstance(getContext()).removeGroup(group);
						if (err != -1) {
							LogUtils.d("[quitGroup] success , remove group from db ,id = " + err);
						} else {
							LogUtils.e("[quitGroup] success , remove group failed ," + err);
						}
						if (callback != null) {
							callback.onSuccess(group);
						}
						sendBroadcast("com.sybetia.dalusi.friend.update");
						break;
					default:
						Log.e("ECSDK_Demo", "quit group fail , errorCode=" + error.errorCode);
						break;
				}

			}

			public void onComplete(ECError ecError) {

			}
		});
	}


}
