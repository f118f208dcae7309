/*
 * Retrieves NOTAMs for an aerodrome from either of two web sources and wraps the outcome in a
 * NotamResult. fetchNotam tries the preferred source first and falls back to the other when the
 * first result is not valid. fetchFaa goes through FaaNotamRetriever and joins its entries;
 * fetchSia builds a form with the current UTC date and time, posts it through postForm and pulls
 * the NOTAM text out of the pre blocks of the returned HTML. The Context is used only to build
 * results and to read message strings. Network and parsing failures are rethrown unchecked rather
 * than turned into a result.
 */
package org.syrivan.notam;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.syrivan.aviatool.donate.R;
import org.syrivan.mapindex.QueryBuilder;

public class NotamFetcher {
    public Context context;
    
    public NotamFetcher(Context ctx)
    {
        context = ctx;
    }
    
    public String getResourceString(int id)
    {
        return context.getString(id);
    }
    
    public String extractPreText(String s)
    {
        String sResult = "";
        int iPos, iPosEnd;
        iPos = 0;
        // Each pass looks for the next "<pre>" from iPos; 5 and 6 are the lengths of "<pre>" and
        // "</pre>". An opening tag with no closing one is skipped because iPos has already moved
        // past it, so the loop still ends.
        while ((iPos = s.indexOf("<pre>", iPos)) >= 0)
        {
            iPos += 5;
            iPosEnd = s.indexOf("</pre>", iPos);
            if (iPosEnd >= 0)
            {
                // Font tags in either quote style are removed and each block is followed by a
                // newline; with no pre blocks the result is the empty string.
                sResult += s.substring(iPos, iPosEnd)
                                    .replace("</font>", "")
                                    .replace("<font class=\"NOTAM-CORPS\">", "")
                                    .replace("<font class='NOTAM-CORPS'>", "")
                                    .replace("<font class=\"NOTAM-ENT\">", "")
                                    .replace("<font class='NOTAM-ENT'>", "") + "\n";
                iPos = iPosEnd + 6;
            }
        }
        return sResult;
    }
    
    public NotamResult fetchFaa(String icao)
    {
        NotamResult result = new NotamResult(context, "FAA (International)", icao);
        
        FaaNotamRetriever notamRetriever = new FaaNotamRetriever(icao);
        notamRetriever.fetch();
        
        // Null means no 200 response was parsed, while an empty list means the page was parsed but
        // held no NOTAM.
        if(notamRetriever.getNotams() != null) {
            if(notamRetriever.getNotams().size() > 0) {
                // If there is valid NOTAMS:
                String str = "";
                for(int i = 0; i < notamRetriever.getNotams().size(); i++) {
                    // Each NOTAM is followed by a blank line.
                    str += notamRetriever.getNotams().get(i) + "\n\n";
                }
                result.setText(str);
            } else {
                // No NOTAMS.
                result.setMessage(getResourceString(R.string.notam_xml_empty));
                // setForceDownload(false) keeps the validity flag cleared, so toString returns the
                // message set just above.
                result.setForceDownload(false);
            }
        } else {
            // Error while fetching.
            result.setMessage(getResourceString(R.string.notam_xml_null));
            result.setForceDownload(false);
        }

        
        return result;
    }
    
    public NotamResult fetchSia(String icao, String language)
    {
        NotamResult result = new NotamResult(context, "SIA (France)", icao);
        URL url;
        Calendar cal;
        String date;
        String time;
        
        // Date and time are taken in UTC and formatted with Locale.US, so 7:05 becomes "07:05" in
        // ASCII digits.
        cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        // Calendar.MONTH is zero-based, hence the +1.
        date = String.format(Locale.US, "%04d/%02d/%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        QueryBuilder query;
        query = new QueryBuilder();

        query.add("bResultat", "true");
        query.add("bImpression", "");
        query.add("ModeAffichage", "COMPLET");
        query.add("AERO_Date_DATE", date);
        query.add("AERO_Date_HEURE", time);
        // toLanguageCode already yields upper case; this also normalizes any other value passed in
        // directly.
        query.add("AERO_Langue", language.toUpperCase());
        query.add("AERO_Duree", "12");
        query.add("AERO_CM_REGLE", "1");
        query.add("AERO_CM_GPS", "2");
        query.add("AERO_CM_INFO_COMP", "1");
        // Only the first of the twelve aerodrome slots is filled; the keys contain "%5B" and
        // "%5D", the percent-encoded square brackets.
        query.add("AERO_Tab_Aero%5B0%5D", icao);
        query.add("AERO_Tab_Aero%5B1%5D", "");
        query.add("AERO_Tab_Aero%5B2%5D", "");
        query.add("AERO_Tab_Aero%5B3%5D", "");
        query.add("AERO_Tab_Aero%5B4%5D", "");
        query.add("AERO_Tab_Aero%5B5%5D", "");
        query.add("AERO_Tab_Aero%5B6%5D", "");
        query.add("AERO_Tab_Aero%5B7%5D", "");
        query.add("AERO_Tab_Aero%5B8%5D", "");
        query.add("AERO_Tab_Aero%5B9%5D", "");
        query.add("AERO_Tab_Aero%5B10%5D", "");
        query.add("AERO_Tab_Aero%5B11%5D", "");
        try {
            url = new URL("http://notamweb.aviation-civile.gouv.fr/Script/IHM/Bul_Aerodrome.php");
            String response = postForm(url, query.toString());
            // A null response leaves the result invalid with its default empty message.
            if (response != null)
                result.setText(extractPreText(response));
        } catch (Throwable e) {
            throw rethrow(e);
        }
        
        return result;
    }
    
    public String toLanguageCode(String lang)
    {
        // Case-insensitive "fr" or "fr-FR" selects French; null and every other value give "EN".
        if ((lang != null) && (lang.equalsIgnoreCase("fr") || lang.equalsIgnoreCase("fr-FR")))
            return "FR";
        else
            return "EN";
    }
    
    public NotamResult fetchNotam(String icao, String pref, String language)
    {
        NotamResult result;
        
        // Any preference other than "SIA", case ignored, puts FAA first.
        if (pref.equalsIgnoreCase("SIA"))
        {            
            result = fetchSia(icao, toLanguageCode(language));
            // The fallback result replaces the first one even when it is invalid too; an exception
            // from the first source propagates and the fallback is not tried.
            if ((result == null) || (!result.isValid()))
                result = fetchFaa(icao); // Fallback
        } else {
            result = fetchFaa(icao);
            if ((result == null) || (!result.isValid()))
                result = fetchSia(icao, toLanguageCode(language)); 
        }
        return result;
    }
    
    public static String postForm(URL url, String param) throws ProtocolException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the byte count of param in the platform default charset.
            connection.setRequestProperty("Content-Length", "" + Integer.toString(param.getBytes().length));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false); 
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            // writeBytes writes only the low byte of each char, so param must be plain ASCII for
            // the body to match the declared length.
            output.writeBytes(param);
            output.flush();
            output.close();
            connection.connect();
            // No response code is checked here; HttpURLConnection's getInputStream throws for
            // error statuses, and that exception is passed on by rethrow.
            InputStream input = connection.getInputStream(); 
            StringBuffer resp = new StringBuffer(); 
            byte[] b = new byte[4096]; 
            int ch;
            while ((ch = input.read(b)) > 0) 
                resp.append(new String(b, 0, ch)); 
            input.close();
            return resp.toString(); 
        } catch (Throwable e) {
            // Any failure, including checked I/O exceptions beyond the declared ProtocolException,
            // leaves this method as the same object.
            throw rethrow(e);
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast throws the same object, and inferring T as RuntimeException at the call
        // sites avoids a throws clause.
        throw (T) thrown;
    }
}
