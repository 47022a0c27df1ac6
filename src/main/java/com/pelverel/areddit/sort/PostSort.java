/*
 * Enumerates post sorts, each with a label built from app string resources and, for the top and
 * controversial families, a time range value; toString yields that label.
 */
package com.pelverel.areddit.sort;

import android.content.res.Resources;

import com.pelverel.areddit.R;
import com.pelverel.areddit.Reddit;

/**
 * Enumeration of post sorts.
 */
public enum PostSort {
    HOT(R.string.post_sort_hot),
    NEW(R.string.post_sort_new),
    RISING(R.string.post_sort_rising),
    GILDED(R.string.post_sort_gilded),
    TOP_HOUR(R.string.post_sort_top, R.string.sort_time_hour, "hour"),
    TOP_DAY(R.string.post_sort_top, R.string.sort_time_day, "day"),
    TOP_WEEK(R.string.post_sort_top, R.string.sort_time_week, "week"),
    TOP_MONTH(R.string.post_sort_top, R.string.sort_time_month, "month"),
    TOP_YEAR(R.string.post_sort_top, R.string.sort_time_year, "year"),
    TOP_ALL(R.string.post_sort_top, R.string.sort_time_all, "all"),
    CONTROVERSIAL_HOUR(R.string.post_sort_controversial, R.string.sort_time_hour, "hour"),
    CONTROVERSIAL_DAY(R.string.post_sort_controversial, R.string.sort_time_day, "day"),
    CONTROVERSIAL_WEEK(R.string.post_sort_controversial, R.string.sort_time_week, "week"),
    CONTROVERSIAL_MONTH(R.string.post_sort_controversial, R.string.sort_time_month, "month"),
    CONTROVERSIAL_YEAR(R.string.post_sort_controversial, R.string.sort_time_year, "year"),
    CONTROVERSIAL_ALL(R.string.post_sort_controversial, R.string.sort_time_all, "all");

    public final String displayName;
    public final String timeValue;

    /**
     * Plain sorts have no time range, so timeValue stays null.
     */
    PostSort(int commandResId) {
        // Resources are read while the enum class initializes, so the Reddit instance and its
        // context must exist before PostSort is first touched.
        Resources r = Reddit.getInstance().getContext().getResources();
        this.displayName = r.getString(commandResId);
        this.timeValue = null;
    }

    /**
     * The label is the command, the separator and the time joined by single spaces: TOP_WEEK reads
     * as the top text, a space, the separator text, a space, then the week text.
     */
    PostSort(int commandResId, int timeResId, String timeValue) {
        Resources r = Reddit.getInstance().getContext().getResources();
        this.displayName = r.getString(commandResId)
                + " " + r.getString(R.string.separator)
                + " " + r.getString(timeResId);
        this.timeValue = timeValue;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
