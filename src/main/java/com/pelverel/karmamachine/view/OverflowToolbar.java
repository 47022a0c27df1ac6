/*
 * Toolbar that tints every menu item icon and the overflow icon with one stored colour, using
 * SRC_IN colour filters on mutated drawables. setActionItemsColor stores the colour and tints at
 * once. inflateMenu tints again after the superclass has added items, because new items arrive
 * untinted. Until a colour is set, nothing is tinted.
 */
package com.pelverel.karmamachine.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;

/**
 * A Toolbar whose action icons and overflow icon can be tinted with one colour. The colour is
 * applied again after every menu inflation.
 */
public class OverflowToolbar extends Toolbar {
    /**
     * Boxed so that null can mean no colour has been set yet; applyActionItemsColor returns early
     * while it is null.
     */
    private Integer mActionItemsColor;

    public OverflowToolbar(Context context) {
        super(context);
    }

    public OverflowToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverflowToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActionItemsColor(int color) {
        mActionItemsColor = color;
        applyActionItemsColor();
    }

    @Override
    public void inflateMenu(int resId) {
        super.inflateMenu(resId);
        applyActionItemsColor();
    }

    private void applyActionItemsColor() {
        if (mActionItemsColor == null) {
            return;
        }
        final Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            final Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                menu.getItem(i).setIcon(tint(icon));
            }
        }
        final Drawable overflowIcon = getOverflowIcon();
        if (overflowIcon != null) {
            setOverflowIcon(tint(overflowIcon));
        }
    }

    private Drawable tint(Drawable drawable) {
        // mutate gives this drawable its own state, so the filter does not spread to other
        // drawables that share constant state with it.
        final Drawable tinted = drawable.mutate();
        tinted.setColorFilter(mActionItemsColor, PorterDuff.Mode.SRC_IN);
        return tinted;
    }
}
