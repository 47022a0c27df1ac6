/*
 * Shows a feed of posts, comments and "more" placeholders between header and footer views in a
 * RecyclerView. The adapter holds a Listing tree. Each change (insertListing, removeThing,
 * toggleNestedCollapse, clear) edits that tree and then calls notifyListingChanged. That call
 * flattens the tree depth-first into (thing, template) pairs, leaving out the replies of collapsed
 * items, and brings mThingList into line with item-level notifications shifted by the header
 * count. Clicks, URL taps and swipes from item views pass through the adapter to listeners set
 * from outside, and a comment's horizontal scroll is passed on to its visible descendants. The
 * listing, the collapsed set and the "more" statuses can be saved to and restored from a Bundle.
 */
package com.pelverel.karmamachine.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.pelverel.areddit.things.Comment;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.More;
import com.pelverel.areddit.things.Nested;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.areddit.util.ListingUtils;
import com.pelverel.areddit.util.ThingUtils;
import com.pelverel.arkdown.ArkDown;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.template.NestedTemplate;
import com.pelverel.karmamachine.template.ThingTemplate;
import com.pelverel.karmamachine.util.RedditUtils;
import com.pelverel.karmamachine.util.misc.ParcelableContentMap;
import com.pelverel.karmamachine.view.SwipeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ThingViewHolder> implements
        View.OnClickListener, ArkDown.OnUrlClickListener, ArkDown.OnUrlLongClickListener,
        SwipeLayout.OnSwipeListener, SwipeLayout.OnScrollListener {
    /**
     * Bundle keys used by saveState and restoreState.
     */
    private static final String SAVE_INSTANCE_LISTING =
            "com.pelverel.karmamachine.FeedAdapter.save_instance_listing";
    private static final String SAVE_INSTANCE_COLLAPSED =
            "com.pelverel.karmamachine.FeedAdapter.save_instance_collapsed";
    private static final String SAVE_INSTANCE_MORE_STATUS =
            "com.pelverel.karmamachine.FeedAdapter.save_instance_more_status";

    /**
     * Fixed view types for feed items; each type from TYPE_VIEW up is a header, and each type from
     * -TYPE_VIEW down is a footer.
     */
    private static final int TYPE_POST = 0;
    private static final int TYPE_COMMENT = 1;
    private static final int TYPE_MORE = 2;
    /**
     * Offset for header and footer view types: header i gets TYPE_VIEW + i and footer i gets
     * -(TYPE_VIEW + i), so neither collides with 0 to 2.
     */
    private static final int TYPE_VIEW = 3;
    private Context mContext;

    /**
     * Every RecyclerView this adapter is attached to; setMoreStatus and iterateViews use it to
     * reach the child views now on screen.
     */
    private ArrayList<RecyclerView> mRecyclerViews = new ArrayList<>();

    private List<View> mHeaderViewList = new ArrayList<>();
    private List<View> mFooterViewList = new ArrayList<>();
    /**
     * The flattened feed as displayed, in adapter order once the headers are skipped; only
     * notifyListingChanged's apply steps change it.
     */
    private List<Pair<Thing, ThingTemplate>> mThingList = new ArrayList<>();
    /**
     * Nested items whose replies are hidden; membership is tested with contains, so it depends on
     * the items' equals.
     */
    private List<Nested> mCollapsedThings = new ArrayList<>();

    /**
     * Load status per More item, read when a MoreView is bound; removeItem drops the entry when
     * its More leaves the feed.
     */
    private Map<More, MoreView.Status> mMoreStatus = new HashMap<>();

    /**
     * Stored only; it reaches views when they are next bound.
     */
    private String mHighlightedId;

    /**
     * Root of the thing tree that mThingList is derived from; null until the first insertListing.
     */
    private Listing mListing;
    private Post mParentPost;
    private int mPostLeftSwipeBgColor;
    private int mPostRightSwipeBgColor;
    private Drawable mPostLeftSwipeIcon;
    private Drawable mPostRightSwipeIcon;

    /**
     * These comment values are not read from the theme; they stay 0 and null until
     * setCommentLeftSwipeContents or setCommentRightSwipeContents sets them.
     */
    private int mCommentLeftSwipeBgColor;
    private int mCommentRightSwipeBgColor;
    private Drawable mCommentLeftSwipeIcon;
    private Drawable mCommentRightSwipeIcon;

    private View.OnClickListener mClickListener;
    private View.OnClickListener mCommentsClickListener;
    private ArkDown.OnUrlClickListener mUrlClickListener;
    private ArkDown.OnUrlLongClickListener mUrlLongClickListener;
    private SwipeLayout.OnSwipeListener mLeftSwipeListener;
    private SwipeLayout.OnSwipeListener mRightSwipeListener;

    public FeedAdapter(Context context) {
        mContext = context;

        // Post swipe colours and icons come from the PostView attributes with the default style; a
        // missing colour reads as 0.
        TypedArray a = context.obtainStyledAttributes(null, R.styleable.PostView, 0,
                R.style.Widget_AppTheme_PostView);
        try {
            mPostLeftSwipeBgColor = a.getColor(R.styleable.PostView_leftSwipeBgColor, 0);
            mPostLeftSwipeIcon = a.getDrawable(R.styleable.PostView_leftSwipeIcon);

            mPostRightSwipeBgColor = a.getColor(R.styleable.PostView_rightSwipeBgColor, 0);
            mPostRightSwipeIcon = a.getDrawable(R.styleable.PostView_rightSwipeIcon);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        // Stable ids come from getItemId, so an item has to keep the same hashCode-based id for as
        // long as it stays in the feed.
        setHasStableIds(true);
    }

    /**
     * Each item view is wired with the adapter itself as its click, swipe and scroll listener, so
     * events go through the dispatch methods below. The parent post is given to a view only when
     * the view is created, so setParentPost needs to be called before views are created if they
     * are to receive it.
     */
    @Override
    public ThingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThingViewHolder holder;
        if (viewType == TYPE_POST) {
            final Context context = parent.getContext();
            PostView postView = new PostView(context);

            postView.setLeftSwipeContents(mPostLeftSwipeBgColor, mPostLeftSwipeIcon);
            postView.setRightSwipeContents(mPostRightSwipeBgColor, mPostRightSwipeIcon);

            postView.setOnClickListener(this);
            postView.setOnCommentsClickListener(this);

            postView.setOnLeftSwipeListener(this);
            postView.setOnRightSwipeListener(this);

            holder = new PostViewHolder(postView);
        } else if (viewType == TYPE_COMMENT) {
            final Context context = parent.getContext();
            CommentView commentView = new CommentView(context);

            commentView.setLeftSwipeContents(mCommentLeftSwipeBgColor, mCommentLeftSwipeIcon);
            commentView.setRightSwipeContents(mCommentRightSwipeBgColor, mCommentRightSwipeIcon);

            commentView.setOnClickListener(this);
            commentView.setOnUrlClickListener(this);
            commentView.setOnUrlLongClickListener(this);

            commentView.setOnLeftSwipeListener(this);
            commentView.setOnRightSwipeListener(this);
            commentView.setOnScrollListener(this);

            commentView.setParentPost(mParentPost);

            holder = new CommentViewHolder(commentView);
        } else if (viewType == TYPE_MORE) {
            final Context context = parent.getContext();
            MoreView moreView = new MoreView(context);

            moreView.setLeftSwipeContents(mCommentLeftSwipeBgColor, mCommentLeftSwipeIcon);
            moreView.setRightSwipeContents(mCommentRightSwipeBgColor, mCommentRightSwipeIcon);

            moreView.setOnClickListener(this);
            moreView.setOnLeftSwipeListener(this);
            moreView.setOnRightSwipeListener(this);

            moreView.setParentPost(mParentPost);

            holder = new MoreViewHolder(moreView);
        } else if (viewType > 0) {
            int index = viewType - TYPE_VIEW;
            View view = mHeaderViewList.get(index);
            holder = new ThingViewHolder(view);
        } else {
            // A footer type is negative. For example, type -5 becomes 5 - 3 = 2, which is footer
            // index 2.
            int index = (viewType * -1) - TYPE_VIEW;
            View view = mFooterViewList.get(index);
            holder = new ThingViewHolder(view);
        }
        return holder;
    }

    /**
     * Example with 2 headers and 10 feed items: position 1 gives type 4; position 12 is the first
     * footer (footerStart = 12), so it gives -(3 + 0) = -3.
     */
    @Override
    public int getItemViewType(int position) {
        // Headers get positive view types from TYPE_VIEW up, footers the negated equivalent
        int footerStart = mHeaderViewList.size() + mThingList.size();
        if (position < mHeaderViewList.size()) {
            return TYPE_VIEW + position;
        } else if (position >= footerStart) {
            return (TYPE_VIEW + position - footerStart) * -1;
        }

        Thing thing = mThingList.get(position - mHeaderViewList.size()).first;
        if (thing instanceof Post) {
            return TYPE_POST;
        } else if (thing instanceof Comment) {
            return TYPE_COMMENT;
        } else if (thing instanceof More) {
            return TYPE_MORE;
        }

        // Any other Thing type falls back to the post type.
        return TYPE_POST;
    }

    /**
     * Headers and footers use their view's hashCode. Feed items use the hash of their id string,
     * so the id stays the same across moves and re-flattening.
     */
    @Override
    public long getItemId(int position) {
        int footerStart = mHeaderViewList.size() + mThingList.size();
        if (position < mHeaderViewList.size()) {
            return mHeaderViewList.get(position).hashCode();
        } else if (position >= footerStart) {
            return mFooterViewList.get(position - footerStart).hashCode();
        }

        return mThingList.get(position - mHeaderViewList.size()).first.id.hashCode();
    }

    /**
     * A click on the view with id a_comment_holder goes to the comments listener when one is set;
     * otherwise, and for every other view, it goes to the general listener if set.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.a_comment_holder && mCommentsClickListener != null) {
            mCommentsClickListener.onClick(v);
        } else if (mClickListener != null) {
            mClickListener.onClick(v);
        }
    }

    @Override
    public void onUrlClick(String url, String text, View view) {
        if (mUrlClickListener != null) {
            mUrlClickListener.onUrlClick(url, text, view);
        }
    }

    @Override
    public void onUrlLongClick(String url, String text, View view) {
        if (mUrlLongClickListener != null) {
            mUrlLongClickListener.onUrlLongClick(url, text, view);
        }
    }

    /**
     * Compares absolute LEFT and RIGHT rather than start and end, hence the RTL lint suppression.
     * Each edge goes only to its own listener.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onSwipe(SwipeLayout swipeLayout, int swipeEdge) {
        if (swipeEdge == Gravity.LEFT && mLeftSwipeListener != null) {
            mLeftSwipeListener.onSwipe(swipeLayout, swipeEdge);
        }
        if (swipeEdge == Gravity.RIGHT && mRightSwipeListener != null) {
            mRightSwipeListener.onSwipe(swipeLayout, swipeEdge);
        }
    }

    /**
     * When a comment with visible replies is dragged sideways, its visible descendants are shifted
     * with it. The comment's subtree covers the flattened indices from just after startIndex up to
     * endIndex, which is the index of its last descendant. Example: a level-1 comment at index 4
     * whose last descendant is at index 9 sends notifyScroll(2, scrollX) to a level-3 comment
     * shown at index 6.
     */
    @Override
    public void onScroll(SwipeLayout view, int scrollX) {
        if (!(view instanceof CommentView)) {
            return;
        }

        final Comment parentNested = ((CommentView) view).getComment();
        // A collapsed comment counts as having no children, so nothing else scrolls with it.
        int childrenCount = mCollapsedThings.contains(parentNested) ? 0 :
                parentNested.getReplyObjectsCount();
        if (childrenCount > 0) {
            // Only views laid out directly in a RecyclerView can be handled; any other parent
            // throws.
            if (view.getParent() == null || !(view.getParent() instanceof RecyclerView)) {
                throw new IllegalStateException("The scrolling nested view " +
                        view.toString() + " is not attached to a RecyclerView");
            }

            RecyclerView recyclerView = (RecyclerView) view.getParent();

            final int startIndex = indexOf(parentNested);
            final int endIndex = indexOf(getLastDescendant(parentNested));

            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(
                        recyclerView.getChildAt(i));
                if (holder instanceof NestedViewHolder) {
                    NestedViewHolder nestedHolder = (NestedViewHolder) holder;
                    // Depth relative to the dragged comment; the level > 0 check below also
                    // requires the holder to sit deeper than that comment.
                    int level = nestedHolder.getLevel() - parentNested.level;
                    // indexOf does a linear search of mThingList, so this loop costs one full
                    // search per visible child.
                    int index = indexOf(nestedHolder.getThing());

                    if (level > 0 && startIndex < index && index <= endIndex) {
                        nestedHolder.notifyScroll(level, scrollX);
                    }
                }
            }
        }
    }

    /**
     * Follows the last reply downward until it reaches a comment with no visible replies or a
     * reply that is not a comment, such as a More. processListing writes replies right after their
     * parent, so the result is the last flattened item of the subtree. A collapsed or childless
     * comment returns itself.
     */
    private Thing getLastDescendant(Comment comment) {
        int childrenCount = mCollapsedThings.contains(comment) ? 0 :
                comment.getReplyObjectsCount();
        if (childrenCount > 0) {
            int replyIndex = comment.getReplyObjectsCount() - 1;
            Thing reply = comment.replies.children.get(replyIndex);
            if (reply instanceof Comment) {
                return getLastDescendant((Comment) reply);
            }

            return reply;
        }

        return comment;
    }

    /**
     * Headers and footers are ready-made views with nothing to bind; only feed positions get a
     * thing and template.
     */
    @Override
    public void onBindViewHolder(ThingViewHolder holder, int position) {
        int footerStart = mHeaderViewList.size() + mThingList.size();
        if (position >= mHeaderViewList.size() && position < footerStart) {
            int index = position - mHeaderViewList.size();
            Thing thing = mThingList.get(index).first;
            ThingTemplate template = mThingList.get(index).second;
            holder.setThing(thing, template);

            // Highlighting comes after setThing because setHighlightedId compares against the
            // thing that was just bound.
            if (holder instanceof NestedViewHolder) {
                ((NestedViewHolder) holder).setHighlightedId(mHighlightedId);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mRecyclerViews.remove(recyclerView);
    }

    /**
     * Adds at the end (a null "after" gives index -1) and then copies the listing's pagination
     * cursor. insertListing always leaves mListing non-null, so the assignment is safe.
     */
    public void appendListing(Listing listing) {
        insertListing(null, listing);
        mListing.after = listing.after;
    }

    /**
     * If there is no listing yet, the given listing object becomes the root. Otherwise its
     * children go to the root when "after" is null, has no id, or is the last flattened item (or
     * is missing). In any other case they go into the reply list of "after"'s parent comment,
     * appended at the end of that list rather than directly after "after". When no parent comment
     * is found, they go to the root. Example: inserting after a More that sits under comment C
     * adds the new children to C.replies.
     */
    public void insertListing(Thing after, Listing listing) {
        int index = indexOf(after);
        if (index < 0) {
            // If the feed is empty, this is -1, which also equals size - 1, so the children are
            // appended to the root.
            index = mThingList.size() - 1;
        }

        Comment parentNested = null;
        if (mListing == null) {
            mListing = listing;
        } else {
            if (mListing.children == null) {
                mListing.children = new ArrayList<>();
            }
            if (after == null || after.id == null || index == mThingList.size() - 1) {
                mListing.children.addAll(listing.children);
            } else {
                if (after instanceof Nested) {
                    String parentId = ThingUtils.getParentId((Nested) after);
                    parentNested = ListingUtils.searchForThing(mListing, parentId, Comment.class);
                }

                Listing insertionSite = (parentNested != null) ? parentNested.replies : mListing;
                insertionSite.children.addAll(listing.children);
            }
        }

        notifyListingChanged();
    }

    /**
     * Does nothing unless both the tree and the feed hold something and the thing is shown.
     * Removal uses equals, on the parent comment's replies when one is found and on the root
     * otherwise.
     */
    public void removeThing(Thing thing) {
        if (mListing != null && mListing.children != null &&
                mListing.children.size() != 0 && mThingList.size() != 0) {
            int index = indexOf(thing);
            if (index >= 0) {
                Comment parentNested = null;
                if (thing instanceof Nested) {
                    String parentId = ThingUtils.getParentId((Nested) thing);
                    parentNested = ListingUtils.searchForThing(mListing, parentId, Comment.class);
                }

                Listing removalSite = (parentNested != null) ? parentNested.replies : mListing;
                removalSite.children.remove(thing);
                notifyListingChanged();
            }
        }
    }

    /**
     * Items with no replies are ignored. Re-flattening hides or shows the subtree and changes the
     * item's template (hasChildren), so the item also rebinds.
     */
    public void toggleNestedCollapse(Nested nested) {
        if (nested.getReplyObjectsCount() > 0) {
            if (mCollapsedThings.contains(nested)) {
                mCollapsedThings.remove(nested);
            } else {
                mCollapsedThings.add(nested);
            }

            notifyListingChanged();
        }
    }

    public int indexOf(Thing thing) {
        return indexOf(mThingList, thing);
    }

    /**
     * Linear search by equals on the thing. A null thing, or a thing with a null id, always gives
     * -1.
     */
    private int indexOf(List<Pair<Thing, ThingTemplate>> feedList, Thing thing) {
        int index = -1;
        if (thing != null && thing.id != null) {
            for (int i = 0; i < feedList.size(); i++) {
                Pair<Thing, ThingTemplate> pair = feedList.get(i);
                if (thing.equals(pair.first)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public boolean contains(Thing thing) {
        return contains(mThingList, thing);
    }

    private boolean contains(List<Pair<Thing, ThingTemplate>> feedList, Thing thing) {
        return indexOf(feedList, thing) >= 0;
    }

    /**
     * The order of these steps matters. After removals and then additions, mThingList holds
     * exactly the new items. Moves then fix their order, and only then can applyChangedItems
     * compare the two lists index by index, which it requires.
     */
    private void notifyListingChanged() {
        List<Pair<Thing, ThingTemplate>> newThingList = convertListing(mListing);

        applyRemovals(newThingList);
        applyAdditions(newThingList);
        applyMovedItems(newThingList);
        applyChangedItems(newThingList);
    }

    /**
     * Each flatten starts with an empty ancestor counter stack.
     */
    private List<Pair<Thing, ThingTemplate>> convertListing(Listing listing) {
        List<Pair<Thing, ThingTemplate>> convertedList = new ArrayList<>();

        processListing(listing, convertedList, new ArrayList<Integer>());

        return convertedList;
    }

    /**
     * Pre-order walk: each thing is added, then its replies are walked unless it is collapsed.
     * parentReplyNo is a stack with one counter per open ancestor that has visible children: the
     * children it still has to finish. childNo is the index among siblings. bottomAmount counts
     * how many ancestor levels end at this item.
     */
    private void processListing(Listing listing, List<Pair<Thing, ThingTemplate>> convertedList,
                                ArrayList<Integer> parentReplyNo) {
        if (listing == null) {
            return;
        }

        for (int i = 0; i < listing.children.size(); i++) {
            Thing thing = listing.children.get(i);
            ThingTemplate template;

            if (thing instanceof Post) {
                template = PostView.generateTemplate((Post) thing);
            } else if (thing instanceof Nested) {
                Nested nested = (Nested) thing;
                NestedTemplate nestedTemplate;
                if (thing instanceof Comment) {
                    Comment comment = (Comment) thing;
                    nestedTemplate = CommentView.generateTemplate(mContext, comment, mParentPost);
                } else if (thing instanceof More) {
                    nestedTemplate = MoreView.generateTemplate((More) thing);
                } else {
                    nestedTemplate = new NestedTemplate();
                }

                // Collapsed items count as childless, so they close levels like leaves.
                int childrenCount = mCollapsedThings.contains(nested) ? 0 :
                        nested.getReplyObjectsCount();

                nestedTemplate.childNo = i;
                nestedTemplate.bottomAmount = 0;
                nestedTemplate.hasChildren = childrenCount > 0;

                if (!nestedTemplate.hasChildren) {
                    // A leaf decrements the counters from the innermost level outward. Each level
                    // that reaches 0 is finished and popped, adding 1 to bottomAmount. The walk
                    // stops at the first level that still has children left; there the ++ and --
                    // cancel out. Example: with stack [2,1], a leaf takes 1 to 0 (bottom 1,
                    // popped), then 2 to 1 (net 0, stop), so bottomAmount is 1 and the stack
                    // becomes [1].
                    for (int j = parentReplyNo.size() - 1; j >= 0; j--) {
                        parentReplyNo.set(j, parentReplyNo.get(j) - 1);
                        nestedTemplate.bottomAmount++;
                        if (parentReplyNo.get(j) > 0) {
                            nestedTemplate.bottomAmount--;
                            break;
                        } else {
                            parentReplyNo.remove(j);
                        }
                    }
                } else {
                    // An item with visible children opens a new level; its parent's counter is
                    // only decremented once the item's own last descendant closes it.
                    parentReplyNo.add(childrenCount);
                }

                template = nestedTemplate;
            } else {
                template = new ThingTemplate();
            }

            // Added before its replies are walked, so a parent always comes before its
            // descendants.
            convertedList.add(Pair.create(thing, template));

            if (thing instanceof Comment) {
                Comment comment = (Comment) thing;
                if (!mCollapsedThings.contains(comment) && comment.replies != null) {
                    processListing(comment.replies, convertedList, parentReplyNo);
                }
            }
        }
    }

    /**
     * Goes backwards so that removing index i does not shift the indices still to be visited.
     */
    private void applyRemovals(List<Pair<Thing, ThingTemplate>> newThingList) {
        for (int i = mThingList.size() - 1; i >= 0; i--) {
            Thing item = mThingList.get(i).first;
            if (!contains(newThingList, item)) {
                removeItem(i);
            }
        }
    }

    /**
     * By the time index i is reached, each of the i earlier new items has either been kept or
     * already inserted. So mThingList has at least i entries and add(i, ...) stays in range.
     */
    private void applyAdditions(List<Pair<Thing, ThingTemplate>> newThingList) {
        for (int i = 0, count = newThingList.size(); i < count; i++) {
            final Pair<Thing, ThingTemplate> item = newThingList.get(i);
            if (!contains(item.first)) {
                addItem(i, item);
            }
        }
    }

    /**
     * fromPosition is found by Pair equality, which compares both the thing and the template,
     * unlike indexOf(Thing). Filling target positions from the end means each move leaves the tail
     * already placed undisturbed.
     */
    private void applyMovedItems(List<Pair<Thing, ThingTemplate>> newThingList) {
        for (int toPosition = newThingList.size() - 1; toPosition >= 0; toPosition--) {
            final Pair<Thing, ThingTemplate> item = newThingList.get(toPosition);
            final int fromPosition = mThingList.indexOf(item);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * An entry whose thing is at the same index but whose template no longer equals the old one is
     * replaced and rebound.
     */
    private void applyChangedItems(List<Pair<Thing, ThingTemplate>> newThingList) {
        if (mThingList.size() != newThingList.size()) {
            throw new IllegalStateException("The size of the new thing list does not " +
                    "match the old thing list. Apply all removals, additions, " +
                    "and item movements first.");
        }

        for (int i = 0; i < mThingList.size(); i++) {
            Pair<Thing, ThingTemplate> oldItem = mThingList.get(i);
            Pair<Thing, ThingTemplate> newItem = newThingList.get(i);

            if (oldItem.first.equals(newItem.first) && !oldItem.second.equals(newItem.second)) {
                changeItem(i, newItem);
            }
        }
    }

    /**
     * Feed indices are shifted by the header count to give adapter positions.
     */
    private Pair<Thing, ThingTemplate> removeItem(int position) {
        final Pair<Thing, ThingTemplate> item = mThingList.remove(position);
        notifyItemRemoved(position + mHeaderViewList.size());

        if (item.first instanceof More) {
            mMoreStatus.remove(item.first);
        }

        return item;
    }

    /**
     * Header offset as in removeItem.
     */
    private void addItem(int position, Pair<Thing, ThingTemplate> item) {
        mThingList.add(position, item);
        notifyItemInserted(position + mHeaderViewList.size());
    }

    /**
     * Removing first and then inserting at toPosition matches RecyclerView's move semantics for
     * the same two positions.
     */
    private void moveItem(int fromPosition, int toPosition) {
        final Pair<Thing, ThingTemplate> item = mThingList.remove(fromPosition);

        mThingList.add(toPosition, item);
        notifyItemMoved(fromPosition + mHeaderViewList.size(), toPosition + mHeaderViewList.size());
    }

    /**
     * The pair is replaced in place, keeping its position, so the view rebinds with the new
     * template.
     */
    private void changeItem(int position, Pair<Thing, ThingTemplate> newItem) {
        mThingList.remove(position);
        mThingList.add(position, newItem);
        notifyItemChanged(position + mHeaderViewList.size());
    }

    public Listing getListing() {
        return mListing;
    }

    /**
     * Used by templates built in later flattening passes and by views created afterwards; it does
     * not rebind items already shown.
     */
    public void setParentPost(Post post) {
        mParentPost = post;
    }

    public void setHighlightedId(String id) {
        mHighlightedId = id;
    }

    /**
     * Stored so later binds show the status, and also pushed straight into every matching MoreView
     * now on screen, with no adapter notification.
     */
    public void setMoreStatus(final More more, final MoreView.Status status) {
        mMoreStatus.put(more, status);

        for (RecyclerView recyclerView : mRecyclerViews) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child instanceof MoreView && ((MoreView) child).getMore().equals(more)) {
                    ((MoreView) child).setStatus(status);
                }
            }
        }
    }

    /**
     * The new header's position is the last header slot, which shifts every feed item and footer
     * down by one.
     */
    public void addHeaderView(View view) {
        mHeaderViewList.add(view);
        notifyItemInserted(mHeaderViewList.size() - 1);
    }

    public void removeHeaderView(View view) {
        if (mHeaderViewList.contains(view)) {
            int position = mHeaderViewList.indexOf(view);
            mHeaderViewList.remove(view);
            notifyItemRemoved(position);
        }
    }

    /**
     * The new footer is the last adapter position.
     */
    public void addFooterView(View view) {
        mFooterViewList.add(view);
        notifyItemInserted(mHeaderViewList.size() + mThingList.size() + mFooterViewList.size() - 1);
    }

    /**
     * Footer index plus the counts of headers and feed items gives the adapter position.
     */
    public void removeFooterView(View view) {
        if (mFooterViewList.contains(view)) {
            int position = mFooterViewList.indexOf(view);
            mFooterViewList.remove(view);
            notifyItemRemoved(mHeaderViewList.size() + mThingList.size() + position);
        }
    }

    /**
     * Empties the root's children in place, keeping the same Listing object. With no listing,
     * re-flattening gives an empty list and all feed items are removed. mCollapsedThings is left
     * untouched.
     */
    public void clear() {
        if (mListing != null) {
            mListing.children.clear();
        }
        notifyListingChanged();
    }

    /**
     * Stored for views created later and applied at once to the PostViews now attached.
     */
    public void setPostLeftSwipeContents(int color, Drawable icon) {
        mPostLeftSwipeBgColor = color;
        mPostLeftSwipeIcon = icon;

        iterateViews(new Action1<View>() {
            @Override
            public void call(View view) {
                if (view instanceof PostView) {
                    ((PostView) view).setLeftSwipeContents(mPostLeftSwipeBgColor, mPostLeftSwipeIcon);
                }
            }
        });
    }

    public void setPostRightSwipeContents(int color, Drawable icon) {
        mPostRightSwipeBgColor = color;
        mPostRightSwipeIcon = icon;

        iterateViews(new Action1<View>() {
            @Override
            public void call(View view) {
                if (view instanceof PostView) {
                    ((PostView) view).setRightSwipeContents(mPostRightSwipeBgColor, mPostRightSwipeIcon);
                }
            }
        });
    }

    /**
     * NestedView covers both CommentView and MoreView, which is why both holders pass those views
     * to NestedViewHolder; so both kinds are updated here.
     */
    public void setCommentLeftSwipeContents(int color, Drawable icon) {
        mCommentLeftSwipeBgColor = color;
        mCommentLeftSwipeIcon = icon;

        iterateViews(new Action1<View>() {
            @Override
            public void call(View view) {
                if (view instanceof NestedView) {
                    ((NestedView) view).setLeftSwipeContents(mCommentLeftSwipeBgColor, mCommentLeftSwipeIcon);
                }
            }
        });
    }

    public void setCommentRightSwipeContents(int color, Drawable icon) {
        mCommentRightSwipeBgColor = color;
        mCommentRightSwipeIcon = icon;

        iterateViews(new Action1<View>() {
            @Override
            public void call(View view) {
                if (view instanceof NestedView) {
                    ((NestedView) view).setRightSwipeContents(mCommentRightSwipeBgColor, mCommentRightSwipeIcon);
                }
            }
        });
    }

    /**
     * Visits each current child of each attached RecyclerView, last child first.
     */
    private void iterateViews(Action1<View> onChild) {
        for (int j = 0; j < mRecyclerViews.size(); j++) {
            RecyclerView rv = mRecyclerViews.get(j);
            int childCount = rv.getChildCount();
            for (int i = childCount - 1; i >= 0; i--) {
                onChild.call(rv.getChildAt(i));
            }
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mClickListener = onClickListener;
    }

    public void setOnCommentsClickListener(View.OnClickListener onClickListener) {
        mCommentsClickListener = onClickListener;
    }

    public void setOnUrlClickListener(ArkDown.OnUrlClickListener listener) {
        mUrlClickListener = listener;
    }

    public void setOnUrlLongClickListener(ArkDown.OnUrlLongClickListener listener) {
        mUrlLongClickListener = listener;
    }

    public void setOnLeftSwipeListener(SwipeLayout.OnSwipeListener listener) {
        mLeftSwipeListener = listener;
    }

    public void setOnRightSwipeListener(SwipeLayout.OnSwipeListener listener) {
        mRightSwipeListener = listener;
    }

    // Feed State

    public Listing saveState(Bundle outState) {
        // Writes the tree, the collapsed items (which must be Parcelable) and the More statuses,
        // and returns the live listing.
        outState.putParcelable(SAVE_INSTANCE_LISTING, mListing);
        // The raw cast works because mCollapsedThings is created as an ArrayList.
        outState.putParcelableArrayList(SAVE_INSTANCE_COLLAPSED, (ArrayList) mCollapsedThings);
        outState.putParcelable(SAVE_INSTANCE_MORE_STATUS, ParcelableContentMap.create(mMoreStatus));
        return mListing;
    }

    /**
     * If no listing was saved, nothing is changed and null is returned.
     */
    public Listing restoreState(Bundle inState) {
        // Inform the Bundle about the ClassLoader to use so we can restore
        // the custom ParcelableContentMap
        inState.setClassLoader(ParcelableContentMap.class.getClassLoader());

        Listing listing = inState.getParcelable(SAVE_INSTANCE_LISTING);
        List<Nested> nestedThings = inState.getParcelableArrayList(SAVE_INSTANCE_COLLAPSED);
        ParcelableContentMap<More, MoreView.Status> moreStatus =
                inState.getParcelable(SAVE_INSTANCE_MORE_STATUS);

        if (listing == null) {
            return null;
        }

        // Each saved collapsed item is looked up by id in the restored tree, so the collapsed set
        // refers to objects of that tree; ids that are not found are skipped.
        if (nestedThings != null) {
            for (Nested nested : nestedThings) {
                Thing thing = ListingUtils.searchForThing(listing, ((Thing) nested).id, Thing.class);
                if (thing instanceof Nested) {
                    mCollapsedThings.add((Nested) thing);
                }
            }
        }

        if (moreStatus != null) {
            for (Map.Entry<More, MoreView.Status> entry : moreStatus.getMap().entrySet()) {
                // LOADING entries are skipped, so those More items are bound with DEFAULT.
                if (entry.getValue() != MoreView.Status.LOADING) {
                    More more = ListingUtils.searchForThing(listing, entry.getKey().id, More.class);
                    mMoreStatus.put(more, entry.getValue());
                }
            }
        }

        // Clears the current root and merges the restored children into it. If there was no root,
        // the restored listing is adopted. The return value is mListing, which may therefore be
        // the earlier Listing object rather than the one read from the Bundle.
        clear();
        appendListing(listing);
        return mListing;
    }

    /**
     * Counts only feed items; headers and footers are ignored.
     */
    public boolean isEmpty() {
        return mThingList.isEmpty();
    }

    /**
     * Takes an index into the feed, not an adapter position.
     */
    public Thing getFeedItem(int position) {
        return mThingList.get(position).first;
    }

    /**
     * Maps an adapter position to its thing; headers, footers and out-of-range positions give
     * null.
     */
    public Thing getItem(int position) {
        if (position < 0 || position < mHeaderViewList.size()) {
            return null;
        }

        if (position >= mHeaderViewList.size() + mThingList.size()) {
            return null;
        }

        return mThingList.get(position - mHeaderViewList.size()).first;
    }

    public int getHeaderItemCount() {
        return mHeaderViewList.size();
    }

    public int getFeedItemCount() {
        return mThingList.size();
    }

    public int getFooterItemCount() {
        return mFooterViewList.size();
    }

    /**
     * Total size is headers, then feed items, then footers, in that order of positions.
     */
    @Override
    public int getItemCount() {
        return mHeaderViewList.size() + mThingList.size() + mFooterViewList.size();
    }

    /**
     * Holder base for comments and More items, giving onScroll their depth and a scroll hook.
     */
    public static abstract class NestedViewHolder extends ThingViewHolder {
        NestedView nestedView;

        public NestedViewHolder(NestedView v) {
            super(v);
            nestedView = v;
        }

        /**
         * Highlighted only when the id matches the bound thing's id; a null id or an unbound
         * holder clears the highlight.
         */
        public void setHighlightedId(String id) {
            nestedView.setHighlighted(id != null && getThing() != null && id.equals(getThing().id));
        }

        /**
         * parentLevel is the depth relative to the comment being dragged, as computed in onScroll.
         */
        public void notifyScroll(int parentLevel, int scrollX) {
            nestedView.notifyScroll(parentLevel, scrollX);
        }

        public abstract int getLevel();
    }

    /**
     * Static because it needs no adapter state. The top-post listener follows the view.
     */
    public static class PostViewHolder extends ThingViewHolder {
        PostView postView;

        public PostViewHolder(PostView v) {
            super(v);
            postView = v;
        }

        @Override
        public void setThing(Thing thing, ThingTemplate template) {
            super.setThing(thing, template);

            // When the view is recycled, its registration for the previous post is removed first,
            // so it stops receiving that post's updates.
            if (postView.getPost() != null) {
                RedditUtils.getPostObserver().unregisterTopPostListener(
                        postView.getPost().id, postView);
            }

            postView.setPost((Post) thing, (PostView.PostTemplate) template);
            RedditUtils.getPostObserver().registerTopPostListener(thing.id, postView);
        }
    }

    /**
     * Inner class because binding reads the adapter's collapsed set.
     */
    public class CommentViewHolder extends NestedViewHolder {
        CommentView commentView;

        public CommentViewHolder(CommentView v) {
            super(v);
            commentView = v;
        }

        @Override
        public void setThing(Thing thing, ThingTemplate template) {
            super.setThing(thing, template);
            Comment comment = (Comment) thing;
            boolean collapsed = mCollapsedThings.contains(comment);
            commentView.setComment(comment, (CommentView.CommentTemplate) template, collapsed);
        }

        @Override
        public int getLevel() {
            // Level 0 while nothing is bound.
            return getThing() != null ? ((Comment) getThing()).level : 0;
        }
    }

    /**
     * Inner class because binding reads the adapter's More statuses; a More with no entry shows
     * DEFAULT.
     */
    public class MoreViewHolder extends NestedViewHolder {
        MoreView moreView;

        public MoreViewHolder(MoreView v) {
            super(v);
            moreView = v;
        }

        @Override
        public void setThing(Thing thing, ThingTemplate template) {
            super.setThing(thing, template);
            More more = (More) thing;

            MoreView.Status status = mMoreStatus.get(more);
            if (status == null) {
                status = MoreView.Status.DEFAULT;
            }

            moreView.setMore(more, (NestedTemplate) template, status);
        }

        @Override
        public int getLevel() {
            return getThing() != null ? ((More) getThing()).level : 0;
        }
    }

    /**
     * Header and footer holders never get setThing, so getThing stays null for them.
     */
    public static class ThingViewHolder extends RecyclerView.ViewHolder {
        Thing thing;

        public ThingViewHolder(View v) {
            super(v);
        }

        public void setThing(Thing thing, ThingTemplate template) {
            this.thing = thing;
        }

        public Thing getThing() {
            return thing;
        }
    }
}
