package com.pelverel.karmamachine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.widget.FeedAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1-8 through the launcher activity and SubFeedActivity, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ActivityController<? extends AbsFeedActivity> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the feed shows at least count posts. */
    static List<Post> waitForPosts(AbsFeedActivity activity, int count) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            List<Post> posts = posts(activity);
            if (posts.size() >= count) {
                return posts;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("feed shows " + posts(activity).size() + " posts, not " + count);
        return null;
    }

    static List<Post> posts(AbsFeedActivity activity) {
        List<Post> posts = new ArrayList<>();
        FeedAdapter adapter = activity.mFeedFragment.mAdapter;
        if (adapter != null) {
            for (int i = 0; i < adapter.getFeedItemCount(); i++) {
                Thing thing = adapter.getFeedItem(i);
                if (thing instanceof Post) {
                    posts.add((Post) thing);
                }
            }
        }
        return posts;
    }

    static String title(AbsFeedActivity activity) {
        return ((TextView) activity.mFeedFragment.getView().findViewById(R.id.feed_select))
                .getText().toString();
    }

    private MainActivity launch() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return (MainActivity) mController.get();
    }

    @Test
    public void frontPageShowsPostRows() {
        MainActivity activity = launch();
        List<Post> posts = waitForPosts(activity, 25);
        assertEquals("Defaults", title(activity));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.feed_recycler_view);
        idle();
        assertTrue(list.getChildCount() > 1);
        System.out.println(posts.get(0).title);
    }
}
