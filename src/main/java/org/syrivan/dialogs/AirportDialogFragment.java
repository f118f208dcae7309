package org.syrivan.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;

/**
 * Dialog showing the phone numbers of an airport
 */
public class AirportDialogFragment
        extends DialogFragment
{
    public static final String TAG = "AirportDialogFragment";

    /**
     * Build the dialog with one button per phone number
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // 1. prepare dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        // 2. inflate layout
        LinearLayout layout = (LinearLayout)
        getActivity().getLayoutInflater().inflate(
                R.layout.dialog_phones, null );

        // 3. add all buttons
        Bundle bundle = getArguments();
        // The ICAO comes from the arguments set in newInstance, so the dialog must be created
        // through it.
        Airport airport = AviationTools.getInstance( getContext() )
                .getDatabase().findByIcao(
                        bundle.getString( AirportDialogFragment.ICAO_ARGUMENT ) );
        // Each number is added only if non-empty. The buttons keep ATIS, tower, ground, approach
        // order, and missing numbers are skipped.
        addPhoneButton( layout, airport.getAtisPhone(), R.string.atis );
        addPhoneButton( layout, airport.getTowerPhone(), R.string.tower );
        addPhoneButton( layout, airport.getGroundPhone(), R.string.ground );
        addPhoneButton( layout, airport.getApproachPhone(), R.string.approach );

        // 4. build the dialog and return
        builder.setView( layout )
               .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
                  {
                      // Cancel only closes the dialog.
                      @Override
                      public void onClick(DialogInterface dialog, int id ) {
                      }
                  }
               );
        return builder.create();
    }

    /**
     * Add a phone button
     *
     * @param layout the layout where to add the button
     * @param phone the phone number to add
     * @param resId the resource for ATIS, TOWER...
     *
     * @return the created button
     */
    public static Button addPhoneButton(ViewGroup layout, final String phone, final int resId)
    {
        // 1 check parent layout and phone number
        if ( layout == null ) return null;
        // Returns null without adding anything when the layout is missing or the number is null or
        // empty.
        if ( TextUtils.isEmpty( phone ) ) return null;

        // 2. inflate the view
        final Context context = layout.getContext();
        Button button = (Button) Button.inflate( context, R.layout.view_phone, null );

        // 3. set text
        button.setText( String.format(
                Locale.getDefault(), "%s (%s)", phone, context.getString( resId ) ) );
        // The context must be an Activity because startActivityForResult is called on it.
        // ACTION_DIAL only fills in the number, so no call is placed until the user confirms.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the dialer
                ((Activity)context).startActivityForResult(
                        new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone) ), 1 );
            }
        });

        // 4. add to layout
        layout.addView( button );
        return button;
    }


    /**
     * Create an airport dialog fragment for the given ICAO
     *
     * @param icao the ICAO of the airport
     * @return a new dialog fragment
     */
    public static AirportDialogFragment newInstance( String icao )
    {
        // 1. create arguments
        AirportDialogFragment fragment = new AirportDialogFragment();
        Bundle arguments = new Bundle();
        // The ICAO is stored as an argument rather than a field, so it survives the fragment being
        // recreated.
        arguments.putString( AirportDialogFragment.ICAO_ARGUMENT, icao );

        // 2. fill arguments and return
        fragment.setArguments( arguments );
        return fragment;
    }

    private final static String ICAO_ARGUMENT = "ICAO";
}
