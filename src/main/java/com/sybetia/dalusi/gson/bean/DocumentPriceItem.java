/*
 * Price entry that adds a type code and a duration, read by Gson from the Type and Duration keys,
 * on top of whatever PriceItem declares.
 */
package com.sybetia.dalusi.gson.bean;

import com.google.gson.annotations.SerializedName;

public class DocumentPriceItem extends PriceItem implements Comparable<DocumentPriceItem> {

    //普通类
    public static final int TYPE_NORMAL = 0;
    //邮件传送
    public static final int TYPE_EMAIL = 1;


    //纸质发送
    public static final int TYPE_PAPER = 2;

    //精细档
    public static final int TYPE_STANDARD = 3;
    //专业档
    public static final int TYPE_PROFESSION = 4;

    //定制
    public static final int TYPE_CUSTOM = 512;

    /**
     * A plain int with no check against the constants above, so unknown codes from JSON are kept
     * as they are.
     */
    @SerializedName("Type")
    private int type;
    @SerializedName("Duration")
    private int duration;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public DocumentPriceItem(int type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    public DocumentPriceItem() {
    }


    /**
     * Orders items by duration alone, ascending. For durations 3 and 12 it returns -1, so a sort
     * puts 3 first. Equal durations give 0 whatever the type. Comparing instead of subtracting
     * keeps extreme values from overflowing.
     */
    @Override
    public int compareTo(DocumentPriceItem documentPriceItem) {

        if (this.duration > documentPriceItem.duration) {
            return 1;
        } else if (this.duration < documentPriceItem.duration) {
            return -1;
        } else {
            return 0;
        }
    }

}
