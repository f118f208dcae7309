/*
 * Opens the system dialer with the number filled in through ACTION_DIAL, which does not place the
 * call itself.
 */
package org.syrivan.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * A class to handle phone dialing
 *
 */
public class PhoneDialer
{

    public static void dialNumber(Context context, String phone)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        context.startActivity(intent);		
    }
}
