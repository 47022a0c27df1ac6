/*
 * Renders markdown through ArkDown with default Options and checks both the plain text that
 * results and the spans laid over it. The span helper finds the first place a text occurs and
 * requires exactly one span of a kind there, covering exactly that text. Most tests compare
 * strings and span attributes only. The list and quote test also draws the result through a
 * StaticLayout onto a recording Canvas, to check where the leading-margin spans put their markers
 * and stripes and in what order.
 */
package com.pelverel.arkdown;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import com.pelverel.arkdown.text.CodeBlockSpan;
import com.pelverel.arkdown.text.HorizontalLineSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Markdown through the native parser to a Spannable, as the app renders it. */
@RunWith(RobolectricTestRunner.class)
public class ArkDownTest {

    private static Spanned render(String markdown) {
        return (Spanned) new ArkDown(new ArkDown.Options()).markdownToSpannable(markdown);
    }

    /** The one span of the kind over the first occurrence of text. */
    private static <T> T span(Spanned s, String text, Class<T> kind) {
        // Uses the first occurrence only, so the texts passed in are chosen to appear first where
        // the span is expected. For example, "t" in the emphasis test is the first 't' in the
        // output only because "Para em b " contains none.
        int start = s.toString().indexOf(text);
        // getSpans also returns spans that merely overlap the range, so the next two assertions
        // are what rule out a second span nearby or a span reaching beyond the text.
        T[] spans = s.getSpans(start, start + text.length(), kind);
        assertEquals(text, 1, spans.length);
        assertEquals(text, s.subSequence(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])).toString());
        return spans[0];
    }

    @Test
    public void paragraphsHeadersEmphasisAndEntities() {
        // A single newline inside a paragraph becomes a space ("t next"). &amp; is decoded, but
        // inline HTML stays literal. The surrogate pair passes through whole, and a blank line
        // keeps a paragraph break.
        Spanned s = render("Para *em* **b** ***t***\nnext ~~s~~ ^sup &amp; <i>x</i> \uD83D\uDE00\n\n"
                + "# Head\n\n###### Six");
        assertEquals("Para em b t next s sup & <i>x</i> \uD83D\uDE00\n\nHead\n\nSix", s.toString());
        assertEquals(Typeface.ITALIC, span(s, "em", StyleSpan.class).getStyle());
        assertEquals(Typeface.BOLD, span(s, "b", StyleSpan.class).getStyle());
        assertEquals(Typeface.BOLD_ITALIC, span(s, "t", StyleSpan.class).getStyle());
        span(s, "s", StrikethroughSpan.class);
        span(s, "sup", SuperscriptSpan.class);
        // A level-1 header is scaled by 1.5 and a level-6 header by 1.0. The first header's span
        // also covers the paragraph break that follows it, which is why the text looked up is
        // "Head\n\n".
        assertEquals(1.5f, span(s, "Head\n\n", RelativeSizeSpan.class).getSizeChange(), 0);
        assertEquals(1.0f, span(s, "Six", RelativeSizeSpan.class).getSizeChange(), 0);
    }

    @Test
    public void listsAndQuoteDrawOuterMarginsFirst() {
        // List markers and "> " prefixes are removed from the text. Markers and stripes are drawn
        // by margin spans, so the string holds only the item and quote contents.
        Spanned s = render("1. one\n2. two\n\n- a\n\n> q\n>\n> - n1");
        assertEquals("one\ntwo\n\na\n\nq\n\nn1", s.toString());
        // Default sizes at density 1: list indent 8, marker column 6, quote indent 8, stripe 2.
        final List<String> drawn = new ArrayList<String>();
        // Layout.draw asks the canvas for its clip bounds to pick the lines to draw, so reporting
        // 500 by 500 makes every line visible. The two overrides record each marker drawn with
        // drawText and each stripe drawn with drawRect, along with its x position.
        Canvas canvas = new Canvas() {
            @Override
            public boolean getClipBounds(Rect bounds) {
                bounds.set(0, 0, 500, 500);
                return true;
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + "@" + (int) x);
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add("|@" + (int) left);
            }
        };
        new StaticLayout(s, new TextPaint(), 500, Layout.Alignment.ALIGN_NORMAL, 1, 0, false)
                .draw(canvas);
        // The ordered markers and the top-level bullet share x = 8. Each of the three quoted lines
        // (q, the empty line and n1) draws a stripe, and on the n1 line the stripe comes before
        // the nested bullet at 26, so the outer margin is drawn first.
        assertEquals(Arrays.asList("1.@8", "2.@8", "\u2022@8", "|@8", "|@8", "|@8", "\u2022@26"),
                drawn);
    }

    @Test
    public void codeBlockCodeSpanAndRule() {
        Spanned s = render("use `x` here\n\n    code\n    more\n\n---\n\nend");
        // Inline code is padded with a space on each side. The code block loses its four-space
        // indent and gets a one-space line before and after it, and the rule becomes a single "-".
        assertEquals("use   x   here\n\n \ncode\nmore\n \n\n-\n\nend", s.toString());
        assertEquals("monospace", span(s, " x ", TypefaceSpan.class).getFamily());
        span(s, " \ncode\nmore\n \n", CodeBlockSpan.class);
        span(s, "-\n\n", HorizontalLineSpan.class);
    }

    @Test
    public void linksAndAutolinks() {
        // Covers, in order: a titled link, a bare URL, a bare e-mail address, an angle-bracket
        // mailto link, a subreddit path followed by a comma, a link whose text contains a user
        // path, and a path glued to a word.
        Spanned s = render("[t](http://a \"T\") http://b.com me@c.com <mailto:d@e.f> see /r/x+y,"
                + " [in /u/z](http://c) a/r/b");
        assertEquals("t http://b.com me@c.com mailto:d@e.f see /r/x+y, in /u/z a/r/b", s.toString());
        // The trailing comma stays outside the autolink, while '+' stays inside it.
        assertEquals("/r/x+y", span(s, "/r/x+y", URLSpan.class).getURL());
        assertEquals(6, s.getSpans(0, s.length(), URLSpan.class).length);
        assertEquals("http://a", span(s, "t", URLSpan.class).getURL());
        assertEquals("http://b.com", span(s, "http://b.com", URLSpan.class).getURL());
        // A bare e-mail address keeps its text but links to a mailto: URL.
        assertEquals("mailto:me@c.com", span(s, "me@c.com", URLSpan.class).getURL());
        assertEquals("mailto:d@e.f", span(s, "mailto:d@e.f", URLSpan.class).getURL());
    }
}
