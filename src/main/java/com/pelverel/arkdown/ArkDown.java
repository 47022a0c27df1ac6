/*
 * Converts a Markdown string into a styled Android CharSequence. The native processMarkdown parses
 * the text into a Document of Element trees, and markdownToSpannable hands each top-level element
 * to recurseElement. recurseElement builds an element's text bottom-up: it renders the children
 * first, then joins its own text, adds trailing newlines by block kind, and lays spans over the
 * result. Pixel sizes are worked out once in the constructor, while colors, header scales, the
 * bullet string and the click listeners are read from the kept Options each time they are used.
 * Ordered-list numbering is state shared across the recursion in mOrderedListNumber.
 */
package com.pelverel.arkdown;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.LeadingMarginSpan.Standard;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.pelverel.arkdown.Element.Type;
import com.pelverel.arkdown.text.CodeBlockSpan;
import com.pelverel.arkdown.text.HorizontalLineSpan;
import com.pelverel.arkdown.text.ReverseSpannableStringBuilder;
import com.pelverel.arkdown.text.StringLeadingSpan;
import com.pelverel.arkdown.text.StripeSpan;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.unbescape.html.HtmlEscape;

public class ArkDown {

    /**
     * The order matters, because the native "type" attribute of an autolink is used as an index
     * into these values.
     */
    public enum MarkdownAutolink {
        MKDA_NOT_AUTOLINK, MKDA_NORMAL, MKDA_EMAIL
    }

    static {
        // Loads the native library behind processMarkdown when the class is first initialised; if
        // the library is missing, an UnsatisfiedLinkError is thrown there.
        System.loadLibrary("arkdown");
    }

    /**
     * Cached once, because values() returns a fresh array copy on each call.
     */
    private static final MarkdownAutolink[] sAutolinkValues = MarkdownAutolink.values();

    public interface OnUrlClickListener {
        void onUrlClick(String url, String title, View widget);
    }

    public interface OnUrlLongClickListener {
        void onUrlLongClick(String url, String title, View widget);
    }

    /**
     * Fluent settings object. The constructor of ArkDown turns the size settings into pixels once,
     * so later size changes do not affect an ArkDown that already exists. Colors, header scales,
     * the bullet string and the listeners are read at render or click time.
     */
    public static final class Options {
        /**
         * These stay package-private so UrlClickSpan can read them at click time; a null listener
         * means that kind of click does nothing.
         */
        OnUrlClickListener urlClickListener;
        OnUrlLongClickListener urlLongClickListener;

        private float[] mHeaderSizes;
        private String mUnorderedListItemChar;
        private int mListItemIndentUnit;
        private float mListItemIndentSize;
        private int mListItemCharWidthUnit;
        private float mListItemCharWidthSize;
        private int mBlockQuoteColor;
        private int mBlockQuoteStripeWidthUnit;
        private float mBlockQuoteStripeWidthSize;
        private int mBlockQuoteIndentUnit;
        private float mBlockQuoteIndentSize;
        private int mCodeBlockColor;
        private int mCodeBlockIndentUnit;
        private float mCodeBlockIndentSize;
        private int mHruleColor;
        private int mHruleUnit;
        private float mHruleSize;

        /**
         * Header sizes are multipliers of the surrounding text size, from 1.5x for h1 down to 1.0x
         * for h6. The marker width uses SP, so it follows the user's font scale.
         */
        public Options() {
            setHeaderSizes(new float[]{1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1.0f});
            setUnorderedListItemChar("\u2022");
            setListItemIndentSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            setBlockQuoteColor(Color.BLUE);
            setBlockQuoteStripeWidth(TypedValue.COMPLEX_UNIT_DIP, 2);
            setBlockQuoteIndentSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            setCodeBlockColor(Color.WHITE);
            setCodeBlockIndentSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            setHruleColor(Color.GRAY);
            setHruleSize(TypedValue.COMPLEX_UNIT_DIP, 1);
            setListItemCharWidth(TypedValue.COMPLEX_UNIT_SP, 6);
        }

        public Options setOnUrlClickListener(OnUrlClickListener urlClickListener) {
            this.urlClickListener = urlClickListener;
            return this;
        }

        public Options setOnUrlLongClickListener(OnUrlLongClickListener urlLongClickListener) {
            this.urlLongClickListener = urlLongClickListener;
            return this;
        }

        /**
         * The array is stored by reference, and rendering indexes it with level - 1.
         */
        public Options setHeaderSizes(float[] headerSizes) {
            if (headerSizes == null) {
                throw new IllegalArgumentException("headerSizes must not be null");
            }
            if (headerSizes.length != 6) {
                throw new IllegalArgumentException("headerSizes must have 6 elements (h1 through h6)");
            }
            mHeaderSizes = headerSizes;
            return this;
        }

        /**
         * Drawn by StringLeadingSpan in front of each item of an unordered list.
         */
        public Options setUnorderedListItemChar(String unorderedListItemChar) {
            mUnorderedListItemChar = unorderedListItemChar;
            return this;
        }

        /**
         * The unit is a TypedValue.COMPLEX_UNIT_* constant, and each unit/size pair below follows
         * the same rule.
         */
        public Options setListItemIndentSize(int unit, float size) {
            mListItemIndentUnit = unit;
            mListItemIndentSize = size;
            return this;
        }

        public Options setListItemCharWidth(int unit, float size) {
            mListItemCharWidthUnit = unit;
            mListItemCharWidthSize = size;
            return this;
        }

        public Options setBlockQuoteColor(int color) {
            mBlockQuoteColor = color;
            return this;
        }

        public Options setBlockQuoteStripeWidth(int unit, float size) {
            mBlockQuoteStripeWidthUnit = unit;
            mBlockQuoteStripeWidthSize = size;
            return this;
        }

        public Options setBlockQuoteIndentSize(int unit, float size) {
            mBlockQuoteIndentUnit = unit;
            mBlockQuoteIndentSize = size;
            return this;
        }

        public Options setCodeBlockColor(int color) {
            mCodeBlockColor = color;
            return this;
        }

        public Options setCodeBlockIndentSize(int unit, float size) {
            mCodeBlockIndentUnit = unit;
            mCodeBlockIndentSize = size;
            return this;
        }

        public Options setHruleColor(int color) {
            mHruleColor = color;
            return this;
        }

        public Options setHruleSize(int unit, float size) {
            mHruleUnit = unit;
            mHruleSize = size;
            return this;
        }
    }

    private final Options mOptions;

    /**
     * Holds the next number for each ordered list that is being rendered. An entry exists only
     * while that list's children are recursed, and the LIST_ITEM case reads it and increments it.
     */
    private final Map<Element, Integer> mOrderedListNumber =
            new ConcurrentHashMap<Element, Integer>();
    private final int mListItemIndent;
    private final int mBlockQuoteStripeWidth;
    private final int mBlockQuoteIndent;
    private final int mCodeBlockIndent;
    private final int mHruleSize;
    private final int mListItemCharWidth;
    private final int mHruleTopBottomPadding;

    /**
     * Each size is converted with the system display metrics and cast to int, which truncates. For
     * example, 8 dp at density 2.0 gives 16 px.
     */
    public ArkDown(Options options) {
        mOptions = options;

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        mListItemIndent = (int) TypedValue.applyDimension(mOptions.mListItemIndentUnit,
                mOptions.mListItemIndentSize, dm);
        mBlockQuoteStripeWidth = (int) TypedValue.applyDimension(mOptions.mBlockQuoteStripeWidthUnit,
                mOptions.mBlockQuoteStripeWidthSize, dm);
        mBlockQuoteIndent = (int) TypedValue.applyDimension(mOptions.mBlockQuoteIndentUnit,
                mOptions.mBlockQuoteIndentSize, dm);
        mCodeBlockIndent = (int) TypedValue.applyDimension(mOptions.mCodeBlockIndentUnit,
                mOptions.mCodeBlockIndentSize, dm);
        mHruleSize = (int) TypedValue.applyDimension(mOptions.mHruleUnit, mOptions.mHruleSize, dm);
        mListItemCharWidth = (int) TypedValue.applyDimension(mOptions.mListItemCharWidthUnit,
                mOptions.mListItemCharWidthSize, dm);
        // A fixed padding of about 10 dp above and below a rule, with no option to change it; at
        // density 3.0 it is 30 px.
        mHruleTopBottomPadding = (int) (dm.density * 10);
    }

    public ArkDown() {
        this(new Options());
    }

    /**
     * Each top-level element is rendered with its index and the total count, so the last one is
     * known and its trailing newlines get trimmed.
     */
    public CharSequence markdownToSpannable(String markdown) {
        Document document = processMarkdown(markdown);

        final int size = document.getElementCount();
        final CharSequence[] spans = new CharSequence[size];

        for (int i = 0; i < size; i++) {
            spans[i] = recurseElement(document.getElement(i), i, size);
        }

        SpannableStringBuilder builder = new ReverseSpannableStringBuilder();
        builder.append(TextUtils.concat(spans));

        return builder;
    }

    /**
     * The steps run in a fixed order: set up list numbering, render the children, join the text,
     * add newlines, apply spans, then trim trailing newlines. The newline count found in the
     * middle step decides where the block spans end.
     */
    private CharSequence recurseElement(@NonNull Element element, int indexWithinParent,
                                        int numberOfSiblings) {
        boolean isOrderedList = false;

        if (element.isOfType(Type.LIST)) {
            final String flagsStr = element.getAttribute("flags");
            if (flagsStr != null) {
                final int flags = Integer.parseInt(flagsStr);
                // Bit 0 of the native flags marks an ordered list, and its counter starts at 1. A
                // list with no flags attribute is treated as unordered.
                isOrderedList = (flags & 1) != 0;

                if (isOrderedList) {
                    mOrderedListNumber.put(element, 1);
                }
            }
        }

        final int childrenSize = element.size();
        final CharSequence[] childrenSpans = new CharSequence[childrenSize];

        for (int i = 0; i < childrenSize; i++) {
            childrenSpans[i] = recurseElement(element.children[i], i, childrenSize);
        }

        // Done only after all the children are rendered, because each item reads the counter
        // during its own recursion.
        if (isOrderedList) {
            mOrderedListNumber.remove(element);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        String text = element.getText();
        CharSequence childrenText = TextUtils.concat(childrenSpans);

        // For a leaf outside a code block, soft line breaks become spaces. Inside a list item this
        // happens only when the next sibling is TEXT. So for children [TEXT "a\nb", TEXT "c"], the
        // first becomes "a b" while the last keeps its own newlines.
        if (element.size() == 0 && element.getParent() != null &&
                !element.getParent().isOfType(Type.BLOCK_CODE) &&
                (!element.getParent().isOfType(Type.LIST_ITEM) ||
                        indexWithinParent < numberOfSiblings - 1 &&
                                element.getParent().children[indexWithinParent + 1].isOfType(Type.TEXT))) {
            text = text.replace('\n', ' ');
        }

        // These elements carry their content in attributes rather than text, so visible characters
        // are made up for them here.
        if (element.isOfType(Type.LINEBREAK)) {
            builder.append("\n");
        }
        if (element.isOfType(Type.AUTOLINK)) {
            builder.append(element.getAttribute("link"));
        }
        if (element.isOfType(Type.HRULE)) {
            // A single placeholder character for HorizontalLineSpan to draw over.
            builder.append("-");
        }
        if (element.isOfType(Type.IMAGE)) {
            // The alt text is preferred and the title is the fallback; if both are empty the image
            // adds nothing.
            String show = element.getAttribute("alt");
            if (TextUtils.isEmpty(show)) {
                show = element.getAttribute("title");
            }

            if (!TextUtils.isEmpty(show)) {
                show = "[" + show + "]";
                builder.append(show);
            }
        }

        final boolean isLastChild = indexWithinParent >= numberOfSiblings - 1;
        final boolean isFirstChild = indexWithinParent == 0;

        if (element.isOfType(Type.ENTITY)) {
            // Entities arrive in escaped form, for example "&amp;", and are decoded to the
            // character they stand for.
            builder.append(HtmlEscape.unescapeHtml(text));
        } else {
            builder.append(text);
        }

        // Drop the line break of a span that opens or closes a list item
        if (element.isSpanElement() && element.getParent() != null &&
                element.getParent().isOfType(Type.LIST_ITEM) &&
                (isFirstChild || isLastChild) && builder.length() > 0 && builder.charAt(0) == '\n') {
            // Only the first character is checked, and only the element's own text is affected,
            // because the children have not been appended yet.
            builder.delete(0, 1);
        }

        builder.append(childrenText);

        // Records how many newlines were appended, so setBlockSpan can stop before the last one
        // and the code-block offsets come out right.
        int newlineCount = 0;

        // No trailing newlines are added to the last top-level element or to the last child of a
        // block quote. A list item gets one unless its last child is a block, which adds its own.
        // A list gets one unless it is nested in a list item. Another block gets one inside a list
        // item and two, a paragraph gap, elsewhere. Inline elements get none.
        if ((element.getParent() != null && !element.getParent().isOfType(Type.BLOCK_QUOTE)) || !isLastChild) {
            if (element.isOfType(Type.LIST_ITEM)) {
                if (element.size() == 0 || !element.children[element.size() - 1].isBlockElement()) {
                    newlineCount = 1;
                    builder.append("\n");
                }
            } else if (element.isBlockElement()) {
                if (element.isOfType(Type.LIST)) {
                    if (element.getParent() == null || !element.getParent().isOfType(Type.LIST_ITEM)) {
                        newlineCount = 1;
                        builder.append("\n");
                    }
                } else if (element.getParent() != null && element.getParent().isOfType(Type.LIST_ITEM)) {
                    newlineCount = 1;
                    builder.append("\n");
                } else {
                    newlineCount = 2;
                    builder.append("\n\n");
                }
            }
        }

        // An element can carry several types, and a span is applied for each one in order.
        List<Type> types = element.getTypes();
        for (int i = 0; i < types.size(); i++) {
            switch (types.get(i)) {
                case HEADER:
                    // The level is expected to be 1 to 6; level 2 scales the text by
                    // mHeaderSizes[1], which is 1.4 by default.
                    int level = Integer.parseInt(element.getAttribute("level"));
                    setSpan(builder, new RelativeSizeSpan(mOptions.mHeaderSizes[level - 1]));
                    setSpan(builder, new StyleSpan(Typeface.BOLD));
                    break;
                case LIST_ITEM:
                    // Indent, marker, indent: the leading-margin spans stack, so the marker sits
                    // between two indents.
                    setBlockSpan(builder, new Standard(mListItemIndent), newlineCount);

                    if (mOrderedListNumber.containsKey(element.getParent())) {
                        int number = mOrderedListNumber.get(element.getParent());
                        setBlockSpan(builder, new StringLeadingSpan(
                                        Integer.toString(number) + ".", mListItemCharWidth),
                                newlineCount);
                        // Moves the parent's counter on, so the next sibling item shows the next
                        // number; the third item shows "3.".
                        mOrderedListNumber.put(element.getParent(), number + 1);
                    } else {
                        setBlockSpan(builder, new StringLeadingSpan(
                                mOptions.mUnorderedListItemChar, mListItemCharWidth), newlineCount);
                    }

                    setBlockSpan(builder, new Standard(mListItemIndent), newlineCount);
                    break;
                case EMPHASIS:
                    setSpan(builder, new StyleSpan(Typeface.ITALIC));
                    break;
                case DOUBLE_EMPHASIS:
                    setSpan(builder, new StyleSpan(Typeface.BOLD));
                    break;
                case TRIPLE_EMPHASIS:
                    setSpan(builder, new StyleSpan(Typeface.BOLD_ITALIC));
                    break;
                case BLOCK_CODE:
                    // A small " \n" line is put before the code and a "\n " line after it, both
                    // shrunk to the code-block indent in pixels, so they work as top and bottom
                    // padding inside the background.
                    builder.insert(0, " \n");
                    builder.setSpan(new AbsoluteSizeSpan(mCodeBlockIndent), 0, 2,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The content now starts at 2, so it ends at 2 plus the text and children
                    // lengths. For text "ab" with newlineCount 2, " \nab\n\n" gives cStart 4.
                    // Inserting makes " \nab\n \n\n", and cEnd 7 covers "\n \n", which is the
                    // padding line plus the first trailing newline.
                    final int cStart = text.length() + 2 + childrenText.length();
                    final int cEnd = cStart + 2 + Math.min(newlineCount, 1);
                    builder.insert(cStart, "\n ");
                    builder.setSpan(new AbsoluteSizeSpan(mCodeBlockIndent), cStart, cEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    setBlockSpan(builder, new CodeBlockSpan(mOptions.mCodeBlockColor,
                            mCodeBlockIndent, mCodeBlockIndent), newlineCount);
                    setBlockSpan(builder, new RelativeSizeSpan(0.95f), newlineCount);
                    break;
                case CODE_SPAN:
                    // The inner spaces fall inside the background so the code does not touch its
                    // edges. The outer spaces are added after the spans; since those are
                    // exclusive, the outer spaces stay unstyled and act as margin.
                    builder.insert(0, " ");
                    builder.insert(builder.length(), " ");

                    setSpan(builder, new TypefaceSpan("monospace"));
                    setSpan(builder, new RelativeSizeSpan(0.95f));
                    setSpan(builder, new BackgroundColorSpan(mOptions.mCodeBlockColor));

                    builder.insert(0, " ");
                    builder.insert(builder.length(), " ");
                    break;
                case LINK:
                    final String link = element.getAttribute("link");
                    // Either attribute may be absent, and the span then gets null.
                    final String title = element.getAttribute("title");
                    setSpan(builder, new UrlClickSpan(link, title));
                    break;
                case AUTOLINK:
                    String autolink = element.getAttribute("link");
                    final MarkdownAutolink type =
                            sAutolinkValues[Integer.parseInt(element.getAttribute("type"))];

                    if (type == MarkdownAutolink.MKDA_EMAIL) {
                        // Email autolinks get a mailto: scheme, so the URL passed to the listener
                        // opens a mail address.
                        autolink = "mailto:" + autolink;
                    }

                    setSpan(builder, new UrlClickSpan(autolink, null));
                    break;
                case BLOCK_QUOTE:
                    // Indent, stripe, indent, so the stripe is drawn between two margins.
                    setBlockSpan(builder, new Standard(mBlockQuoteIndent), newlineCount);
                    setBlockSpan(builder, new StripeSpan(mOptions.mBlockQuoteColor,
                            mBlockQuoteStripeWidth), newlineCount);
                    setBlockSpan(builder, new Standard(mBlockQuoteIndent), newlineCount);

                    // The trailing newline is shrunk to the code-block indent size, so the code
                    // block's bottom padding is not followed by a full-height blank line.
                    if (element.children != null && element.children[element.size() - 1]
                            .isOfType(Type.BLOCK_CODE) && newlineCount > 0) {
                        // Shrink the newline that follows a trailing code block
                        final int qStart = builder.length() - newlineCount;
                        final int qEnd = qStart + 1;
                        builder.setSpan(new AbsoluteSizeSpan(mCodeBlockIndent), qStart, qEnd,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case STRIKETHROUGH:
                    setSpan(builder, new StrikethroughSpan());
                    break;
                case SUPERSCRIPT:
                    setSpan(builder, new SuperscriptSpan());
                    setSpan(builder, new RelativeSizeSpan(0.95f));
                    break;
                case HRULE:
                    // Covers the "-" placeholder along with any trailing newlines.
                    setSpan(builder, new HorizontalLineSpan(
                            mOptions.mHruleColor, mHruleSize, mHruleTopBottomPadding));
                    break;
                default:
                    break;
            }
        }

        // The last element of the document or of a quote loses its trailing newlines. At least one
        // character is always kept, so a lone LINEBREAK stays "\n".
        if ((element.getParent() == null || element.getParent().isOfType(Type.BLOCK_QUOTE)) && isLastChild) {
            while (builder.length() > 1 &&
                    builder.charAt(builder.length() - 1) == '\n') {
                // Remove potentially unnecessary newlines at end
                builder.delete(builder.length() - 1, builder.length());
            }
        }

        return builder;
    }

    /**
     * The span covers the whole builder as it is now. Being exclusive, it does not grow over text
     * inserted later at either edge, and CODE_SPAN relies on this.
     */
    private void setSpan(SpannableStringBuilder builder, Object what) {
        builder.setSpan(what, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * When newlines were appended, the span stops one character before the end. For "abc\n\n" of
     * length 5 it covers 0 to 4, so indents and backgrounds do not run into the following
     * paragraph.
     */
    private void setBlockSpan(SpannableStringBuilder builder, Object what, int newlineCount) {
        builder.setSpan(what, 0, newlineCount > 0 ?
                Math.max(0, builder.length() - 1) : builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * An inner class, so it reaches the mOptions of the ArkDown that made it. It overrides
     * URLSpan's click handling and sends the URL and title to the configured listener instead.
     */
    public class UrlClickSpan extends URLSpan {
        private String mTitle;

        public UrlClickSpan(String url, String title) {
            super(url);
            mTitle = title;
        }

        @Override
        public void onClick(@NonNull View widget) {
            onClick(widget, false);
        }

        /**
         * isLongClick chooses which listener gets the URL and title; if that listener is null,
         * nothing happens.
         */
        public void onClick(@NonNull View widget, boolean isLongClick) {
            if (!isLongClick) {
                if (mOptions.urlClickListener != null) {
                    mOptions.urlClickListener.onUrlClick(getURL(), mTitle, widget);
                }
            } else {
                if (mOptions.urlLongClickListener != null) {
                    mOptions.urlLongClickListener.onUrlLongClick(getURL(), mTitle, widget);
                }
            }
        }
    }

    /**
     * Parses Markdown in native code and returns its top-level elements wrapped in a Document.
     */
    private native Document processMarkdown(String markdown);
}
