/*
 * Shows a post's comments in a scrolling list, with four header views ahead of the comment rows:
 * selftext, comment count with a sort spinner, a progress indicator and an error message. setPost
 * and setPostAction choose the post, resolveSort picks the effective sort, and reload fetches
 * comments through an Rx subscription whose results are appended to the FeedAdapter while the
 * progress and error headers are toggled. A choice made in the spinner feeds back through
 * resolveSort and reload. The post action, adapter contents, action and user sorts and the
 * temporary-sort flag survive recreation through SavedState.
 */
package com.pelverel.karmamachine.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelverel.areddit.sort.CommentSort;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Thing;
import com.pelverel.arkdown.ArkDown;
import com.pelverel.arkdown.text.ArkDownMovementMethod;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.reddit.RedditAction;
import com.pelverel.karmamachine.util.DimenUtils;
import com.pelverel.karmamachine.util.ErrorUtils;
import com.pelverel.karmamachine.util.RedditUtils;
import com.pelverel.karmamachine.view.HeaderScrollRecyclerView;
import com.pelverel.karmamachine.view.SwipeLayout;

import org.apache.commons.lang3.BooleanUtils;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Depends on the superclass having installed a FeedAdapter, since initialize casts getAdapter() to
 * that type and every header and comment action goes through it.
 */
public class CommentsRecyclerView extends HeaderScrollRecyclerView {

    private static final String TAG = "CommentsRV";
    private static final boolean DEBUG = false;

    public static final CommentSort DEFAULT_SORT = CommentSort.CONFIDENCE;

    /**
     * Offset from which a shown header slides up to rest. It is computed once, when the class
     * loads, from DimenUtils.getPixels(36).
     */
    private static int sShowHideDistance = DimenUtils.getPixels(36);
    /**
     * Cubic Bezier easing with control points (0.4, 0) and (0.2, 1), so the motion starts briskly
     * and settles slowly at the end.
     */
    private static Interpolator sShowHideInterpolator
            = PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f);

    /**
     * Duration of the header show animation, taken from the platform's config_longAnimTime.
     */
    private int mLongDuration;

    private Post mPost;
    /**
     * Post from the last setPost or setPostAction call. setPost compares its id with the new
     * post's id to tell a new post from a refresh of the same one.
     */
    private Post mPreviousPost;
    private ArkDown mArkDown;
    private FeedAdapter mAdapter;
    /**
     * Subscription of the current comment load. It is unsubscribed before a new load or a state
     * restore, so an older response cannot append to the adapter.
     */
    private Subscription mCommentsTask;
    /**
     * Effective sort sent with each request, initialised from the pref_defaultCommentSort
     * preference. resolveSort overrides it in order of rising precedence: suggested sort (unless
     * ignored), then action sort, then user sort.
     */
    private CommentSort mSort = DEFAULT_SORT;
    private CommentSort mActionSort;
    private CommentSort mUserSort;
    private CommentSort mSuggestedSort;
    private CommentSortWrapper[] mCommentSortWrappers;
    private String mSortTemporaryString;
    private String mSortSuggestedString;
    private RedditAction.PostComments mPostAction;
    private SortOnItemSelectedListener mSortOnItemSelectedListener;
    private boolean mIgnoreSuggestedSort;
    /**
     * Becomes true once the spinner selects a sort other than the action sort. After that the
     * action sort loses its temporary label.
     */
    private boolean mHasChangedFromTempSort = false;
    /**
     * Field initialisers run after the superclass constructor, so getContext() already has a value
     * here.
     */
    private SharedPreferences mSharedPrefs =
            PreferenceManager.getDefaultSharedPreferences(getContext());

    // The header that displays the selftext of the post associated
    // with this CommentsRecyclerView. It is hidden if there is no
    // post or if the post has no selftext.
    protected View selftextHeader;
    protected TextView selftextBody;
    protected View selftextDivider;

    // The header that displays the comment count of the post associated
    // with this CommentsRecyclerView. This parent view also contains
    // the spinner used to select a sort option for the comments.
    protected View commentsCountHeader;
    protected TextView commentsCountView;
    protected Spinner commentsSortSpinner;
    protected ArrayAdapter<CommentSortWrapper> commentsSortAdapter;

    // View containing the progress indicator that is shown when
    // content is loading
    protected View progressIndicatorHeader;
    protected View progressIndicatorView;

    // View containing the message that is shown when an error
    // occurs while loading content
    protected View errorMessageHeader;
    protected View errorMessageView;
    protected TextView errorMessageText;

    public CommentsRecyclerView(Context context) {
        super(context);
        initialize(context);
    }

    public CommentsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CommentsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        // Every header is added to the adapter in this order: selftext, comment count, progress,
        // error.
        mAdapter = (FeedAdapter) getAdapter();

        mLongDuration = getResources().getInteger(android.R.integer.config_longAnimTime);

        selftextHeader =
                LayoutInflater.from(getContext())
                        .inflate(R.layout.comments_layout_selftext, this, false);
        mAdapter.addHeaderView(selftextHeader);
        selftextDivider = selftextHeader.findViewById(R.id.st_divider);
        selftextBody = ((TextView) selftextHeader.findViewById(R.id.st_body));
        // Overlap is the selftext header's top padding minus DimenUtils.getPixels(1). For example,
        // a top padding of 24 px with getPixels(1) equal to 2 gives 22.
        setOverlapAmount(selftextHeader.getPaddingTop() - DimenUtils.getPixels(1));

        selftextBody.setMovementMethod(new ArkDownMovementMethod());

        commentsCountHeader =
                LayoutInflater.from(getContext())
                        .inflate(R.layout.comments_layout_header, this, false);
        mAdapter.addHeaderView(commentsCountHeader);
        commentsCountView = (TextView) commentsCountHeader.findViewById(R.id.ch_comments);

        mSortTemporaryString = getResources().getString(R.string.comment_sort_temporary);
        mSortSuggestedString = getResources().getString(R.string.comment_sort_suggested);

        // Array order fixes the spinner positions. getWrapper only finds sorts listed here.
        mCommentSortWrappers = new CommentSortWrapper[] {
                new CommentSortWrapper(CommentSort.CONFIDENCE),
                new CommentSortWrapper(CommentSort.TOP),
                new CommentSortWrapper(CommentSort.NEW),
                new CommentSortWrapper(CommentSort.CONTROVERSIAL),
                new CommentSortWrapper(CommentSort.OLD),
                new CommentSortWrapper(CommentSort.QA),
                new CommentSortWrapper(CommentSort.HOT),
        };

        commentsSortSpinner = ((Spinner) commentsCountHeader.findViewById(R.id.ch_sort));
        commentsSortAdapter =
                new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                        mCommentSortWrappers);
        commentsSortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commentsSortSpinner.setAdapter(commentsSortAdapter);

        // The preference stores the enum value string, so CommentSort.valueOf maps it straight
        // back to a sort. When the preference is unset, DEFAULT_SORT is used.
        String sortString =
                mSharedPrefs.getString("pref_defaultCommentSort",
                        DEFAULT_SORT.getEnumValue());
        mSort = CommentSort.valueOf(sortString);

        // The preference sort is selected in the spinner before the listener is installed on the
        // next lines.
        commentsSortSpinner.setSelection(commentsSortAdapter.getPosition(getWrapper(mSort)));
        mSortOnItemSelectedListener = new SortOnItemSelectedListener();
        commentsSortSpinner.setOnItemSelectedListener(mSortOnItemSelectedListener);

        progressIndicatorHeader =
                LayoutInflater.from(getContext())
                        .inflate(R.layout.comments_layout_progress_indicator, this, false);
        mAdapter.addHeaderView(progressIndicatorHeader);
        progressIndicatorView = progressIndicatorHeader.findViewById(R.id.progress_indicator);
        // Progress and error headers start hidden. reload and its callbacks show them.
        hideHeader(progressIndicatorHeader, progressIndicatorView);

        errorMessageHeader =
                LayoutInflater.from(getContext())
                        .inflate(R.layout.comments_layout_error_message, this, false);
        mAdapter.addHeaderView(errorMessageHeader);
        errorMessageView = errorMessageHeader.findViewById(R.id.error_message);
        errorMessageText = (TextView) errorMessageHeader.findViewById(R.id.error_message_text);
        hideHeader(errorMessageHeader, errorMessageView);

        // Retry reuses mPost, the current sort and any post action, because reload reads all of
        // them again.
        errorMessageView.findViewById(R.id.error_retry_button)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reload();
                    }
                });

        // Read once per view. resolveSort skips the suggested sort while this is true.
        mIgnoreSuggestedSort =
                mSharedPrefs.getBoolean("pref_ignoreSuggestedSort", false);

        // A click on a comment row collapses or expands it, and a click on a "more" row loads
        // more. Clicks on any other view are ignored.
        mAdapter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof CommentView) {
                    ((CommentView) v).toggleCollapsed(mAdapter);
                } else if (v instanceof MoreView) {
                    ((MoreView) v).performMoreAction(mAdapter);
                }
            }
        });

        // The left swipe shows the upvote color and icon, and the right swipe shows the downvote
        // ones.
        int leftSwipeColor = getResources().getColor(R.color.upvote_color);
        int rightSwipeColor = getResources().getColor(R.color.downvote_color);
        Drawable leftSwipeIcon = getResources().getDrawable(R.drawable.ic_action_upvote);
        Drawable rightSwipeIcon = getResources().getDrawable(R.drawable.ic_action_downvote);

        mAdapter.setCommentLeftSwipeContents(leftSwipeColor, leftSwipeIcon);
        mAdapter.setCommentRightSwipeContents(rightSwipeColor, rightSwipeIcon);
    }

    /**
     * Requires a non-null post. A post whose name is null is treated as not yet loaded: the count
     * and selftext headers are hidden, but the id check below still applies.
     */
    public void setPost(Post post) {
        mAdapter.setParentPost(post);
        CommentSort previousSort = mSort;

        if (post.name != null) {
            // Only the first suggested sort seen drops the user sort and re-resolves. Example: the
            // post first arrives without one, then a refreshed copy carries TOP, so mSort becomes
            // TOP (if not ignored and no action sort) and the reload below runs. Later suggested
            // sorts are only recorded, which changes the spinner labels on the next resolveSort.
            if (mSuggestedSort == null && post.suggested_sort != null) {
                mSuggestedSort = post.suggested_sort;
                mUserSort = null;
                resolveSort();
            } else {
                mSuggestedSort = post.suggested_sort;
            }

            commentsCountHeader.setVisibility(VISIBLE);
            commentsCountView.setVisibility(VISIBLE);
            // "%,d" groups thousands, so 12345 shows as "12,345" with the locale's separator. A
            // null count shows the loading string.
            commentsCountView.setText(post.num_comments != null
                    ? String.format("%,d", post.num_comments)
                    : getResources().getString(R.string.info_loading));

            if (post.selftext != null && !post.selftext.equals("")) {
                // The ArkDown renderer is built once, on the first post with selftext, and sends
                // URL clicks and long clicks to the adapter.
                if (mArkDown == null) {
                    ArkDown.Options options = RedditUtils.getDefaultOptions(getContext());
                    options.setOnUrlClickListener(mAdapter);
                    options.setOnUrlLongClickListener(mAdapter);
                    mArkDown = new ArkDown(options);
                }

                selftextHeader.setVisibility(VISIBLE);
                selftextBody.setVisibility(VISIBLE);
                selftextDivider.setVisibility(VISIBLE);

                selftextBody.setText(mArkDown.markdownToSpannable(post.selftext));

            } else {
                selftextHeader.setVisibility(GONE);
                selftextBody.setVisibility(GONE);
                selftextDivider.setVisibility(GONE);

                // The text is cleared as well as hidden, so a previous post's selftext does not
                // remain in the view.
                selftextBody.setText("");
            }
        } else {
            commentsCountHeader.setVisibility(GONE);
            commentsCountView.setVisibility(GONE);

            selftextHeader.setVisibility(GONE);
            selftextBody.setVisibility(GONE);
            selftextDivider.setVisibility(GONE);

            selftextBody.setText("");
        }

        mPost = post;

        // Only a change of post id resets the action, the user sort and the highlight, and
        // reloads. Repeated setPost calls for the same post refresh the headers, and reload only
        // when the first suggested sort changed the sort. The id of each post passed in must be
        // non-null.
        if (mPreviousPost == null || !mPreviousPost.id.equals(mPost.id)) {
            mPostAction = null;
            mActionSort = null;
            mUserSort = null;
            mAdapter.setHighlightedId(null);
            // The sort is resolved before reload, because reload writes mSort into the request.
            resolveSort();
            reload();
        } else if (mSort != previousSort) {
            reload();
        }

        mPreviousPost = mPost;
    }

    /**
     * Opens comments from a post action through a placeholder post. Suggested and user sorts are
     * cleared, so resolveSort picks the action sort, or keeps the current mSort when the action
     * has none. The action's comment is highlighted, and the headers stay hidden until setPost
     * supplies real data. Setting mPreviousPost means a later setPost with the same id keeps the
     * action, its sort and its highlight.
     */
    public void setPostAction(RedditAction.PostComments action, Post placeholderPost) {
        mPostAction = action;
        mActionSort = action.sort;
        mSuggestedSort = null;
        mUserSort = null;

        mAdapter.setHighlightedId(action.comment);

        commentsCountHeader.setVisibility(GONE);
        commentsCountView.setVisibility(GONE);

        selftextHeader.setVisibility(GONE);
        selftextBody.setVisibility(GONE);
        selftextDivider.setVisibility(GONE);

        selftextBody.setText("");

        mPost = placeholderPost;

        resolveSort();
        reload();

        mPreviousPost = mPost;
    }

    public CommentSort getSort() {
        return mSort;
    }

    public void setOnUrlClickListener(ArkDown.OnUrlClickListener listener) {
        mAdapter.setOnUrlClickListener(listener);
    }

    public void setOnUrlLongClickListener(ArkDown.OnUrlLongClickListener listener) {
        mAdapter.setOnUrlLongClickListener(listener);
    }

    /**
     * The wrapper resolves the swiped layout to its Thing before calling the listener.
     */
    public void setOnLeftSwipeListener(CommentsRecyclerView.OnSwipeListener listener) {
        mAdapter.setOnLeftSwipeListener(new OnSwipeListenerConverter(listener));
    }

    public void setOnRightSwipeListener(CommentsRecyclerView.OnSwipeListener listener) {
        mAdapter.setOnRightSwipeListener(new OnSwipeListenerConverter(listener));
    }

    /**
     * Does nothing when no post is set. Otherwise it empties the adapter and writes the sort, a
     * limit of 100 and any action comment, context and depth into the post before fetching. The
     * request therefore reflects whatever state is current at the time of the call.
     */
    public void reload() {
        if (mPost != null) {
            mAdapter.clear();
            mPost.setSort(mSort);
            mPost.setLimit(100);

            showHeader(progressIndicatorHeader, progressIndicatorView);
            hideHeader(errorMessageHeader, errorMessageView);

            if (mPostAction != null) {
                if (mPostAction.comment != null) {
                    mPost.setComment(mPostAction.comment);
                }

                if (mPostAction.context != null) {
                    mPost.setContext(mPostAction.context);
                }

                if (mPostAction.depth != null) {
                    mPost.setDepth(mPostAction.depth);
                }
            }

            if (mCommentsTask != null) {
                mCommentsTask.unsubscribe();
            }

            // Results are observed on the main thread because every callback updates views and the
            // adapter.
            mCommentsTask = mPost.getComments()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Listing>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The error text comes from the throwable. The progress header is then
                            // swapped for the error header, whose retry button calls reload.
                            ErrorUtils.setMessage(errorMessageText, e);

                            hideHeader(progressIndicatorHeader, progressIndicatorView);
                            showHeader(errorMessageHeader, errorMessageView);
                        }

                        @Override
                        public void onNext(Listing listing) {
                            // Both headers are hidden on every listing, so a late listing after an
                            // error also clears the error header.
                            hideHeader(progressIndicatorHeader, progressIndicatorView);
                            hideHeader(errorMessageHeader, errorMessageView);

                            mAdapter.appendListing(listing);
                            // Other observers are told the post changed, since loading comments
                            // can update it. Last, since a changed sort reloads from here.
                            RedditUtils.getPostObserver().notifyPostChanged(mPost.id);
                        }
                    });
        }
    }

    /**
     * The spinner listener is detached while the selection is set below and reattached afterwards.
     * Example: suggested TOP, action NEW and no user sort resolve to NEW. If all three are null,
     * mSort keeps its previous value.
     */
    protected void resolveSort() {
        commentsSortSpinner.setOnItemSelectedListener(null);

        if (mSuggestedSort != null && !mIgnoreSuggestedSort) {
            mSort = mSuggestedSort;
        }

        if (mActionSort != null) {
            mSort = mActionSort;
        }

        if (mUserSort != null) {
            mSort = mUserSort;
        }

        updateWrapperDisplayNames();

        commentsSortSpinner.setSelection(commentsSortAdapter.getPosition(getWrapper(mSort)));
        commentsSortSpinner.setOnItemSelectedListener(mSortOnItemSelectedListener);
    }

    /**
     * Each label is set back to the plain sort name. The adapter is only notified when the caller
     * asks.
     */
    private void resetWrapperDisplayNames(boolean needsNotify) {
        for (CommentSortWrapper wrapper : mCommentSortWrappers) {
            wrapper.setDisplayName(wrapper.sort.toString());
        }

        if (needsNotify) {
            commentsSortAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Labels are rebuilt from plain names, then marked. Example: action NEW and suggested TOP give
     * "NEW" plus the temporary string and "TOP" plus the suggested string. If both are the same
     * sort, the suggested label replaces the temporary one, because each is built from
     * sort.toString().
     */
    private void updateWrapperDisplayNames() {
        boolean needsNotify = false;

        resetWrapperDisplayNames(false);

        if (mActionSort != null && !mHasChangedFromTempSort) {
            CommentSortWrapper actionWrapper = getWrapper(mActionSort);
            if (actionWrapper != null) {
                actionWrapper
                        .setDisplayName(actionWrapper.sort.toString() + " " + mSortTemporaryString);
                needsNotify = true;
            }
        }

        if (mSuggestedSort != null) {
            CommentSortWrapper suggestedWrapper = getWrapper(mSuggestedSort);
            if (suggestedWrapper != null) {
                suggestedWrapper
                        .setDisplayName(suggestedWrapper.sort.toString() + " "
                                + mSortSuggestedString);
                needsNotify = true;
            }
        }

        if (needsNotify) {
            commentsSortAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A linear scan of the fixed wrapper array. It returns null for a sort that is not listed
     * there.
     */
    private CommentSortWrapper getWrapper(CommentSort sort) {
        for (CommentSortWrapper wrapper : mCommentSortWrappers) {
            if (wrapper.sort == sort) {
                return wrapper;
            }
        }

        return null;
    }

    /**
     * Hides both the outer header and its inner view at once, with no animation.
     */
    private void hideHeader(final View header, final View view) {
        header.setVisibility(GONE);
        view.setVisibility(GONE);
    }

    /**
     * The inner view fades in from alpha 0 while sliding up from sShowHideDistance to 0 over
     * mLongDuration. The listener is cleared so no earlier listener runs at the end of this
     * animation.
     */
    private void showHeader(final View header, final View view) {
        header.setVisibility(VISIBLE);
        view.setVisibility(VISIBLE);

        view.setAlpha(0f);
        view.setTranslationY(sShowHideDistance);
        view.animate()
                .setDuration(mLongDuration)
                .setInterpolator(sShowHideInterpolator)
                .alpha(1f)
                .translationY(0f)
                .setListener(null)
                .start();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // The suggested sort is not saved. It returns when setPost is next called with a post that
        // has one.
        ss.mPostAction = mPostAction;

        Bundle adapterState = new Bundle();
        mAdapter.saveState(adapterState);
        ss.mAdapterState = adapterState;

        ss.mActionSort = mActionSort;
        ss.mUserSort = mUserSort;
        ss.mHasChangedFromTempSort = mHasChangedFromTempSort;

        return ss;
    }

    /**
     * When adapter state is saved, the restored rows take the place of any load: the progress and
     * error headers are hidden and the running subscription is cancelled before the restore. The
     * sorts are only restored when at least one of them is non-null, and resolveSort then updates
     * the spinner.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            SavedState ss = (SavedState) state;

            // Restore the stored post action together with its highlighted comment id.
            if (ss.mPostAction != null) {
                mPostAction = ss.mPostAction;
                mAdapter.setHighlightedId(mPostAction.comment);
            }

            if (ss.mAdapterState != null) {
                hideHeader(progressIndicatorHeader, progressIndicatorView);
                hideHeader(errorMessageHeader, errorMessageView);

                if (mCommentsTask != null) {
                    mCommentsTask.unsubscribe();
                }

                mAdapter.restoreState(ss.mAdapterState);
            }

            if (ss.mUserSort != null || ss.mActionSort != null) {
                mActionSort = ss.mActionSort;
                mUserSort = ss.mUserSort;
                mHasChangedFromTempSort = ss.mHasChangedFromTempSort;
                resolveSort();
            }

            super.onRestoreInstanceState(ss.getSuperState());
        }
    }

    /**
     * EMPTY_STATE marks a missing superclass state. The public constructor turns EMPTY_STATE into
     * null, and the Parcel constructor turns a null read back into EMPTY_STATE. The Parcel
     * constructor must read fields in the same order that writeToParcel writes them.
     */
    static class SavedState implements Parcelable {
        public static final SavedState EMPTY_STATE = new SavedState() {
        };

        private RedditAction.PostComments mPostAction;
        private Bundle mAdapterState;
        private CommentSort mActionSort;
        private CommentSort mUserSort;
        private boolean mHasChangedFromTempSort;

        Parcelable superState;

        SavedState() {
            superState = null;
        }

        public SavedState(Parcelable superState) {
            this.superState = superState == EMPTY_STATE ? null : superState;
        }

        public SavedState(Parcel in) {
            Parcelable superState =
                    in.readParcelable(HeaderScrollRecyclerView.class.getClassLoader());

            if (superState == null) {
                superState = EMPTY_STATE;
            }

            this.superState = superState;
            mPostAction = in.readParcelable(RedditAction.PostComments.class.getClassLoader());

            mAdapterState = in.readBundle();
            mActionSort = (CommentSort) in.readSerializable();
            mUserSort = (CommentSort) in.readSerializable();

            // The flag travels as an int. toBoolean treats any non-zero value as true, and
            // toInteger writes 1 or 0.
            mHasChangedFromTempSort = BooleanUtils.toBoolean(in.readInt());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeParcelable(superState, flags);

            dest.writeParcelable(mPostAction, flags);

            dest.writeBundle(mAdapterState);
            dest.writeSerializable(mActionSort);
            dest.writeSerializable(mUserSort);

            dest.writeInt(BooleanUtils.toInteger(mHasChangedFromTempSort));
        }

        /**
         * Parcelable needs a static CREATOR for the system to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        public Parcelable getSuperState() {
            return superState;
        }
    }

    /**
     * ArrayAdapter shows toString(), so a display name set here appears in the spinner after
     * notifyDataSetChanged.
     */
    private static class CommentSortWrapper {

        public final CommentSort sort;
        public String displayName; // the name of this sort option, as it should be displayed in UI

        CommentSortWrapper(CommentSort sort) {
            this.sort = sort;
            this.displayName = sort.toString();
        }

        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Records the chosen sort as the user sort and sets mHasChangedFromTempSort once the choice
     * differs from the action sort; nothing here sets it back. It reloads only when the effective
     * sort changes. Example: with mSort NEW, choosing NEW still stores NEW as the user sort but
     * does not reload.
     */
    private class SortOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mUserSort = ((CommentSortWrapper) parent.getItemAtPosition(position)).sort;

            if (mUserSort != mActionSort) {
                mHasChangedFromTempSort = true;
            }

            if (mSort != mUserSort) {
                resolveSort();
                reload();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public interface OnSwipeListener {
        public void onSwipe(final SwipeLayout swipeLayout, final Thing thing, final int direction);
    }

    /**
     * Bridges SwipeLayout callbacks to OnSwipeListener. It requires the swiped layout to be an
     * item view of this list whose holder is a FeedAdapter.ThingViewHolder, because the holder is
     * cast to that type to obtain the Thing.
     */
    private class OnSwipeListenerConverter implements SwipeLayout.OnSwipeListener {

        private final OnSwipeListener mListener;

        public OnSwipeListenerConverter(OnSwipeListener listener) {
            mListener = listener;
        }

        @Override
        public void onSwipe(SwipeLayout swipeLayout, int direction) {
            FeedAdapter.ThingViewHolder holder =
                    (FeedAdapter.ThingViewHolder) CommentsRecyclerView.this
                            .getChildViewHolder(swipeLayout);
            Thing thing = holder.getThing();

            mListener.onSwipe(swipeLayout, thing, direction);
        }
    }
}
