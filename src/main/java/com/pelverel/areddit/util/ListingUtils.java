package com.pelverel.areddit.util;

import com.pelverel.areddit.things.Comment;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.More;
import com.pelverel.areddit.things.Thing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Statement;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

public class ListingUtils {

    // private constructor to make this utility class non-instantiable
    private ListingUtils() {}

    /**
     * Creates an observable that retrieves a listing until no more listings
     * (.after is null), combining information from each listing (only the child
     * thing) after each service call, and resolves when complete.
     * <p/>
     * The objects in the listing are to be converted into custom look-up table
     * objects.
     *
     * @param serviceCallCreator observable to retrieve the listing
     * @param thingToResult      to convert thing object in listing into a
     *                           custom object
     * @param <T>                custom object type
     * @return custom objects from listing children
     */
    public static <T> Observable<List<T>> getListingUntilEnd(
            Func1<Map<String, String>, Observable<Listing>> serviceCallCreator,
            final Func1<Thing, T> thingToResult) {
        // results and queryMap are shared by every repeated pass, and each page appends to or
        // updates them.
        final List<T> results = new ArrayList<T>();
        final Map<String, String> queryMap =
                new HashMap<String, String>();
        // Each page requests up to 100 children.
        queryMap.put("limit", Integer.toString(100));
        Observable<Listing> pageCall =
                serviceCallCreator.call(queryMap)
                        .doOnNext(new Action1<Listing>() {
                            @Override
                            public void call(Listing listing) {
                                for (int i = 0; i < listing.children.size(); i++) {
                                    results.add(thingToResult.call(listing.children.get(i)));
                                }

                                // Storing the listing's after value drives the loop; null from the
                                // last page ends it.
                                queryMap.put("after", listing.after);
                            }
                        });

        return ObservableUtils.justObjectAfterCall(results,
                Statement.doWhile(pageCall, new Func0<Boolean>() {
                    @Override
                    public Boolean call() {
                        // The condition is checked after each pass, so at least one page is always
                        // fetched.
                        return queryMap.get("after") != null;
                    }
                }), null
        );
    }

    public static void buildNestedInfo(Listing nestedListing) {
        buildNestedInfo(nestedListing, 0);
    }

    /**
     * Sets the depth of every Comment and More and returns the total number of replies below this
     * level. Example: a comment with two leaf replies gets count 2 and adds 3 to its parent's
     * total.
     */
    public static int buildNestedInfo(Listing nestedListing, int level) {
        int replyNo = 0;
        for (Thing thing : nestedListing.children) {
            if (thing instanceof Comment) {
                Comment comment = (Comment) thing;
                comment.level = level;

                // A comment without replies keeps whatever count it already had.
                if (comment.replies != null) {
                    comment.count = buildNestedInfo(comment.replies, level + 1);
                }

                replyNo += comment.count + 1;
            } else if (thing instanceof More) {
                More more = (More) thing;
                more.level = level;
                // A More adds its count without the extra 1 added for a comment itself.
                replyNo += more.count;
            }
        }

        return replyNo;
    }

    /**
     * Searches for the thing given an id and expected class. A object of type
     * T, with this id is returned, if it exists.
     *
     * @param listing  to search within
     * @param thingId  to find
     * @param tClass   thing is expected to be
     * @param <T>      expected type thing to be
     * @return thing found, null otherwise
     */
    public static <T extends Thing> T searchForThing(Listing listing,
                                                     String thingId,
                                                     Class<T> tClass) {
        // A missing listing or missing children yields null rather than an exception.
        if (listing == null || listing.children == null) return null;
        for (Thing thing : listing.children) {
            // Every child needs a non-null id. A match of the wrong type does not stop the search;
            // its replies are still searched.
            if (thing.id.equals(thingId)) {
                if (tClass.isInstance(thing)) {
                    return tClass.cast(thing);
                }
            }

            if (thing instanceof Comment) {
                Comment comment = (Comment) thing;
                T foundThing = searchForThing(comment.replies, thingId, tClass);
                if (foundThing != null) return foundThing;
            }
        }

        return null;
    }

    private static final Comment FOUND_THING;

    static {
        FOUND_THING = new Comment();
        FOUND_THING.id = "$FOUND_THING";
        FOUND_THING.name = "$FOUND_THING";
    }

}
