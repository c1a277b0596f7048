/*
 * Declares an empty public class with no fields or methods.
 */
package com.sybetia.dalusi.model;

public class RecentConversationBean {
}
