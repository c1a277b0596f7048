/*
 * Plain data holder for a member's account details. It holds an id, token, name, phone, share code
 * and push flag; Cloopen sub-account and VoIP credentials; and a customer contact's VoIP account,
 * staff name and phone. It has no annotations or logic, only a getter and a setter for each of its
 * thirteen private fields.
 */
package com.sybetia.dalusi.model;

public class UserInfo {
    /**
     * Field names start with a capital letter and carry no SerializedName annotations, so any
     * mapper that reads field names uses them as spelled.
     */
    private String MemberId;
    private String Token;
    private String MemberName;
    /**
     * Four strings for the Cloopen sub-account and VoIP login; the class stores them as given,
     * with no checks.
     */
    private String CloopenSubAccount;
    private String CloopenSubToken;
    private String CloopenVoipAccount;
    private String CloopenVoipPassword;
    private String CustomerCloopenVoipAccount;
    private String CustomerStaffName;
    private String CustomerContactPhone;
    private String Phone;
    /**
     * A primitive boolean, so it reads false until it is set.
     */
    private boolean IsPush;
    private String ShareCode;

    public String getCustomerStaffName() {
        return CustomerStaffName;
    }

    public void setCustomerStaffName(String customerStaffName) {
        CustomerStaffName = customerStaffName;
    }

    public String getCustomerCloopenVoipAccount() {
        return CustomerCloopenVoipAccount;
    }

    public void setCustomerCloopenVoipAccount(String customerCloopenVoipAccount) {
        CustomerCloopenVoipAccount = customerCloopenVoipAccount;
    }

    public String getCustomerContactPhone() {
        return CustomerContactPhone;
    }

    public void setCustomerContactPhone(String customerContactPhone) {
        CustomerContactPhone = customerContactPhone;
    }

    /**
     * The getter drops the Is prefix (isPush) while the setter keeps it (setIsPush); both work on
     * the field IsPush.
     */
    public boolean isPush() {
        return IsPush;
    }

    public void setIsPush(boolean isPush) {
        IsPush = isPush;
    }

    public String getMemberId() {
        return MemberId;
    }

    public void setMemberId(String memberId) {
        MemberId = memberId;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getMemberName() {
        return MemberName;
    }

    public void setMemberName(String memberName) {
        MemberName = memberName;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getCloopenSubAccount() {
        return CloopenSubAccount;
    }

    public void setCloopenSubAccount(String cloopenSubAccount) {
        CloopenSubAccount = cloopenSubAccount;
    }

    public String getCloopenSubToken() {
        return CloopenSubToken;
    }

    public void setCloopenSubToken(String cloopenSubToken) {
        CloopenSubToken = cloopenSubToken;
    }

    public String getCloopenVoipAccount() {
        return CloopenVoipAccount;
    }

    public void setCloopenVoipAccount(String cloopenVoipAccount) {
        CloopenVoipAccount = cloopenVoipAccount;
    }

    public String getCloopenVoipPassword() {
        return CloopenVoipPassword;
    }

    public void setCloopenVoipPassword(String cloopenVoipPassword) {
        CloopenVoipPassword = cloopenVoipPassword;
    }

    public void setShareCode(String shareCode) {
        ShareCode = shareCode;
    }

    public String getShareCode() {
        return ShareCode;
    }
}
