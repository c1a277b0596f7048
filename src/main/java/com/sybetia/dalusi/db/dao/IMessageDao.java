package com.sybetia.dalusi.db.dao;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.lidroid.xutils.util.LogUtils;
import com.melvivia.utility.RingtoneUtil;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.sybetia.dalusi.db.model.Dialogue;
import com.sybetia.dalusi.db.model.IFriend;
import com.sybetia.dalusi.db.model.IGroup;
import com.sybetia.dalusi.db.model.IMessage;
import com.sybetia.dalusi.db.model.IUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * I prefix indicates entry row In db
 */
public class IMessageDao extends BaseDao<IMessage, Integer> {

    /**
     * Set in onCreate; every query below goes through this DAO.
     */
    private Dao<IMessage, Integer> dao;
    private static IMessageDao instance = null;
    private Context context;

    public IMessageDao(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate() {
        dao = getDao(IMessage.class);
    }

    /**
     * The context passed on the first call is the one kept; later calls ignore their argument and
     * return the same instance.
     */
    public static IMessageDao getInstance(Context context) {
        if (instance == null) {
            instance = new IMessageDao(context);
            return instance;
        }
        return instance;
    }

    /**
     * "Latest" means the highest _id, not the newest msgTime. Rows flagged as group messages are
     * excluded. Returns null if there is no such row or the query fails.
     */
    public IMessage getLatestMessage(IFriend desk) {
        IMessage msg = null;
        try {
            msg = dao
                    .queryBuilder()
                    .orderBy("_id", false)
                    .where()
                    .eq("friend_Id", desk.get_Id())
                    .and()
                    .eq("isGroup", false)
                    .queryForFirst();

            if (msg == null) {
                LogUtils.e("[getLatestMessage] get msg failed");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return msg;

    }


    /**
     * Counterpart of the friend version, limited to rows with isGroup true. Returns null when none
     * match or on error.
     */
    public IMessage getLatestMessage(IGroup desk) {
        IMessage msg = null;
        try {
            msg = dao
                    .queryBuilder()
                    .orderBy("_id", false)
                    .where()
                    .eq("group_Id", desk.get_Id())
                    .and()
                    .eq("isGroup", true)
                    .queryForFirst();

            if (msg == null) {
                LogUtils.e("[getLatestMessage] get msg failed");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return msg;

    }

    /**
     * Any Dialogue that is neither an IFriend nor an IGroup yields null.
     */
    public IMessage getLatestMessage(Dialogue desk) {
        IMessage msg = null;
        if (desk instanceof IFriend) {
            msg = getLatestMessage((IFriend) desk);
        } else if (desk instanceof IGroup) {
            msg = getLatestMessage((IGroup) desk);
        } else {
            LogUtils.e("[getLatestMessage] get msg failed");
        }
        return msg;
    }


    /**
     * A message counts as a duplicate when the same msgId already exists for the same friend. In
     * that case nothing is written and 0 is returned, the same value returned on a SQLException.
     * Otherwise the row count from create is returned.
     */
    public int insertNewMessage(IMessage iMessage) {
        int err = 0;
        try {
            //搜索是否有重复的消息出现，有则不执行本条sql
            long num = dao.queryBuilder().where().eq("msgId", iMessage.getMsgId())
                    .and().eq("friend_Id", iMessage.getFriend())
                    .countOf();

            if (0 != num) {
                LogUtils.d("[insertNewMessage] found duplicate message , do nothing " + iMessage.toString());
            } else {
                err = dao.create(iMessage);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return err;
    }


    /**
     * createIfNotExists returns the existing row when one with this id is already stored, else the
     * newly created one. Returns null on error. The msgId duplicate check in insertNewMessage is
     * not applied here.
     */
    public IMessage insertMessage(IMessage msg) {
        IMessage iMessage = null;
        try {
            iMessage = dao.createIfNotExists(msg);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return iMessage;
    }


    /**
     * 消息是否为群聊消息
     */
    public boolean isGroupMessage(ECMessage msg) {
        // Only a recipient starting with "g" marks a group message. A null recipient counts as a
        // one-to-one message.
        String recipients = msg.getTo();
        String msgFrom = msg.getForm();
        boolean flag = false;
        if (recipients == null || !recipients.startsWith("g")) {
            LogUtils.d("[isGroupMessage] == false , msg from = " + msgFrom);
            flag = false;
        } else {
            LogUtils.d("[isGroupMessage] == true groupId = " + recipients
                    + ", msg from = " + msgFrom);
            flag = true;
        }
        return flag;
    }

    /**
     * Returns every row for this friend_Id, in no set order and without filtering on isGroup.
     * Returns an empty list on error.
     */
    public List<IMessage> getMessages(IFriend currentDialogue) {
        List<IMessage> iMessages = new ArrayList<IMessage>();
        try {
            iMessages = dao.queryBuilder().where().eq("friend_Id", currentDialogue.get_Id()).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return iMessages;
    }

    public List<IMessage> getMessages(IGroup currentDialogue) {
        List<IMessage> iMessages = new ArrayList<IMessage>();
        try {
            iMessages = dao.queryBuilder().where().eq("group_Id", currentDialogue.get_Id()).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return iMessages;
    }


    public List<IMessage> getMessages(IFriend currentDialogue, long num, long offset) {
        List<IMessage> iMessages = new ArrayList<IMessage>();
        try {
            // One page, newest msgTime first. For example, num = 20 and offset = 40 returns
            // messages 41 to 60 counting back from the newest.
            QueryBuilder raw = dao.queryBuilder();
            Where where = raw.where().eq("friend_Id", currentDialogue.get_Id())
                    .and().eq("isGroup", false);
            where.countOf();
            raw.setWhere(where);
            iMessages = raw.offset(offset).limit(num)
                    .orderBy("msgTime", false).where()
                    .eq("friend_Id", currentDialogue.get_Id())
                    .and().eq("isGroup", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return iMessages;
    }

    /**
     * Unknown dialogue types get an empty list, never null.
     */
    public List<IMessage> getMessages(Dialogue currentDialogue, long num, long offset) {
        if (currentDialogue instanceof IFriend) {
            return getMessages((IFriend) currentDialogue, num, offset);
        } else if (currentDialogue instanceof IGroup) {
            return getMessages((IGroup) currentDialogue, num, offset);
        } else {
            return new ArrayList<IMessage>();
        }
    }

    /**
     * Same paging as the friend version, limited to rows with isGroup true.
     */
    public List<IMessage> getMessages(IGroup currentDialogue, long num, long offset) {
        List<IMessage> iMessages = new ArrayList<IMessage>();
        try {
            QueryBuilder raw = dao.queryBuilder();
            Where where = raw.where().eq("group_Id", currentDialogue.get_Id())
                    .and().eq("isGroup", true);
            raw.setWhere(where);
            iMessages = raw.offset(offset).limit(num)
                    .orderBy("msgTime", false).where()
                    .eq("group_Id", currentDialogue.get_Id())
                    .and().eq("isGroup", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return iMessages;
    }


    public void updateMessageState(long _id, boolean success) {
        try {
            // The long id is narrowed to int to match the Integer key.
            IMessage old = dao.queryForId((int) _id);
            if (old == null) {
                LogUtils.e("[update] message state failed! indicated _id not found");
            } else {
                // Always writes state 2 and direction 1, whatever the success argument says.
                old.setState(IMessage.STATE_FAILED);
                old.setDirection(IMessage.DIRECTION_DRAFT);
                int err = dao.update(old);
                LogUtils.e("[update] message state success! err = " + err);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateMessageState(long _id, ECMessage ecMessage) {
        try {
            IMessage old = dao.queryForId((int) _id);
            if (old == null) {
                LogUtils.e("[update] message state failed! indicated _id not found");
            } else {
                // file messages take the server-side url and time
                if (ecMessage.getType() == ECMessage.Type.FILE) {
                    // This cast holds only because the type was checked as FILE just above.
                    ECFileMessageBody body = (ECFileMessageBody) ecMessage.getBody();
                    old.setRemoteUrl(body.getRemoteUrl());
                    old.setMsgTime(ecMessage.getMsgTime());
                }
                // Every outcome of this overload is stored as state 0 and direction 2.
                old.setState(IMessage.STATE_SUCCESS);
                old.setDirection(IMessage.DIRECTION_SEND);
                int err = dao.update(old);
                LogUtils.d("[update] message state success! err = " + err);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks the message read and refreshes the unread counts.
     */
    public void updateMessageRead(IMessage iMessages) {
        List<IMessage> temp = new ArrayList<>();
        temp.add(iMessages);
        updateMessageRead(temp);
    }


    /**
     * Marks the messages read and refreshes the unread counts.
     */
    public void updateMessageRead(List<IMessage> iMessages) {
        // A null list is ignored. Rows are saved one by one and the unread counts are rebuilt once
        // at the end. A SQLException stops the loop and skips the rebuild.
        if (null == iMessages) return;
        try {
            for (IMessage message : iMessages) {
                message.setIsRead(true);
                int err = dao.update(message);
                LogUtils.e("[update] message isRead success! err = " + err);
            }
            updateUnreadMessage();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public long getFriendUnreadNum(IFriend iFriend) {
        // -1 marks a failed query; 0 is a real "no unread".
        long num = -1;
        try {
            num = dao.queryBuilder().where()
                    .eq("friend_Id", iFriend.get_Id())
                    .and()
                    .eq("isRead", false)
                    .and()
                    .eq("isGroup", false)
                    .countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return num;
    }

    public long getGroupUnreadNum(IGroup iGroup) {
        // -1 marks a failed query; 0 is a real "no unread".
        long num = -1;
        try {
            num = dao.queryBuilder().where()
                    .eq("group_Id", iGroup.get_Id())
                    .and()
                    .eq("isRead", false)
                    .and()
                    .eq("isGroup", true)
                    .countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return num;
    }


    public void update(IMessage[] iMessages) {
        // A SQLException stops the loop, so later elements are left unsaved.
        if (iMessages == null) return;
        try {
            for (IMessage message : iMessages) {
                int err = dao.update(message);
                LogUtils.e("[update] message success! err = " + err);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(IMessage iMessage) {
        if (iMessage == null) return;
        try {
            int err = dao.update(iMessage);
            LogUtils.e("[update] message success! err = " + err);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public IMessage queryForId(int id) {
        IMessage iMessage = null;
        try {
            iMessage = dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return iMessage;
    }

    /**
     * One statement moves every row in state 1 to state 2.
     */
    public void updateAllMessageState() {
        try {
            UpdateBuilder updateBuilder = dao.updateBuilder();
            Where where = updateBuilder.updateColumnValue("state",
                    IMessage.STATE_FAILED).where().eq("state",
                    IMessage.STATE_PENDING);
            updateBuilder.setWhere(where);
            int err = updateBuilder.update();
            LogUtils.d("[updateAllMessageState] err = " + err);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * 按照聊天对象维度来设置unread num
     */
    public void updateUnreadMessage() {
        // Nothing is counted unless a current user exists. Each friend's and group's unread count
        // is recomputed from this table and saved, and the user's total is their sum. The
        // broadcast goes out only after the user row is saved, so receivers read the new total.
        IFriendDao friendDao = IFriendDao.getInstance(context);
        IUserDao userDao = IUserDao.getInstance(context);
        IGroupDao groupDao = IGroupDao.getInstance(context);

        IUser user = userDao.getCurrentUser();
        if (user != null) {
            long allNum = 0;
            List<IFriend> friends = friendDao.getAllFriends();
            List<IGroup> groups = groupDao.getAllGroups();
            for (IFriend friend : friends) {
                long unread = getFriendUnreadNum(friend);
                allNum += unread;
                friend.setUnreadNum(unread);
                friendDao.update(friend);
            }

            for (IGroup group : groups) {
                long unread = getGroupUnreadNum(group);
                allNum += unread;
                group.setUnreadNum(unread);
                groupDao.update(group);
            }
            //通知红点显示
            user.setUnreadNum(allNum);
            userDao.update(user);
            context.sendBroadcast(new Intent("com.sybetia.dalusi.unread.update"));
        }

    }


    /**
     * Deletes exactly the rows getMessages returns for this friend. Returns the number deleted, or
     * 0 on error.
     */
    public int clearMessage(IFriend iFriend) {
        int err = 0;
        try {
            List<IMessage> list = getMessages(iFriend);
            err = dao.delete(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return err;
    }

    /**
     * Deletes exactly the rows getMessages returns for this group. Returns the number deleted, or
     * 0 on error.
     */
    public int clearMessage(IGroup iGroup) {
        int err = 0;
        try {
            List<IMessage> list = getMessages(iGroup);
            err = dao.delete(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return err;
    }

    public int clearMessage(IMessage iMessage) {
        int err = 0;
        try {
            err = dao.delete(iMessage);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return err;
    }

    public void enforceMarkMsgRead(Dialogue dialogue) {
        try {
            // Unread rows for this dialogue are marked read in one update, then all counts are
            // rebuilt. Other dialogue types return without rebuilding.
            UpdateBuilder<IMessage, Integer> updateBuilder = dao.updateBuilder();
            if (dialogue instanceof IFriend) {

                dialogue.get_Id();
                updateBuilder
                        .updateColumnValue("isRead", true)
                        .where()
                        .eq("friend_Id", dialogue.get_Id()).and()
                        .eq("isRead", false).and()
                        .eq("isGroup", false);

            } else if (dialogue instanceof IGroup) {
                updateBuilder
                        .updateColumnValue("isRead", true)
                        .where().eq("group_Id", dialogue.get_Id()).and()
                        .eq("isRead", false);
            }else{
                return;
            }
            updateBuilder.update();
            this.updateUnreadMessage();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void composeDefaultDeskMessage(IFriend desk) {
        // Inserts a local greeting with fixed msgId 255 and type and direction 3, then plays a
        // tone. It goes through insertMessage, so repeated calls are not deduplicated by msgId.
        IMessage iMessage = new IMessage();
        iMessage.setState(IMessage.STATE_SUCCESS);
        iMessage.setType(IMessage.TYPE_TEXT);
        iMessage.setDirection(IMessage.DIRECTION_RECEIVE);
        iMessage.setLogTime(System.currentTimeMillis());
        iMessage.setMsgTime(System.currentTimeMillis());

        iMessage.setFriend(desk);
        iMessage.setMsg("您好，请问有什么可以帮到您");
        iMessage.setMsgId(255);
        iMessage.setIsRead(false);
        this.insertMessage(iMessage);
        RingtoneUtil.playTone(context);
    }
}
