/*
 * Provides a horizontally scrollable toolbar control with a feed selector, which is a text field
 * that can become editable, and a sort selector, each opening its own list popup. Its layout
 * blends between an expanded and a compact arrangement according to a current height. The outer
 * scroll view holds one inner view group and passes every public call to it. The inner view caches
 * text measurements in rebuildTextDimensions, then onMeasure and onLayout interpolate sizes and
 * positions by offset = (current - compact) / (expanded - compact). Picking an item, by a popup
 * click or a setter, updates the text, re-measures, resizes both popups and then notifies the
 * listener.
 */
package com.pelverel.karmamachine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.graphics.TitleSpinnerDrawable;
import com.pelverel.karmamachine.util.ColorUtils;
import com.pelverel.karmamachine.util.SystemUtils;
import com.pelverel.karmamachine.util.ViewUtils;
import com.pelverel.karmamachine.view.FilterAutoCompleteTextView;
import com.devspark.robototextview.util.RobotoTextViewUtils;
import com.devspark.robototextview.util.RobotoTypefaceManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Scroll container for the inner view; it filters touches so that, in the compact half of the
 * height range, the control does not scroll from touches outside the inner view.
 */
public class FeedSelectView extends HorizontalScrollView {
    private InnerFeedSelectView mInnerView;

    public FeedSelectView(Context context) {
        super(context);
        initialize(context, null);
    }

    public FeedSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public FeedSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Reads the height range and horizontal inner padding from attributes, using the
     * feedSelectViewStyle theme attribute as the default style, then builds the single child.
     */
    private void initialize(Context context, AttributeSet attrs) {
        int minHeight = 0;
        int maxHeight = 0;
        int innerPaddingLeft = 0;
        int innerPaddingRight = 0;
        // Values that are not set keep the zero defaults above; the TypedArray is recycled in the
        // finally block even if a read throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.FeedSelectView, R.attr.feedSelectViewStyle, 0);
        try {
            // Unset attributes leave 0.
            minHeight = a.getDimensionPixelSize(R.styleable.FeedSelectView_minHeight, minHeight);
            maxHeight = a.getDimensionPixelSize(R.styleable.FeedSelectView_maxHeight, maxHeight);
            innerPaddingLeft = a.getDimensionPixelSize(R.styleable.FeedSelectView_innerPaddingLeft,
                    innerPaddingLeft);
            innerPaddingRight = a.getDimensionPixelSize(
                    R.styleable.FeedSelectView_innerPaddingRight, innerPaddingRight);
        } finally {
            a.recycle();
        }

        // The height range is passed to the factory so the inner view starts at its expanded
        // height, which is clamped to that range.
        mInnerView = InnerFeedSelectView.newInstance(context, this, minHeight, maxHeight);
        // The parameters come from the scroll view's own generateLayoutParams, so the child gets
        // the parameter type this container expects, wrapping its content in both directions.
        ViewGroup.LayoutParams params = generateLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Android saves and restores view state only for views with an id, so this id is what lets
        // the inner view's SavedState survive recreation.
        mInnerView.setId(R.id.inner_feed_select);
        // Only horizontal padding is applied; vertical placement is computed by the inner view
        // from its height range.
        mInnerView.setPadding(innerPaddingLeft, 0, innerPaddingRight, 0);
        mInnerView.setLayoutParams(params);
        addView(mInnerView, params);
    }

    public <T extends ListAdapter & Filterable> void setFeedAdapter(T feedAdapter) {
        mInnerView.setFeedAdapter(feedAdapter);
    }

    public void setSortAdapter(ListAdapter sortAdapter) {
        mInnerView.setSortAdapter(sortAdapter);
    }

    public <T extends ListAdapter & Filterable> void setAutoCompleteFeedAdapter(T adapter) {
        mInnerView.setAutoCompleteFeedAdapter(adapter);
    }

    public void setEditable(boolean editable) {
        mInnerView.setEditable(editable);
    }

    public void setOnFeedItemSelectedListener(
            FeedSelectView.OnFeedItemSelectedListener feedSelectedListener) {
        mInnerView.setOnFeedItemSelectedListener(feedSelectedListener);
    }

    public void setOnSortItemSelectedListener(
            FeedSelectView.OnSortItemSelectedListener sortSelectedListener) {
        mInnerView.setOnSortItemSelectedListener(sortSelectedListener);
    }

    public void setRequestExpandNotifier(RequestExpandNotifier notifier) {
        mInnerView.setRequestExpandNotifier(notifier);
    }

    public void setOnFeedTextEnterListener(OnFeedTextEnteredListener listener) {
        mInnerView.setOnFeedTextEnterListener(listener);
    }

    public void setSelectedFeedPosition(int position) {
        mInnerView.setSelectedFeedPosition(position);
    }

    public void setSelectedSortPosition(int position) {
        mInnerView.setSelectedSortPosition(position);
    }

    public void requestFeedFocus() {
        mInnerView.requestFeedFocus();
    }

    public boolean isFeedEditable() {
        return mInnerView.isFeedEditable();
    }

    public void setHeightRange(int minHeight, int maxHeight) {
        mInnerView.setHeightRange(minHeight, maxHeight);
    }

    public void setCurrentHeight(int currentHeight) {
        mInnerView.setCurrentHeight(currentHeight);
    }

    public void setCompactWidth(int compactWidth) {
        mInnerView.setCompactWidth(compactWidth);
    }

    /**
     * Offset below 0.5 counts as shrunk, the same threshold the inner view uses to enter COMPACT;
     * for example, a range 56..112 with current height 70 gives 14 / 56 = 0.25, so it is shrunk.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final int scrollX = getScrollX();

        final InnerFeedSelectView child = mInnerView;
        final boolean shrunk = (child.mCurrentHeight - child.mCompactHeight)
                / (float) (child.mExpandedHeight - child.mCompactHeight) < 0.5f;

        // The horizontal test converts the child's edges into touch coordinates by subtracting the
        // scroll position, and it starts after the child's left padding, so touches on that
        // padding count as outside.
        final boolean touchInChild = y >= child.getTop() && y < child.getBottom() && x >=
                child.getLeft() - scrollX + child.getPaddingLeft() && x < child.getRight() - scrollX;

        // When shrunk, touches outside the child are not consumed, so the scroll view does not
        // scroll; otherwise the result is whatever the scroll view's own handling returns.
        if ((shrunk && !touchInChild) || !super.onTouchEvent(ev)) {
            return false;
        }
        return true;
    }

    /**
     * View group holding the feed text field, the sort text, a spinner icon and two ripple views
     * that take clicks and drag-to-open touches; all of its measuring and layout derive from the
     * current height within the compact to expanded range.
     */
    private static class InnerFeedSelectView extends ViewGroup {
        @IntDef({ EXPANDED, COMPACT })
        @Retention(RetentionPolicy.SOURCE)
        public @interface State{}

        public static final int EXPANDED = 0;
        public static final int COMPACT = 1;

        public static final int INVALID_POSITION = -1;

        public static final String TAG = "InnerFeedSelectView";

        @State
        private int mState = EXPANDED;

        /**
         * Height range bounds and the current height are read directly by the outer view's touch
         * filter, so they must stay consistent with the offset calculation used here.
         */
        protected int mCompactHeight = 0;
        /**
         * Width limit used for compact measurements and as the upper bound of every feed popup
         * width; it stays 0 until setCompactWidth supplies a value.
         */
        protected int mCompactWidth = 0;
        protected int mExpandedHeight = 0;
        protected int mCurrentHeight = 0;

        private Context mContext;

        /**
         * Positions in the current adapters, or INVALID_POSITION when the adapter is empty.
         */
        private int mSelectedFeedPosition = INVALID_POSITION;
        private int mSelectedSortPosition = INVALID_POSITION;

        /**
         * Cached text sizes of each selector in its expanded and compact look, filled by
         * rebuildTextDimensions and read by measuring, layout and popup sizing.
         */
        private SelectSize mFeedSelectSize = new SelectSize();
        private SelectSize mSortSelectSize = new SelectSize();

        /**
         * Top offsets that vertically centre the controls, computed in rebuildTextDimensions from
         * the height range and cached sizes.
         */
        private int mExpandedFeedTopMargin = 0;
        private int mExpandedSortTopMargin = 0;
        private int mCompactTopMargin = 0;

        private int mExpandedTextSize = 0;
        private int mTitleTextSize = 0;
        private int mSubtitleTextSize = 0;

        private int mTitleColor;
        private int mSubtitleColor;

        private Interpolator mAccelerateInterpolator = new AccelerateInterpolator();
        private Interpolator mDecelerateInterpolator = new DecelerateInterpolator();

        private FilterAutoCompleteTextView mFeedSelect;
        /**
         * Text field background and its padding, shown only while the feed is in editable mode;
         * the padding is also scaled by offset and added to the cached expanded feed width.
         */
        private Drawable mFeedSelectBackground;
        private Rect mFeedSelectBgPadding;
        private TextView mSortSelect;
        private TitleSpinnerDrawable mSpinnerDrawable;
        private View mSpinnerIcon;
        private ListPopupWindow mFeedPopup;
        private ListPopupWindow mSortPopup;

        private Typeface mRegularTypeface;
        private Typeface mMediumTypeface;

        private ListAdapter mFeedAdapter;
        private ListAdapter mSortAdapter;

        private int mFeedPopupContentWidth = 0;
        private int mSortPopupContentWidth = 0;
        /**
         * Widest item of each adapter, measured when the adapter is set so popup widths can be
         * recomputed without re-measuring items.
         */
        private int mAutoCompleteFeedPopupContentWidth = 0;
        /**
         * Reusable parent passed to adapter getView calls while measuring items; it is created on
         * first use.
         */
        private ViewGroup mMeasureParent = null;

        private View mFeedRipple;
        private View mSortRipple;

        private FeedSelectView mParent;

        private OnFeedItemSelectedListener mFeedSelectedListener = null;
        private OnSortItemSelectedListener mSortSelectedListener = null;
        private RequestExpandNotifier mRequestExpandNotifier = null;
        private OnFeedTextEnteredListener mFeedTextEnterListener = null;

        private View.OnClickListener mFeedClickListener = new FeedClickListener();
        private View.OnClickListener mSortClickListener = new SortClickListener();
        /**
         * Scroll state of the feed popup list, saved when the popup closes and restored on the
         * next open; it is cleared after an item click so the next open shows the selected item.
         */
        private Parcelable mFeedPopupState;
        /**
         * mEditable is what the caller allows, while mFeedEditableState is whether the field is
         * editable right now, which additionally requires being fully expanded.
         */
        private boolean mEditable;
        private boolean mFeedEditableState = false;

        public InnerFeedSelectView(Context context) {
            super(context);
            initialize(context);
        }

        public InnerFeedSelectView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize(context);
        }

        public InnerFeedSelectView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initialize(context);
        }

        /**
         * The height range is set after construction because setCurrentHeight triggers
         * onCurrentHeightChanged, which uses the spinner drawable that initialize creates.
         */
        public static InnerFeedSelectView newInstance(Context context, FeedSelectView parent,
                                                      int minHeight, int maxHeight) {
            final InnerFeedSelectView instance = new InnerFeedSelectView(context);
            instance.setHeightRange(minHeight, maxHeight);
            instance.setParent(parent);
            return instance;
        }

        /**
         * Builds the children and popups in an order that matters: the background padding must
         * exist before rebuildTextDimensions reads it, and setState runs while the popups are
         * still null, so the popup width updates do nothing there.
         */
        private void initialize(Context context) {
            // Padding is not clipped, so children drawn into the inner padding set by the outer
            // view stay visible.
            setClipToPadding(false);

            // Inflating into this group gives each child parameters from
            // generateLayoutParams(AttributeSet), that is MarginLayoutParams, which the layout
            // helpers below cast to.
            LayoutInflater.from(context).inflate(R.layout.view_feed_select, this, true);

            mContext = context;

            mFeedSelect = (FilterAutoCompleteTextView) findViewById(R.id.feed_select);
            mSpinnerIcon = findViewById(R.id.spinner_icon);
            mSortSelect = (TextView) findViewById(R.id.sort_select);
            mFeedRipple = findViewById(R.id.feed_ripple);
            mSortRipple = findViewById(R.id.sort_ripple);

            mExpandedTextSize = getResources().getDimensionPixelSize(R.dimen.large_text);
            mTitleTextSize = getResources().getDimensionPixelSize(R.dimen
                    .abc_text_size_title_material_toolbar);
            mSubtitleTextSize = getResources().getDimensionPixelSize(R.dimen
                    .abc_text_size_subtitle_material_toolbar);

            mTitleColor = getResources().getColor(R.color.theme_orangered_menu);
            mSubtitleColor = getResources().getColor(R.color.theme_orangered_menu_light);

            mRegularTypeface = RobotoTypefaceManager.obtainTypeface(context,
                    RobotoTypefaceManager.Typeface.ROBOTO_REGULAR);
            mMediumTypeface = RobotoTypefaceManager.obtainTypeface(context,
                    RobotoTypefaceManager.Typeface.ROBOTO_MEDIUM);

            // The edit text background is taken from the theme's editTextBackground attribute, and
            // the array is recycled even if the read fails.
            final int[] feedSelectBgAttrs = {R.attr.editTextBackground};
            final TypedArray a = context.obtainStyledAttributes(feedSelectBgAttrs);
            try {
                mFeedSelectBackground = a.getDrawable(0);
            } finally {
                a.recycle();
            }

            mEditable = false;
            // The field starts non-editable: no background, no input type, and clicks on the feed
            // ripple open the popup.
            setFeedEditableState(false);

            mFeedSelectBgPadding = new Rect();
            mFeedSelectBackground.getPadding(mFeedSelectBgPadding);

            rebuildTextDimensions();
            setState(EXPANDED);

            mSpinnerDrawable = new TitleSpinnerDrawable(context);
            ViewUtils.setBackground(mSpinnerIcon, mSpinnerDrawable);

            mFeedSelect.setOnEditorActionListener(new FeedOnEditorActionListener());
            mFeedSelect.addTextChangedListener(new FeedTextWatcher());
            mFeedSelect.setOnDropDownChangedListener(new FeedDropDownChangedListener());

            mFeedPopup = new ListPopupWindow(context, null, android.R.attr.spinnerStyle);
            setupPopup(mFeedPopup, mFeedSelect);
            updateFeedPopupWidth();

            // Dragging from the ripple opens the popup and lets the user slide onto an item in one
            // gesture.
            final View.OnTouchListener feedDragListener = mFeedPopup.createDragToOpenListener(
                    mFeedRipple);
            mFeedRipple.setOnTouchListener(feedDragListener);
            // A feed click selects the item, which updates the text and notifies the listener,
            // then closes the popup; the saved scroll state is cleared after dismiss, because
            // dismissing saves a fresh state.
            mFeedPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    setSelectedFeedPosition(position);
                    mFeedPopup.dismiss();
                    mFeedPopupState = null;
                }
            });
            // Every dismissal, including an outside tap, keeps the list's scroll position for
            // showFeedPopup to restore.
            mFeedPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mFeedPopupState = mFeedPopup.getListView().onSaveInstanceState();
                }
            });
            mFeedRipple.setOnClickListener(mFeedClickListener);

            mSortPopup = new ListPopupWindow(context, null, android.R.attr.spinnerStyle);
            setupPopup(mSortPopup, mSortSelect);
            updateSortPopupWidth();

            final View.OnTouchListener sortDragListener = mSortPopup.createDragToOpenListener(
                    mSortRipple);
            mSortRipple.setOnTouchListener(sortDragListener);
            // The sort popup keeps no scroll state; each item click selects and closes it.
            mSortPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    setSelectedSortPosition(position);
                    mSortPopup.dismiss();
                }
            });
            mSortRipple.setOnClickListener(mSortClickListener);
        }

        /**
         * Shared popup settings: anchored below the given selector, modal so that it takes input
         * until dismissed, any prompt drawn above the list, and height wrapping its items.
         */
        private void setupPopup(ListPopupWindow popup, View anchor) {
            popup.setAnchorView(anchor);
            popup.setModal(true);
            popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
            popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        }

        /**
         * Every state change goes through here so the popup widths follow the new arrangement.
         */
        private void setState(@State int state) {
            mState = state;
            onStateChanged(state);
        }

        /**
         * Opening when already showing does nothing; otherwise the list returns to its last scroll
         * position or, failing that, to the selected item.
         */
        private void showFeedPopup() {
            if (!mFeedPopup.isShowing()) {
                mFeedPopup.show();
                if (mFeedPopupState != null) {
                    mFeedPopup.getListView().onRestoreInstanceState(mFeedPopupState);
                } else {
                    mFeedPopup.getListView().setSelection(mSelectedFeedPosition);
                }
            }
        }

        /**
         * Replacing the adapter closes an open popup, re-measures the content width, selects the
         * first item (or INVALID_POSITION when empty), which notifies the feed listener, and
         * reopens the popup if it was open.
         */
        public <T extends ListAdapter & Filterable> void setFeedAdapter(T feedAdapter) {
            final boolean isShowing = mFeedPopup.isShowing();
            mFeedPopup.dismiss();

            mFeedAdapter = feedAdapter;
            mFeedPopup.setAdapter(mFeedAdapter);

            // With a null adapter the previous selection and text are left as they were, and
            // setSelectedFeedPosition would ignore any later call.
            if (mFeedAdapter != null) {
                mFeedPopupContentWidth = measureContentWidth(mFeedAdapter);
                setSelectedFeedPosition(mFeedAdapter.getCount() > 0 ? 0 : INVALID_POSITION);
            }

            if (isShowing) {
                showFeedPopup();
            }
        }

        /**
         * Sets the text field's own autocomplete adapter, separate from the feed popup adapter;
         * its drop-down width is sized from the widest suggestion.
         */
        public <T extends ListAdapter & Filterable> void setAutoCompleteFeedAdapter(T adapter) {
            mFeedSelect.setAdapter(adapter);
            if (adapter != null) {
                mAutoCompleteFeedPopupContentWidth = measureContentWidth(adapter);
                updateAutoCompleteFeedPopupWidth();
            }
        }

        /**
         * Same sequence as setFeedAdapter, but a popup that was open is reopened directly, without
         * restoring a scroll position.
         */
        public void setSortAdapter(ListAdapter sortAdapter) {
            final boolean isShowing = mSortPopup.isShowing();
            mSortPopup.dismiss();

            mSortAdapter = sortAdapter;
            mSortPopup.setAdapter(mSortAdapter);

            if (mSortAdapter != null) {
                mSortPopupContentWidth = measureContentWidth(mSortAdapter);
                setSelectedSortPosition(mSortAdapter.getCount() > 0 ? 0 : INVALID_POSITION);
            }

            if (isShowing) {
                mSortPopup.show();
            }
        }

        /**
         * Passing true forces the editable or non-editable setup to be applied again even if the
         * flag already matches.
         */
        public void setEditable(boolean editable) {
            mEditable = editable;
            updateFeedEditableState(true);
        }

        public void setOnFeedItemSelectedListener(OnFeedItemSelectedListener feedSelectedListener) {
            mFeedSelectedListener = feedSelectedListener;
        }

        public void setOnSortItemSelectedListener(OnSortItemSelectedListener sortSelectedListener) {
            mSortSelectedListener = sortSelectedListener;
        }

        public void setRequestExpandNotifier(RequestExpandNotifier notifier) {
            mRequestExpandNotifier = notifier;
        }

        public void setOnFeedTextEnterListener(OnFeedTextEnteredListener listener) {
            mFeedTextEnterListener = listener;
        }

        /**
         * Does nothing until a feed adapter is set; otherwise it sets the text from the item
         * (CharSequence items keep their styling, others use toString), refreshes every cached
         * size and popup width, then always notifies the listener, even for an unchanged position.
         */
        public void setSelectedFeedPosition(int position) {
            if (mFeedAdapter != null) {
                mSelectedFeedPosition = position;
                mFeedPopup.setSelection(mSelectedFeedPosition);
                if (position != INVALID_POSITION) {
                    final Object item = mFeedAdapter.getItem(position);
                    if (item instanceof CharSequence) {
                        mFeedSelect.setText((CharSequence) item);
                    } else {
                        mFeedSelect.setText(item.toString());
                    }
                } else {
                    mFeedSelect.setText("");
                }

                // Measuring must come after setText, because the cached widths depend on the new
                // text.
                rebuildTextDimensions();
                updateFeedPopupWidth();
                updateSortPopupWidth();
                updateAutoCompleteFeedPopupWidth();

                if (mFeedSelectedListener != null) {
                    mFeedSelectedListener.onFeedItemSelected(mFeedAdapter, mSelectedFeedPosition);
                }
            }
        }

        /**
         * Mirror of setSelectedFeedPosition for the sort side; only the sort popup width is
         * refreshed, since the feed popup widths read only the sort selector's compact width.
         */
        public void setSelectedSortPosition(int position) {
            if (mSortAdapter != null) {
                mSelectedSortPosition = position;
                mSortPopup.setSelection(mSelectedSortPosition);
                if (position != INVALID_POSITION) {
                    final Object item = mSortAdapter.getItem(position);
                    if (item instanceof CharSequence) {
                        mSortSelect.setText((CharSequence) item);
                    } else {
                        mSortSelect.setText(item.toString());
                    }
                } else {
                    mSortSelect.setText("");
                }

                rebuildTextDimensions();
                updateSortPopupWidth();

                if (mSortSelectedListener != null) {
                    mSortSelectedListener.onSortItemSelected(mSortAdapter, mSelectedSortPosition);
                }
            }
        }

        public void requestFeedFocus() {
            SystemUtils.requestFocusWithKeyboard(getContext(), mFeedSelect);
        }

        public boolean isFeedEditable() {
            return mFeedEditableState;
        }

        @State
        public int getState() {
            return mState;
        }

        /**
         * Moves to the expanded height, clamped to the new range, then recomputes the margins,
         * which depend on both heights.
         */
        public void setHeightRange(int minHeight, int maxHeight) {
            mCompactHeight = minHeight;
            mExpandedHeight = maxHeight;
            setCurrentHeight(mExpandedHeight);
            rebuildTextDimensions();
        }

        /**
         * Clamps into the height range; for example, with range 56..112 a request of 200 becomes
         * 112 and a request of 10 becomes 56. The guard compares the raw request with the stored
         * clamped value.
         */
        public void setCurrentHeight(int currentHeight) {
            if (mCurrentHeight != currentHeight) {
                mCurrentHeight = Math.max(mCompactHeight, Math.min(mExpandedHeight, currentHeight));
                // The layout height is written directly, so the parent lays this view out at the
                // current height.
                if (getLayoutParams() != null) {
                    getLayoutParams().height = mCurrentHeight;
                }
                internalCurrentHeightChanged();
            }
        }

        /**
         * The remeasure is posted so it runs on the UI thread after the current work; it then
         * refreshes the cached sizes, layout and all popup widths.
         */
        public void setCompactWidth(int compactWidth) {
            if (mCompactWidth != compactWidth) {
                mCompactWidth = compactWidth;
                post(new Runnable() {
                    @Override
                    public void run() {
                        rebuildTextDimensions();
                        requestLayout();
                        updateFeedPopupWidth();
                        updateSortPopupWidth();
                        updateAutoCompleteFeedPopupWidth();
                    }
                });
            }
        }

        public void setParent(FeedSelectView parent) {
            mParent = parent;
        }

        /**
         * Offset runs from 0 at compact to 1 at expanded. At 0.5 and above the state is EXPANDED;
         * for example, range 56..112 at height 84 gives 28 / 56 = 0.5, which is expanded. The
         * callbacks run only when the state actually flips.
         */
        private void internalCurrentHeightChanged() {
            float offset = (mCurrentHeight - mCompactHeight) /
                    (float) (mExpandedHeight - mCompactHeight);
            onCurrentHeightChanged(offset);
            if (offset < 0.5 && mState != COMPACT) {
                setState(COMPACT);
                onCompact();
            } else if (offset >= 0.5 && mState != EXPANDED) {
                setState(EXPANDED);
                onExpanded();
            }
        }

        protected void onStateChanged(@State int state) {
            updateFeedPopupWidth();
            updateAutoCompleteFeedPopupWidth();
        }

        /**
         * Applies the continuous part of the transition: the feed text size goes from title size
         * at offset 0 to the expanded size at 1, the sort text from subtitle size to the expanded
         * size, and the sort colour and spinner drawing follow the same offset.
         */
        protected void onCurrentHeightChanged(float offset) {
            updateFeedEditableState();

            mFeedSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, lerp(offset, mTitleTextSize,
                    mExpandedTextSize));
            mSortSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, lerp(offset, mSubtitleTextSize,
                    mExpandedTextSize));
            mSortSelect.setTextColor(ColorUtils.getBlend(offset, mTitleColor, mSubtitleColor));

            mSpinnerDrawable.setProgress(offset);
        }

        /**
         * Discrete part of the transition: the expanded look uses the regular typeface and shows
         * the sort ripple.
         */
        protected void onExpanded() {
            RobotoTextViewUtils.setTypeface(mFeedSelect, mRegularTypeface);
            mSortRipple.setVisibility(VISIBLE);
        }

        /**
         * The compact look uses the medium typeface and hides the sort ripple; being GONE, it is
         * skipped by layoutView and counts zero width.
         */
        protected void onCompact() {
            RobotoTextViewUtils.setTypeface(mFeedSelect, mMediumTypeface);
            mSortRipple.setVisibility(GONE);
        }

        private void updateFeedEditableState() {
            updateFeedEditableState(false);
        }

        /**
         * The field becomes editable only at exactly the expanded height and when allowed, and the
         * setup is applied only on a change unless the caller forces it. Its padding is the
         * background padding scaled by offset; for example, a left padding of 12 at offset 0.5
         * gives 6, truncated toward zero.
         */
        private void updateFeedEditableState(boolean ignoreEditableState) {
            final float offset = (mCurrentHeight - mCompactHeight) /
                    (float) (mExpandedHeight - mCompactHeight);
            final boolean shouldBeEditable = mCurrentHeight == mExpandedHeight;
            if (shouldBeEditable && (!mFeedEditableState || ignoreEditableState) && mEditable) {
                mFeedEditableState = true;
                setFeedEditableState(true);
            } else if ((!shouldBeEditable || !mEditable)
                    && (mFeedEditableState || ignoreEditableState)) {
                mFeedEditableState = false;
                setFeedEditableState(false);
            }

            mFeedSelect.setPadding((int) (mFeedSelectBgPadding.left * offset),
                    (int) (mFeedSelectBgPadding.top * offset),
                    (int) (mFeedSelectBgPadding.right * offset),
                    (int) (mFeedSelectBgPadding.bottom * offset));
        }

        /**
         * Editable mode removes the ripple's click listener so taps reach the text field, shows
         * the background and puts the cursor at the end. Non-editable mode restores the popup
         * click, removes typing and moves focus to this view so the field releases it.
         */
        private void setFeedEditableState(boolean editableState) {
            if (editableState) {
                mFeedRipple.setOnClickListener(null);
                ViewUtils.setBackground(mFeedSelect, mFeedSelectBackground);
                mFeedSelect.setSelection(mFeedSelect.length());
                mFeedSelect.setFocusableInTouchMode(true);
                mFeedSelect.setClickable(true);
                mFeedSelect.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mFeedSelect.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            } else {
                mFeedRipple.setOnClickListener(mFeedClickListener);
                ViewUtils.setBackground(mFeedSelect, null);
                mFeedSelect.setSelection(0);
                mFeedSelect.clearFocus();
                mFeedSelect.setInputType(InputType.TYPE_NULL);
                mFeedSelect.setKeyListener(null);
                mFeedSelect.setMovementMethod(null);
                requestFocus();
            }
        }

        /**
         * Popup width is the content width, but at least the selector width and at most the
         * compact width. In compact state the selector width is the wider of the two compact texts
         * plus the spinner icon.
         */
        private void updateFeedPopupWidth() {
            if (mFeedPopup != null && mFeedAdapter != null) {
                if (mState == EXPANDED) {
                    // Make popup as wide as the content, but don't go under the
                    // width of the feed selector if the content is smaller
                    // Also do not allow the popup width to extend beyond the compact
                    // width of the feed select view
                    final int popupWidth = getPopupWidth(mFeedPopupContentWidth,
                            mFeedSelectSize.expandedWidth);
                    mFeedPopup.setWidth(popupWidth);
                } else if (mState == COMPACT) {
                    final int compactSelectorWidth =
                            Math.max(mFeedSelectSize.compactWidth, mSortSelectSize.compactWidth) +
                                    getMeasuredWidthWithMargins(mSpinnerIcon);
                    final int popupWidth = getPopupWidth(mFeedPopupContentWidth,
                            compactSelectorWidth);
                    mFeedPopup.setWidth(popupWidth);
                }
            }
        }

        private void updateSortPopupWidth() {
            if (mSortPopup != null && mSortAdapter != null) {
                // The sort popup is always as wide as its content
                mSortPopup.setWidth(mSortPopupContentWidth);

                // Anchoring depends on whether the whole row fits in the scroll view. For example,
                // with a parent 400 wide, feed part 250 and popup content 200, only 150 remains
                // after the feed, so the popup aligns to the end.
                if (mParent != null) {
                    final int feedWidth = getPaddingLeft() + mFeedSelectSize.expandedWidth +
                            getMeasuredWidthWithMargins(mSpinnerIcon);
                    final boolean isScrolling = feedWidth + mSortSelectSize.expandedWidth +
                            getPaddingRight() > mParent.getWidth();
                    if (!isScrolling) {
                        // If the popup doesn't fit in the space after the feed selector,
                        // align it to the end of the sort select view
                        if (mParent.getWidth() - feedWidth < mSortPopupContentWidth) {
                            mSortPopup.setDropDownGravity(Gravity.END);
                        } else {
                            mSortPopup.setDropDownGravity(Gravity.START);
                        }
                    } else {
                        if (mSortSelectSize.expandedWidth < mSortPopupContentWidth) {
                            mSortPopup.setDropDownGravity(Gravity.END);
                        } else {
                            mSortPopup.setDropDownGravity(Gravity.START);
                        }
                    }
                }
            }
        }

        /**
         * Same width rule as the feed popup, applied to the text field's autocomplete drop-down
         * and its measured suggestions width.
         */
        private void updateAutoCompleteFeedPopupWidth() {
            if (mFeedSelect.getAdapter() != null) {
                if (mState == EXPANDED) {
                    final int popupWidth = getPopupWidth(mAutoCompleteFeedPopupContentWidth,
                            mFeedSelectSize.expandedWidth);
                    mFeedSelect.setDropDownWidth(popupWidth);
                } else if (mState == COMPACT) {
                    final int compactSelectorWidth =
                            Math.max(mFeedSelectSize.compactWidth, mSortSelectSize.compactWidth) +
                                    getMeasuredWidthWithMargins(mSpinnerIcon);
                    final int popupWidth = getPopupWidth(mAutoCompleteFeedPopupContentWidth,
                            compactSelectorWidth);
                    mFeedSelect.setDropDownWidth(popupWidth);
                }
            }
        }

        /**
         * For example, content 300, selector 200 and compact width 250 give min(max(300, 200),
         * 250) = 250.
         */
        private int getPopupWidth(int contentWidth, int selectorWidth) {
            return Math.min(Math.max(contentWidth, selectorWidth), mCompactWidth);
        }

        /**
         * Computes the width from interpolated edges rather than from the children's sum, and
         * always reports the current height as the measured height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(100, 100); // Dummy measurement

            final float offset = (mCurrentHeight - mCompactHeight) /
                    (float) (mExpandedHeight - mCompactHeight);

            // Measure the spinner icon with the current height
            final int fullHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mCurrentHeight,
                    MeasureSpec.EXACTLY);
            // The icon is measured at exactly the current height so its drawable spans the full
            // bar.
            measureChildWithMargins(mSpinnerIcon, widthMeasureSpec, 0, fullHeightMeasureSpec, 0);

            // The width the row would need when fully expanded, using the cached expanded text
            // widths.
            final int expandedWidth = getPaddingLeft() + getPaddingRight() +
                    getMeasuredWidthWithMargins(mSpinnerIcon) + mFeedSelectSize.expandedWidth +
                    mSortSelectSize.expandedWidth;
            // The text width bound moves from the compact width to the expanded width with offset;
            // for example, 200 and 500 at offset 0.5 give an AT_MOST bound of 350.
            final int boundedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    lerp(offset, mCompactWidth, expandedWidth), MeasureSpec.AT_MOST);
            // Measure the feed and sort selectors. Their width is bounded by a value between
            // compactWidth and expandedWidth, depending on the current height.
            final ViewGroup.LayoutParams feedLp = mFeedSelect.getLayoutParams();
            // The spinner icon's width is subtracted from the bound as used space, and the
            // parent's height spec is reduced by this view's vertical padding.
            final int feedSelectWidthMeasureSpec = getChildMeasureSpec(boundedWidthMeasureSpec,
                    getMeasuredWidthWithMargins(mSpinnerIcon), feedLp.width);
            final int feedSelectHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), feedLp.height);
            mFeedSelect.measure(feedSelectWidthMeasureSpec, feedSelectHeightMeasureSpec);

            final ViewGroup.LayoutParams sortLp = mSortSelect.getLayoutParams();
            final int sortSelectWidthMeasureSpec = getChildMeasureSpec(boundedWidthMeasureSpec,
                    getMeasuredWidthWithMargins(mSpinnerIcon), sortLp.width);
            final int sortSelectHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), sortLp.height);
            mSortSelect.measure(sortSelectWidthMeasureSpec, sortSelectHeightMeasureSpec);

            // The sort ripple covers the sort text plus its own horizontal padding, at full
            // height.
            final int sortRippleWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mSortSelect.getMeasuredWidth() + mSortRipple.getPaddingLeft() + mSortRipple
                            .getPaddingRight(), MeasureSpec.EXACTLY);
            mSortRipple.measure(sortRippleWidthMeasureSpec, fullHeightMeasureSpec);

            // In compact state the icon sits after the wider of the two stacked texts; in expanded
            // state it sits after the feed text.
            final int expandedSpinnerLeft = getPaddingLeft() + mFeedSelectSize.expandedWidth;
            final int compactSpinnerLeft = Math.max(
                    getPaddingLeft() + mFeedSelectSize.compactWidth,
                    getPaddingLeft() + mSortSelectSize.compactWidth);

            // The row's right edge is whichever reaches further: the spinner icon or the sort
            // text, which slides from below the feed text to the right of the icon.
            final int spinnerRight = lerp(mDecelerateInterpolator.getInterpolation(offset),
                    compactSpinnerLeft, expandedSpinnerLeft) +
                    getMeasuredWidthWithMargins(mSpinnerIcon);
            final int sortRight = lerp(mDecelerateInterpolator.getInterpolation(offset),
                    getPaddingLeft(), getPaddingLeft() + mFeedSelectSize.expandedWidth +
                            getMeasuredWidthWithMargins(mSpinnerIcon)) +
                    getMeasuredWidthWithMargins(mSortSelect);

            final int width = Math.max(spinnerRight, getPaddingRight() + sortRight);

            // At offset 0 the feed ripple covers the whole width, so a tap anywhere in the compact
            // bar hits the feed; at offset 1 it covers only the feed text.
            final int feedRippleWidth = lerp(offset, width, mFeedSelect.getMeasuredWidth());
            final int feedRippleWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mFeedRipple.getPaddingLeft() + feedRippleWidth + mFeedRipple.getPaddingRight(),
                    MeasureSpec.EXACTLY);
            mFeedRipple.measure(feedRippleWidthMeasureSpec, fullHeightMeasureSpec);

            setMeasuredDimension(width, mCurrentHeight);
        }

        /**
         * Places children using the same interpolated positions as onMeasure. Horizontal moves use
         * the decelerate curve and the sort text's vertical move uses the accelerate curve, so the
         * two motions progress at different rates.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final float offset = (mCurrentHeight - mCompactHeight) /
                    (float) (mExpandedHeight - mCompactHeight);

            final int feedLeft = getPaddingLeft();
            // The feed text moves from the compact top offset to its centred expanded offset.
            final int feedTop = lerp(mDecelerateInterpolator.getInterpolation(offset),
                    mCompactTopMargin, mExpandedFeedTopMargin);
            layoutView(mFeedSelect, feedLeft, feedTop);

            // Ripples start at the top and are moved left by their own padding so the touch area
            // extends around the text.
            layoutView(mFeedRipple, feedLeft - mFeedRipple.getPaddingLeft(), 0);

            final int expandedSpinnerLeft = getPaddingLeft() + mFeedSelectSize.expandedWidth;
            final int compactSpinnerLeft = Math.max(
                    getPaddingLeft() + mFeedSelectSize.compactWidth,
                    getPaddingLeft() + mSortSelectSize.compactWidth);

            layoutView(mSpinnerIcon, lerp(mDecelerateInterpolator.getInterpolation(offset),
                    compactSpinnerLeft, expandedSpinnerLeft), 0);

            final int sortLeft = lerp(mDecelerateInterpolator.getInterpolation(offset),
                    getPaddingLeft(), getPaddingLeft() + mFeedSelectSize.expandedWidth +
                            getMeasuredWidthWithMargins(mSpinnerIcon));
            // In compact state the sort text sits directly below the feed text, including the feed
            // text's margins; in expanded state it is centred on its own.
            final int sortTop = lerp(mAccelerateInterpolator.getInterpolation(offset),
                    mCompactTopMargin + getMeasuredHeightWithMargins(mFeedSelect),
                    mExpandedSortTopMargin);
            layoutView(mSortSelect, sortLeft, sortTop);

            layoutView(mSortRipple, sortLeft - mSortRipple.getPaddingLeft(), 0);
        }

        /**
         * Linear interpolation rounded half up for non-negative results; for example, offset 0.25
         * between 10 and 20 gives 10 + 2.5 + 0.5 = 13.0, which becomes 13.
         */
        private int lerp(float offset, int startValue, int endValue) {
            return (int) (startValue + (endValue - startValue) * offset + 0.5f);
        }

        /**
         * Measures both texts in each look by temporarily applying that look's text size and
         * typeface, then restores the field's own size, typeface and padding so the visible look
         * stays as onCurrentHeightChanged left it.
         */
        private void rebuildTextDimensions() {
            // Rebuild measurements of expanded and compact TextViews
            final int compactWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mCompactWidth,
                    MeasureSpec.AT_MOST);

            // Save original settings
            final float origFeedTextSize = mFeedSelect.getTextSize();
            // The sort typeface is never changed while measuring, so only its text size is saved.
            final float origSortTextSize = mSortSelect.getTextSize();
            final Typeface origFeedTypeface = mFeedSelect.getTypeface();
            final ViewGroup.LayoutParams feedLp = mFeedSelect.getLayoutParams();
            final ViewGroup.LayoutParams sortLp = mSortSelect.getLayoutParams();
            final int pLeft = mFeedSelect.getPaddingLeft();
            final int pTop = mFeedSelect.getPaddingTop();
            final int pRight = mFeedSelect.getPaddingRight();
            final int pBottom = mFeedSelect.getPaddingBottom();

            // Measure the spinner icon
            measureChildWithMargins(mSpinnerIcon, 0, 0, 0, 0);

            // Measure expanded state
            mFeedSelect.setPadding(0, 0, 0, 0);
            mFeedSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, mExpandedTextSize);
            mFeedSelect.setTypeface(mRegularTypeface);
            mFeedSelect.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            mFeedSelectSize.expandedWidth = mFeedSelect.getMeasuredWidth() +
                    mFeedSelectBgPadding.left + mFeedSelectBgPadding.right;
            mFeedSelectSize.expandedHeight = mFeedSelect.getMeasuredHeight() +
                    mFeedSelectBgPadding.top + mFeedSelectBgPadding.bottom;

            // Compact widths are bounded by the compact width minus the spinner icon, so long text
            // is clamped rather than widening the compact bar.
            final int feedSelectWidthMeasureSpec = getChildMeasureSpec(compactWidthMeasureSpec,
                    getMeasuredWidthWithMargins(mSpinnerIcon), feedLp.width);

            // Measure compact state
            mFeedSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
            mFeedSelect.setTypeface(mMediumTypeface);
            mFeedSelect.measure(feedSelectWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
            mFeedSelectSize.compactWidth = mFeedSelect.getMeasuredWidth();
            mFeedSelectSize.compactHeight = mFeedSelect.getMeasuredHeight();

            // Measure expanded state
            mSortSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, mExpandedTextSize);
            mSortSelect.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            mSortSelectSize.expandedWidth = mSortSelect.getMeasuredWidth();
            mSortSelectSize.expandedHeight = mSortSelect.getMeasuredHeight();

            final int sortSelectWidthMeasureSpec = getChildMeasureSpec(compactWidthMeasureSpec,
                    getMeasuredWidthWithMargins(mSpinnerIcon), sortLp.width);

            // Measure compact state
            mSortSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSubtitleTextSize);
            mSortSelect.measure(sortSelectWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
            mSortSelectSize.compactWidth = mSortSelect.getMeasuredWidth();
            mSortSelectSize.compactHeight = mSortSelect.getMeasuredHeight();

            // Restore original settings
            mFeedSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, origFeedTextSize);
            mFeedSelect.setTypeface(origFeedTypeface);
            mFeedSelect.setPadding(pLeft, pTop, pRight, pBottom);
            mSortSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, origSortTextSize);

            // Calculate correct position of controls
            mExpandedFeedTopMargin = (mExpandedHeight - mFeedSelectSize.expandedHeight) / 2;
            mExpandedSortTopMargin = (mExpandedHeight - mSortSelectSize.expandedHeight) / 2;
            mCompactTopMargin = (mCompactHeight - (mFeedSelectSize.compactHeight +
                    mSortSelectSize.compactHeight)) / 2;
        }

        private void layoutView(View view, int left, int top) {
            layoutView(view, left, top, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        /**
         * GONE views are not laid out at all; the others are placed at the given position shifted
         * by their left and top margins.
         */
        private void layoutView(View view, int left, int top, int width, int height) {
            if (view.getVisibility() == GONE) {
                return;
            }

            // The cast depends on every child having MarginLayoutParams, which the layout
            // parameter overrides below guarantee.
            final MarginLayoutParams margins = (MarginLayoutParams) view.getLayoutParams();
            left += margins.leftMargin;
            top += margins.topMargin;

            view.layout(left, top, left + width, top + height);
        }

        /**
         * Returns the measured width of the specified child plus left and right margins.
         */
        private int getMeasuredWidthWithMargins(View child) {
            // GONE children count as zero, which keeps a hidden sort ripple out of width sums.
            if (child.getVisibility() == GONE) {
                return 0;
            }

            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }

        /**
         * Returns the measured height of the specified child plus top and bottom margins.
         */
        private int getMeasuredHeightWithMargins(View child) {
            if (child.getVisibility() == GONE) {
                return 0;
            }

            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }

        /**
         * Measures the widest item view of the given adapter and returns that width.
         *
         * @return The width of the content in the list adapter
         */
        private int measureContentWidth(ListAdapter adapter) {
            // Reuses one item view per run of identical view types and resets it when the type
            // changes; an empty adapter yields 0.
            int width = 0;
            View itemView = null;
            int itemType = 0;

            final int widthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            final int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                final int positionType = adapter.getItemViewType(i);
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }

                if (mMeasureParent == null) {
                    // Adapters often inflate item views against a parent, so a throwaway
                    // FrameLayout is supplied and reused across calls.
                    mMeasureParent = new FrameLayout(mContext);
                }

                itemView = adapter.getView(i, itemView, mMeasureParent);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);

                // The item's padding is added on top of its measured width.
                final int itemWidth = itemView.getMeasuredWidth() +
                        itemView.getPaddingLeft() + itemView.getPaddingRight();
                if (itemWidth > width) {
                    width = itemWidth;
                }
            }

            return width;
        }

        /**
         * Open popups are closed when the view leaves its window, since their windows are anchored
         * to views that are going away.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            if (mFeedPopup != null && mFeedPopup.isShowing()) {
                mFeedPopup.dismiss();
            }

            if (mSortPopup != null && mSortPopup.isShowing()) {
                mSortPopup.dismiss();
            }
        }

        /**
         * Saves both selections and whether each popup was open.
         */
        @Override
        protected Parcelable onSaveInstanceState() {
            SavedState ss = new SavedState(super.onSaveInstanceState());
            ss.selectedFeedPosition = this.mSelectedFeedPosition;
            ss.selectedSortPosition = this.mSelectedSortPosition;
            ss.showFeedDropDown = mFeedPopup != null && mFeedPopup.isShowing();
            ss.showSortDropDown = mSortPopup != null && mSortPopup.isShowing();
            return ss;
        }

        /**
         * Restoring the selections goes through the setters, so it does nothing for a side whose
         * adapter is not yet set, and otherwise notifies that side's listener again.
         */
        @Override
        protected void onRestoreInstanceState(Parcelable state) {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            if (mFeedPopup != null) {
                setSelectedFeedPosition(ss.selectedFeedPosition);
            }
            if (mSortPopup != null) {
                setSelectedSortPosition(ss.selectedSortPosition);
            }

            // Popups are reopened only after the next global layout, when the anchors have real
            // sizes; the listener removes itself so this runs once.
            if (ss.showFeedDropDown || ss.showSortDropDown) {
                final ViewTreeObserver vto = getViewTreeObserver();
                if (vto != null) {
                    final ViewTreeObserver.OnGlobalLayoutListener listener =
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    rebuildTextDimensions();
                                    updateFeedPopupWidth();
                                    updateSortPopupWidth();
                                    updateAutoCompleteFeedPopupWidth();

                                    if (ss.showFeedDropDown && !mFeedPopup.isShowing()) {
                                        mFeedPopup.show();
                                    }
                                    if (ss.showSortDropDown && !mSortPopup.isShowing()) {
                                        mSortPopup.show();
                                    }

                                    final ViewTreeObserver vto = getViewTreeObserver();
                                    if (vto != null) {
                                        ViewUtils.removeOnGlobalLayoutListener(vto, this);
                                    }
                                }
                            };
                    vto.addOnGlobalLayoutListener(listener);
                }
            }
        }

        /**
         * These overrides make every child, inflated or added in code, carry MarginLayoutParams,
         * which layoutView and the measuring helpers cast to.
         */
        @Override
        public LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected LayoutParams generateLayoutParams(LayoutParams p) {
            return new MarginLayoutParams(p);
        }

        @Override
        protected boolean checkLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams;
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Holds one selector's measured width and height for the expanded and compact looks.
         */
        private class SelectSize {
            public int expandedWidth = 0;
            public int expandedHeight = 0;
            public int compactWidth = 0;
            public int compactHeight = 0;
        }

        /**
         * Fields are written and read in the same order: two positions, then two flags stored as
         * single bytes. Changing one side without the other breaks restoring.
         */
        static class SavedState extends BaseSavedState {
            int selectedFeedPosition;
            int selectedSortPosition;
            boolean showFeedDropDown;
            boolean showSortDropDown;

            SavedState(Parcelable superState) {
                super(superState);
            }

            private SavedState(Parcel in) {
                super(in);
                this.selectedFeedPosition = in.readInt();
                this.selectedSortPosition = in.readInt();
                this.showFeedDropDown = in.readByte() != 0;
                this.showSortDropDown = in.readByte() != 0;
            }

            @Override
            public void writeToParcel(@NonNull Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                dest.writeInt(this.selectedFeedPosition);
                dest.writeInt(this.selectedSortPosition);
                dest.writeByte((byte) (showFeedDropDown ? 1 : 0));
                dest.writeByte((byte) (showSortDropDown ? 1 : 0));
            }

            public static final Parcelable.Creator<SavedState> CREATOR
                    = new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
        }

        /**
         * When editing is allowed, a tap asks the owner to expand, since the field becomes
         * editable only at full height; at full height this listener is removed from the ripple.
         * Otherwise it scrolls back to the start and opens the feed popup.
         */
        private class FeedClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (mEditable) {
                    if (mRequestExpandNotifier != null) {
                        mRequestExpandNotifier.requestExpand(mParent);
                    }
                } else {
                    if (mParent != null) {
                        mParent.smoothScrollTo(0, 0);
                    }
                    showFeedPopup();
                }
            }
        }

        /**
         * Scrolls so the sort text is at the left edge, at the left padding plus the expanded feed
         * width plus the icon, then opens the sort popup.
         */
        private class SortClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (mParent != null) {
                    mParent.smoothScrollTo(getPaddingLeft() +
                            mFeedSelectSize.expandedWidth +
                            getMeasuredWidthWithMargins(mSpinnerIcon), 0);
                }
                mSortPopup.show();
            }
        }

        /**
         * Every text change, whether typed or set by a selection, re-measures the texts and
         * resizes all popups, because widths depend on the text.
         */
        private class FeedTextWatcher implements TextWatcher {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                rebuildTextDimensions();
                updateFeedPopupWidth();
                updateSortPopupWidth();
                updateAutoCompleteFeedPopupWidth();
            }
        }

        /**
         * When the autocomplete drop-down changes, its suggestions are re-measured so the
         * drop-down width follows the current items.
         */
        private class FeedDropDownChangedListener implements
                FilterAutoCompleteTextView.OnDropDownChangedListener {

            @Override
            public void onDropDownChanged() {
                if (mFeedSelect.getAdapter() != null) {
                    mAutoCompleteFeedPopupContentWidth = measureContentWidth(
                            mFeedSelect.getAdapter());
                    updateAutoCompleteFeedPopupWidth();
                }
            }
        }

        /**
         * Only the GO action is consumed, even when no listener is set; other actions return false
         * and keep their default handling.
         */
        private class FeedOnEditorActionListener implements TextView.OnEditorActionListener {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (mFeedTextEnterListener != null) {
                        mFeedTextEnterListener.onFeedTextEnter(mParent, v.getText());
                    }
                    handled = true;
                }
                return handled;
            }
        }
    }

    /**
     * Called after each feed selection with the adapter and the new position, which may be
     * INVALID_POSITION.
     */
    public interface OnFeedItemSelectedListener {
        void onFeedItemSelected(ListAdapter adapter, int position);
    }

    public interface OnSortItemSelectedListener {
        void onSortItemSelected(ListAdapter adapter, int position);
    }

    /**
     * Asked to expand the bar when an editable feed is tapped before it is fully expanded.
     */
    public interface RequestExpandNotifier {
        void requestExpand(FeedSelectView view);
    }

    /**
     * Receives the field's current text when the keyboard's GO action is used.
     */
    public interface OnFeedTextEnteredListener {
        void onFeedTextEnter(FeedSelectView parent, CharSequence text);
    }
}
