package com.sybetia.dalusi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Text of a chat message; a ChatInfoBean row points at it by _id.
 */
@DatabaseTable(tableName = "tb_textMsgBody")
public class TextMsgBody {

    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;

    @DatabaseField(columnName = "message")
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
