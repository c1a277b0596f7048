/*
 * Full detail of one order as Gson reads it. There are no SerializedName annotations, so under
 * default naming each JSON key must match a field name exactly as written. It groups order
 * identity and status, location, amount and note, lawyer profile and contact data, and comment
 * state. Every field has a plain getter and setter, and toString prints them all.
 */
package com.sybetia.dalusi.gson.bean;

/**
 * Status codes 1 to 6 run in sequence. The later three are 0x0701, 0x0702 and 0x0704, that is
 * 1793, 1794 and 1796. They share the high byte 0x07 and differ in the low bits 1, 2 and 4.
 */
public class OrderDetailResult extends Result {

    //尚未付款
    public static final int ORDER_TYPE_NOT_PAYED = 1;
    //待接单
    public static final int ORDER_TYPE_PENDING = 2;
    //已接单
    public static final int ORDER_TYPE_TAKE_ORDER = 3;
    //正在进行
    public static final int ORDER_TYPE_PROGRESSING = 4;//待确认
    //已完成
    public static final int ORDER_TYPE_COMPLETED = 5;
    //已取消
    public static final int ORDER_TYPE_DISMISSED = 6;
    //50%定金未付
    public static final int ORDER_TYPE_EARNEST_NOT_PAYED = 0x0701;
    //待判决审批
    public static final int ORDER_TYPE_LAWSUIT_PENDING = 0x0702;

    //待交付书子
    public static final int ORDER_TYPE_FINAL_NOT_PAYED = 0x0704;

    private String CommentTime;
    private int CategoryId;
    private int OrderId;
    /**
     * A plain int with no check against the constants above, so any code the server sends is kept.
     */
    private int OrderStatusId;
    private String BussinessName;
    private String Province;
    private String City;
    private String Department;
    /**
     * Amount is a String, unlike the double amounts in the invoice beans. Arithmetic needs parsing
     * first, and a missing key gives null rather than 0.
     */
    private String Amount;
    private String Note;
    /**
     * LawyerId is a String here but an int in InvoiceOrderItem; Gson accepts a JSON number for
     * either.
     */
    private String LawyerId;
    private String LawyerName;
    private String LawyerHeadPhotoUrl;
    /**
     * Kept as text exactly as received, with no numeric range check.
     */
    private String LawsuitWinPercent;
    private String SkilledBussiness;
    private String LawyerPhone;
    private String LawyerVoip;
    /**
     * A primitive boolean, so it reads false when the key is missing, while CommentBody and
     * CommentTime stay null in that case.
     */
    private boolean Commented;
    private String CommentBody;

    public boolean isCommented() {
        return Commented;
    }

    public String getLawyerId() {
        return LawyerId;
    }

    public void setLawyerId(String lawyerId) {
        LawyerId = lawyerId;
    }

    public void setCommented(boolean commented) {
        Commented = commented;
    }

    public String getCommentBody() {
        return CommentBody;
    }

    public void setCommentBody(String commentBody) {
        CommentBody = commentBody;
    }

    public String getCommentTime() {
        return CommentTime;
    }

    public void setCommentTime(String commentTime) {
        CommentTime = commentTime;
    }

    public int getOrderStatusId() {
        return OrderStatusId;
    }

    public void setOrderStatusId(int orderStatusId) {
        OrderStatusId = orderStatusId;
    }

    public String getLawyerVoip() {
        return LawyerVoip;
    }

    public void setLawyerVoip(String lawyerVoip) {
        LawyerVoip = lawyerVoip;
    }

    public int getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(int categoryId) {
        CategoryId = categoryId;
    }

    public int getOrderId() {
        return OrderId;
    }

    public void setOrderId(int orderId) {
        OrderId = orderId;
    }

    public String getBussinessName() {
        return BussinessName;
    }

    public void setBussinessName(String bussinessName) {
        BussinessName = bussinessName;
    }

    public String getProvince() {
        return Province;
    }

    public void setProvince(String province) {
        Province = province;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getDepartment() {
        return Department;
    }

    public void setDepartment(String department) {
        Department = department;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public String getNote() {
        return Note;
    }

    public void setNote(String note) {
        Note = note;
    }

    public String getLawyerName() {
        return LawyerName;
    }

    public void setLawyerName(String lawyerName) {
        LawyerName = lawyerName;
    }

    public String getLawyerHeadPhotoUrl() {
        return LawyerHeadPhotoUrl;
    }

    public void setLawyerHeadPhotoUrl(String lawyerHeadPhotoUrl) {
        LawyerHeadPhotoUrl = lawyerHeadPhotoUrl;
    }

    public String getLawsuitWinPercent() {
        return LawsuitWinPercent;
    }

    public void setLawsuitWinPercent(String lawsuitWinPercent) {
        LawsuitWinPercent = lawsuitWinPercent;
    }

    public String getSkilledBussiness() {
        return SkilledBussiness;
    }

    public void setSkilledBussiness(String skilledBussiness) {
        SkilledBussiness = skilledBussiness;
    }

    public String getLawyerPhone() {
        return LawyerPhone;
    }

    public void setLawyerPhone(String lawyerPhone) {
        LawyerPhone = lawyerPhone;
    }

    /**
     * Builds one line listing all nineteen fields and wraps strings in quotes, so a null string
     * shows as 'null'. A new field appears here only if it is added by hand.
     */
    @Override
    public String toString() {
        return "OrderDetailResult{" +
                "CommentTime='" + CommentTime + '\'' +
                ", CategoryId=" + CategoryId +
                ", OrderId=" + OrderId +
                ", OrderStatusId=" + OrderStatusId +
                ", BussinessName='" + BussinessName + '\'' +
                ", Province='" + Province + '\'' +
                ", City='" + City + '\'' +
                ", Department='" + Department + '\'' +
                ", Amount='" + Amount + '\'' +
                ", Note='" + Note + '\'' +
                ", LawyerId='" + LawyerId + '\'' +
                ", LawyerName='" + LawyerName + '\'' +
                ", LawyerHeadPhotoUrl='" + LawyerHeadPhotoUrl + '\'' +
                ", LawsuitWinPercent='" + LawsuitWinPercent + '\'' +
                ", SkilledBussiness='" + SkilledBussiness + '\'' +
                ", LawyerPhone='" + LawyerPhone + '\'' +
                ", LawyerVoip='" + LawyerVoip + '\'' +
                ", Commented=" + Commented +
                ", CommentBody='" + CommentBody + '\'' +
                '}';
    }
}
