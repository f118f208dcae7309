/*
 * Subclass that only passes the context and orientation on to the support library's divider
 * decoration.
 */
package org.syrivan.adapter;

import android.content.Context;

/**
 * The theme's list divider between rows; orientation 1 is vertical.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
