/*
 * Runs DynamicFragmentAdapter with a ViewPager in a Robolectric activity. A four-page adapter is
 * opened at its last page and its first page is removed; the test then checks that saved state and
 * live fragments shift to their new positions. It also checks that saveState and restoreState hand
 * the same fragments to a fresh adapter. PageFragment writes its label into saved state and reads
 * it back, which makes restored state visible, and Adapter keys pages by label so getItemPosition
 * can report moved and removed pages.
 */
package com.pelverel.karmamachine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicFragmentAdapterTest {

    /** A page that keeps its label in its saved state. */
    public static class PageFragment extends Fragment {
        /**
         * label is set by Adapter.getItem before the fragment is added; restored is the label read
         * back in onCreate, and it stays null when the fragment starts without saved state.
         */
        String label;
        String restored;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            restored = savedInstanceState != null ? savedInstanceState.getString("label") : null;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("label", label);
        }
    }

    private static class Adapter extends DynamicFragmentAdapter {
        final List<String> mPages;

        Adapter(FragmentManager manager, String... pages) {
            super(manager);
            mPages = new ArrayList<>(Arrays.asList(pages));
        }

        @Override
        public Fragment getItem(int position) {
            PageFragment fragment = new PageFragment();
            fragment.label = mPages.get(position);
            return fragment;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Looks the page up by label in the current list, so after "a" is dropped, "b" reports
            // 0 and "c" reports 1; a missing label gives POSITION_NONE and the pager destroys that
            // page.
            int position = mPages.indexOf(((PageFragment) object).label);
            return position < 0 ? POSITION_NONE : position;
        }
    }

    private static void layout(ViewPager pager) {
        // 100 | EXACTLY builds an exact 100 px measure spec by hand; the pager must be sized and
        // laid out before it creates and places its pages.
        pager.measure(100 | View.MeasureSpec.EXACTLY, 100 | View.MeasureSpec.EXACTLY);
        pager.layout(0, 0, 100, 100);
    }

    @Test
    public void removedPageShiftsLaterPagesAndStateRestores() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(1234);
        activity.setContentView(pager);
        FragmentManager manager = activity.getSupportFragmentManager();
        Adapter adapter = new Adapter(manager, "a", "b", "c", "d");
        pager.setAdapter(adapter);
        layout(pager);
        // Jumping to page 3 without smooth scrolling keeps only c and d alive under ViewPager's
        // default offscreen limit of one, so a and b are destroyed and their state is saved.
        pager.setCurrentItem(3, false);

        // Pages a and b were destroyed with their state; dropping a moves b's state to slot 0
        // and the live page c to slot 1.
        Object c = adapter.instantiateItem(pager, 2);
        adapter.mPages.remove(0);
        // Reports that slot 0 went away; the test then expects b's saved state to belong to slot 0
        // once the pager re-queries positions.
        adapter.notifyDataItemRemoved(0);
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        layout(pager);
        // Slot 0 gets a new PageFragment from getItem, and its restored field is "b" only if the
        // adapter gave it b's saved state.
        PageFragment b = (PageFragment) adapter.instantiateItem(pager, 0);
        assertEquals("b", b.restored);
        // assertSame proves the live fragment for c is reused at slot 1 and no new one is made.
        assertSame(c, adapter.instantiateItem(pager, 1));

        // A new adapter restored from the saved Bundle finds the same fragments; other keys stay.
        Bundle state = (Bundle) adapter.saveState();
        // The foreign key checks that restoreState leaves entries it does not own in the Bundle.
        state.putString("other", "value");
        // The new adapter uses the same FragmentManager, so it can find the fragments already
        // added there.
        Adapter restored = new Adapter(manager, "b", "c", "d");
        restored.restoreState(state, getClass().getClassLoader());
        assertSame(b, restored.instantiateItem(pager, 0));
        assertEquals("value", state.getString("other"));
    }
}
