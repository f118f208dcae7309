/*
 * Shows a message in an AlertDialog whose only button, OK, has no listener and so just dismisses
 * it. The resource variant resolves the string and delegates to the text variant.
 */
package org.syrivan.tools;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Simple message dialogs
 *
 */
public class DialogUtils
{
    /**
     * Show a message with an OK button.
     *
     * @param context The context (an activity)
     * @param messageRes The message string resource
     */
    public static void showMessage(Context context, int messageRes)
    {
        showMessage(context, context.getString(messageRes));
    }

    /**
     * Show a message with an OK button.
     *
     * @param context The context (an activity)
     * @param message The message
     */
    public static void showMessage(Context context, String message)
    {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
