/*
 * An AutoCompleteTextView that notifies one optional listener each time a filtering pass
 * completes, which is when the suggestion drop-down's contents can change. The listener is called
 * from onFilterComplete, so it fires once per completed filter.
 */
package com.pelverel.karmamachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class FilterAutoCompleteTextView extends AutoCompleteTextView {
    private OnDropDownChangedListener mDropDownChangedListener;

    public interface OnDropDownChangedListener {
        void onDropDownChanged();
    }

    public FilterAutoCompleteTextView(Context context) {
        super(context);
    }

    public FilterAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFilterComplete(int count) {
        // The superclass handles the finished filter first, so the listener runs after that
        // handling.
        super.onFilterComplete(count);

        if (mDropDownChangedListener != null) {
            mDropDownChangedListener.onDropDownChanged();
        }
    }

    /**
     * Only one listener is kept; passing null stops the notifications.
     */
    public void setOnDropDownChangedListener(OnDropDownChangedListener listener) {
        mDropDownChangedListener = listener;
    }
}
