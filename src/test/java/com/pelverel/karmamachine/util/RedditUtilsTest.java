/*
 * Checks that RedditUtils.getUrlType sorts strings into REDDIT, HTTP and UNKNOWN, and that
 * RedditAction.getAction turns the site root into a Subreddit named "$blank_subreddit"; each
 * assertion passes its input as the message, so a failure names the case.
 */
package com.pelverel.karmamachine.util;

import static org.junit.Assert.assertEquals;

import com.pelverel.karmamachine.reddit.RedditAction;
import com.pelverel.karmamachine.util.RedditUtils.UrlType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedditUtilsTest {

    @Test
    public void urlTypesByHostAndScheme() {
        // Relative /r and /u paths, reddit hosts with or without a subdomain and in any letter
        // case, and redd.it all count as REDDIT under either http or https.
        String[] reddit = {"/r/pics", "/u/someone", "https://www.reddit.com/r/pics/comments/ab/x/",
                "http://np.reddit.com/r/a", "https://REDDIT.com/r/b", "http://redd.it/abc"};
        for (String url : reddit) {
            assertEquals(url, UrlType.REDDIT, RedditUtils.getUrlType(url));
        }
        // A host that only begins with reddit.com, as in reddit.com.evil.org, must come out HTTP,
        // and an upper-case scheme still counts as http.
        String[] http = {"http://example.com/a", "HTTPS://notreddit.com/r/x", "https://reddit.com.evil.org/"};
        for (String url : http) {
            assertEquals(url, UrlType.HTTP, RedditUtils.getUrlType(url));
        }
        // null, other schemes (ftp even with a reddit host), scheme-relative //host and a path
        // without its leading slash all give UNKNOWN.
        String[] unknown = {null, "mailto:a@b.c", "ftp://reddit.com/x", "//cdn.example.com/x", "r/pics"};
        for (String url : unknown) {
            assertEquals(url, UrlType.UNKNOWN, RedditUtils.getUrlType(url));
        }
    }

    @Test
    public void siteRootWithASlashIsTheBlankSubreddit() {
        RedditAction action = RedditAction.getAction("https://www.reddit.com/");
        // The cast throws ClassCastException, failing the test, if the root URL yields any other
        // action type.
        assertEquals("$blank_subreddit", ((RedditAction.Subreddit) action).subredditName);
    }
}
