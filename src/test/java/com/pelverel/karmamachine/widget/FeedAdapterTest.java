/*
 * Drives FeedAdapter inside a RecyclerView under Robolectric. setUp builds the adapter and list
 * and records each observer callback as a short string such as "moved 2 3", so tests can assert
 * the exact notifications in order. Helpers build Posts, Comments and Listings in memory, lay the
 * list out to fetch a row, and fake a horizontal drag on a fake clock. Tests cover row templates
 * and indentation, nested collapse, the slide-in add animation, swipe listeners, and how rebuilt
 * listings turn into change and move events.
 */
package com.pelverel.karmamachine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.things.Comment;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.More;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.areddit.util.ListingUtils;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.item_animator.MaterialSlideIn;
import com.pelverel.karmamachine.view.SwipeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** FeedAdapter's rows, their templates, swipes, add animation, and change and move detection. */
@RunWith(RobolectricTestRunner.class)
public class FeedAdapterTest {
    private RecyclerView mRecyclerView;
    private FeedAdapter mAdapter;
    /**
     * Filled by the observer from setUp; tests clear it after their own setup, so it holds only
     * the step under test.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        // Reddit.instantiate runs before FeedAdapter is built, on the fresh application each test
        // gets.
        Reddit.instantiate(RuntimeEnvironment.getApplication(), "test", "client", "app://redirect");
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppCompat_Light_NoActionBar);
        mAdapter = new FeedAdapter(context);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // With no item animator, updates take effect on the next layout, so rows can be read
        // straight after each change.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                mEvents.add("changed " + start);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                mEvents.add("inserted " + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                mEvents.add("removed " + start);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                mEvents.add("moved " + from + " " + to);
            }
        });
    }

    /**
     * Sets id and derives name from the type: a Post gets "t3_", anything else "t1_", so thing(new
     * More(), "m") is named "t1_m".
     */
    private static <T extends Thing> T thing(T thing, String id) {
        thing.id = id;
        thing.name = (thing instanceof Post ? "t3_" : "t1_") + id;
        return thing;
    }

    private static Post post(String id, int comments) {
        Post post = thing(new Post(), id);
        post.title = "Title " + id;
        post.author = "alice";
        post.subreddit = "pics";
        post.domain = "self.pics";
        post.is_self = true;
        post.over_18 = false;
        post.stickied = false;
        post.num_comments = comments;
        post.created_utc = System.currentTimeMillis() / 1000 - 7200;
        return post;
    }

    private static Comment comment(String id, String author, String body, Thing... replies) {
        Comment comment = thing(new Comment(), id);
        comment.author = author;
        comment.body = body;
        comment.score_hidden = false;
        comment.created_utc = System.currentTimeMillis() / 1000 - 60;
        // Replies are always wrapped in a Listing, so a comment without replies has an empty
        // children list, not null.
        comment.replies = listing(replies);
        return comment;
    }

    private static Listing listing(Thing... children) {
        Listing listing = new Listing();
        listing.children = new ArrayList<>(Arrays.asList(children));
        return listing;
    }

    /**
     * Measures and lays out on every call so pending notifications are applied; the 20000 px
     * height gives every row in these tests a holder, or findViewHolderForAdapterPosition would
     * return null.
     */
    private View row(int position) {
        mRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        mRecyclerView.layout(0, 0, 1080, 20000);
        return mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPostsCommentsAndMoreRowsWithTheirTemplates() {
        Post post = post("p", 1234);
        More more = thing(new More(), "m");
        more.count = 3;
        more.parent_id = "t1_b";
        Comment a = comment("a", "bob", "Hello *world*",
                comment("b", "alice", "A reply", more));
        Listing comments = listing(a, comment("c", "carol", "Bye"));
        ListingUtils.buildNestedInfo(comments);
        mAdapter.setParentPost(post);
        mAdapter.appendListing(listing(post));
        mAdapter.appendListing(comments);

        // Five rows: the post, a, its reply b, the More under b, then c, so the comment tree is
        // flattened depth first after the post.
        assertEquals(5, mAdapter.getItemCount());
        assertTrue(row(0) instanceof PostView);
        // 1234 comments are shown as "1.2k".
        assertEquals("1.2k", text(row(0), R.id.a_comments));
        assertTrue(text(row(1), R.id.c_info).startsWith("bob"));
        assertEquals("Hello world", text(row(1), R.id.c_body).trim());
        // alice also wrote the parent post, so her reply's info line begins "alice [S]".
        assertTrue(text(row(2), R.id.c_info).startsWith("alice [S]"));
        assertEquals("3 more replies", text(row(3), R.id.m_text));
        // Deeper rows are indented further; the More closes two levels, the last top comment none.
        assertTrue(row(2).getPaddingLeft() > row(1).getPaddingLeft());
        assertTrue(row(3).getPaddingLeft() > row(2).getPaddingLeft());
        assertTrue(row(3).getPaddingBottom() > 0);
        assertEquals(0, row(4).getPaddingBottom());

        // Collapsing hides the replies and shows the collapsed count of the thread.
        mAdapter.toggleNestedCollapse(a);
        // Collapsing a hides b and the More, so 5 rows become 3: the post, a and c.
        assertEquals(3, mAdapter.getItemCount());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.c_collapsed).getVisibility());
        // 4 is b itself plus the More's count of 3.
        assertEquals(" (4 children)", text(row(1), R.id.c_collapsed));
        assertEquals("c", mAdapter.getItem(2).id);
    }

    @Test
    public void aFirstRowSlidesInFromTheGivenDistance() {
        mAdapter.appendListing(listing(post("p", 1)));
        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(row(0));
        // BOTTOM gravity with a distance of 24 puts the row 24 px down before the add animation
        // runs.
        new MaterialSlideIn(Gravity.BOTTOM, 24f).prepareAddImpl(holder);
        assertEquals(24f, holder.itemView.getTranslationY(), 0);
    }

    @Test
    public void rowSwipeReachesLeftAndRightListeners() {
        mAdapter.appendListing(listing(post("p", 1)));
        final List<String> swipes = new ArrayList<>();
        SwipeLayout.OnSwipeListener listener = new SwipeLayout.OnSwipeListener() {
            @Override
            public void onSwipe(SwipeLayout swipeLayout, int direction) {
                swipes.add(direction == Gravity.LEFT ? "left" : "right");
            }
        };
        mAdapter.setOnLeftSwipeListener(listener);
        mAdapter.setOnRightSwipeListener(listener);

        // From the middle of the 1080 px row, 30 moves of 40 px drag it 1200 px right, which must
        // reach the left listener; a negative step must reach the right one.
        swipe(row(0), 540, 40);
        swipe(row(0), 540, -40);
        assertEquals(Arrays.asList("left", "right"), swipes);
    }

    /**
     * Drags the row from x by step px per move (step > 0: to the right, the left edge's swipe),
     * releases it, and lets it spring back.
     */
    public static void swipe(View view, int x, int step) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves are spaced 100 ms apart, starting 500 ms after the down event.
        for (int i = 0; i < 30; i++) {
            x += step;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 500 + i * 100,
                    MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 4000, MotionEvent.ACTION_UP, x, 10, 0));
        // After release the fake clock steps 16 ms per frame while computeScroll runs, until
        // scrollX is back at 0 or 40 frames pass, so the row is at rest before the next swipe.
        for (int i = 0; i < 40 && view.getScrollX() != 0; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    @Test
    public void changesAndMovesFollowValueEqualTemplates() {
        Comment a = comment("a", "bob", "x", comment("b", "carol", "y"));
        Listing comments = listing(a, comment("c", "dave", "z"));
        ListingUtils.buildNestedInfo(comments);
        mAdapter.appendListing(comments);
        mEvents.clear();

        // Rebuilt templates equal to the old ones change nothing; only the toggled row changes.
        mAdapter.toggleNestedCollapse(a);
        mAdapter.toggleNestedCollapse(a);
        // With no post row, a sits at 0: collapsing gives "removed 1" for b and "changed 0" for a,
        // expanding gives "inserted 1" and "changed 0", and c's template is equal to before, so c
        // gives no event.
        assertEquals(Arrays.asList("removed 1", "changed 0", "inserted 1", "changed 0"), mEvents);

        // Reordered posts keep equal templates, so they are moved rather than removed and added,
        // at adapter positions, below the header.
        mAdapter.clear();
        mAdapter.appendListing(listing(post("p", 1), post("q", 2), post("r", 3)));
        // The header is added after the posts, so each adapter position is the feed position plus
        // one.
        mAdapter.addHeaderView(new View(mRecyclerView.getContext()));
        mEvents.clear();
        // Rotating p, q, r by one gives r, p, q; appending an empty listing makes the adapter
        // compare the new order with the rows it shows.
        Collections.rotate(mAdapter.getListing().children, 1);
        mAdapter.appendListing(listing());
        // In adapter positions, q moves from 2 to 3, then p from 1 to 2, which leaves r at 1 just
        // below the header.
        assertEquals(Arrays.asList("moved 2 3", "moved 1 2"), mEvents);
        // getFeedItem counts from the first feed row without the header, so r is at 0 and q at 2.
        assertEquals("r", mAdapter.getFeedItem(0).id);
        assertEquals("q", mAdapter.getFeedItem(2).id);
    }
}
