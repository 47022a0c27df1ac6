package com.pelverel.karmamachine.app;

import android.widget.TextView;

import com.pelverel.areddit.things.Post;
import com.pelverel.karmamachine.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the launcher activity in Robolectric against the local API
 * server (TestKarmaMachine starts it) and prints what the screen shows: the feed's header and its
 * post rows. Not a test: surefire runs it only when named (-Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<Post> posts = AppTest.waitForPosts(activity, 25);
        System.out.println("Local API server: " + System.getProperty("areddit.api.host"));
        System.out.println(AppTest.text(activity, R.id.feed_select) + " (" + AppTest.text(activity,
                R.id.sort_select) + ")");
        for (Post post : posts) {
            android.view.View row = AppTest.row(activity, post);
            System.out.println(String.format("%5s  %s%n       %s  |  %s", text(row, R.id.a_score),
                    text(row, R.id.a_title), text(row, R.id.a_info).replace("\n", " · "), text(row, R.id.a_comments)));
        }
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
