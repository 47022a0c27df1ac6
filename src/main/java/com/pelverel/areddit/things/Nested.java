package com.pelverel.areddit.things;

import android.os.Parcelable;

/**
 * An element of a tree of nested things. It refers to itself by its name, to its parent by the
 * parent's id, and reports how many reply objects it has.
 */
public interface Nested extends Parcelable {
    /**
     * Implementations must be Parcelable too, so tree elements can be parceled.
     */
    String getName();

    String getParentId();

    int getReplyObjectsCount();
}
