/*
 * Robolectric tests for enum labels, time-ago text, JSON parsing of listings, the paging query
 * that Feed builds and keeps across a Parcel, and the file layout RedditStorage uses for
 * multireddits. Before each test, setUp calls Reddit.instantiate with the Robolectric application.
 * TestFuture takes the place of the network: it answers every query with the same two-post page
 * and records the query map in a static field, which feedPagesAndSurvivesParcel reads after each
 * call.
 */
package com.pelverel.areddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.pelverel.areddit.feed.Feed;
import com.pelverel.areddit.sort.CommentSort;
import com.pelverel.areddit.sort.PostSort;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.More;
import com.pelverel.areddit.things.Multireddit;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

/** The pinned resources, the parser, Feed's paging state and RedditStorage's files. */
@RunWith(RobolectricTestRunner.class)
public class AredditTest {
    @Before
    public void setUp() {
        Reddit.instantiate(RuntimeEnvironment.getApplication(), "test", "client", "app://redirect");
    }

    @Test
    public void pinnedResourcesGiveLabelsAndDates() {
        assertEquals("Best", CommentSort.CONFIDENCE.toString());
        assertEquals("top - past week", PostSort.TOP_WEEK.toString());
        assertEquals("week", PostSort.TOP_WEEK.timeValue);
        Post post = new Post();
        // getTimeAgo is given epoch seconds here. 90000 s is 25 hours and shows as "1 day". 7200 s
        // shows as "2 hours". A time 100 s in the future shows as "just now".
        long now = System.currentTimeMillis() / 1000;
        assertEquals("1 day", post.getTimeAgo(now - 90000));
        assertEquals("2 hours", post.getTimeAgo(now - 7200));
        assertEquals("just now", post.getTimeAgo(now + 100));
    }

    @Test
    public void thingsOfAnUnknownKindReadAsNull() {
        // A child of the unknown kind t9 must parse to null, while the following "more" child
        // still parses as a More with its count.
        Listing listing = RedditParser.getGson().fromJson("{\"kind\": \"Listing\", \"data\": "
                + "{\"children\": [{\"kind\": \"t9\", \"data\": {\"id\": \"x\"}}, "
                + "{\"kind\": \"more\", \"data\": {\"id\": \"m\", \"count\": 2}}]}}", Listing.class);
        assertNull(listing.children.get(0));
        assertEquals(2, (int) ((More) listing.children.get(1)).count);
    }

    @Test
    public void feedPagesAndSurvivesParcel() {
        TestFeed feed = new TestFeed(new TestFuture());
        feed.setLimit(2);
        feed.getFeed().subscribe();
        // The first request carries the limit and the subclass entry from getSubclassQueryMap, but
        // no after or count.
        assertEquals(map("limit", "2", "x", "y"), TestFuture.sLastQuery);
        feed.loadMore().subscribe();
        // loadMore adds the after name from the last page and count 2, the number of posts loaded
        // so far.
        assertEquals(map("limit", "2", "after", "t3_b", "count", "2", "x", "y"), TestFuture.sLastQuery);

        // The after name and running count must survive the Parcel, so the copy's next page asks
        // for count 4, which is two pages of two.
        Parcel parcel = Parcel.obtain();
        feed.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TestFeed copy = new TestFeed(parcel);
        copy.loadMore().subscribe();
        assertEquals(map("limit", "2", "after", "t3_b", "count", "4", "x", "y"), TestFuture.sLastQuery);

        // After resetFeed the after name is gone and count restarts at 0, while limit and the
        // subclass entry remain.
        copy.resetFeed();
        copy.loadMore().subscribe();
        assertEquals(map("limit", "2", "count", "0", "x", "y"), TestFuture.sLastQuery);
    }

    @Test
    public void storageMapsMultipathsToFiles() {
        // The assertions fix the layout: a path /user/NAME/m/X is stored as NAME/m/X.json under
        // ROOT_PATH and is read back by the same path.
        RedditStorage storage = RedditStorage.getInstance();
        Multireddit multi = new Multireddit();
        multi.path = "/user/bob/m/pics";
        assertTrue(storage.writeMultireddit(multi));
        assertTrue(new File(storage.ROOT_PATH + "bob/m/pics.json").exists());
        assertEquals("/user/bob/m/pics", storage.readMultireddit("/user/bob/m/pics").path);

        // A $ path with no accountName goes under $anonymous; with accountName set it goes under
        // that account's directory.
        multi.path = "$all";
        storage.writeMultireddit(multi);
        assertTrue(new File(storage.ROOT_PATH + "$anonymous/m/$all.json").exists());

        Multireddit subscribed = new Multireddit();
        subscribed.path = "$subscribed";
        subscribed.accountName = "bob";
        storage.writeMultireddit(subscribed);
        assertTrue(new File(storage.ROOT_PATH + "bob/m/$subscribed.json").exists());

        // Delete returns true only when a file was removed, so a second delete gives false and a
        // later read gives null.
        assertTrue(storage.deleteThingFromUserDir("bob", "m/pics"));
        assertFalse(storage.deleteThingFromUserDir("bob", "m/pics"));
        assertNull(storage.readThingFromUserDir("bob", "m/pics"));
        multi.path = "/r/pics";
        // The test passes only if writeMultireddit throws IllegalArgumentException for a /r/ path;
        // the AssertionError thrown after the call is not caught by that catch.
        try {
            storage.writeMultireddit(multi);
            throw new AssertionError("an invalid path was written");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Pairs alternating keys and values; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Answers each call with a page of two posts, "after" the second. */
    public static class TestFuture implements Feed.FeedFuture<Listing> {
        /**
         * TestFuture writes nothing to the parcel, so reading one back just makes a new instance.
         */
        public static final Creator<TestFuture> CREATOR = new Creator<TestFuture>() {
            @Override
            public TestFuture createFromParcel(Parcel in) {
                return new TestFuture();
            }

            @Override
            public TestFuture[] newArray(int size) {
                return new TestFuture[size];
            }
        };
        /**
         * Static, so the test can read the latest query from any instance, including one recreated
         * from a Parcel.
         */
        static Map<String, String> sLastQuery;

        @Override
        public Observable<Listing> getFeed(Map<String, String> queryMap) {
            sLastQuery = queryMap;
            Listing listing = new Listing();
            Post a = new Post();
            Post b = new Post();
            listing.children = new ArrayList<Thing>(Arrays.asList(a, b));
            // The after value is fixed, so every loadMore asks for t3_b whatever page came before.
            listing.after = "t3_b";
            return Observable.just(listing);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    static class TestFeed extends Feed<Listing> {
        TestFeed(TestFuture future) {
            super(future);
        }

        TestFeed(Parcel in) {
            super(in);
        }

        @Override
        protected Listing getListingFromResult(Listing result) {
            // The result is already a Listing, so it is returned as is.
            return result;
        }

        @Override
        protected Map<String, String> getSubclassQueryMap() {
            // The extra entry that every checked request map must contain.
            return map("x", "y");
        }
    }
}
