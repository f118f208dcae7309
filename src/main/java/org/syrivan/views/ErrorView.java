/*
 * Builds a standalone error message by inflating a TextView layout with no parent and setting the
 * given text on it.
 */
package org.syrivan.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.syrivan.aviatool.donate.R;

public class ErrorView {
    public static TextView createErrorView(Context ctx, String errorText) {
        TextView mV = (TextView) View.inflate(ctx, R.layout.view_error, null);
        mV.setText(errorText);
        return mV;
    }
}
