package com.pelverel.karmamachine.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.accounts.AccountManager.LoginStatus;
import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.item_animator.BaseItemAnimator;
import com.pelverel.karmamachine.item_animator.FadeInOut;
import com.pelverel.karmamachine.item_animator.MaterialSlideIn;
import com.pelverel.karmamachine.item_animator.SlideInOut;
import com.pelverel.karmamachine.util.DimenUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The AccountHeaderView is a view that serves two purposes. One is to contain
 * a compact view of the active user's information, including karma scores and
 * the user name. The compact view also includes a dropdown indicator on the far
 * right for switching users.
 * <p>
 * When expanded, the view animates into an expanded view. This view shows a
 * list of all logged in accounts. These entries can be clicked to switch to the
 * corresponding account. Each entry also contains an (x) button to remove the
 * account, and a button to add another account is shown. If the user is not
 * currently logged in, an anonymous header view is also shown.
 * <p>
 * The view runs an expand animation when switching between views. The
 * expanded background color and background image can be customized.
 */
public class AccountHeaderView extends ViewGroup {
    private static final String TAG = "AccountHeaderView";

    /** Short distance used for header view animations. */
    private static final float ENTER_EXIT_DISTANCE = DimenUtils.getPixels(32) + 0.5f;

    /** Constant used to represent an unknown origin of the expand animation. */
    private static final int NO_ORIGIN = -1;

    /**
     * Represents the expand state of the view. The view is fully expanded and
     * is in an active state if the field is set to {@code STATE_EXPANDED}. The
     * view is not expanded and is in an idle state if the field is set to
     * {@code STATE_COMPACT}. The view rests in a {@code STATE_CHANGING} while
     * it is expanding or compacting.
     *
     * @see StateChangeListener
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExpandState {}

    /**
     * Set the view state to {@code STATE_EXPANDED} when the view is fully expanded,
     * and the user can select active accounts and account options.
     */
    public static final int STATE_EXPANDED = 0;

    /**
     * Set the view state to {@code STATE_COMPACT} when the view is compact and the
     * user cannot interact with the account list.
     */
    public static final int STATE_COMPACT = 1;

    /** Set the view to {@code STATE_CHANGING} while it is being expanded or compacted. */
    public static final int STATE_CHANGING = 2;

    /** Interpolators used by the expand animation and the account list item animations. */
    private static final Interpolator sExpandInterpolator = new FastOutSlowInInterpolator();
    /**
     * A cubic curve from (0,0) through (0,0) and (0,1) to (1,1), easing out. It is used for added
     * list items.
     */
    private static final Interpolator sDecelerateInterpolator =
            PathInterpolatorCompat.create(0f, 0f, 0f, 1f);
    private static final Interpolator sAccelerateInterpolator =
            PathInterpolatorCompat.create(0.4f, 0f, 1f, 1f);

    private View mAnonymousHeaderView;
    private AccountListView mAccountListView;
    private AccountAdapter mAccountAdapter;

    private int mCompactHeight;
    private String mDefaultAccountName;
    private CharSequence mDefaultAccountScore;
    private String mAnonymousAccountName;

    private String mInfoSeparator;
    private Drawable mInlineLink;
    private Drawable mInlineComment;

    private boolean mExpanded = false;
    @ExpandState private int mState = STATE_COMPACT;
    private ValueAnimator mExpandAnimator;
    private float mProgress = 0;

    private float mOriginX = NO_ORIGIN;
    private float mOriginY = NO_ORIGIN;
    private float mRadius = 0;

    /**
     * Top padding of the account list, chosen so that the first list item
     * lines up with the active account text of the compact view.
     */
    private int mAccountListTop;

    /** Absolute height of the expanded account list. Only includes elements that scroll. */
    private int mAccountListHeight;

    /**
     * Absolute y position in the view of the active account
     * text after it's been expanded. Used for the position of
     * the 'change active account' dropdown menu when the
     * view is expanded.
     */
    private int mDropdownExpandedTop;

    /**
     * Absolute y position of the active account text in the
     * compacted view. Used for the position of the 'change
     * active account' dropdown menu while the view is closed.
     */
    private int mDropdownCompactTop;

    /**
     * Offset for account names in the expanded view so that
     * they begin lined up with the active account name,
     * despite having a profile picture to the left.
     */
    private int mAccountListTranslation;

    /** Expanded height of the anonymous user header view. */
    private int mAnonymousHeaderHeight;

    /** Expanded height of the add account button. */
    private int mAddAccountButtonHeight;

    /** Expanded height of the entire view. */
    private int mExpandedHeight;

    /** The current screen status bar height used as a top inset. */
    private int mStatusbarHeight = 0;

    /**
     * A view only used for measurement. Used to determine
     * the height of header list item views.
     */
    private View mAccountListMeasureView;

    /**
     * A text view only used for measurement. Used to calculate
     * the alignment of the header list account titles.
     */
    private View mAccountListTextMeasureView;

    /**
     * A profile view only used for measurement. Included
     * here to take its size into account when calculating
     * the alignment of the header list account titles.
     */
    private View mAccountListProfileMeasureView;

    /** The text view used for the accounts title. */
    private TextView mAccountsTitle;

    /** The text view used for the active account scores. */
    private TextView mAccountScore;

    /** Button used to open the 'add new accounts' view. */
    private Button mAddAccountButton;

    /** Anonymous account button, only visible while logged in. */
    private Button mAnonymousButton;

    /** The last known list of accounts. Sorted for binary searches. */
    private List<AuthedAccount> mAuthedAccountList;

    /**
     * The list of visible accounts, i.e. the accounts being displayed. This
     * may be a subset of the accounts in {@code mAuthedAccountList} if the view
     * is not in an expanded state.
     */
    private List<AuthedAccount> mDisplayAccountList;

    private RemoveButtonClickListener mRemoveButtonClickListener = null;
    private AccountManager mAccountManager;

    /** Listener notified when the expand state of the view changes. */
    private StateChangeListener mStateChangeListener;

    private final float mActiveTextSize;
    private final float mDefaultTextSize;
    private final int mMediumDuration;

    /** The paint used to draw the dropdown for changing user accounts. */
    private final Paint mDropdownPaint;

    /** A path used to draw the dropdown for changing user accounts. */
    private final Path mDropdownPath;

    /** The background drawn under the user overview. */
    private Drawable mAccountBackground;

    /** The paint used to shade the expanded user background. */
    private Paint mExpandPaint;

    /** Matrix used to scale and center the background drawable. */
    private Matrix mDrawMatrix;

    /** Width of the dropdown indicator. */
    private int mDropdownWidth;

    /** Height of the dropdown indicator. */
    private int mDropdownHeight;

    /**
     * True if the dropdown rotates in the reverse direction. Set to the
     * expanded state once an expand animation ends.
     */
    private boolean mDropdownRotateRight;

    /** Item animator used for the account list entries. */
    private BaseItemAnimator mItemAnimator;

    /** Observes account changes and updates the view accordingly. */
    private HeaderAccountObserver mAccountObserver;

    /**
     * Listener for clicks on the remove user button of an
     * individual account entry.
     */
    public interface RemoveButtonClickListener {
        void onRemoveButtonClick(AuthedAccount authedAccount);
    }

    /**
     * A StateChangeListener listens to expand changes made on the view. This allows
     * other components to sync up when the view compacts or expands.
     */
    public interface StateChangeListener {
        void onStateChanged(@ExpandState int newState);
    }

    /**
     * Instantiates a new account header view.
     */
    public AccountHeaderView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new account header view.
     */
    public AccountHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new account header view.
     */
    public AccountHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout editor has no AccountManager. Attach and detach skip all account work there,
        // so it stays null.
        if (!isInEditMode()) {
            mAccountManager = AccountManager.getInstance();
        }

        int shortDuration = context.getResources(
                ).getInteger(android.R.integer.config_shortAnimTime);
        mMediumDuration = context.getResources(
                ).getInteger(android.R.integer.config_mediumAnimTime);

        mActiveTextSize = context.getResources(
                ).getDimension(R.dimen.medium_text);
        mDefaultTextSize = context.getResources(
                ).getDimension(R.dimen.normal_text);

        setClipToPadding(false);

        // Added rows enter at medium duration with a decelerating curve. Removed rows leave at
        // short duration with an accelerating curve, and that duration also delays the collapse.
        mItemAnimator = new BaseItemAnimator();
        mItemAnimator.setMoveInterpolator(new FastOutSlowInInterpolator());
        mItemAnimator.setMoveDuration(mMediumDuration);
        mItemAnimator.setAddInterpolator(sDecelerateInterpolator);
        mItemAnimator.setAddDuration(mMediumDuration);
        mItemAnimator.setAddAnimations(new FadeInOut(),
                new MaterialSlideIn(Gravity.TOP, ENTER_EXIT_DISTANCE));
        mItemAnimator.setRemoveInterpolator(sAccelerateInterpolator);
        mItemAnimator.setRemoveDuration(shortDuration);
        mItemAnimator.setRemoveAnimations(new FadeInOut(),
                new SlideInOut(Gravity.TOP, ENTER_EXIT_DISTANCE));

        mAccountListView = new AccountListView(context);
        mAccountAdapter = new AccountAdapter();
        mAccountListView.setLayoutManager(new LinearLayoutManager(context));
        mAccountListView.setItemAnimator(mItemAnimator);
        mAccountListView.setAdapter(mAccountAdapter);
        mAccountListView.setClipToPadding(false);
        // As child 0, the list is drawn beneath the header texts and buttons inflated below.
        addView(mAccountListView); // this will stay at the beginning of the view group

        LayoutInflater.from(context).inflate(R.layout.view_active_account_header, this, true);

        mAccountsTitle = (TextView) findViewById(R.id.active_account_title);
        mAccountScore = (TextView) findViewById(R.id.active_account_score);
        mAddAccountButton = (Button) findViewById(R.id.active_account_add_button);
        mAnonymousButton = (Button) findViewById(R.id.active_account_anonymous_button);

        mDropdownPaint = new Paint();
        mDropdownPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mDropdownPaint.setStrokeJoin(Paint.Join.MITER);
        mDropdownPaint.setStrokeCap(Paint.Cap.BUTT);

        mDropdownPath = new Path();

        int expandedBackgroundColor = Color.BLACK;
        int dropDownColor = Color.WHITE;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.AccountHeaderView, defStyleAttr, R.style.Widget_AppTheme_AccountHeaderView);
        try {
            mAccountBackground = a.getDrawable(R.styleable.AccountHeaderView_accountBackground);
            expandedBackgroundColor = a.getColor(R.styleable.AccountHeaderView_expandedBackgroundColor,
                    expandedBackgroundColor);

            // Without a configured layout, a 0×0 view keeps the header row type valid while
            // measuring to zero height.
            if (a.hasValue(R.styleable.AccountHeaderView_anonymousHeaderLayout)) {
                int anonymousHeaderId = a.getResourceId(R.styleable.AccountHeaderView_anonymousHeaderLayout, 0);
                mAnonymousHeaderView = LayoutInflater.from(context).inflate(anonymousHeaderId, mAccountListView, false);
            } else {
                mAnonymousHeaderView = new View(context);
                mAnonymousHeaderView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            }

            mCompactHeight = a.getDimensionPixelSize(R.styleable.AccountHeaderView_compactHeight, 0);
            mDefaultAccountName = a.getString(R.styleable.AccountHeaderView_defaultAccountName);

            // ImageSpan draws with the drawable's bounds, so they are set to the intrinsic size.
            Drawable defaultInfoIcon = getResources().getDrawable(R.drawable.ic_inline_info);
            if (defaultInfoIcon != null) {
                defaultInfoIcon.setBounds(0, 0, defaultInfoIcon.getIntrinsicWidth(),
                        defaultInfoIcon.getIntrinsicHeight());
            }
            // The single space carries the icon span, giving "[icon] " followed by the default
            // account score.
            SpannableStringBuilder cleanStatsString = new SpannableStringBuilder();
            int start, end;
            start = cleanStatsString.length();
            cleanStatsString.append(" ");
            end = cleanStatsString.length();
            cleanStatsString.setSpan(new ImageSpan(defaultInfoIcon), start, end,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            cleanStatsString.append(" ").append(a.getString(R.styleable.AccountHeaderView_defaultAccountScore));
            mDefaultAccountScore = cleanStatsString;
            mAnonymousAccountName = a.getString(R.styleable.AccountHeaderView_anonymousAccountName);
            mDropdownWidth = a.getDimensionPixelOffset(R.styleable.AccountHeaderView_dropdownWidth, 0);
            mDropdownHeight = a.getDimensionPixelOffset(R.styleable.AccountHeaderView_dropdownHeight, 0);
            dropDownColor = a.getColor(R.styleable.AccountHeaderView_dropdownColor, dropDownColor);
            mDropdownPaint.setColor(dropDownColor);
        } finally {
            a.recycle();
        }

        mExpandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mExpandPaint.setColor(expandedBackgroundColor);

        mDrawMatrix = new Matrix();
        // ViewGroups skip onDraw by default. The background, reveal circle and dropdown all need
        // it.
        setWillNotDraw(false);

        mInfoSeparator = getResources().getString(R.string.info_separator);
        mInlineLink = getResources().getDrawable(R.drawable.ic_inline_link);
        if (mInlineLink != null) {
            mInlineLink.setBounds(0, 0, mInlineLink.getIntrinsicWidth(),
                    mInlineLink.getIntrinsicHeight());
        }
        mInlineComment = getResources().getDrawable(R.drawable.ic_inline_comment);
        if (mInlineComment != null) {
            mInlineComment.setBounds(0, 0, mInlineComment.getIntrinsicWidth(),
                    mInlineComment.getIntrinsicHeight());
        }
    }

    /**
     * Sets the expanded view open. If open, the view will show all available
     * accounts and available options for each account. This is akin to an
     * opened account selector. This also sets the state to
     * {@code STATE_CHANGING}. After the view has completed its expand
     * animation, the view's state will be set to {@code STATE_EXPANDED} or
     * {@code STATE_COMPACT}.
     *
     * @param expanded
     *            true, if should be expanded
     */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        setState(STATE_CHANGING);

        // With no touch origin, as on programmatic expands, the reveal starts at the centre of the
        // compact area. Its radius reaches the bottom corners of the expanded area. With width
        // 400, compact 200 and expanded 600, the origin is (200, 100) and the radius is sqrt(200²
        // + 500²), about 538.5.
        if (mOriginX < 0 || mOriginY < 0) {
            mOriginX = getWidth() / 2;
            mOriginY = mCompactHeight / 2;

            float horizOffset, vertOffset;
            horizOffset = mOriginX;
            vertOffset = mExpandedHeight - mOriginY;
            mRadius = (float) Math.sqrt((horizOffset * horizOffset) + (vertOffset * vertOffset));
        }

        // Prepare for changes to account list before expanding/compacting view
        if (!mExpanded) {
            // Transitioning from an expanded to a compact view
            String activeName = mAccountManager.getActiveAccountName();
            boolean foundInDisplay = false;
            int displayCount = mDisplayAccountList.size();
            AuthedAccount displayActive = null;
            int oldDisplayIndex = -1;

            // Determine if active account is currently visible
            for (int i = 0; i < displayCount; i++) {
                if (mDisplayAccountList.get(i).name.equals(activeName)) {
                    foundInDisplay = true;
                    displayActive = mDisplayAccountList.get(i);
                    oldDisplayIndex = i;
                    break;
                }
            }

            // The "$anonymous" entry is never in the expanded display list. If the active account
            // is missing from the display, it is treated as anonymous, and the whole list is
            // replaced instead of collapsing around the active row.
            boolean activeIsAnon =
                    !foundInDisplay || displayActive == null ||
                    activeName.equals(AccountManager.ANONYMOUS_USERNAME);

            // The header is hidden before the display list is cleared and before the notifications
            // below. Hiding it drops mHeaderCount to 0, so the display-relative positions that
            // follow map straight onto adapter positions.
            mAccountAdapter.setAnonHeaderVisible(false);
            // This is posted, so by the time it runs the collapse animator created at the end of
            // this method exists. The recalculation is then attached to that animator's end, and
            // mExpandedHeight stays fixed while the view shrinks.
            recalculateDimensionsAfterAnimation();

            // Refresh the display list, remove all existing items
            mDisplayAccountList.clear();

            if (activeIsAnon) {
                // Not currently logged in. Show anonymous account
                displayActive = mAccountManager.getAccount(AccountManager.ANONYMOUS_USERNAME);
            }

            // Add back the active account
            mDisplayAccountList.add(displayActive);

            // A real active account keeps its existing row, and only its neighbours are removed,
            // so it stays in place while the others leave. In the anonymous case, every old row is
            // removed and a fresh row is inserted at 0.
            if (!activeIsAnon) {
                mAccountAdapter.notifyItemsRemovedAroundDisplayIndex(
                        oldDisplayIndex, displayCount);
            } else {
                mAccountAdapter.notifyDisplayItemRangeRemoved(0, displayCount);
                mAccountAdapter.notifyDisplayItemInserted(0);
            }
            setAccountItemsClickable(false);

        } else {
            // Transitioning from a compact to an expanded view
            AuthedAccount activeAccount = mDisplayAccountList.get(0);

            // Refresh the display list, remove all existing items before adding the original list
            mDisplayAccountList.clear();
            // This is a copy of the sorted list, so it stays sorted for the binary searches below
            // and in the observer.
            mDisplayAccountList.addAll(mAuthedAccountList);

            // Don't include anonymous account in the list, use the header instead
            for (AuthedAccount authedAccount : mDisplayAccountList) {
                if (authedAccount.name.equals(AccountManager.ANONYMOUS_USERNAME)) {
                    mDisplayAccountList.remove(authedAccount);
                    break;
                }
            }

            String activeName = mAccountManager.getActiveAccountName();
            boolean isAnonActive = activeName.equals(AccountManager.ANONYMOUS_USERNAME);
            if (isAnonActive) {
                // Remove anonymous account from display, show login view instead
                mAccountAdapter.notifyDisplayItemRemoved(0);
            }

            // This binary search relies on AuthedAccount's natural ordering and on the display
            // list being sorted.
            int newDisplayIndex = Collections.binarySearch(mDisplayAccountList, activeAccount);
            if (newDisplayIndex >= 0) {
                // Expect the new active account to already be in the list, if it's a real account.
                mAccountAdapter.notifyItemsInsertedAroundDisplayIndex(newDisplayIndex);
            } else {
                // Somehow the account did not exist in the list?
                mAccountAdapter.notifyDisplayItemRangeInserted(0, mDisplayAccountList.size());
            }

            // The header is inserted only after the display notifications above. Those were
            // computed with mHeaderCount still 0 from the last collapse.
            mAccountAdapter.setAnonHeaderVisible(isAnonActive);
            // Runs immediately on expand, unlike the collapse branch. The animator needs the new
            // mExpandedHeight as its target before it starts.
            recalculateDimensions();
        }

        // Animate progress changes on the view
        if (mExpandAnimator != null) {
            // cancel() fires onAnimationCancel and then onAnimationEnd on the old ExpandListener.
            // That listener nulls mExpandAnimator before the new animator is assigned below, and
            // its isCancelled flag stops it from writing a final state.
            mExpandAnimator.cancel();
        }
        float endValue = mExpanded ? 1.0f : 0.0f;
        // Starts from the current progress, so reversing mid-animation continues from where the
        // view is rather than jumping to an end.
        mExpandAnimator = ValueAnimator.ofFloat(mProgress, endValue);

        if (!mExpanded) {
            // Collapsing waits for the item remove animations to finish before the height starts
            // shrinking.
            mExpandAnimator.setStartDelay(mItemAnimator.getRemoveDuration());
        }

        mExpandAnimator.setDuration(mMediumDuration);
        mExpandAnimator.setInterpolator(sExpandInterpolator);
        mExpandAnimator.addListener(new ExpandListener(endValue));
        mExpandAnimator.addUpdateListener(new ExpandUpdateListener());
        mExpandAnimator.start();
    }

    /**
     * Returns the expanded view's current open status. If open, the view is
     * expanded and is currently active. The open status changes as
     * soon as the animation begins.
     *
     * @return the open status.
     */
    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Returns the expand state of the view. If the state reads
     * STATE_COMPACT, then the view has completed compaction or exiting
     * animations and should be displayed accordingly. If the state reads
     * STATE_CHANGING, then the view may be experiencing a state change and
     * still partly showing the previous state.
     *
     * @return the current expand state of the view.
     */
    @ExpandState
    public int getState() {
        return mState;
    }

    /**
     * Sets the current state change listener on the view. See
     * {@link StateChangeListener} for more information on what can be listened
     * to.
     *
     * @param listener
     *            the state change listener.
     */
    public void setStateChangeListener(StateChangeListener listener) {
        mStateChangeListener = listener;
    }

    /**
     * Sets the view onclick listener for the add account button.
     *
     * @param listener
     *            the new add account button click listener
     */
    public void setAddAccountButtonClickListener(OnClickListener listener) {
        mAddAccountButton.setOnClickListener(listener);
    }

    /**
     * Sets the view onclick listener for the anonymous user button.
     *
     * @param listener
     *            the new anonymous button click listener
     */
    public void setAnonymousButtonClickListener(OnClickListener listener) {
        mAnonymousButton.setOnClickListener(listener);
    }

    /**
     * Sets the view listener for user clicking the 'x' button next to the
     * view's account entries. See {@link RemoveButtonClickListener} for more
     * information.
     *
     * @param listener
     *            the new remove button click listener
     */
    public void setRemoveButtonClickListener(RemoveButtonClickListener listener) {
        mRemoveButtonClickListener = listener;
    }

    /**
     * Sets the computed insets on the view, specifically the top inset.
     *
     * @param insets the inset of the status bar
     */
    public void setInsets(Rect insets) {
        mStatusbarHeight = insets.top;
    }

    /**
     * Loops through all shown account items and sets whether they should
     * be clickable or not. The items are locked while expanding or compacting
     * is taking place.
     *
     * @param clickable
     *            should the items be clickable
     */
    private void setAccountItemsClickable(boolean clickable) {
        // Only attached rows are reached here. Rows bound later pick up clickability in
        // onBindViewHolder, and the header holder ignores it.
        for (int i = 0; i < mAccountListView.getChildCount(); i++) {
            View child = mAccountListView.getChildAt(i);
            if (child != null) {
                AccountAdapter.AccountSkeletonViewHolder skeletonHolder =
                        (AccountAdapter.AccountSkeletonViewHolder) mAccountListView
                        .getChildViewHolder(child);
                skeletonHolder.setClickable(clickable);
            }
        }
    }

    /**
     * Used to animate the view. This value controls all offsets and sizes of
     * the account borders, as well as the offset of elements on the now shown
     * accounts list.
     *
     * @param progress
     *            the desired progress, between 0 and 1
     */
    private void setProgress(float progress) {
        mProgress = progress;
        requestLayout();
    }

    /**
     * Sets the expand animation state of the view. Notify any listeners about
     * the change if the state has actually changed.
     *
     * @param state the new view state, either STATE_CHANGING, STATE_EXPANDED,
     * or STATE_COMPACT
     */
    private void setState(@ExpandState int state) {
        if (mState != state) {
            mState = state;
            if (mStateChangeListener != null) {
                mStateChangeListener.onStateChanged(state);
            }
        }
    }

    /**
     * Updates the text views and list elements with data about the new active
     * account.  Refreshes the compact view's active account name and karma scores,
     * and updates the account list entries.
     *
     * @param newActive
     *            the new active account
     */
    private void updateActiveAccount(AuthedAccount newActive) {
        // A missing account or name shows a placeholder with the default name and the default
        // score text.
        if (newActive == null || newActive.name == null) {
            if (!mExpanded) {
                AuthedAccount cleanAccount = new AuthedAccount();
                cleanAccount.name = mDefaultAccountName;
                // Replace the existing active account with an empty one
                mDisplayAccountList.set(0, cleanAccount);
                // Adapter position 0 is the active account here, because the header is hidden
                // while compact.
                mAccountAdapter.notifyItemChanged(0);
            }
            mAccountScore.setText(mDefaultAccountScore);
        } else {
            // Only update the active item in the visible list if it's shown
            if (!mExpanded) {
                // Replace the existing active account with the new one
                mDisplayAccountList.set(0, newActive);
                mAccountAdapter.notifyItemChanged(0);
            } else {
                // Loop through and update all the items in the list
                for (int i = 0; i < mAccountListView.getChildCount(); i++) {
                    View child = mAccountListView.getChildAt(i);
                    if (child != null) {
                        RecyclerView.ViewHolder holder = mAccountListView.getChildViewHolder(child);

                        // Only update account entries, not other views
                        if (holder instanceof AccountAdapter.AccountViewHolder) {
                            AccountAdapter.AccountViewHolder accountHolder =
                                    (AccountAdapter.AccountViewHolder) holder;
                            AuthedAccount entryAccount =
                                    mDisplayAccountList.get(accountHolder.getDisplayItemPosition());
                            accountHolder.setActive(entryAccount.name.equals(newActive.name));
                        }
                    }
                }

                // Show the anonymous header view if active account is anonymous
                mAccountAdapter.setAnonHeaderVisible(
                        newActive.name.equals(AccountManager.ANONYMOUS_USERNAME));

                // The list will be larger/smaller depending on if the anon
                // header shows or not. Need to recalculate dimensions.
                recalculateDimensions();
            }

            // Format the account score in a readable string
            if (!newActive.name.equals(AccountManager.ANONYMOUS_USERNAME)) {
                SpannableStringBuilder cleanStatsString = new SpannableStringBuilder();
                int start, end;

                start = cleanStatsString.length();
                cleanStatsString.append(" ");
                end = cleanStatsString.length();
                cleanStatsString.setSpan(new ImageSpan(mInlineLink), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // "%,d" groups thousands with the locale separator, so 12345 becomes "12,345" in
                // an English locale. A null karma shows "0".
                String linkKarma = newActive.link_karma != null ?
                        String.format("%,d", newActive.link_karma) : "0";
                cleanStatsString.append(" ").append(linkKarma).append(" ")
                        .append(mInfoSeparator).append(" ");

                start = cleanStatsString.length();
                cleanStatsString.append(" ");
                end = cleanStatsString.length();
                cleanStatsString.setSpan(new ImageSpan(mInlineComment), start, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                String commKarma = newActive.comment_karma != null ?
                        String.format("%,d", newActive.comment_karma) : "0";
                cleanStatsString.append(" ").append(commKarma);

                mAccountScore.setText(cleanStatsString);
            } else {
                mAccountScore.setText(mDefaultAccountScore);
            }

            // The score text may change height, so the layout values are refreshed once any
            // running expand animation ends.
            recalculateDimensionsAfterAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height follows progress: with compact 200 and expanded 600, progress 0.5 measures
        // 400.
        int height = lerp(mProgress, mCompactHeight, mExpandedHeight);
        setMeasuredDimension(width, height);
    }

    /**
     * The layout position changes depending on the expand state of the view,
     * mainly for the animation. This method calculates and sets the compact and
     * expanded layout values.
     */
    private void recalculateDimensions() {
        final int unspecified = MeasureSpec.UNSPECIFIED;

        // We need to measure an account list item to find its height
        if (mAccountListMeasureView == null) {
            mAccountListMeasureView = LayoutInflater.from(getContext()).inflate(
                    R.layout.header_list_item, mAccountListView, false);
            mAccountListTextMeasureView = mAccountListMeasureView.findViewById(R.id.title);
            mAccountListProfileMeasureView = mAccountListMeasureView.findViewById(R.id.profile);
        }

        measureChild(mAccountScore, unspecified, unspecified);
        int scoreHeight = mAccountScore.getMeasuredHeight();
        // This is the top of the score text in the compact layout, as placed by onLayout at
        // progress 0.
        int listStartY = mCompactHeight - getPaddingBottom() - scoreHeight;

        measureChild(mAccountListMeasureView, unspecified, unspecified);
        int accountItemHeight = mAccountListMeasureView.getMeasuredHeight();
        int accountTextHeight = mAccountListTextMeasureView.getMeasuredHeight();

        int textViewOffset = (accountItemHeight / 2) + (accountTextHeight / 2);
        // Places the first list item so that its vertically centred title ends exactly at the
        // score line. With compact 200, bottom padding 16, score 20, item 56 and text 24:
        // listStartY is 164, the list top is 124, and the title spans 140–164.
        mAccountListTop = listStartY - textViewOffset;

        int dropdownUpperBounds = listStartY - accountTextHeight;
        int dropdownOffset = (scoreHeight + accountTextHeight) / 2;
        int dropdownLowerBounds = dropdownUpperBounds + dropdownOffset;
        // Centres the dropdown on the combined name and score block. With listStartY 164, text 24,
        // score 20 and dropdown height 8, that gives 140 + 22 - 4 = 158.
        mDropdownCompactTop = dropdownLowerBounds - (mDropdownHeight / 2);

        measureChild(mAccountsTitle, unspecified, unspecified);
        int titleHeight = mAccountsTitle.getMeasuredHeight();
        // The upper bound is the top padding plus the status bar inset
        int expandedUpperBounds = getPaddingTop() + mStatusbarHeight;
        // Centres the dropdown on the accounts title line in the expanded layout.
        mDropdownExpandedTop = (titleHeight / 2) + expandedUpperBounds - mDropdownHeight / 2;

        int profileTranslation = mAccountListProfileMeasureView.getMeasuredWidth();
        // The cast requires the item layout's root to give its children MarginLayoutParams.
        MarginLayoutParams profileParams = (MarginLayoutParams) mAccountListProfileMeasureView.getLayoutParams();
        MarginLayoutParams textParams = (MarginLayoutParams) mAccountListTextMeasureView.getLayoutParams();
        // The list is shifted left by this much while compact, so the name text starts at the left
        // padding like the compact texts. With profile 40, margins 16 + 16 and left padding 16,
        // the shift is 56.
        mAccountListTranslation = profileTranslation + profileParams.leftMargin +
                textParams.leftMargin - getPaddingLeft();

        // With clipToPadding off, this top padding only positions the first row. Rows remain drawn
        // in the area above it.
        mAccountListView.setPadding(0, mAccountListTop, 0, 0);

        measureChild(mAddAccountButton, unspecified, unspecified);
        mAddAccountButtonHeight = mAddAccountButton.getMeasuredHeight();
        // This is one row fewer than mAuthedAccountList. It matches the expanded list when that
        // list holds the "$anonymous" entry, which is dropped from display.
        mAccountListHeight = (mAuthedAccountList.size() - 1) * accountItemHeight;

        // The anonymous header adds to the scrolling height whenever the user is not logged in.
        if (mAccountManager.getLoginStatus() != AccountManager.LoginStatus.LOGGED_IN) {
            measureChild(mAnonymousHeaderView, unspecified, unspecified);
            mAnonymousHeaderHeight = mAnonymousHeaderView.getMeasuredHeight();
            mAccountListHeight += mAnonymousHeaderHeight;
        }

        mExpandedHeight = mAccountListTop + mAccountListHeight +
                mAddAccountButtonHeight + getPaddingBottom();

        boolean leftChanged = false;
        boolean matchesLeft = false;
        if (mOriginX > 0 || mOriginY > 0) {
            matchesLeft = mOriginX > getWidth() / 2;
            leftChanged = true;
        }

        boolean topChanged = false;
        boolean matchesTop = false;
        if (mOriginX > 0 || mOriginY > 0) {
            matchesTop = mOriginY > mExpandedHeight / 2;
            topChanged = true;
        }

        // Refreshes the reveal radius for the new mExpandedHeight, using the same farthest-corner
        // rule as onTouchEvent.
        if (topChanged || leftChanged) {
            float width = matchesLeft ? mOriginX : getWidth() - mOriginX;
            float height = matchesTop ? mOriginY : mExpandedHeight - mOriginY;
            mRadius = (float) Math.sqrt((width * width) + (height * height));
        }
    }

    /**
     * Recalculates dimensions on the next frame, deferred until the running
     * expand animation ends if there is one.
     */
    private void recalculateDimensionsAfterAnimation() {
        // Deferred to the next frame. If an expand animator exists then, even one in its start
        // delay, the recalculation waits for its end.
        post(new Runnable() {
            @Override
            public void run() {
                if (mExpandAnimator != null) {
                    mExpandAnimator.addListener(new ExpandRecalculateOnEnd());
                } else {
                    recalculateDimensions();
                }
            }
        });
    }

    /**
     * Linearly interpolates between two int values, rounding the result
     * to the nearest int.
     *
     * @param f the percent change in the lerp, between 0.0 and 1.0
     * @param v0 the initial value of the lerp
     * @param v1 the final value of the lerp
     *
     * @return a value between the initial value and final value,
     * given the percent {@code f}
     */
    private int lerp(float f, int v0, int v1) {
        // Adding 0.5 before truncating rounds non-negative results to the nearest int. For
        // example, f 0.5 from 200 to 601 gives 400.5 + 0.5, which becomes 401.
        return (int) (v0 + (v1 - v0) * f + 0.5f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        // At progress 0 the list is widened past both edges by the full translation. This pushes
        // the profile pictures off the left edge, and the offset falls to 0 at progress 1.
        int listOffset = (int) ((1f - mProgress) * mAccountListTranslation + 0.5f);

        mAccountListView.layout(-listOffset, 0,
                width + listOffset, mAccountListTop + mAccountListHeight);

        // While compact, the title sits entirely above the view and slides down into place as
        // progress reaches 1.
        int titleOffsetY = (int)((1f - mProgress) *
                (mStatusbarHeight + mAccountsTitle.getMeasuredHeight() + getPaddingTop()) + 0.5f);
        layoutView(mAccountsTitle, getPaddingLeft(), getPaddingTop() + mStatusbarHeight - titleOffsetY);

        // The score sits above the bottom padding at progress 0. At progress 1 it is pushed down
        // to the view's bottom edge, just out of sight.
        int offsetY = (int)((1f - mProgress) * (getPaddingBottom() + mAccountScore.getMeasuredHeight()) + 0.5f);
        layoutView(mAccountScore, getPaddingLeft(), height - offsetY);

        // The buttons are anchored to mExpandedHeight rather than the current height. They start
        // one button height lower and rise into place.
        int buttonOffsetY = (int)((1f - mProgress) * mAddAccountButtonHeight + 0.5f);
        layoutView(mAddAccountButton,
                width - getPaddingRight() - mAddAccountButton.getMeasuredWidth(),
                mExpandedHeight - getPaddingBottom() - mAddAccountButton.getMeasuredHeight()
                        + buttonOffsetY);
        layoutView(mAnonymousButton, getPaddingLeft(),
                mExpandedHeight - getPaddingBottom() - mAnonymousButton.getMeasuredHeight() + buttonOffsetY);

        recalculateBackgroundBounds();
    }

    /**
     * Layout a child with the known dimensions.
     */
    private void layoutView(View child, int left, int top) {
        layoutView(child, left, top, child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    /**
     * Layout a child with given dimensions.
     * <p>
     * If the child view is not visible, does not layout the child (see {@code
     * View#GONE}).
     */
    private void layoutView(View child, int left, int top, int width, int height) {
        if (child.getVisibility() != GONE) {
            child.layout(left, top, left + width, top + height);
        }
    }

    /**
     * Changes the bounds of the background drawable to accommodate
     * the new view size. Used when the view is expanding in order
     * to center the drawable to the view.
     */
    private void recalculateBackgroundBounds() {
        // mAccountBackground is dereferenced without a null check, so the style must supply
        // accountBackground.
        final int drawableWidth  = mAccountBackground.getIntrinsicWidth();
        final int drawableHeight = mAccountBackground.getIntrinsicHeight();

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        mAccountBackground.setBounds(0, 0, drawableWidth, drawableHeight);

        float dx = 0;
        float dy = 0;
        float scale;

        // Center fit; scale and translate
        if (drawableWidth * viewHeight > viewWidth * drawableHeight) {
            scale = (float) viewHeight / (float) drawableHeight;
            dx = (viewWidth - drawableWidth * scale) * 0.5f;
        } else {
            scale = (float) viewWidth / (float) drawableWidth;
            dy = (viewHeight - drawableHeight * scale) * 0.5f;
        }

        mDrawMatrix.setScale(scale, scale);
        // Round float values to ints.
        mDrawMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final boolean expanding = mExpandAnimator != null && mExpandAnimator.isRunning();
        final boolean hasOrigin = mOriginX >= 0 && mOriginY >= 0;

        // The image background shows while compact or animating, and a solid expanded colour shows
        // once fully expanded.
        if (!mExpanded || expanding) {
            final int saveCount = canvas.save();
            canvas.concat(mDrawMatrix);
            mAccountBackground.draw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mExpandPaint);
        }

        // The reveal circle grows from the origin in the expanded colour. The origin is cleared
        // when an animation ends, so no circle is drawn at rest.
        if (hasOrigin) {
            final float radius = mRadius * mProgress;
            canvas.drawCircle(mOriginX, mOriginY, radius, mExpandPaint);
        }

        int saveCount = canvas.save();

        // Rotate canvas and translate to user overview right
        int tx = getWidth() - getPaddingRight() - mDropdownWidth;
        int ty = lerp(mProgress, mDropdownCompactTop, mDropdownExpandedTop);
        // Positive degrees rotate clockwise on the canvas. mDropdownRotateRight keeps the turn
        // going the same way on the collapse.
        float deg = 180 * mProgress * (mDropdownRotateRight ? -1 : 1);
        canvas.translate(tx, ty);
        canvas.rotate(deg, mDropdownWidth / 2, mDropdownHeight / 2);

        // Draw the triangle that looks like dropdown button
        mDropdownPath.rewind();
        // This is a downward triangle: from the top-left, to the bottom middle, to the top-right,
        // and back.
        mDropdownPath.moveTo(0, 0);
        mDropdownPath.rLineTo(mDropdownWidth / 2, mDropdownHeight);
        mDropdownPath.rLineTo(mDropdownWidth / 2, -mDropdownHeight);
        mDropdownPath.lineTo(0, 0);
        canvas.drawPath(mDropdownPath, mDropdownPaint);

        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        // The origin is only taken on a down event when none is pending. It stays fixed until the
        // running expand animation ends.
        if (action == MotionEvent.ACTION_DOWN && mOriginX < 0 && mOriginY < 0) {
            mOriginX = event.getX();
            mOriginY = event.getY();

            // The radius is measured to the farthest corner of the expanded area, so the circle
            // covers the whole view at progress 1. A touch right of centre measures to the left
            // edge, and one below the expanded midline measures to the top.
            boolean matchesLeft = mOriginX > getWidth() / 2;
            boolean matchesTop = mOriginY > mExpandedHeight / 2;
            float horizOffset = matchesLeft ? mOriginX : getWidth() - mOriginX;
            float vertOffset = matchesTop ? mOriginY : mExpandedHeight - mOriginY;
            mRadius = (float) Math.sqrt((horizOffset * horizOffset) + (vertOffset * vertOffset));
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recalculateDimensions();
    }

    /** Registers the account observer and loads the account lists. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            if (mAccountObserver == null) {
                mAccountObserver = new HeaderAccountObserver();
            }
            mAccountManager.registerAccountObserver(mAccountObserver);

            mAuthedAccountList = mAccountManager.getAuthedAccountList();
            // Sorting is required by every binary search over both account lists.
            Collections.sort(mAuthedAccountList);

            // If no account matches the active name, mDisplayAccountList is left as it was.
            if (!mExpanded) {
                String activeName = mAccountManager.getActiveAccountName();

                // Only add the active item
                for (AuthedAccount authedAccount : mAuthedAccountList) {
                    if (authedAccount.name.equals(activeName)) {
                        mDisplayAccountList = new ArrayList<AuthedAccount>();
                        mDisplayAccountList.add(authedAccount);
                        break;
                    }
                }
            } else {
                mDisplayAccountList = new ArrayList<AuthedAccount>(mAuthedAccountList);

                // Don't include anonymous account in the list, use the header instead
                for (AuthedAccount authedAccount : mDisplayAccountList) {
                    if (authedAccount.name.equals(AccountManager.ANONYMOUS_USERNAME)) {
                        mDisplayAccountList.remove(authedAccount);
                        break;
                    }
                }

                String activeName = mAccountManager.getActiveAccountName();
                mAccountAdapter.setAnonHeaderVisible(
                        activeName.equals(AccountManager.ANONYMOUS_USERNAME));
            }

            // The anonymous button is only shown while logged in. When GONE, layoutView skips it.
            mAnonymousButton.setVisibility(mAccountManager.getLoginStatus() ==
                    LoginStatus.LOGGED_IN ? View.VISIBLE : View.GONE);

            // Must run before setExpanded, which uses mExpandedHeight for the reveal radius and
            // the target height.
            recalculateDimensions();
            // Replays the current state to build the display list and adapter notifications. After
            // a restore, progress already equals the target.
            setExpanded(mExpanded);

            String activeAccountName = mAccountManager.getActiveAccountName();
            updateActiveAccount(mAccountManager.getAccount(activeAccountName));
        }
    }

    /** Unregisters the account observer. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!isInEditMode()) {
            mAccountManager.unregisterAccountObserver(mAccountObserver);
        }
    }


    /**
     * Saves and returns the instance of this account header view
     */
    public Parcelable createSaveInstance() {
        Parcelable superState = super.onSaveInstanceState();
        return createSaveInstance(superState);
    }

    private Parcelable createSaveInstance(Parcelable superState) {
        SavedState state = new SavedState(superState);
        state.mExpanded = mExpanded;
        return state;
    }

    public void restoreInstance(Parcelable state) {
        // The state must be one produced by createSaveInstance or onSaveInstanceState, or the cast
        // fails.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        restoreSavedStateInstance(ss);
    }

    private void restoreSavedStateInstance(SavedState state) {
        mExpanded = state.mExpanded;
        // Sets the state directly, without notifying the listener. mProgress jumps to the saved
        // end value.
        mState = mExpanded ? STATE_EXPANDED : STATE_COMPACT;
        mProgress = mExpanded ? 1 : 0;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Log.w(TAG, "The account header view " + this + " now supports saving instance");
        Parcelable superState = super.onSaveInstanceState();
        return createSaveInstance(superState);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Log.w(TAG, "The account header view " + this + " now supports restoring instance");

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        restoreSavedStateInstance(ss);
    }

    static class SavedState extends BaseSavedState {
        boolean mExpanded;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            // Stored as a single byte, 1 for true and 0 for false. It must be read in the same
            // order it was written after the superclass state.
            mExpanded = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (mExpanded ? 1 : 0));
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * The AccountAdapter is a custom RecyclerView Adapter that provides
     * RecyclerView.ViewHolders for the displayed accounts, optionally preceded
     * by the anonymous header view. Account entries display a remove button,
     * and can be clicked to set the account as the active account.
     * <p>
     * Positions in the display account list are offset by the header count
     * to get adapter positions.
     */
    private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountSkeletonViewHolder>
            implements View.OnClickListener {

        private static final int TYPE_ANON = 1;
        private static final int TYPE_LIST = 2;

        private boolean mAnonHeaderVisible = false;
        /**
         * This is either 0 or 1. Adapter position = mHeaderCount + display index.
         */
        private int mHeaderCount = 0;

        @Override
        public int getItemCount() {
            return mHeaderCount + mDisplayAccountList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position < mHeaderCount ? TYPE_ANON : TYPE_LIST;
        }

        @Override
        public AccountSkeletonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AccountSkeletonViewHolder holder;
            switch (viewType) {
                case TYPE_ANON:
                    // Every header holder wraps the same mAnonymousHeaderView instance. That works
                    // because mHeaderCount never exceeds 1.
                    holder = new AccountSkeletonViewHolder(mAnonymousHeaderView);
                    break;
                default:
                    View view = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.header_list_item, parent, false);
                    view.setOnClickListener(this);
                    holder = new AccountViewHolder(view);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(AccountSkeletonViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_ANON:
                    break;
                case TYPE_LIST:
                    String name = mDisplayAccountList.get(position - mHeaderCount).name;
                    holder.setActive(name.equals(mAccountManager.getActiveAccountName()));
                    // The "$anonymous" entry is shown under the configured anonymous name.
                    if (name.equals(AccountManager.ANONYMOUS_USERNAME)) {
                        name = mAnonymousAccountName;
                    }
                    holder.setName(name);

                    final boolean expanding = mExpandAnimator != null
                            && mExpandAnimator.isRunning();
                    // Rows are only clickable when fully expanded and not animating.
                    final boolean clickable = !(!mExpanded || expanding);

                    holder.setClickable(clickable);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            AccountSkeletonViewHolder holder = (AccountSkeletonViewHolder)
                    mAccountListView.getChildViewHolder(v);

            AuthedAccount account =
                    mDisplayAccountList.get(holder.getDisplayItemPosition());
            mAccountManager.setActiveAccount(account.name);
            setExpanded(false);
        }

        /**
         * Repeating the current visibility is a no-op. A second insert or remove at 0 would
         * desynchronise the header count.
         */
        public void setAnonHeaderVisible(boolean visible) {
            if (visible) {
                if (!mAnonHeaderVisible) {
                    notifyItemInserted(0);
                    mHeaderCount++;
                }
            } else {
                if (mHeaderCount > 0) {
                    notifyItemRemoved(0);
                    mHeaderCount--;
                }
            }
            mAnonHeaderVisible = visible;
        }

        public void notifyDisplayItemInserted(int position) {
            notifyItemInserted(mHeaderCount + position);
        }

        public void notifyDisplayItemRemoved(int position) {
            notifyItemRemoved(mHeaderCount + position);
        }

        public void notifyDisplayItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(mHeaderCount + positionStart, itemCount);
        }

        public void notifyDisplayItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(mHeaderCount + positionStart, itemCount);
        }

        /**
         * The display list already holds every entry, and only the one at displayIndex has a view.
         * The items before and after it are announced as inserted around it. With 5 items and
         * index 2, it inserts 2 at mHeaderCount and 2 at mHeaderCount + 3.
         */
        public void notifyItemsInsertedAroundDisplayIndex(int displayIndex) {
            final int displayItemCount = mDisplayAccountList.size();

            if (displayIndex > 0) {
                mAccountAdapter.notifyItemRangeInserted(mHeaderCount, displayIndex);
            }

            if (displayIndex < displayItemCount - 1) {
                mAccountAdapter.notifyItemRangeInserted(
                        mHeaderCount + displayIndex + 1,
                        displayItemCount - displayIndex - 1);
            }
        }

        /**
         * Removes the trailing range before the leading one, so the leading range's positions are
         * not shifted by the first removal. With 5 old items and index 2, positions 3–4 go first,
         * then 0–1, and only the former index 2 remains.
         */
        public void notifyItemsRemovedAroundDisplayIndex(int displayIndex, int oldDisplayCount) {
            if (displayIndex < oldDisplayCount - 1) {
                mAccountAdapter.notifyItemRangeRemoved(
                        mHeaderCount + displayIndex + 1,
                        oldDisplayCount - displayIndex - 1);
            }

            if (displayIndex > 0) {
                mAccountAdapter.notifyItemRangeRemoved(mHeaderCount, displayIndex);
            }
        }

        public class AccountSkeletonViewHolder extends RecyclerView.ViewHolder {

            public AccountSkeletonViewHolder(View itemView) {
                super(itemView);
            }

            public int getDisplayItemPosition() {
                return getAdapterPosition() - mHeaderCount;
            }

            public void setName(String name) {}
            public void setActive(boolean active) {}
            public void setClickable(boolean clickable) {}
        }

        public class AccountViewHolder extends AccountSkeletonViewHolder {
            private final TextView mTitle;
            private final ImageButton mRemoveUserButton;

            public AccountViewHolder(View itemView) {
                super(itemView);
                mTitle = (TextView) itemView.findViewById(R.id.title);
                mRemoveUserButton = (ImageButton) itemView.findViewById(R.id.remove_user_button);
                // Field initializers run before the constructor body, so mButtonClickListener is
                // already set despite being declared below.
                mRemoveUserButton.setOnClickListener(mButtonClickListener);
            }

            public void setName(String text) {
                mTitle.setText(text);
            }

            public void setActive(boolean isActive) {
                if (isActive) {
                    mTitle.setTypeface(null, Typeface.BOLD);
                    // getDimension already returned pixels. The plain setTextSize(float) would
                    // treat the value as sp and scale it again.
                    mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActiveTextSize);
                } else {
                    mTitle.setTypeface(null, Typeface.NORMAL);
                    mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
                }
            }

            public void setClickable(boolean isClickable) {
                itemView.setClickable(isClickable);
                // The row and its remove button are locked together, so neither reacts while
                // animating or compact.
                mRemoveUserButton.setClickable(isClickable);
            }

            private final View.OnClickListener mButtonClickListener =
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRemoveButtonClickListener != null) {
                        AuthedAccount account = mDisplayAccountList.get(getDisplayItemPosition());
                        mRemoveButtonClickListener.onRemoveButtonClick(account);
                    }
                }
            };
        }
    }

    /**
     * The RecyclerView that is used to display accounts. A child of the account
     * header view.
     */
    private class AccountListView extends RecyclerView {

        public AccountListView(Context context) {
            super(context);
        }

        public AccountListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public AccountListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Touches are ignored unless the view is fully expanded and still. Touches at or above the
         * first account row are also ignored, as is the anonymous header when it shows. For
         * example, with list top 124 and no header, y 120 gives -4 and is rejected.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Can't handle touch events while changing, as positions are in flux
            final boolean expanding = mExpandAnimator != null && mExpandAnimator.isRunning();
            // Subtract the list top to get to the bottom of the user view
            int top = (int) (e.getY() + 0.5f) - mAccountListTop;
            // Exclude the anonymous header area if visible
            if (mAccountAdapter.mAnonHeaderVisible) {
                top -= mAnonymousHeaderHeight;
            }
            final boolean isAboveFirstRow = top <= 0;
            return mExpanded && !expanding && !isAboveFirstRow && super.onTouchEvent(e);
        }
    }

    /**
     * As a listener for the expand animation, set the final state of the view
     * once the animation is over.
     */
    private class ExpandListener extends AnimatorListenerAdapter {
        private boolean isCancelled = false;

        private final float target;

        public ExpandListener(float target) {
            this.target = target;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // This runs even when cancelled. In setExpanded that happens before the replacement
            // animator is assigned, so the new animator is not cleared.
            mExpandAnimator = null;

            if (!isCancelled) {
                setProgress(target);
                setState(mExpanded ? STATE_EXPANDED : STATE_COMPACT);
                setAccountItemsClickable(mExpanded);

                // The origin is reset so the next expand uses a fresh touch point, or falls back
                // to the centre of the compact area.
                mOriginX = mOriginY = NO_ORIGIN;
                // The sign of the dropdown rotation flips once expanded. Expanding turns the
                // indicator from 0 to 180 degrees, and collapsing then turns it from -180 to 0.
                // Both move in the same direction, and -180 and 180 look identical.
                mDropdownRotateRight = mExpanded;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isCancelled = true;
        }
    }

    /**
     * When the expand animation updates, set the progress on the view.
     */
    private class ExpandUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            setProgress((Float) animation.getAnimatedValue());
        }
    }

    /**
     * Once the expand animation is over, recalculate any post animation
     * dimensions.
     *
     * @see #recalculateDimensionsAfterAnimation()
     */
    private class ExpandRecalculateOnEnd extends AnimatorListenerAdapter {
        private boolean isCancelled = false;

        @Override
        public void onAnimationEnd(Animator animation) {
            // A superseding setExpanded does its own recalculation, so a cancelled animation skips
            // this one.
            if (!isCancelled) {
                recalculateDimensions();
                requestLayout();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isCancelled = true;
        }
    }

    private class HeaderAccountObserver extends AccountManager.SimpleAccountObserver {

        @Override
        public void onAccountAdded(AuthedAccount addedAccount) {
            int authedListIndex = Collections.binarySearch(mAuthedAccountList, addedAccount);
            if (authedListIndex < 0) {
                // A negative search result encodes the insertion point
                authedListIndex = authedListIndex * -1 - 1;
                // Insert the account into the authed list
                mAuthedAccountList.add(authedListIndex, addedAccount);

                // Also show the account if the view is expanded
                if (mExpanded) {
                    int displayListIndex =
                            Collections.binarySearch(mDisplayAccountList, addedAccount);
                    if (displayListIndex < 0) {
                        displayListIndex = displayListIndex * -1 - 1;
                        mDisplayAccountList.add(displayListIndex, addedAccount);
                        mAccountAdapter.notifyDisplayItemInserted(displayListIndex);
                    }
                }

                recalculateDimensions();
            }
        }

        @Override
        public void onAccountUpdated(AuthedAccount updatedAccount) {
            // Copy the update into the stored account
            int authedListIdx = Collections.binarySearch(mAuthedAccountList, updatedAccount);
            if (authedListIdx >= 0) {
                AuthedAccount account = mAuthedAccountList.get(authedListIdx);
                // The display list shares these instances, so copying in place also updates
                // visible rows.
                account.copy(updatedAccount);
            }

            String activeAccountName = mAccountManager.getActiveAccountName();
            if (updatedAccount.name.equals(activeAccountName)) {
                updateActiveAccount(updatedAccount);
            }
        }

        @Override
        public void onAccountRemoved(AuthedAccount removedAccount, boolean wasRevoked) {
            int authedListIndex = Collections.binarySearch(mAuthedAccountList, removedAccount);
            if (authedListIndex >= 0) {
                // Remove the account from the authed list
                mAuthedAccountList.remove(authedListIndex);

                // Remove the account from the display if the view is expanded
                if (mExpanded) {
                    int displayListIndex =
                            Collections.binarySearch(mDisplayAccountList, removedAccount);
                    mDisplayAccountList.remove(displayListIndex);
                    mAccountAdapter.notifyDisplayItemRemoved(displayListIndex);
                }

                if (mExpanded) {
                    // Waits for the remove and move animations to end before shrinking, so rows
                    // aren't clipped mid-animation.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recalculateDimensions();
                            requestLayout();
                        }
                    }, mItemAnimator.getRemoveDuration() + mItemAnimator.getMoveDuration());
                } else {
                    recalculateDimensions();
                }
            }
        }

        @Override
        public void onActiveAccountChanged(AuthedAccount newActive, boolean isNew) {
            updateActiveAccount(newActive);
        }

        @Override
        public void onLoginStatusChanged(LoginStatus loginStatus) {
            mAnonymousButton.setVisibility(loginStatus ==
                    LoginStatus.LOGGED_IN ? View.VISIBLE : View.GONE);
        }
    }
}
