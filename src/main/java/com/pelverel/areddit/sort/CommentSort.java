/*
 * Enumerates comment sort orders, pairing a localized label from app resources with the value More
 * passes as the sort parameter of getMoreChildren.
 */
package com.pelverel.areddit.sort;

import android.content.res.Resources;

import com.pelverel.areddit.R;
import com.pelverel.areddit.Reddit;

/**
 * Enumeration of comment sorts.
 */
public enum CommentSort {
    CONFIDENCE(R.string.comment_sort_confidence, "confidence"),
    TOP(R.string.comment_sort_top, "top"),
    NEW(R.string.comment_sort_new, "new"),
    CONTROVERSIAL(R.string.comment_sort_controversial, "controversial"),
    OLD(R.string.comment_sort_old, "old"),
    QA(R.string.comment_sort_qa, "qa"),
    HOT(R.string.comment_sort_hot, "hot");

    public final String displayName;
    public final String sortValue;

    /**
     * Runs when the enum is first loaded, so the Reddit instance must already hold a context;
     * labels stay fixed afterwards.
     */
    CommentSort(int resId, String sortValue) {
        Resources r = Reddit.getInstance().getContext().getResources();
        this.displayName = r.getString(resId);
        this.sortValue = sortValue;
    }

    /**
     * toString returns the label, so this gives the constant name, e.g. "TOP".
     */
    public String getEnumValue() {
        return super.toString();
    }

    @Override
    public String toString() {
        return displayName;
    }
}
