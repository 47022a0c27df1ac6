package com.pelverel.karmamachine.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.pelverel.areddit.sort.CommentSort;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.More;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.util.ThingUtils;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.template.NestedTemplate;
import com.pelverel.karmamachine.util.ErrorUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * A nested view that represents a reddit {@link More} object, either a
 * "load more comments" placeholder or a "continue this thread" link. Using
 * {@link #performMoreAction(FeedAdapter)}, the object is then "expanded" by
 * replacing it with the relevant data.
 */
public class MoreView extends NestedView {

    /**
     * Complimentary static class to decouple MoreView from logic in the event
     * that the view is destroyed, and future action still relies on the result.
     * Since the view is reused with recycling, Future actions to update or
     * remove that view are irrelevant, since the data belongs to a different
     * view.
     */
    private static class MoreRequest {
        /**
         * Null is allowed here; closeRequest skips a null task.
         */
        private final Subscription mChildrenTask;
        private final UnsubscribeOnRemove mUnsubscribeOnRemove;

        public MoreRequest(final Subscription childrenTask,
                           final UnsubscribeOnRemove unsubscribeOnRemove) {
            mChildrenTask = childrenTask;
            mUnsubscribeOnRemove = unsubscribeOnRemove;
        }

        /**
         * Temporarily register an observer to keep track of insertions and
         * deletions in the {@link FeedAdapter} to update this request
         *
         * @param adapter The FeedAdapter to register to
         */
        public void openRequest(final FeedAdapter adapter) {
            // Must be paired with closeRequest, which unregisters the observer again. Otherwise
            // the adapter keeps it and keeps calling it on every removal.
            adapter.registerAdapterDataObserver(mUnsubscribeOnRemove);
        }

        /**
         * Unsubscribe the above AdapterDataObserver, and unsubscribe from the
         * children request
         *
         * @param adapter The FeedAdapter that the
         *                {@link RecyclerView.AdapterDataObserver} has been
         *                registered to
         */
        public void closeRequest(final FeedAdapter adapter) {
            // A task that has already finished is left alone. A null task is skipped.
            if (mChildrenTask != null && !mChildrenTask.isUnsubscribed()) {
                mChildrenTask.unsubscribe();
            }

            // Unregister only after unsubscribing the children task.
            if (mUnsubscribeOnRemove != null) {
                adapter.unregisterAdapterDataObserver(mUnsubscribeOnRemove);
            }
        }
    }

    /**
     * Watches removals from the adapter so a pending load is dropped once its More leaves the
     * list. While registered it holds the adapter and the More.
     */
    private static class UnsubscribeOnRemove extends RecyclerView.AdapterDataObserver {

        private final FeedAdapter mAdapter;
        private final More mMore;

        public UnsubscribeOnRemove(final FeedAdapter adapter, final More more) {
            mAdapter = adapter;
            mMore = more;
        }

        @Override
        public void onItemRangeRemoved(final int positionStart,
                                       final int itemCount) {

            // The removed rows are already gone from the adapter when this runs, so the More
            // has left the list once the adapter no longer holds it. The map is keyed by More, so
            // this match and the map lookup both rely on More's equals and hashCode.
            if (!mAdapter.contains(mMore)) {
                // The request is taken out of the map before it is closed, so no later lookup
                // can find it and close it twice.
                final MoreRequest moreRequest =
                        sMoreRequests.remove(mMore);

                if (moreRequest != null) {
                    moreRequest.closeRequest(mAdapter);
                }
            }
        }
    }

    /**
     * Represents all the different states that a MoreView can hold, and cannot
     * be internally derived based on the More object itself.
     */
    public enum Status implements Parcelable {
        /**
         * The default status, which represents the normal display of a More
         * object.
         */
        DEFAULT,

        /**
         * A More object is currently being loaded
         */
        LOADING,

        /**
         * The request returned no children
         */
        ERROR_EMPTY,

        /**
         * The error occurred due to a missing network connection
         */
        ERROR_NETWORK_NO_CONNECTION,

        /**
         * The error occurred due to a network error from reddit
         */
        ERROR_NETWORK_REDDIT,

        /**
         * Something went wrong with the request, but it isn't due to a network
         * error or an empty reddit listing
         */
        ERROR_GENERIC;

        /**
         * Reads back the constant name written by writeToParcel. Renaming a constant makes valueOf
         * throw IllegalArgumentException for parcels that carry the old name.
         */
        public static final Creator<Status> CREATOR = new Creator<Status>() {
            public Status createFromParcel(final Parcel source) {
                return Status.valueOf(source.readString());
            }

            public Status[] newArray(final int size) {
                return new Status[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // toString is not overridden, so this writes the constant's name, which is what
            // createFromParcel expects.
            dest.writeString(toString());
        }
    }

    /**
     * The statuses that show the error image. DEFAULT and LOADING are left out.
     */
    public static Set<Status> sErrorCodes =
            EnumSet.of(Status.ERROR_EMPTY, Status.ERROR_NETWORK_NO_CONNECTION,
                    Status.ERROR_NETWORK_REDDIT, Status.ERROR_GENERIC);

    /**
     * Static map of every currently loaded MoreRequest, so that if the MoreView
     * is left when expanded, no actions in relation to the expanded more are
     * taken.
     */
    private static Map<More, MoreRequest> sMoreRequests =
            new HashMap<More, MoreRequest>();

    /**
     * Static strings retrieved from resources
     */
    private final String rMoreSingularString;
    private final String rMorePluralString;
    private final String rContinueString;
    private final String rErrorEmptyString;
    private final String rErrorNoConnectionString;
    private final String rErrorRedditString;
    private final String rErrorGenericString;

    /**
     * The core More object represented by the MoreView.
     */
    private More mMore;

    /**
     * The top-level post that "owns" the comments and therefore the More
     * object.
     */
    private Post mParentPost;

    /**
     * Keeps track of the current status of the MoreView.
     */
    private Status mStatus;

    /**
     * Views used in this layout
     */
    private final TextView mTextView;
    private final View mProgressIndicator;
    private final View mErrorImage;
    private final View mContinueImage;

    /**
     * Constructors
     */
    public MoreView(final Context context) {
        this(context, null);
    }

    public MoreView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreView(final Context context, final AttributeSet attrs,
                    final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Resource strings are read once per view instead of on every onMoreChanged.
        rMoreSingularString = getResources().getString(R.string.more_singular);
        rMorePluralString = getResources().getString(R.string.more_plural);
        rContinueString = getResources().getString(R.string.more_continue);
        rErrorEmptyString = getResources().getString(R.string.more_error_empty);

        rErrorNoConnectionString =
                getResources().getString(R.string.more_error_network_no_connection);
        rErrorRedditString =
                getResources().getString(R.string.more_error_network_reddit);
        rErrorGenericString =
                getResources().getString(R.string.more_error_generic);

        final LayoutInflater inflater = LayoutInflater.from(context);

        final View view = inflater.inflate(R.layout.item_more, this, true);
        setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom());

        mTextView = (TextView) findViewById(R.id.m_text);

        mProgressIndicator = findViewById(R.id.m_progress_indicator);
        mErrorImage = findViewById(R.id.m_error_image);
        mContinueImage = findViewById(R.id.m_continue_image);

        setSwipeableDirection(0);
    }

    public final void setMore(final More more) {
        // Only the More's level reaches the template. The other template fields keep
        // NestedTemplate's defaults, and the status starts at DEFAULT.
        setMore(more, generateTemplate(more), Status.DEFAULT);
    }

    public final void setMore(final More more,
                              final NestedTemplate template,
                              final Status status) {
        // Both fields are set before onMoreChanged, which reads them. more must be non-null
        // because onMoreChanged reads more.count.
        mMore = more;
        mStatus = status;

        setNestedTemplate(template);

        onMoreChanged();
    }

    /**
     * @return The More object represented by the view.
     */
    public More getMore() {
        return mMore;
    }

    /**
     * Set the "status" or error state of the view.
     *
     * @param status The new status
     */
    public void setStatus(final Status status) {
        // Needs a More to be set already, because onMoreChanged reads mMore.count. A null status
        // throws in the switch.
        mStatus = status;

        onMoreChanged();
    }

    public static NestedTemplate generateTemplate(final More more) {
        final NestedTemplate template = new NestedTemplate();
        // Only level is copied. Example: a More at level 3 gets a template with level 3 and
        // default values for everything else.
        template.level = more.level;
        return template;
    }

    /**
     * @return An observable listing of comments that can be expanded from the
     * represented More object.
     */
    public Observable<Listing> getChildren() {
        final ViewParent parent = getParent();
        final CommentSort sort;

        // A detached view has no parent, and instanceof is false for null. Either way the
        // preference is used.
        if (parent != null && parent instanceof CommentsRecyclerView) {
            sort = ((CommentsRecyclerView) parent).getSort();
        } else {
            final SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            final String enumValue =
                    pref.getString("pref_defaultCommentSort",
                            CommentsRecyclerView.DEFAULT_SORT.getEnumValue());
            // The stored string must be the exact name of a CommentSort constant, or valueOf
            // throws IllegalArgumentException.
            sort = CommentSort.valueOf(enumValue);
        }

        // setParentPost must be called first, since mParentPost is dereferenced here.
        return mMore.getChildren(mParentPost.name, sort);
    }

    /**
     * Performs the core "action" of a more object, which will either load more
     * comments from reddit, or launch the "more" reddit page, in the case of
     * a "continue this thread" more.
     *
     * @param adapter The FeedAdapter that this view is being displayed in
     */
    public void performMoreAction(final FeedAdapter adapter) {
        // A count of zero or less marks a "continue this thread" More. onMoreChanged uses the same
        // test, so keep both in step.
        final boolean isContinuation = mMore.count <= 0;

        if (isContinuation == false) {
            // The status is set through the adapter against the More, not on this view, because
            // this view may be rebound to another item before the load ends.
            adapter.setMoreStatus(mMore, Status.LOADING);

            // Closes any earlier request for the same More first. That keeps one live request per
            // More, so a second tap does not insert the children twice.
            final MoreRequest oldMoreRequest = sMoreRequests.remove(mMore);
            if (oldMoreRequest != null) {
                oldMoreRequest.closeRequest(adapter);
            }

            // Results are delivered on the main thread because the observer changes the adapter.
            // The observer keeps the More and the adapter, not this view.
            final Subscription childrenTask =
                    getChildren().observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ChildrenObserver(mMore, adapter));

            final UnsubscribeOnRemove unsubscribeOnRemove =
                    new UnsubscribeOnRemove(adapter, mMore);
            final MoreRequest moreRequest = new MoreRequest(childrenTask, unsubscribeOnRemove);

            // The callbacks and the removal observer find the request only through the map. When
            // this runs on the main thread, callbacks posted to the main thread cannot run before
            // the put below.
            moreRequest.openRequest(adapter);
            sMoreRequests.put(mMore, moreRequest);

        } else {
            //Continue Thread
            final StringBuilder url = new StringBuilder();
            url.append("https://www.reddit.com/comments/").append(mParentPost.id);
            url.append("/more/").append(ThingUtils.getParentId(mMore));

            adapter.onUrlClick(url.toString(), null, mTextView);
        }
    }

    public void setParentPost(final Post post) {
        mParentPost = post;
    }

    /**
     * Set the display contents of this view based on the More object and
     * current status.
     */
    protected void onMoreChanged() {
        final boolean isContinuation = mMore.count <= 0;

        String moreString;

        // LOADING and DEFAULT both fall through to the default branch, so the count text stays up
        // while loading and only the progress indicator changes.
        switch(mStatus) {
            case ERROR_EMPTY:
                moreString = rErrorEmptyString;
                break;
            case ERROR_NETWORK_NO_CONNECTION:
                moreString = rErrorNoConnectionString;
                break;
            case ERROR_NETWORK_REDDIT:
                moreString = rErrorRedditString;
                break;
            case ERROR_GENERIC:
                moreString = rErrorGenericString;
                break;
            default:
                if (isContinuation == false) {
                    String optionalPlural;

                    // Example: count 1 shows "1 " plus the singular string, and count 5 shows "5 "
                    // plus the plural string.
                    if (mMore.count == 1) {
                        optionalPlural = rMoreSingularString;
                    } else {
                        optionalPlural = rMorePluralString;
                    }

                    moreString = mMore.count + " " + optionalPlural;

                } else {
                    moreString = rContinueString;
                }

        }

        mTextView.setText(moreString);

        // Exactly one indicator shows for LOADING or an error status. The continue image shows
        // only for a continuation in DEFAULT, and it is hidden while loading or in error.
        mProgressIndicator.setVisibility(mStatus == Status.LOADING ? VISIBLE : GONE);
        mErrorImage.setVisibility(sErrorCodes.contains(mStatus) ? VISIBLE : GONE);
        mContinueImage.setVisibility(isContinuation && mStatus == Status.DEFAULT ? VISIBLE : GONE);

    }

    /**
     * Holds the More and adapter captured when the request began, so results go to that More in
     * the adapter whatever this view shows by then.
     */
    private static class ChildrenObserver implements Observer<Listing> {
        private final More more;
        private final FeedAdapter adapter;

        public ChildrenObserver(final More more,
                                final FeedAdapter adapter) {
            this.more = more;
            this.adapter = adapter;
        }

        @Override
        public void onCompleted() {
            // Finishing the load removes and closes its request, releasing the adapter observer.
            final MoreRequest moreRequest = sMoreRequests.remove(more);

            if (moreRequest != null) {
                moreRequest.closeRequest(adapter);
            }
        }

        @Override
        public void onError(Throwable e) {
            final ErrorUtils.Type type = ErrorUtils.parse(e);

            Status errorStatus;

            // Any error type other than the two network cases maps to ERROR_GENERIC.
            switch (type) {
                case NETWORK_NO_CONNECTION:
                    errorStatus = Status.ERROR_NETWORK_NO_CONNECTION;
                    break;
                case NETWORK_REDDIT:
                    errorStatus = Status.ERROR_NETWORK_REDDIT;
                    break;
                default:
                    errorStatus = Status.ERROR_GENERIC;
                    break;
            }

            // The error status is set before the request is closed. The More stays in the list
            // showing the error.
            adapter.setMoreStatus(more, errorStatus);

            final MoreRequest moreRequest = sMoreRequests.remove(more);

            if (moreRequest != null) {
                moreRequest.closeRequest(adapter);
            }
        }

        @Override
        public void onNext(Listing listing) {
            // A null or empty child list counts as ERROR_EMPTY, and the More is kept in place.
            if (listing.children == null || listing.children.size() == 0) {
                adapter.setMoreStatus(more, Status.ERROR_EMPTY);

            } else {
                // The listing is inserted while the More is still in the adapter, since it is
                // passed to insertListing. Only then is the More removed.
                adapter.insertListing(more, listing);
                adapter.removeThing(more);
            }
        }
    }
}
