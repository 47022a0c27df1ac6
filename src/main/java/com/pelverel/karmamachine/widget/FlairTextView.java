/*
 * Builds the displayed title as a spannable: the title text, optionally styled, followed by a
 * flair tag and an NSFW tag. Each tag is padded with no-break spaces and has breakable characters
 * swapped for non-breaking ones, so it wraps as one unit. Each text setter rebuilds the text at
 * once, while setTypeface posts the rebuild. setOffset only stores the fade fraction, which the
 * tag spans read the next time they draw. The flair background is chosen from a resource array by
 * seeding a Random with the hash of the lowercased flair text, so equal flair text always gets the
 * same color.
 */
package com.pelverel.karmamachine.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelverel.karmamachine.R;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Random;

public class FlairTextView extends TextView {

  /**
   * A normal space, so a line may break between the title and a tag but not inside one.
   */
  private static final char DIVIDER_CHAR = ' ';

  private static final Map<Character, Character> NONBREAKING_CONVERSION_MAP =
    new ImmutableMap.Builder<Character, Character>()
      .put('/', '\u2044') // fraction slash
      .put(' ', '\u00A0') // no-break spaces
      .put('-', '\u2011') // no-break hyphen
      .build();

  /**
   * Reseeded before every pick, so its output depends only on the flair text.
   */
  private final Random mRandom = new Random();
  private String mTitleText = "";
  private String mFlairText = null;
  private boolean mNsfw = false;
  private int mStyle = Typeface.NORMAL;
  /**
   * 0 draws the tags fully opaque and 1 makes them transparent.
   */
  private float mOffset = 0.0f; // fraction of transparency

  private final int FLAIR_FG_COLOR;
  private final int[] FLAIR_BG_COLORS;
  private final String NSFW_STRING;
  private final int NSFW_FG_COLOR;
  private final int NSFW_BG_COLOR;

  public FlairTextView(Context context) {
    this(context, null);
  }

  public FlairTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FlairTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    FLAIR_FG_COLOR = getResources().getColor(R.color.flair_fg_color);
    FLAIR_BG_COLORS = getResources().getIntArray(R.array.flair_bg_colors);

    NSFW_STRING = getResources().getString(R.string.info_nsfw);
    NSFW_FG_COLOR = getResources().getColor(R.color.nsfw_fg);
    NSFW_BG_COLOR = getResources().getColor(R.color.nsfw_bg);
  }

  public void setTitleText(CharSequence titleText) {
    mTitleText = titleText.toString();
    updateTextInternal();
  }

  public void setFlairText(CharSequence flairText) {
    mFlairText = flairText != null ? flairText.toString() : null;
    updateTextInternal();
  }

  public void setNsfw(boolean nsfw) {
    mNsfw = nsfw;
    updateTextInternal();
  }

  public void setOffset(float offset) {
    mOffset = offset;
  }

  @Override
  public void setTypeface(Typeface tf, int style) {
    // Only the typeface goes to super; the style is kept in mStyle and applied as a StyleSpan over
    // the title text alone, leaving the tags unstyled.
    super.setTypeface(tf);
    mStyle = style;

    // Rebuild the spanned text later so the new style is applied
    post(new Runnable() {
      @Override
      public void run() {
        updateTextInternal();
      }
    });
  }

  private void updateTextInternal() {
    int start, end;
    SpannableStringBuilder titleSpan = new SpannableStringBuilder();

    start = titleSpan.length();
    titleSpan.append(mTitleText);
    end = titleSpan.length();

    // NORMAL is 0, so any bold or italic style adds a span.
    if (mStyle > Typeface.NORMAL) {
      titleSpan.setSpan(new StyleSpan(mStyle), start, end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Null or empty flair text adds no divider and no tag.
    if (mFlairText != null && !mFlairText.equals("")) {
      titleSpan.append(DIVIDER_CHAR);

      start = titleSpan.length();
      // The no-break spaces on both sides pad the tag's background color past its text.
      titleSpan.append('\u00A0')
        .append(getNonBreakingText(mFlairText))
        .append('\u00A0');
      end = titleSpan.length();

      titleSpan.setSpan(
        new FlairSpan(getRandomColor(mFlairText)),
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      );
    }

    if (mNsfw) {
      titleSpan.append(DIVIDER_CHAR);

      start = titleSpan.length();
      titleSpan.append('\u00A0')
        .append(getNonBreakingText(NSFW_STRING))
        .append('\u00A0');
      end = titleSpan.length();

      titleSpan.setSpan(new NsfwSpan(), start, end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // The NSFW tag is drawn at 80% of the title size.
      titleSpan.setSpan(new RelativeSizeSpan(0.8f), start, end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      start = titleSpan.length();
      titleSpan.append('I');
      end = titleSpan.length();

      // This character is invisible
      titleSpan.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), start, end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    setText(titleSpan);
  }

  private int getRandomColor(String string) {
    // Lowercasing gives flair text that differs only in case the same color.
    mRandom.setSeed(string.toLowerCase().hashCode());
    return FLAIR_BG_COLORS[mRandom.nextInt(FLAIR_BG_COLORS.length)];
  }

  /**
   * Each mapped character is replaced throughout the text, so the result can only break at the
   * divider spaces around it.
   */
  private static String getNonBreakingText(String text) {
    for (Map.Entry<Character, Character> entry : NONBREAKING_CONVERSION_MAP
      .entrySet()) {
      text = text.replace(entry.getKey(), entry.getValue());
    }

    return text;
  }

  /**
   * Draws a tag in a condensed typeface, with the foreground and background alphas scaled by 1 -
   * mOffset. For example, an alpha of 255 at offset 0.25 becomes 191, and the RGB bits are kept.
   */
  private class TagSpan extends TypefaceSpan {

    private int mFgColor;
    private int mBgColor;

    public TagSpan(int fgColor, int bgColor) {
      super("sans-serif-condensed");
      mFgColor = fgColor;
      mBgColor = bgColor;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
      super.updateDrawState(ds);

      final float visibility = 1.0f - mOffset; // fraction of visibility

      final int fgAlpha = (mFgColor & 0xff000000) >>> 24;
      final int fgScaledAlpha = (int) (fgAlpha * visibility);
      final int fgColor = fgScaledAlpha << 24 | (mFgColor & 0xffffff);

      final int bgAlpha = (mBgColor & 0xff000000) >>> 24;
      final int bgScaledAlpha = (int) (bgAlpha * visibility);
      final int bgColor = bgScaledAlpha << 24 | (mBgColor & 0xffffff);

      ds.setColor(fgColor);
      // Setting bgColor on the paint fills the background behind the tag's characters.
      ds.bgColor = bgColor;
    }
  }

  private class FlairSpan extends TagSpan {

    public FlairSpan(int bgColor) {
      super(FLAIR_FG_COLOR, bgColor);
    }
  }

  /**
   * Uses the fixed NSFW colors and also draws the text in fake bold.
   */
  private class NsfwSpan extends TagSpan {

    public NsfwSpan() {
      super(NSFW_FG_COLOR, NSFW_BG_COLOR);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
      super.updateDrawState(ds);
      ds.setFakeBoldText(true);
    }
  }
}
