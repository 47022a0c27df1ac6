package com.pelverel.karmamachine.app;

import android.view.View;

import com.pelverel.karmamachine.R;

/**
 * The feed of one subreddit, opened from a link or the drawer; up returns to the caller.
 */
public class SubFeedActivity extends AbsFeedActivity {

    @Override
    public void feedNavigationItemClicked(View navView) {
        finish();
    }

    @Override
    protected int getNavigationIcon() {
        return R.drawable.ic_main_nav_up;
    }

    @Override
    protected int getNavigationContentDescription() {
        return R.string.navigation_up;
    }
}
