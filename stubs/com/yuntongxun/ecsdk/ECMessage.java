// Stand-in for the Yuntongxun IM SDK's ECMessage: one chat message (text, file, image or voice), as the app builds it to
// send and as ECDevice hands it over when received. Its JSON form is what travels through the stub cloud (/im/send).
package com.yuntongxun.ecsdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

public class ECMessage implements Parcelable {

    public enum Type {
        TXT, FILE, IMAGE, VOICE
    }

    public enum Direction {
        DRAFT, SEND, RECEIVE
    }

    static final Gson GSON = new Gson();

    private long id;
    String msgId;
    private Type type;
    private String form;
    private String to;
    private String sessionId;
    private long msgTime;
    private String userData;
    private Direction direction;
    private ECMessageBody body;

    public static ECMessage createECMessage(Type type) {
        ECMessage message = new ECMessage();
        message.type = type;
        return message;
    }

    public long getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The cloud's id of a sent or received message: a decimal number. */
    public String getMsgId() {
        return msgId;
    }

    public Type getType() {
        return type;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public ECMessageBody getBody() {
        return body;
    }

    public void setBody(ECMessageBody body) {
        this.body = body;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("msgId", msgId);
        json.addProperty("type", type.name());
        json.addProperty("from", form);
        json.addProperty("to", to);
        json.addProperty("sessionId", sessionId);
        json.addProperty("msgTime", msgTime);
        json.addProperty("userData", userData);
        json.addProperty("direction", direction == null ? null : direction.name());
        json.add("body", GSON.toJsonTree(body));
        return json;
    }

    static ECMessage fromJson(JsonObject json) {
        ECMessage message = createECMessage(Type.valueOf(json.get("type").getAsString()));
        message.id = json.has("id") ? json.get("id").getAsLong() : 0;
        message.msgId = string(json, "msgId");
        message.form = string(json, "from");
        message.to = string(json, "to");
        message.sessionId = string(json, "sessionId");
        message.msgTime = json.get("msgTime").getAsLong();
        message.userData = string(json, "userData");
        String direction = string(json, "direction");
        message.direction = direction == null ? null : Direction.valueOf(direction);
        message.body = GSON.fromJson(json.get("body"), bodyClass(message.type));
        return message;
    }

    private static Class<? extends ECMessageBody> bodyClass(Type type) {
        switch (type) {
            case TXT:
                return ECTextMessageBody.class;
            case IMAGE:
                return ECImageMessageBody.class;
            case VOICE:
                return ECVoiceMessageBody.class;
            default:
                return ECFileMessageBody.class;
        }
    }

    static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }

    public static final Creator<ECMessage> CREATOR = new Creator<ECMessage>() {
        @Override
        public ECMessage createFromParcel(Parcel source) {
            return fromJson(new JsonParser().parse(source.readString()).getAsJsonObject());
        }

        @Override
        public ECMessage[] newArray(int size) {
            return new ECMessage[size];
        }
    };
}
