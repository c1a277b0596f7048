// Stand-in for the Yuntongxun IM SDK's ECGroupManager: groups kept by the stub cloud (create, invite, quit, delete,
// detail). Each call goes to the cloud as the logged-in account and its listener hears the outcome on the main thread.
package com.yuntongxun.ecsdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.yuntongxun.ecsdk.im.ECGroup;

public class ECGroupManager {

    public interface OnCreateGroupListener {
        void onCreateGroupComplete(ECError error, ECGroup group);
    }

    public interface OnInviteJoinGroupListener {
        void onInviteJoinGroupComplete(ECError error, String groupId, String[] members);
    }

    public interface OnQuitGroupListener {
        void onQuitGroupComplete(ECError error, String groupId);
    }

    public interface OnDeleteGroupListener {
        void onDeleteGroupComplete(ECError error, String groupId);
    }

    public interface OnGetGroupDetailListener {
        void onGetGroupDetailComplete(ECError error, ECGroup group);
    }

    ECGroupManager() {
    }

    /** Creates the group with the logged-in account as owner and only member; the listener gets it with its id. */
    public void createGroup(final ECGroup group, final OnCreateGroupListener listener) {
        JsonObject request = ECDevice.signed();
        request.add("group", ECMessage.GSON.toJsonTree(group));
        ECDevice.request("group/create", request, (error, response) -> listener.onCreateGroupComplete(error,
                error.errorCode == 200 ? ECMessage.GSON.fromJson(response.get("group"), ECGroup.class) : group));
    }

    /**
     * Adds the accounts to the group; each gets an INVITE notice and the members already in it a JOIN notice. The
     * cloud asks no invitee to confirm, so confirm (1 = join without confirming) is not sent.
     */
    public void inviteJoinGroup(final String groupId, String declare, final String[] members, int confirm,
                                final OnInviteJoinGroupListener listener) {
        JsonObject request = group(groupId);
        request.addProperty("declare", declare);
        JsonArray accounts = new JsonArray();
        for (String member : members) {
            accounts.add(member);
        }
        request.add("members", accounts);
        ECDevice.request("group/invite", request,
                (error, response) -> listener.onInviteJoinGroupComplete(error, groupId, members));
    }

    /** Leaves the group (590019 when the account is not in it); the members left get a QUIT notice. */
    public void quitGroup(final String groupId, final OnQuitGroupListener listener) {
        ECDevice.request("group/quit", group(groupId), (error, response) -> listener.onQuitGroupComplete(error, groupId));
    }

    /** Dissolves the group; only its owner may. */
    public void deleteGroup(final String groupId, final OnDeleteGroupListener listener) {
        ECDevice.request("group/delete", group(groupId),
                (error, response) -> listener.onDeleteGroupComplete(error, groupId));
    }

    /** The group as the cloud keeps it; null on failure. */
    public void getGroupDetail(String groupId, final OnGetGroupDetailListener listener) {
        ECDevice.request("group/detail", group(groupId), (error, response) -> listener.onGetGroupDetailComplete(error,
                error.errorCode == 200 ? ECMessage.GSON.fromJson(response.get("group"), ECGroup.class) : null));
    }

    private static JsonObject group(String groupId) {
        JsonObject request = ECDevice.signed();
        request.addProperty("groupId", groupId);
        return request;
    }
}
