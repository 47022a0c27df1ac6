package com.pelverel.karmamachine.app;

import android.support.v4.view.GravityCompat;
import android.view.View;

import com.pelverel.karmamachine.R;

/**
 * The launcher: the front page feed, with the drawer behind the navigation icon.
 */
public class MainActivity extends AbsFeedActivity {

    @Override
    public void feedNavigationItemClicked(View navView) {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    protected int getNavigationIcon() {
        return R.drawable.ic_main_nav_drawer;
    }

    @Override
    protected int getNavigationContentDescription() {
        return R.string.navigation_drawer;
    }
}
