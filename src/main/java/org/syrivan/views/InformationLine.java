package org.syrivan.views;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.syrivan.aviatool.donate.R;

/**
 * A title and value row inflated from view_information_line_v2; extra values stack in the value
 * layout below it.
 */
public class InformationLine extends FrameLayout {
    /** Layout receiving the value views of this component. **/
    private final LinearLayout valueLayout;
    /**
     * Element displaying the title of this element.
     */
    private final TextView titleView;
    /**
     * Element displaying the value of this element.
     */
    private final TextView valueView;
    /**
     * Layout containing the whole data.
     */
    private final LinearLayout valueLayoutMain;
    /**
     * Layout containing the title.
     */
    private final LinearLayout titleLayout;

    /**
     * Constructor.
     *
     * @param ctx The context
     */
    public InformationLine(final Context ctx) {
        super(ctx);
        // The layout is inflated without a root and added as the only child, so the lookups below
        // search it. An id the layout lacks leaves that field null.
        addView(inflate(ctx, R.layout.view_information_line_v2, null));
        valueLayoutMain = (LinearLayout) findViewById(R.id.info_layout_main);
        titleLayout = (LinearLayout) findViewById(R.id.info_layout_title);
        valueLayout = (LinearLayout) findViewById(R.id.info_layout_value);

        titleView = (TextView) findViewById(R.id.info_line_title);
        valueView = (TextView) findViewById(R.id.info_line_value);
    }

    /**
     * Set the color of the title.
     *
     * @param titleColor The color to set
     */
    public void setTitleColor(final int titleColor) {
        titleView.setTextColor(titleColor);
    }

    /**
     * Set the color of the value.
     *
     * @param valueColor The color to set
     */
    public void setValueColor(final int valueColor) {
        valueView.setTextColor(valueColor);
    }

    /**
     * Set the title.
     *
     * @param title The title to set
     */
    public void setTitle(final String title) {
        titleView.setText(title);
    }

    /**
     * Set the value.
     *
     * @param value The value to set
     */
    public void setValue(final String value) {
        // Sets the single built-in value text, separate from the views added through addValue.
        valueView.setText(value);
    }

    /**
     * Toggle the value display.
     *
     * @param visible Show or hide
     */
    public void setValueVisible(final boolean visible) {
        // GONE also frees the space; the state is only written when it changes.
        if (visible) {
            if (valueView.getVisibility() == View.GONE) {
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (valueView.getVisibility() != View.GONE) {
                valueView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return the <code>LinearLayout</code> containing the values.
     *
     * @return The value layout
     */
    public LinearLayout getLayoutValue() {
        return valueLayout;
    }

    /**
     * Add the specified <code>View</code> to the data container.
     *
     * @param view The view to add
     */
    public void addValueView(final View view) {
        // Appended after the existing value views, with full width and wrapped height.
        valueLayout.addView(view, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    /**
     * Add a TextView displaying the value.
     *
     * @param value The text to set
     */
    private TextView addTextValue(final String value) {
        // A new view is made per call, so values accumulate; nothing in this class removes them.
        TextView mTv = (TextView) View.inflate(getContext(), R.layout.view_information_value, null);
        mTv.setText(value);
        valueLayout.addView(mTv, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        return mTv;
    }

    /**
     * Add a TextView displaying the value.
     *
     * @param value The text to set
     */
    private TextView addSpannedValue(final Spanned value) {
        TextView mTv = (TextView) View.inflate(getContext(), R.layout.view_information_value, null);
        mTv.setText(value);
        valueLayout.addView(mTv, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        return mTv;
    }

    /**
     * Add a TextView displaying the value.
     *
     * @param value The text to set
     */
    public TextView addValue(final String value) {
        return addTextValue(value);
    }

    /**
     * Add HTML data.
     *
     * @param htmlValue The HTML value to add
     */
    public void addHtmlValue(final String htmlValue) {
        // The string is parsed as HTML, so its markup becomes formatting.
        addSpannedValue(Html.fromHtml(htmlValue));
    }
}
