/*
 * A swipeable list row for a reddit post. It shows the title with flair, a thumbnail, the score, a
 * two-line info text, a comment-count card and a badge, and it draws coloured swipe backgrounds
 * with expanding ripples. Call setPost first: it builds the texts and computes the closed size.
 * Then call getOpenHeight(width) to compute the open size. After that, setOffset and setFakeAlpha
 * move between the open layout (offset 0) and the compact closed layout (offset 1), and fade the
 * content, by re-measuring with interpolated sizes and tinting colours instead of changing view
 * alpha.
 */
package com.pelverel.karmamachine.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.areddit.things.Post;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.graphics.BadgeDrawable;
import com.pelverel.karmamachine.reddit.PostListener;
import com.pelverel.karmamachine.reddit.RedditAction;
import com.pelverel.karmamachine.support.thumbnailhelper.ThumbnailHelper;
import com.pelverel.karmamachine.template.ThingTemplate;
import com.pelverel.karmamachine.util.ColorUtils;
import com.pelverel.karmamachine.util.DimenUtils;
import com.pelverel.karmamachine.util.RedditUtils;
import com.pelverel.karmamachine.util.ViewUtils;
import com.pelverel.karmamachine.view.SwipeLayout;
import com.squareup.picasso.Picasso;

public class PostView extends SwipeLayout implements PostListener{

    /**
     * Title line limit for the closed state. rebuildClosedDimensions uses it to cap the closed
     * height, to limit which lines count toward the closed width, and to decide whether the fade
     * overlay is drawn.
     */
    protected int MAX_CLOSED_LINE_COUNT = 3;

    /**
     * Vertical travel for the score and info rows as the offset rises. onLayout moves the score by
     * 0.7 of this and the info by 1.6 of it, so with 80 px and offset 0.5 the score drops 28 px
     * and the info drops 64 px.
     */
    private final int INFO_TRANS_Y = DimenUtils.getPixels(40);

    private static final int SPAN_FLAG = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
    /**
     * One static span instance, shared by every PostView, that sets the author part of the info
     * text in bold for admins and moderators.
     */
    private static final StyleSpan rBoldSpan = new StyleSpan(Typeface.BOLD);
    /**
     * Prefixes placed before a user name or subreddit name when a link to reddit replaces the
     * plain domain in the info text.
     */
    private static final String rUserDomainString = "u.";
    private static final String rSubredditDomainString = "r.";
    private static final String rSubredditTextString = " r/";

    private final FlairTextView mTitle;
    private final ImageView mThumbnail;
    private final TextView mScore;
    private final TextView mInfo;
    private final FrameLayout mCommentHolder;
    private final TextView mComments;
    private Drawable mCommentBg;

    private final BadgeDrawable mBadge;

    private Post mPost;
    private PostTemplate mPostTemplate;

    /**
     * 0 means fully open and 1 means fully closed. Measurement and layout mostly scale
     * contributions by (1 - mOffset).
     */
    private float mOffset = 0.0f;
    /**
     * Fade factor applied to text colours, spans, the comment background and the thumbnail alpha,
     * in place of View alpha. 1 means fully visible.
     */
    private float mFakeAlpha = 1.0f;

    private Drawable mFadeDrawable;
    /**
     * Set when the closed title layout has more lines than MAX_CLOSED_LINE_COUNT, which makes
     * dispatchDraw paint mFadeDrawable over the title.
     */
    private boolean mShouldFadeTitle;

    private boolean mEnableDivider;
    private Paint mDividerPaint = new Paint();

    /**
     * Read from the maxClosedWidth attribute, with a default of 0. It sets the width budget for
     * the title plus the comment card in the closed state.
     */
    private int mMaxClosedWidth;

    /**
     * The closed sizes come from rebuildClosedDimensions and the open sizes from getOpenHeight.
     * reMeasure treats a 0 as not yet known and falls back to measuring directly.
     */
    private int mClosedWidth;
    private int mClosedHeight;
    private int mOpenWidth;
    private int mOpenHeight;
    private int mClosedTitleWidth;
    private int mOpenTitleWidth;

    private final float mLeftKeyline;
    private final float mBottomKeyline;

    /**
     * Scratch rectangle reused on every swipe draw. drawSwipeContents first fills it with the clip
     * bounds, then overwrites it with the icon bounds.
     */
    private Rect mTempBounds = new Rect();

    /**
     * System edge slop. Ripple centres sit this far outside each side, icons are inset by it, and
     * it divides the scroll distance to give the shadow alpha.
     */
    private final int mEdgeSlop;

    private Drawable mLeftSwipeShadow;
    private Drawable mLeftSwipeIcon;
    private Ripple mLeftSwipeRipple = new Ripple();
    private int mLeftSwipeBgColor;

    private Drawable mRightSwipeShadow;
    private Drawable mRightSwipeIcon;
    private Ripple mRightSwipeRipple = new Ripple();
    private int mRightSwipeBgColor;

    /**
     * These strings start with a space so onPostChanged can append them right after the author or
     * the subreddit.
     */
    private final String rInfoTextString =
            " " + getResources().getString(R.string.info_in);
    private final String rInfoSeparatorString =
            " " + getResources().getString(R.string.info_separator) + " ";
    private final String rAdminString =
            " " + getResources().getString(R.string.comment_admin);
    private final String rModString =
            " " + getResources().getString(R.string.comment_mod);

    private final int rPrimaryColor =
            getResources().getColor(R.color.textcolor_light_primary);
    private final int rSecondaryColor =
            getResources().getColor(R.color.textcolor_light_secondary);
    private final int rAlternativeColor =
            getResources().getColor(R.color.textcolor_dark_primary);
    private final int rCommentMainColor =
            getResources().getColor(R.color.theme_commentwhite_accent);
    private final int rCommentAltColor =
            getResources().getColor(R.color.theme_commentwhite_primary);
    private final int rAdminColor =
            getResources().getColor(R.color.comments_admin);
    private final int rModColor =
            getResources().getColor(R.color.comments_mod);

    /**
     * These spans recompute their colour from mFakeAlpha each time text is drawn, so setFakeAlpha
     * only has to invalidate mInfo, not rebuild its text.
     */
    private final ForegroundColorSpan rPrimaryColorSpan =
            new PostColorSpan(rPrimaryColor);
    private final ForegroundColorSpan rSecondaryColorSpan =
            new PostColorSpan(rSecondaryColor);
    private final ForegroundColorSpan rAdminSpan =
            new PostColorSpan(rAdminColor);
    private final ForegroundColorSpan rModSpan =
            new PostColorSpan(rModColor);


    /**
     * Half of this value is the inset of the badge from the top-right corner in dispatchDraw.
     */
    private final int mMargin = getResources()
            .getDimensionPixelSize(R.dimen.nested_padding);

    public PostView(Context context) {
        this(context, null);
    }

    public PostView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the row's children into this view, tints the comment card, and reads the PostView
     * styled attributes. The swipe colours, icons, shadows, keylines, divider flag and maximum
     * closed width all come from those attributes.
     */
    public PostView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With attachToRoot true, the inflated children become direct children of this view, so
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.item_post, this, true);

        mTitle = (FlairTextView) findViewById(R.id.a_title);
        mThumbnail = (ImageView) findViewById(R.id.a_thumbnail);
        mScore = (TextView) findViewById(R.id.a_score);
        mInfo = (TextView) findViewById(R.id.a_info);

        mCommentHolder = (FrameLayout) findViewById(R.id.a_comment_holder);
        mComments = (TextView) findViewById(R.id.a_comments);
        // mutate() gives this view its own drawable state, so the multiply filter does not tint
        // other users of the same resource.
        mCommentBg = context.getResources().getDrawable(R.drawable.comment_bg);
        if (mCommentBg != null) {
            mCommentBg.mutate().setColorFilter(rCommentMainColor,
                    PorterDuff.Mode.MULTIPLY);
        }
        ViewUtils.setBackground(mComments, mCommentBg);

        mBadge = new BadgeDrawable(getResources());

        mFadeDrawable = context.getResources()
                .getDrawable(R.drawable.post_fade_drawable);

        final int dividerColor = getResources().getColor(R.color.divider_light);
        mDividerPaint.setColor(dividerColor);
        mDividerPaint.setStrokeWidth(DimenUtils.getPixels(1));

        // The medium system animation time sets the duration of both ripples.
        final int duration = getResources()
                .getInteger(android.R.integer.config_mediumAnimTime);

        mLeftSwipeRipple.setDuration(duration);
        mRightSwipeRipple.setDuration(duration);

        final ViewConfiguration vc = ViewConfiguration.get(context);
        mEdgeSlop = vc.getScaledEdgeSlop();

        // Fallback values used when an attribute is absent: divider on, colour 0 and no icon for
        // both swipe directions, and zero keylines.
        boolean enableDivider = true;
        int leftSwipeBgColor = 0;
        Drawable leftSwipeIcon = null;
        int rightSwipeBgColor = 0;
        Drawable rightSwipeIcon = null;

        float leftKeyline = 0f;
        float bottomKeyline = 0f;

        final TypedArray a;

        // The default style resource supplies values the XML and defStyle leave unset.
        a = context.obtainStyledAttributes(attrs, R.styleable.PostView,
                defStyle, R.style.Widget_AppTheme_PostView);

        try {
            enableDivider = a.getBoolean(
                    R.styleable.PostView_enableDivider, enableDivider);
            mMaxClosedWidth = a.getDimensionPixelSize(
                    R.styleable.PostView_maxClosedWidth, 0);

            leftSwipeBgColor = a.getColor(
                    R.styleable.PostView_leftSwipeBgColor, leftSwipeBgColor);
            leftSwipeIcon = a.getDrawable(
                    R.styleable.PostView_leftSwipeIcon);
            rightSwipeBgColor = a.getColor(
                    R.styleable.PostView_rightSwipeBgColor, rightSwipeBgColor);
            rightSwipeIcon = a.getDrawable(
                    R.styleable.PostView_rightSwipeIcon);

            leftKeyline = a.getDimensionPixelSize(
                    R.styleable.PostView_leftKeyline, 0);
            bottomKeyline = a.getDimensionPixelSize(
                    R.styleable.PostView_bottomKeyline, 0);

            mLeftSwipeShadow = a.getDrawable(
                    R.styleable.PostView_leftSwipeShadow);
            mRightSwipeShadow = a.getDrawable(
                    R.styleable.PostView_rightSwipeShadow);

        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }

        // The themed selectable background gives the row the standard touch feedback.
        final int[] backgroundAttrs = {R.attr.selectableItemBackground};
        final TypedArray ta = context.obtainStyledAttributes(backgroundAttrs);

        try {
            final Drawable background = ta.getDrawable(0);
            ViewUtils.setBackground(this, background);
        } finally {
            ta.recycle();
        }

        mLeftKeyline = leftKeyline;
        mBottomKeyline = bottomKeyline;

        // setEnableDivider only acts on a change. mEnableDivider starts false, so only a true
        // value has any effect here.
        setEnableDivider(enableDivider);

        setLeftSwipeContents(leftSwipeBgColor, leftSwipeIcon);
        setRightSwipeContents(rightSwipeBgColor, rightSwipeIcon);
    }


    /**
     * On the first call this builds a fresh template. Later calls keep the existing template
     * object and copy only the new comment text into it.
     */
    @Override
    public final void setPost(Post post) {
        if (mPostTemplate == null) {
            setPost(post, generateTemplate(post));
        } else {
            PostTemplate newTemplate = generateTemplate(post);
            mPostTemplate.commentsText = newTemplate.commentsText;
            setPost(post, mPostTemplate);
        }
    }

    /**
     * onPostChanged must run first so the children hold the new content before
     * rebuildClosedDimensions measures the comment card and lays out mPost.title.
     */
    public final void setPost(Post post, PostTemplate template) {
        mPost = post;
        mPostTemplate = template;
        onPostChanged();
        rebuildClosedDimensions();
    }

    /**
     * Static, so a template can be prepared before a view is bound. It holds only the short form
     * of num_comments.
     */
    public static PostTemplate generateTemplate(Post post) {
        PostTemplate template = new PostTemplate();
        template.commentsText =
                RedditUtils.getSimpleComments(post.num_comments);

        return template;
    }


    @Override
    public Post getPost() {
        return mPost;
    }

    protected void onPostChanged() {
        // Posts without a name leave every child showing its previous content, although setPost
        // still recomputes the closed dimensions.
        if(mPost.name != null) {

            SpannableStringBuilder infoSpan = new SpannableStringBuilder();

            mTitle.setTitleText(mPost.title);
            mTitle.setFlairText(mPost.link_flair_text);
            mTitle.setNsfw(mPost.over_18);
            // Stickied posts get the moderator colour and a bold title. All other posts get the
            // primary colour at normal weight.
            mTitle.setTextColor(!mPost.stickied ? rPrimaryColor : rModColor);
            mTitle.setTypeface(null, !mPost.stickied ? Typeface.NORMAL : Typeface.BOLD);

            // "%,d" groups digits with the default locale's separator, so 12345 becomes "12,345"
            // in an English locale.
            mScore.setText(String.format("%,d", mPost.score));

            int authorSpanEnd = 0;
            // The info text is built as: author [admin/mod marker], then the info word and " r/"
            // with the subreddit, a newline, then the age, the separator and the domain part. For
            // example: author, marker, " r/" + subreddit, "\n", age, separator, domain.
            infoSpan.append(mPost.author);

            // An admin or moderator gets a marker appended, and the author plus the marker are
            // coloured and bolded. Any other distinguished value leaves the author with no span at
            // all.
            if(mPost.distinguished != null) {
                if(mPost.distinguished.equals("admin")) {
                    infoSpan.append(rAdminString);
                    authorSpanEnd = infoSpan.length();
                    infoSpan.setSpan(rAdminSpan, 0, authorSpanEnd, SPAN_FLAG);
                    infoSpan.setSpan(rBoldSpan, 0, authorSpanEnd, SPAN_FLAG);
                }
                else if(mPost.distinguished.equals("moderator")) {
                    infoSpan.append(rModString);
                    authorSpanEnd = infoSpan.length();
                    infoSpan.setSpan(rModSpan, 0, authorSpanEnd, SPAN_FLAG);
                    infoSpan.setSpan(rBoldSpan, 0, authorSpanEnd, SPAN_FLAG);
                }
            }
            else {
                authorSpanEnd = infoSpan.length();
                infoSpan.setSpan(rPrimaryColorSpan, 0, authorSpanEnd, SPAN_FLAG);
            }

            // Everything from this index to the end gets the secondary colour.
            final int infoSpanStart = infoSpan.length();
            infoSpan.append(rInfoTextString)
                    .append(rSubredditTextString).append(mPost.subreddit).append("\n")
                    .append(mPost.getTimeAgo()).append(rInfoSeparatorString);

            // A link post that points at reddit gets a parsed target in place of its domain. A
            // subreddit becomes "r." plus its name and a user becomes "u." plus the username. Self
            // posts, other hosts, unparsed URLs and other action types keep mPost.domain.
            if(!mPost.is_self &&
                    RedditUtils.getUrlType(mPost.url) == RedditUtils.UrlType.REDDIT) {

                final RedditAction action = RedditAction.getAction(mPost.url);

                if(action != null) {
                    if (action instanceof RedditAction.PostComments) {
                        RedditAction.PostComments postComments =
                                (RedditAction.PostComments) action;

                        if (postComments.subredditName != null) {
                            infoSpan.append(rSubredditDomainString)
                                    .append(postComments.subredditName);
                        }
                        else infoSpan.append(mPost.domain);
                    } else if (action instanceof RedditAction.Subreddit) {
                        RedditAction.Subreddit sub = (RedditAction.Subreddit) action;
                        infoSpan.append(rSubredditDomainString).append(sub.subredditName);
                    }
                    else if(action instanceof RedditAction.User) {
                        RedditAction.User user = (RedditAction.User) action;
                        infoSpan.append(rUserDomainString).append(user.username);
                    }
                    else infoSpan.append(mPost.domain);
                }
                else infoSpan.append(mPost.domain);
            }
            else infoSpan.append(mPost.domain);
            final int infoSpanEnd = infoSpan.length();
            infoSpan.setSpan(rSecondaryColorSpan, infoSpanStart, infoSpanEnd, SPAN_FLAG);

            mInfo.setText(infoSpan);

            mComments.setText(mPostTemplate.commentsText);

            // The same check controls both visibility and loading, so a hidden thumbnail never
            // starts an image request.
            if(shouldShowThumbnail()) mThumbnail.setVisibility(VISIBLE);
            else mThumbnail.setVisibility(GONE);

            if(shouldShowThumbnail()) loadThumbnail();

            mBadge.setThing(mPost);

        }
    }

    /**
     * The title offset is 1 - fakeAlpha * (1 - offset). With offset 0.25 and fakeAlpha 1 the title
     * gets 0.25, and with fakeAlpha 0 it gets 1 at any offset. reMeasure then sets the
     * interpolated size directly.
     */
    public void setOffset(float offset) {
        mOffset = offset;

        mTitle.setOffset(1f - mFakeAlpha * (1f - mOffset));

        reMeasure();
    }

    public void setEnableDivider(boolean enableDivider) {
        if(mEnableDivider != enableDivider) {
            mEnableDivider = enableDivider;
            invalidate();
        }
    }

    public int  getClosedWidth() {
        return mClosedWidth;
    }

    public int getClosedHeight() {
        return mClosedHeight;
    }

    /**
     * Measures the children as for the fully open row at an exact width. The result is the larger
     * of the thumbnail column height and the title-plus-score/info flow height, plus vertical
     * padding. It stores mOpenWidth and mOpenTitleWidth so later reMeasure calls can interpolate.
     */
    public int getOpenHeight(int width) {
        mOpenWidth = width;

        int childWidthSize = mOpenWidth;
        int childHeightSize = 0;

        int childWidthUse = 0;
        int childHeightUse = 0;

        int openHeight = 0;
        int flowHeightUse = 0;

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                childWidthSize, MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                childHeightSize, MeasureSpec.UNSPECIFIED);

        //Thumbnail on left
        childWidthUse += mLeftKeyline;
        measureChildWithMargins(mThumbnail, childWidthMeasureSpec, childWidthUse,
                childHeightMeasureSpec, childHeightUse);
        childWidthUse += getMeasuredWidthWithMargins(mThumbnail);

        openHeight += getMeasuredHeightWithMargins(mThumbnail);

        //Comments card
        measureChildWithMargins(mCommentHolder, childWidthMeasureSpec, 0,
                childHeightMeasureSpec, mBadge.getIntrinsicHeight());
        childWidthUse += getMeasuredWidthWithMargins(mCommentHolder);

        //Title text
        measureChildWithMargins(mTitle, childWidthMeasureSpec, childWidthUse, childHeightMeasureSpec, childHeightUse);

        flowHeightUse += getMeasuredHeightWithMargins(mTitle);

        //Flow children, calculate total height
        measureChildWithMargins(mScore, childWidthMeasureSpec, childWidthUse, childHeightMeasureSpec, flowHeightUse);
        childWidthUse += getMeasuredWidthWithMargins(mScore);

        measureChildWithMargins(mInfo, childWidthMeasureSpec, childWidthUse, childHeightMeasureSpec, flowHeightUse);

        flowHeightUse += Math.max(getMeasuredHeightWithMargins(mScore),
                getMeasuredHeightWithMargins(mInfo));

        //Export final height
        mOpenHeight = Math.max(openHeight, flowHeightUse) + getPaddingTop() + getPaddingBottom();

        // The title width measured here is the open end of the title-width interpolation in
        // reMeasure.
        mOpenTitleWidth = getMeasuredWidthWithMargins(mTitle);

        reMeasure();

        return mOpenHeight;
    }

    public void setParentBackgroundColor(int color) {
        // Multiply-tinting the fade drawable lets the title fade blend into whatever colour is
        // behind the row.
        mFadeDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setLeftSwipeContents(int bgColor, Drawable icon) {
        mLeftSwipeBgColor = bgColor;
        mLeftSwipeIcon = icon;
        mLeftSwipeRipple.setColor(bgColor);
        invalidate();
    }

    public void setRightSwipeContents(int bgColor, Drawable icon) {
        mRightSwipeBgColor = bgColor;
        mRightSwipeIcon = icon;
        mRightSwipeRipple.setColor(bgColor);
        invalidate();
    }

    public void setOnCommentsClickListener(OnClickListener listener) {
        mCommentHolder.setOnClickListener(listener);
    }

    /**
     * Reads mPost.stickied, so a post must be set first. The comment background is blended between
     * the two comment colours by alpha. The thumbnail gets alpha times 255, so 0.5 gives 127.
     */
    public void setFakeAlpha(float alpha) {
        mFakeAlpha = alpha;

        int primaryColor = getFakeAlphaColor(rPrimaryColor);
        int primaryColorModified = !mPost.stickied ? primaryColor : getFakeAlphaColor(rModColor);
        int altPrimaryColor = getFakeAlphaColor(rAlternativeColor);
        int commentBgColor = ColorUtils.getBlend(mFakeAlpha, rCommentAltColor, rCommentMainColor);

        mTitle.setTextColor(primaryColorModified);
        mTitle.setOffset(1f - mFakeAlpha * (1f - mOffset));
        mScore.setTextColor(primaryColor);
        mComments.setTextColor(altPrimaryColor);
        mCommentBg.mutate().setColorFilter(commentBgColor, PorterDuff.Mode.MULTIPLY);
        ThumbnailHelper.setImageAlpha(mThumbnail, (int) (mFakeAlpha * 255));

        // mInfo's text is not reset. Its PostColorSpans read mFakeAlpha when drawn, so a redraw is
        // enough.
        mInfo.invalidate();
    }

    public float getFakeAlpha() {
        return mFakeAlpha;
    }

    // Scales the alpha channel of the color by the current fake alpha
    private int getFakeAlphaColor(int srcColor) {
        // Example: a colour with alpha 0xDE (222) and fake alpha 0.5 gives 111 (0x6F). The
        // compound *= truncates the float product, and the RGB bits are kept unchanged.
        int srcColorAlpha = (srcColor & ~0xffffff) >>> 24;
        srcColorAlpha *= mFakeAlpha;
        srcColor &= 0xffffff;
        srcColor |= (srcColorAlpha << 24);
        return srcColor;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's constraints go straight to reMeasure, which reports the spec's width and a
        // height it computes itself.
        reMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Computes the compact size from the comment card and a trial title layout. The layout width
     * is mMaxClosedWidth minus the card width and the title margins. For example, 600 - 120 - 16
     * gives 464 px. The height is capped at MAX_CLOSED_LINE_COUNT lines.
     */
    protected void rebuildClosedDimensions() {
        final int childWidthMeasureSpec, childHeightMeasureSpec;

        int childLeftUse = 0;
        int childTopUse = 0;

        int width = 0;

        int flowTextHeight = 0;
        final StaticLayout tempLayout;

        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) mTitle.getLayoutParams();
        // For example, a 20 px line height, 3 lines and 8 px top and bottom margins give 76 px.
        int maxLinesHeight = lp.topMargin + (mTitle.getLineHeight() * MAX_CLOSED_LINE_COUNT)
                + lp.bottomMargin;


        measureChildWithMargins(mCommentHolder, childWidthMeasureSpec, childLeftUse,
                childHeightMeasureSpec, childTopUse);

        int titleMarginsWidth = (lp.leftMargin + lp.rightMargin);

        int maxWidth = mMaxClosedWidth - getMeasuredWidthWithMargins(mCommentHolder)
                - titleMarginsWidth;
        tempLayout = new StaticLayout(mPost.title, mTitle.getPaint(),
                maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

        flowTextHeight = Math.min(tempLayout.getHeight() + (lp.topMargin + lp.bottomMargin),
                maxLinesHeight);

        // Only the first MAX_CLOSED_LINE_COUNT lines count toward the width, because only those
        // show when closed. Adding 0.5 before the cast rounds each line width.
        for (int i = 0; i < tempLayout.getLineCount() && i != MAX_CLOSED_LINE_COUNT; i++) {
            width = Math.max(width, (int) (tempLayout.getLineWidth(i) + 0.5f));
        }

        width += lp.leftMargin + lp.rightMargin;
        // A small extra width is added on top of the widest line plus margins.
        width += DimenUtils.getPixels(2);

        // A title set to GONE takes no width or height in the closed state.
        if (mTitle.getVisibility() == View.GONE) {
            flowTextHeight = width = 0;
        }

        mShouldFadeTitle = tempLayout.getLineCount() > MAX_CLOSED_LINE_COUNT;

        // The closed height adds the bottom keyline and padding to the capped title height.
        mClosedWidth = width + getMeasuredWidthWithMargins(mCommentHolder);
        mClosedHeight = flowTextHeight
                + (int) mBottomKeyline + getPaddingTop() + getPaddingBottom();

        mClosedTitleWidth = width;
    }

    /**
     * Width runs from mOpenWidth at offset 0 to mClosedWidth at offset 1. With 1000 and 600 at
     * offset 0.25 the width is 900.
     */
    private void reMeasure() {
        int width = lerp(mOffset, mOpenWidth, mClosedWidth);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        reMeasure(widthSpec, heightSpec);
    }

    /**
     * Follows the same measuring order as getOpenHeight, but scales the keyline, the thumbnail and
     * the score/info row by (1 - offset) so they shrink to nothing when closed. When the closed
     * and open heights and title widths are known, the card height and title width are
     * interpolated between them. Otherwise they come from direct measurement.
     */
    private void reMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidthMeasureSpec, childHeightMeasureSpec;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int childWidthUse = 0;
        int childHeightUse = 0;

        int openHeight = 0;
        int titleWidth = 0;
        int flowHeightUse = 0;

        final boolean knownHeight = mClosedHeight != 0 && mOpenHeight != 0;
        final boolean knownTextWidth = mClosedTitleWidth != 0 && mOpenTitleWidth != 0;

        childWidthMeasureSpec = widthMeasureSpec;
        childHeightMeasureSpec = heightMeasureSpec;

        // Compound assignment truncates the float product to an int.
        childWidthUse += (1 - mOffset) * mLeftKeyline;
        measureChildWithMargins(mThumbnail, childWidthMeasureSpec, childWidthUse,
                childHeightMeasureSpec, childHeightUse);
        childWidthUse += getMeasuredWidthWithMargins(mThumbnail)
                * (1 - mOffset);

        openHeight += getMeasuredHeightWithMargins(mThumbnail)
                * (1 - mOffset);

        // lerp with 1 - offset gives the open height at offset 0 and the closed height at offset
        // 1.
        if (knownHeight) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    lerp(1-mOffset, mClosedHeight, mOpenHeight), MeasureSpec.EXACTLY);
        }

        measureChildWithMargins(mCommentHolder, childWidthMeasureSpec, 0,
                childHeightMeasureSpec, (int) (mBadge.getIntrinsicHeight() * (1 - mOffset)));

        childWidthUse += getMeasuredWidthWithMargins(mCommentHolder);

        if (knownTextWidth) {
            titleWidth = lerp(1 - mOffset, mClosedTitleWidth, mOpenTitleWidth);
        } else {
            // Before the title widths are known, the title takes all width left of the thumbnail
            // and card.
            titleWidth = widthSize - childWidthUse;
        }

        int titleWidthMeasureSpec = MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY);

        // The title spec is already an exact width, so 0 width is used here.
        measureChildWithMargins(mTitle, titleWidthMeasureSpec, 0, heightMeasureSpec, childHeightUse);

        childHeightUse += getMeasuredHeightWithMargins(mTitle);
        flowHeightUse += getMeasuredHeightWithMargins(mTitle);

        measureChildWithMargins(mScore, widthMeasureSpec, childWidthUse, heightMeasureSpec, childHeightUse);
        childWidthUse += getMeasuredWidthWithMargins(mScore);

        measureChildWithMargins(mInfo, widthMeasureSpec, childWidthUse, heightMeasureSpec, childHeightUse);

        flowHeightUse += (1-mOffset) * Math.max(getMeasuredHeightWithMargins(mScore),
                getMeasuredHeightWithMargins(mInfo));

        // The bottom keyline grows in as the row closes, while the score/info height shrinks out.
        int openBottomKeyline = (int) (mBottomKeyline * mOffset);

        int actualHeight = Math.max(openHeight, flowHeightUse) + openBottomKeyline
                + getPaddingTop() + getPaddingBottom();

        // For example, a closed height of 120, a computed height of 300 and offset 0.5 give 210.
        int height = lerp(1 - mOffset, mClosedHeight, actualHeight);

        // Without known heights the card was measured unconstrained. It is measured again here to
        // fill the final row height below the badge space.
        if (!knownHeight) {
            measureChildWithMargins(mCommentHolder, childWidthMeasureSpec,
                    0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
                    (int) ((1 - mOffset) * mBadge.getIntrinsicHeight()));
        }

        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed with a left-to-right cursor. The thumbnail slides left by its own
        // width times the offset and the title follows it. The card stays pinned to the right edge
        // and moves up by the badge height as the row closes. Score and info drop by INFO_TRANS_Y
        // fractions.
        int layoutWidth = r - l;
        int layoutHeight = b - t;

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();

        int layoutCursorLeft = paddingLeft;
        int layoutCursorTop = paddingTop;

        layoutCursorLeft += (1-mOffset) * mLeftKeyline;
        int thumbnailOffset = (int)(getMeasuredWidthWithMargins(mThumbnail) * mOffset);
        layoutView(mThumbnail, layoutCursorLeft - thumbnailOffset, layoutCursorTop);
        // This uses the laid-out width, not the measured width, and subtracts the same slide, so
        // at offset 1 the cursor gains nothing beyond the margins.
        layoutCursorLeft += getWidthWithMargins(mThumbnail) - thumbnailOffset;

        layoutView(mCommentHolder, layoutWidth - paddingRight
                - mCommentHolder.getMeasuredWidth(),
                (int) ((1 - mOffset) * mBadge.getIntrinsicHeight()));

        layoutView(mTitle, layoutCursorLeft, layoutCursorTop);
        layoutCursorTop += getHeightWithMargins(mTitle);

        layoutView(mScore, layoutCursorLeft,
                layoutCursorTop + (int) (mOffset * INFO_TRANS_Y * (7.0/10.0)));
        layoutCursorLeft += getWidthWithMargins(mScore);

        layoutView(mInfo, layoutCursorLeft,
                layoutCursorTop + (int) (mOffset * INFO_TRANS_Y * (16.0/10.0)));


        // Both ripple centres sit one edge slop outside their side, at half height. maxRadius
        // reaches the far corner. For a 400x150 row it is sqrt(400² + 75²), about 407.
        mLeftSwipeRipple.x = -mEdgeSlop;
        mRightSwipeRipple.x = layoutWidth + mEdgeSlop;

        mLeftSwipeRipple.y = mRightSwipeRipple.y = layoutHeight / 2;
        mLeftSwipeRipple.maxRadius = mRightSwipeRipple.maxRadius =
                (float) Math.sqrt(Math.pow(layoutWidth, 2) + Math.pow(layoutHeight / 2, 2));
    }

    private void layoutView(View v, int left, int top) {
        layoutView(v, left, top, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /**
     * GONE children are skipped. The margins shift the origin, and the given width and height are
     * used as they are.
     */
    private void layoutView(View v, int left, int top, int width, int height) {
        if (v.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();

            left += lp.leftMargin;
            top += lp.topMargin;

            v.layout(left, top, left + width, top + height);
        }
    }

    @Override
    protected void onLeftSwipe() {
        // Cancelling first makes every swipe restart the ripple from progress 0.
        super.onLeftSwipe();
        mLeftSwipeRipple.cancel();
        mLeftSwipeRipple.start();
    }

    @Override
    protected void onRightSwipe() {
        super.onRightSwipe();
        mRightSwipeRipple.cancel();
        mRightSwipeRipple.start();
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // Ripples are drawn before the children so they sit beneath them.
        // postInvalidateOnAnimation keeps frames coming while the animator runs.
        if (mLeftSwipeRipple.isRunning()) {
            mLeftSwipeRipple.draw(canvas);
            ViewCompat.postInvalidateOnAnimation(this);
        }
        if (mRightSwipeRipple.isRunning()) {
            mRightSwipeRipple.draw(canvas);
            ViewCompat.postInvalidateOnAnimation(this);
        }

        super.dispatchDraw(canvas);

        int margin = mMargin / 2;
        // The badge rises by offset * (height + margin). At offset 1 its bottom edge is at 0,
        // fully above the row.
        int inverseOffset = (int) (mOffset * (mBadge.getIntrinsicHeight() + margin));
        mBadge.setBounds(getWidth() - margin - mBadge.getIntrinsicWidth(), margin - inverseOffset,
                getWidth() - margin, (mBadge.getIntrinsicHeight() + margin) - inverseOffset);

        mBadge.draw(canvas);

        if (mShouldFadeTitle) {
            // The fade strength follows the offset, and is 0 when fake alpha is 0. It covers from
            // two title line-heights below the title top down to the row bottom.
            final int alpha = mFakeAlpha != 0 ?
                    (int) (mOffset * 255) : 0;
            mFadeDrawable.setAlpha(alpha);
            mFadeDrawable.setBounds(mTitle.getLeft(), mTitle.getTop() + (mTitle.getLineHeight() * 2),
                    mTitle.getRight(), getHeight());
            mFadeDrawable.draw(canvas);
        }

        if (mEnableDivider) {
            // Divider lines are drawn at the top and bottom edges after the children, so they
            // overlay them.
            canvas.drawLine(0, 0, getWidth(), 0, mDividerPaint);
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), mDividerPaint);
        }
    }

    @Override
    @SuppressLint("RtlHardcoded")
    protected void drawSwipe(@NonNull Canvas canvas, int direction, float progress,
                             boolean swipeCalled) {
        // Only LEFT and RIGHT have contents. Any other direction draws nothing.
        if (direction == Gravity.LEFT) {
            drawSwipeContents(canvas, direction, progress, swipeCalled, mLeftSwipeBgColor,
                    mLeftSwipeIcon, mLeftSwipeShadow);
        } else if (direction == Gravity.RIGHT) {
            drawSwipeContents(canvas, direction, progress, swipeCalled, mRightSwipeBgColor,
                    mRightSwipeIcon, mRightSwipeShadow);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void drawSwipeContents(@NonNull Canvas canvas, int direction, float progress,
                                   boolean swipeCalled, int bgColor, Drawable icon,
                                   Drawable shadow) {
        canvas.getClipBounds(mTempBounds);
        canvas.drawColor(bgColor);

        if (shadow != null) {
            // The shadow alpha is the scroll distance over the edge slop, clamped to 0.5..1. With
            // a 24 px slop, 12 px gives 0.5 and 36 px gives 1.
            final float edgeAlpha = Math.max(0.5f, Math.min((float) Math.abs(getScrollX()) / mEdgeSlop, 1));
            shadow.setBounds(mTempBounds);
            shadow.setAlpha((int) (0xFF * edgeAlpha));
            shadow.draw(canvas);
        }

        if (icon != null) {
            // Integer halving, so an odd-height icon is drawn one pixel shorter.
            final int halfIconIntrinsic = icon.getIntrinsicHeight() / 2;

            final int left;
            if (direction == Gravity.LEFT) {
                left = mTempBounds.left + mEdgeSlop;
            } else {
                left = mTempBounds.right - mEdgeSlop - icon.getIntrinsicWidth();
            }

            mTempBounds.set(left, mTempBounds.centerY() - halfIconIntrinsic,
                    left + icon.getIntrinsicWidth(), mTempBounds.centerY() + halfIconIntrinsic);

            icon.setBounds(mTempBounds);

            // Animated icons only start once the swipe has been triggered.
            if (icon instanceof AnimationDrawable && swipeCalled) {
                ((AnimationDrawable) icon).start();
            }

            final int count = canvas.save();
            // The icon keeps its size until progress passes 1, then grows about its own centre.
            // The save and restore keep the scale off later drawing.
            final float scale = Math.max(1, progress);
            canvas.scale(scale, scale, mTempBounds.centerX(), mTempBounds.centerY());
            icon.draw(canvas);
            canvas.restoreToCount(count);
        }
    }

    void loadThumbnail() {
        // Picasso fetches the thumbnail URL and sets it on the image view when it arrives.
        Picasso.with(getContext()).load(mPost.thumbnail).into(mThumbnail);
    }

    protected boolean shouldShowThumbnail() {
        // Null, "self", "default" and empty thumbnail values are treated as having no image.
        return (mPost.thumbnail != null && !mPost.thumbnail.equals("self")
                && !mPost.thumbnail.equals("default") && !mPost.thumbnail.equals(""));
    }


    /**
     * Uses the laid-out size, so it is meant for onLayout. A GONE view counts as 0. The cast
     * relies on the MarginLayoutParams from generateLayoutParams.
     */
    private int getWidthWithMargins(View v) {
        return v.getVisibility() == GONE ? 0 :
                v.getWidth() + ((MarginLayoutParams) v.getLayoutParams()).leftMargin
                        + ((MarginLayoutParams) v.getLayoutParams()).rightMargin;
    }

    private int getHeightWithMargins(View v) {
        return v.getVisibility() == GONE ? 0 :
                v.getHeight() + ((MarginLayoutParams) v.getLayoutParams()).topMargin
                        + ((MarginLayoutParams) v.getLayoutParams()).bottomMargin;
    }

    /**
     * The measured-size version, used during measurement before layout sizes exist.
     */
    private int getMeasuredWidthWithMargins(View v) {
        return v.getVisibility() == GONE ? 0 :
                v.getMeasuredWidth() + ((MarginLayoutParams) v.getLayoutParams()).leftMargin
                        + ((MarginLayoutParams) v.getLayoutParams()).rightMargin;
    }

    private int getMeasuredHeightWithMargins(View v) {
        return v.getVisibility() == GONE ? 0 :
                v.getMeasuredHeight() + ((MarginLayoutParams) v.getLayoutParams()).topMargin
                        + ((MarginLayoutParams) v.getLayoutParams()).bottomMargin;
    }

    private int lerp(float t, int first, int second) {
        // t = 0 gives first and t = 1 gives second. The 0.5 rounds non-negative results, so
        // lerp(0.5f, 120, 300) is 210.
        return (int) (first + t * (second - first) + 0.5f);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Gives children inflated from XML margin-aware params, which every size helper and
        // layoutView cast to.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Circle that grows from (x, y) to maxRadius and fades from opaque to clear as progress goes
     * from 0 to 1.
     */
    private static class Ripple extends Drawable {

        public float x = 0;
        public float y = 0;
        public float maxRadius = 0;

        private Paint mPaint = new Paint();

        private float mProgress = 0.0f;

        /**
         * The animator finds setProgress and getProgress by the property name "progress", so
         * renaming those methods would break the animation.
         */
        private ObjectAnimator mAnimator =
                ObjectAnimator.ofFloat(this, "progress", 0.0f, 1.0f);

        public void setColor(int color) {
            mPaint.setColor(color);
        }

        public void setDuration(int duration) {
            mAnimator.setDuration(duration);
        }

        public void start() {
            mAnimator.start();
        }

        public void cancel() {
            mAnimator.cancel();
        }

        public boolean isRunning() {
            return mAnimator.isRunning();
        }

        public void setProgress(float progress) {
            mProgress = progress;
            invalidateSelf();
        }

        public float getProgress() {
            return mProgress;
        }

        @Override
        public void draw(Canvas canvas) {
            // At progress 0.5 the radius is half of maxRadius and the alpha is 127.
            mPaint.setAlpha((int) (0xff * (1f - mProgress)));
            canvas.drawCircle(this.x, this.y, this.maxRadius * mProgress, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

    }

    private class PostColorSpan extends ForegroundColorSpan {
        private int color;
        public PostColorSpan(int color) {
            super(color);
            this.color = color;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Same alpha scaling as getFakeAlphaColor. Being an inner class, it reads the view's
            // current mFakeAlpha on every draw.
            int colorTemp = color;
            int colorTempAlpha = (colorTemp & ~0xffffff) >>> 24;
            colorTempAlpha *= mFakeAlpha;

            colorTemp &= 0xffffff;
            colorTemp |= (colorTempAlpha << 24);

            ds.setColor(colorTemp);
        }
    }

    /**
     * Holds the precomputed comment-count text that onPostChanged places in the comment card.
     */
    public static class PostTemplate extends ThingTemplate {
        String commentsText;
    }
}
