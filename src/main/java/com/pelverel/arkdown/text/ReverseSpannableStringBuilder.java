package com.pelverel.arkdown.text;

import android.text.SpannableStringBuilder;

/**
 * Returns its spans in reverse insertion order. ArkDown adds a container's spans after those of
 * its content, so reversed, outer leading margins come before inner ones (a quote's stripe before
 * a nested list's marker).
 */
public class ReverseSpannableStringBuilder extends SpannableStringBuilder {

    /**
     * The three-argument getSpans and Layout's paragraph spans both come through here.
     */
    @Override
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind,
                            boolean sortByInsertionOrder) {
        T[] spans = super.getSpans(queryStart, queryEnd, kind, true);
        for (int i = 0, j = spans.length - 1; i < j; i++, j--) {
            T span = spans[i];
            spans[i] = spans[j];
            spans[j] = span;
        }
        return spans;
    }
}
