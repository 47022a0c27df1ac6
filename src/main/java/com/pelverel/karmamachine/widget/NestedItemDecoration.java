/*
 * Sets vertical offsets for each row so that consecutive nested items sit flush and a run of them
 * is closed off by one margin. Adapter positions are mapped to feed positions by subtracting the
 * FeedAdapter's header count, and the footer count decides whether the gap goes under the last
 * nested row or above the first footer.
 */
package com.pelverel.karmamachine.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelverel.areddit.things.Nested;
import com.pelverel.karmamachine.R;

/**
 * An ItemDecoration that adds appropriate offsets around views so as to
 * make "seamless" lists of {@link NestedView}'s
 */
public class NestedItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Pixel size of the gap; the cast truncates the fractional dimension.
     */
    private final int MARGIN;

    public NestedItemDecoration(Context context) {
        final Resources resources = context.getResources();

        MARGIN = (int) resources.getDimension(R.dimen.nested_padding);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Offsets depend on header, feed and footer counts, which only a FeedAdapter exposes here.
        if (parent.getAdapter() instanceof FeedAdapter == false) {
            throw new IllegalArgumentException("Adapter must be a FeedAdapter");
        }

        final FeedAdapter adapter = (FeedAdapter) parent.getAdapter();
        final int position = parent.getChildAdapterPosition(view);
        // With 2 headers and 10 feed items, the first footer sits at adapter position 12.
        final boolean isFirstFooterItem =
                position == adapter.getHeaderItemCount() + adapter.getFeedItemCount();

        // A view with no adapter position, for example one being removed, gets no offset.
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0,0,0,0);

        } else if (view instanceof NestedView) {
            final int feedItemPosition = position - adapter.getHeaderItemCount();
            final int nextFeedItemPosition = feedItemPosition + 1;

            boolean isLastItem = false;

            // When footers exist, the last nested row gets no gap here; the first footer adds it
            // as a top offset instead.
            if (feedItemPosition == adapter.getFeedItemCount() - 1 &&
                    adapter.getFooterItemCount() == 0) {
                isLastItem = true;
            }

            boolean nextIsNotNested = false;

            // Bounds check keeps getFeedItem from reading past the feed; the last feed item is
            // handled by isLastItem.
            if (nextFeedItemPosition < adapter.getFeedItemCount() &&
                    adapter.getFeedItem(nextFeedItemPosition) instanceof Nested == false) {
                nextIsNotNested = true;
            }

            if (isLastItem || nextIsNotNested) {
                outRect.set(0, 0, 0, MARGIN);

            } else {
                outRect.set(0,0,0,0);
            }

        } else if (isFirstFooterItem && adapter.getFeedItemCount() > 0) {
            final int feedItemPosition = adapter.getFeedItemCount() - 1;

            boolean previousIsNested = false;

            if (adapter.getFeedItem(feedItemPosition) instanceof Nested) {
                previousIsNested = true;
            }

            if (previousIsNested) {
                outRect.set(0, MARGIN, 0 ,0);

            } else {
                outRect.set(0, 0, 0, 0);
            }

        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
