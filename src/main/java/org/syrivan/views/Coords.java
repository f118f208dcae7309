/*
 * A compound input for one latitude or longitude in degrees, minutes and seconds, with a spinner
 * for the sign and a separate field for the fraction of a second. setType fills the spinner and
 * fixes the limit isValidDegrees checks. setCoordinate splits a decimal value into the fields, and
 * getCoordinate adds them back into one signed value. The child views are found once in initViews,
 * and the state overrides keep them inside this view's own bundle. Text that fails to parse is
 * logged to Crashlytics and read as zero.
 */
package org.syrivan.views;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import com.crashlytics.android.Crashlytics;
import org.syrivan.aviatool.donate.R;

public class Coords extends FrameLayout {

    public Coords(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public Coords(Context context) {

        super(context);
        initViews(context);
    }

    public void initViews(Context context) {

        // The layout is inflated without a parent and added as the single child, which the state
        // methods reach through getChildAt(0).
        addView(inflate(context, R.layout.view_coords, null));

        signSpinner = (Spinner) findViewById(R.id.cood_nsew);
        degreesView = (TextView) findViewById(R.id.cood_ddd);
        minutesView = (TextView) findViewById(R.id.cood_mm);
        secondsView = (TextView) findViewById(R.id.cood_ss);
        fractionView = (TextView) findViewById(R.id.cood_sssss);

        degreesView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Checked only when the degrees field loses focus; the entered value is kept and
                // the field is marked selected alongside the toast.
                if (!hasFocus) {
                    if (!isValidDegrees()) {
                        Toast.makeText(v.getContext(), R.string.editor_invalid_latitude, Toast.LENGTH_SHORT).show();
                        v.setSelected(true);
                    }
                }
            }
        });
    }

    /**
     * The latitude and longitude views of a screen hold children with the same ids, so each keeps
     * its children's state inside its own; else one would restore the other's values.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The frame's own state and the child tree's state go into one Bundle under the keys super
        // and children; onRestoreInstanceState casts to Bundle and reads the same keys.
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        SparseArray<Parcelable> children = new SparseArray<Parcelable>();
        getChildAt(0).saveHierarchyState(children);
        state.putSparseParcelableArray("children", children);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        getChildAt(0).restoreHierarchyState(bundle.<Parcelable>getSparseParcelableArray("children"));
    }

    public void setType(int type) {

        this.type = type;
        ArrayAdapter<CharSequence> adapter;

        // In either list, position 0 counts as positive and position 1 as negative in getSign. A
        // type other than 0 or 1 is still stored but leaves the spinner's adapter unchanged.
        switch (type) {
            case 0:
                adapter = ArrayAdapter.createFromResource(getContext(), R.array.list_north_south, android.R.layout.simple_spinner_item);

                break;
            case 1:
                adapter = ArrayAdapter.createFromResource(getContext(), R.array.list_east_west, android.R.layout.simple_spinner_item);
                break;

            default:
                return;
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        signSpinner.setAdapter(adapter);
    }

    private char getSign() {

        if (signSpinner.getSelectedItemPosition() == 1)
            return '-';
        else
            return '+';
    }

    private int getDegrees() {

        int degrees = 0;
        String sdeg = degreesView.getText().toString();

        try {
            // An empty field counts as 0; text that is not an integer is logged and also yields 0.
            if (sdeg.length() > 0)
                degrees = Integer.parseInt(sdeg);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        return degrees;
    }

    private int getMinutes() {
        int minutes = 0;
        String smin = minutesView.getText().toString();

        try {
            if (smin.length() > 0)
                minutes = Integer.parseInt(smin);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        return minutes;
    }

    private double getSeconds() {
        double seconds = 0;
        try {
            String str_sec = secondsView.getText().toString().trim();
            String str_frac = fractionView.getText().toString().trim();

            if (str_sec.length() == 0)
                str_sec = "0";

            if (str_frac.length() == 0)
                str_frac = "0";

            double sec = Integer.parseInt(str_sec);
            double frac = Integer.parseInt(str_frac);

            // The fraction's digit count sets its scale, so leading zeros matter: seconds 12 and
            // fraction 05 give 12 + 5/100 = 12.05. Any parse failure leaves the result 0, even if
            // the whole seconds parsed.
            double exp = Math.pow(10.0, str_frac.length());

            seconds = sec + frac / exp;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        return seconds;
    }

    private void setNegative() {
        signSpinner.setSelection(1);
    }

    private void setPositive() {
        signSpinner.setSelection(0);
    }

    /**
     * Any type other than 0, including the unset -1, uses the 180 limit; only the degrees field is
     * compared.
     */
    public boolean isValidDegrees() {

        // A latitude (type 0) goes up to 90 degrees, a longitude up to 180.
        return getDegrees() <= (type == 0 ? 90 : 180);
    }

    public void setCoordinate(double deg) {

        Locale oldLoc = Locale.getDefault();
        // The default locale is switched to US while converting and restored after the catch, so
        // it comes back even when parsing throws; commas are also replaced so the seconds always
        // split on a period.
        Locale.setDefault(Locale.US);

        try {
            // All fields are reset first so a shorter string leaves no stale minutes or seconds
            // behind.
            setPositive();
            degreesView.setText("0");
            minutesView.setText("0");
            secondsView.setText("0");
            fractionView.setText("0");

            // Location.convert gives D:M:S with a leading minus for negative input; 12.3456
            // becomes 12:20:44.16, filling degrees 12, minutes 20, seconds 44 and fraction 16.
            String strCoord = Location.convert(deg, Location.FORMAT_SECONDS).replace(',', '.');

            char sign = strCoord.charAt(0);

            if (sign == '-' || sign == '+') {

                if (sign == '-')
                    setNegative();

                strCoord = strCoord.substring(1);
            }

            String[] dms = strCoord.split(":");

            if (dms != null && dms.length > 0) {

                degreesView.setText(dms[0]);

                if (dms.length > 1) {

                    minutesView.setText(dms[1]);

                    if (dms.length > 2) {

                        String[] sec_frac = dms[2].split("\\.");

                        if (sec_frac != null && sec_frac.length > 0) {

                            secondsView.setText(sec_frac[0]);

                            if (sec_frac.length > 1) {
                                fractionView.setText(sec_frac[1]);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        Locale.setDefault(oldLoc);
    }

    public double getCoordinate() {

        double coord = 0;

        try {
            // Minutes count as sixtieths and seconds as 3600ths, so 12, 20 and 44.16 give back
            // 12.3456; the sign spinner then decides the sign.
            coord = getDegrees() + getMinutes() * (1d / 60d) + getSeconds() * (1d / 3600d);

            char sign = getSign();

            if (sign == '-')
                coord *= -1;

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        return coord;
    }

    Spinner signSpinner;
    TextView degreesView;
    TextView minutesView;
    TextView secondsView;
    TextView fractionView;
    /** As given to setType: 0 north/south, 1 east/west, -1 not set. */
    int type = -1;
}
