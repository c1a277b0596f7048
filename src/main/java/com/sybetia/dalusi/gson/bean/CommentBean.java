/*
 * Gson target for a comment response: a total count plus one CommentList entry per comment,
 * holding text, time and user name.
 */
package com.sybetia.dalusi.gson.bean;

import java.util.List;

public class CommentBean {

    /**
     * No code here assigns these fields and there are no setters, so they are filled only by
     * reflection. CommentCount stays 0 and CommentList stays null when their keys are absent.
     */
    private int CommentCount;
    private List<CommentList> CommentList;

    public int getCommentCount() {
        return CommentCount;
    }

    public List<CommentList> getCommentList() {
        return CommentList;
    }

    public class CommentList {
        /**
         * CommentText : 啊啊
         * CommentTime : 2016-07-12 09
         */

        private String CommentText;
        private String CommentTime;
        private String UserName;

        public String getUserName() {
            return UserName;
        }

        public String getCommentTime() {
            return CommentTime;
        }

        public String getCommentText() {
            return CommentText;
        }
    }
}
