/*
 * Shows one comment as a nested row with an info line (author, tags, flair, score, age), a
 * markdown body, a badge drawn in the top right corner, and an optional line with the collapsed
 * count. The static generateTemplate builds all styled text ahead of time into a CommentTemplate,
 * and setComment and onCommentChanged then only copy that text into the TextViews. Localized
 * strings and colour spans are loaded into static fields on the first template build and reused by
 * every instance. Link taps in the body go through the template, which forwards them to whatever
 * listener the view last gave it.
 */
package com.pelverel.karmamachine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelverel.areddit.things.Comment;
import com.pelverel.areddit.things.Post;
import com.pelverel.arkdown.ArkDown;
import com.pelverel.arkdown.text.ArkDownMovementMethod;
import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.graphics.BadgeDrawable;
import com.pelverel.karmamachine.template.NestedTemplate;
import com.pelverel.karmamachine.util.RedditUtils;

public class CommentView extends NestedView {

    private static final String TAG = "CommentView";
    /**
     * Exclusive-exclusive spans don't grow over text appended after them, so the separator
     * appended right after the bold span is not bold.
     */
    private static final int SPAN_FLAG = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
    private static final String DISTINGUISHED_ADMIN = "admin";
    private static final String DISTINGUISHED_MOD = "moderator";
    /**
     * One span instance is applied to the info text of every template.
     */
    private static final StyleSpan sBoldSpan = new StyleSpan(Typeface.BOLD);
    private static ForegroundColorSpan sSubmitterSpan;
    private static ForegroundColorSpan sAdminSpan;
    private static ForegroundColorSpan sModSpan;
    private static String sInfoPointsString;
    private static String sInfoSeparatorString;
    private static String sSubmitterString;
    private static String sModString;
    private static String sAdminString;
    private static String sScoreHiddenString;
    private static String sCollapsedSingularString;
    private static String sCollapsedPluralString;
    /**
     * Guards generateStyles: the strings and colours resolved with the first Context stay in use
     * for every later call, whatever Context is passed.
     */
    private static boolean sHasGenerated = false;

    private final TextView mInfo;
    private final TextView mBody;
    private final TextView mCollapsedText;
    private final BadgeDrawable mBadge;
    /**
     * The top margin from the NestedView style; half of it is used as the badge's inset from the
     * top and right edges in dispatchDraw.
     */
    private final int mMargin;

    private View.OnClickListener mClickListener;
    private ArkDown.OnUrlClickListener mUrlClickListener;
    private ArkDown.OnUrlLongClickListener mUrlLongClickListener;
    private Comment mComment;
    private CommentTemplate mCommentTemplate;
    private Post mParentPost;
    private boolean mCollapsed;

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is attached into this view, so the findViewById calls below find its
        // children.
        View v = LayoutInflater.from(context).inflate(R.layout.item_comment, this, true);
        setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                v.getPaddingRight(), v.getPaddingBottom());

        mInfo = (TextView) findViewById(R.id.c_info);
        mBody = (TextView) findViewById(R.id.c_body);
        mCollapsedText = (TextView) findViewById(R.id.c_collapsed);
        mBadge = new BadgeDrawable(getResources());

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.NestedView, defStyleAttr, R.style.Widget_AppTheme_NestedView);

        try {
            // The recycle in finally returns the TypedArray even if the lookup throws.
            mMargin = a.getDimensionPixelSize(R.styleable.NestedView_android_layout_marginTop, 0);
        } finally {
            a.recycle();
        }

        final ArkDownMovementMethod movementMethod = new ArkDownMovementMethod();
        mBody.setMovementMethod(movementMethod);
        // The movement method records whether a tap landed on a link; only taps outside links are
        // passed on as a click on the whole comment.
        mBody.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!movementMethod.urlWasClicked()) {
                    mClickListener.onClick(CommentView.this);
                }
            }
        });
    }

    public final void setComment(Comment comment) {
        // The template is built with the current parent post, so setParentPost must come first for
        // the submitter tag to appear; the comment always starts expanded.
        setComment(comment, generateTemplate(getContext(), comment, mParentPost), false);
    }

    /**
     * Takes a prebuilt template, for example one kept by an adapter, and pushes this view's
     * current URL listeners into it, because the template may have been built before those
     * listeners were set.
     */
    public final void setComment(Comment comment, CommentTemplate commentTemplate,
                                 boolean collapsed) {
        mComment = comment;
        mCommentTemplate = commentTemplate;
        mCollapsed = collapsed;
        mCommentTemplate.setOnUrlClickListener(mUrlClickListener);
        mCommentTemplate.setOnUrlLongClickListener(mUrlLongClickListener);
        setNestedTemplate(commentTemplate);
        onCommentChanged();
    }

    public Comment getComment() {
        return mComment;
    }

    /**
     * Every string except the score-hidden text gets a leading space so it can be appended
     * directly after the author name or score.
     */
    private static void generateStyles(Context context) {
        if (!sHasGenerated) {
            sInfoPointsString = " " + context.getResources().getString(R.string.info_points);
            sInfoSeparatorString = " " + context.getResources().getString(R.string.info_separator) + " ";
            sScoreHiddenString = context.getResources().getString(R.string.comment_score_hidden);
            sSubmitterString = " " + context.getResources().getString(R.string.comment_submitter);
            sAdminString = " " + context.getResources().getString(R.string.comment_admin);
            sModString = " " + context.getResources().getString(R.string.comment_mod);
            sCollapsedSingularString = " " + context.getResources().getString(R.string.comment_collapsed_singular);
            sCollapsedPluralString = " " + context.getResources().getString(R.string.comment_collapsed_plural);

            int submitterColor = context.getResources().getColor(R.color.comments_submitter);
            int adminColor = context.getResources().getColor(R.color.comments_admin);
            int modColor = context.getResources().getColor(R.color.comments_mod);

            sSubmitterSpan = new ForegroundColorSpan(submitterColor);
            sAdminSpan = new ForegroundColorSpan(adminColor);
            sModSpan = new ForegroundColorSpan(modColor);

            sHasGenerated = true;
        }
    }

    /**
     * Static so templates can be built without a view; it needs only a Context for resources and
     * markdown options.
     */
    public static CommentTemplate generateTemplate(Context context, Comment comment, Post parentPost) {
        CommentTemplate commentTemplate = new CommentTemplate();
        generateStyles(context);

        commentTemplate.level = comment.level;

        SpannableStringBuilder info = new SpannableStringBuilder();
        info.append(comment.author);

        // The author name and its tag are coloured together
        if (comment.distinguished != null) {
            // A distinguished value other than admin or moderator adds no tag and also skips the
            // submitter check below.
            if (comment.distinguished.equals(DISTINGUISHED_ADMIN)) {
                info.append(sAdminString);
                info.setSpan(sAdminSpan, 0, info.length(), SPAN_FLAG);
            }
            else if (comment.distinguished.equals(DISTINGUISHED_MOD)) {
                info.append(sModString);
                info.setSpan(sModSpan, 0, info.length(), SPAN_FLAG);
            }
        }
        else if (parentPost != null && comment.author.equals(parentPost.author)) {
            info.append(sSubmitterString);
            info.setSpan(sSubmitterSpan, 0, info.length(), SPAN_FLAG);
        }
        // Bold covers the author and any tag appended above, but not the separator added next.
        info.setSpan(sBoldSpan, 0, info.length(), SPAN_FLAG);
        info.append(sInfoSeparatorString);

        // Empty flair is skipped so two separators never follow each other.
        if (comment.author_flair_text != null && !comment.author_flair_text.equals("")) {
            info.append(comment.author_flair_text).append(sInfoSeparatorString);
        }

        if (comment.score_hidden) {
            info.append(sScoreHiddenString);
        } else {
            // The %,d format groups digits, e.g. a score of 12345 gives 12,345 in an English
            // locale, followed by the points label.
            info.append(String.format("%,d", comment.score)).append(sInfoPointsString);
        }
        info.append(sInfoSeparatorString).append(comment.getTimeAgo());
        commentTemplate.infoText = info;

        ArkDown.Options options = RedditUtils.getDefaultOptions(context);
        // The template itself is the link listener for the parsed spans, so the real listener can
        // be changed later without parsing the body again.
        options.setOnUrlClickListener(commentTemplate);
        options.setOnUrlLongClickListener(commentTemplate);
        ArkDown ark = new ArkDown(options);
        commentTemplate.bodyText = ark.markdownToSpannable(comment.body);

        // A count of 0 or 1 selects the singular text; this is a format string filled with the
        // count in onCommentChanged.
        commentTemplate.collapsedText = comment.count > 1 ?
                sCollapsedPluralString : sCollapsedSingularString;

        return commentTemplate;
    }

    /**
     * Builds a fresh template but copies only its three text fields into the current one, so the
     * current template's level stays as it was.
     */
    public final void notifyCommentChanged() {
        if (mComment == null) {
            Log.w(TAG, "There is no set comment. Doing nothing.");
        } else if (mCommentTemplate == null) {
            Log.w(TAG, "There is no set comment template. Doing nothing.");
        } else {
            CommentTemplate template = generateTemplate(getContext(), mComment, mParentPost);
            mCommentTemplate.infoText = template.infoText;
            mCommentTemplate.bodyText = template.bodyText;
            mCommentTemplate.collapsedText = template.collapsedText;
            onCommentChanged();
        }
    }

    public void toggleCollapsed(FeedAdapter adapter) {
        // Only comments with reply objects and a positive count are toggled; other comments ignore
        // the call.
        if (mComment.getReplyObjectsCount() > 0 && mComment.count > 0) {
            adapter.toggleNestedCollapse(mComment);
        }
    }

    /**
     * Rebinds the existing template without rebuilding it, so a changed submitter tag only shows
     * after setComment or notifyCommentChanged builds a new template.
     */
    public void setParentPost(Post post) {
        mParentPost = post;
        if (mComment != null && mCommentTemplate != null) {
            onCommentChanged();
        }
    }

    /**
     * Stored for templates set later and also pushed into the current template if one is set.
     */
    public void setOnUrlClickListener(ArkDown.OnUrlClickListener listener) {
        mUrlClickListener = listener;
        if (mCommentTemplate != null) {
            mCommentTemplate.setOnUrlClickListener(listener);
        }
    }

    public void setOnUrlLongClickListener(ArkDown.OnUrlLongClickListener listener) {
        mUrlLongClickListener = listener;
        if (mCommentTemplate != null) {
            mCommentTemplate.setOnUrlLongClickListener(listener);
        }
    }

    /**
     * Needs both mComment and mCommentTemplate set; the info text gets right padding equal to the
     * badge width so it doesn't run under the badge drawn in the corner.
     */
    protected void onCommentChanged() {
        mInfo.setText(mCommentTemplate.infoText);
        mBody.setText(mCommentTemplate.bodyText);

        mBadge.setThing(mComment);
        mInfo.setPadding(0, 0, mBadge.getIntrinsicWidth(), 0);

        if (mCollapsed) {
            // E.g. a count of 3 fills the plural format string with 3.
            mCollapsedText.setText(String.format(mCommentTemplate.collapsedText, mComment.count));
        }
        mCollapsedText.setVisibility(mCollapsed ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Kept so the body's tap handler can report a tap as a click on this whole view.
        mClickListener = l;
        super.setOnClickListener(l);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);

        // With a margin of 16, offset is 8; for width 400, right padding 10 and a badge 30 wide,
        // the badge spans 352 to 382 horizontally and starts 8 pixels from the top.
        int offset = mMargin / 2;
        mBadge.setBounds(getWidth() - getPaddingRight() - offset - mBadge.getIntrinsicWidth(),
                offset,
                getWidth() - getPaddingRight() - offset,
                offset + mBadge.getIntrinsicHeight());
        mBadge.draw(canvas);
    }

    /**
     * Holds the prebuilt info, body and collapsed texts, and stands between the markdown spans and
     * the view's URL listeners; a tap with no listener set is ignored.
     */
    public static class CommentTemplate extends NestedTemplate implements
            ArkDown.OnUrlClickListener, ArkDown.OnUrlLongClickListener{
        CharSequence infoText;
        CharSequence bodyText;
        String collapsedText;

        private ArkDown.OnUrlClickListener mUrlClickListener;
        private ArkDown.OnUrlLongClickListener mUrlLongClickListener;

        public void setOnUrlClickListener(ArkDown.OnUrlClickListener listener) {
            mUrlClickListener = listener;
        }
        public void setOnUrlLongClickListener(ArkDown.OnUrlLongClickListener listener) {
            mUrlLongClickListener = listener;
        }

        @Override
        public void onUrlClick(String url, String title, View widget) {
            if (mUrlClickListener != null) {
                mUrlClickListener.onUrlClick(url, title, widget);
            }
        }

        @Override
        public void onUrlLongClick(String url, String title, View widget) {
            if (mUrlLongClickListener != null) {
                mUrlLongClickListener.onUrlLongClick(url, title, widget);
            }
        }
    }
}
