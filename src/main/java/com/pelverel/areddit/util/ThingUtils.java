package com.pelverel.areddit.util;

import com.pelverel.areddit.things.Nested;

public class ThingUtils {

    private ThingUtils() {}


    /**
     * Retrieves the parent id of nested thing, with the link prefix stripped
     * (i.e. t3_)
     *
     * @param nested to retrieve parent id from
     * @return the parent id
     */
    public static String getParentId(Nested nested) {
        return getCorrectLinkId(nested.getParentId());
    }

    /**
     * Retrieves the correct link id of the given link id. For example, both t3_
     * and t1_ prefixes become the id part of the link (i.e. without prefix)
     *
     * @param linkId of the given post or comment
     * @return a link id with only the body of the id
     */
    public static String getCorrectLinkId(String linkId) {
        // Drops the first three characters, e.g. "t3_abc" becomes "abc". A string shorter than
        // three characters throws StringIndexOutOfBoundsException.
        return linkId.substring(3);
    }

}
