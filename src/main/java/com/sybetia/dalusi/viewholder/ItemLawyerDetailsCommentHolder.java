/*
 * Finds the three text views of a comment row once and hands them out through getters, so an
 * adapter can refill a recycled row without new lookups.
 */
package com.sybetia.dalusi.viewholder;

import android.view.View;
import android.widget.TextView;

import com.sybetia.dalusi.R;

/**
 * View cache for a comment row: who wrote it, the text and when.
 */
public class ItemLawyerDetailsCommentHolder {
    private TextView commentName;
    private TextView commentContent;
    private TextView commentTime;

    /**
     * A missing id leaves its field null; another widget type under an id fails the cast.
     */
    public ItemLawyerDetailsCommentHolder(View view) {
        commentName = (TextView) view.findViewById(R.id.comment_name);
        commentContent = (TextView) view.findViewById(R.id.comment_content);
        commentTime = (TextView) view.findViewById(R.id.comment_time);
    }

    public TextView getCommentName() {
        return commentName;
    }

    public TextView getCommentContent() {
        return commentContent;
    }

    public TextView getCommentTime() {
        return commentTime;
    }
}
