/*
 * Joins the device's short date format and its 12- or 24-hour time format with one space, both
 * taken from the context's locale and user settings.
 */
package org.syrivan.tools;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Date display in the user's format
 *
 */
public class DateFormatter
{
    /**
     * Format a date and time with the device's date format and 12/24 hour setting.
     *
     * @param context The context
     * @param date The date
     * @return The formatted date and time
     */
    public static String formatDate(Context context, Date date)
    {
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }
}
