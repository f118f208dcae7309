/*
 * Looks up the drawable the context's theme assigns to one attribute, recycling the TypedArray
 * once the value has been read.
 */
package org.syrivan.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public class ThemeDrawables {

    public static Drawable resolveThemeDrawable(Context context, int attr) {

        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        Drawable d = a.getDrawable(0 /* index */);
        a.recycle();
        return d;
    }
}
