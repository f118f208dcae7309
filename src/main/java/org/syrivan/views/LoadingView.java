/*
 * A FrameLayout whose only content is the inflated view_loading layout; both constructors add it,
 * so the view is ready whether created in code or from XML.
 */
package org.syrivan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.syrivan.aviatool.donate.R;

public class LoadingView extends FrameLayout {

    public LoadingView(Context context) {

        super(context);

        addLoadingView(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        addLoadingView(context);
    }

    private void addLoadingView(Context context) {
        addView(inflate(context, R.layout.view_loading, null));
    }

}
