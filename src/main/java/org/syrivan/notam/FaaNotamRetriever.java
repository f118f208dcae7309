/*
 * Fetches raw ICAO-format NOTAMs for one location from the FAA PilotWeb service and keeps each one
 * as a string. fetch posts a form request, reads the whole body only on HTTP 200, parses it with
 * Jsoup and takes the text of every pre element as one entry. getNotams is meant to be read after
 * fetch: the list stays null until a 200 response with a body is parsed, so null marks failure
 * while an empty list means the page held no pre element. Exceptions from the request are rethrown
 * unchecked.
 */
package org.syrivan.notam;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FaaNotamRetriever {

    public final static String TAG = "FaaNotamRetriever";
    private String icao;
    private List<String> notams;

    public FaaNotamRetriever(String icao) {
        this.icao = icao;
        this.notams = null; // Null in case of error.
    }

    public List<String> getNotams() {
        return notams;
    }

    public void fetch() {

        Log.d(TAG, "NotamFAA.get(" + icao + ")");

        try {
            // The identifier is URL-decoded and placed in retrieveLocId; every other field is a
            // fixed value already percent-encoded.
            final String POST_PARAMS = "formatType=ICAO&retrieveLocId=" + URLDecoder.decode(icao, "UTF-8") + "&reportType=RAW&openItems=icaosHeader%2Cicaos%3AicaoHead%2Cicao%3ArightNavSec0%2CrightNavSecBorder0%3A&actionType=notamRetrievalByICAOs&submit=View+NOTAMs";
            URL obj = new URL("https://pilotweb.nas.faa.gov/PilotWeb/notamRetrievalByICAOAction.do?method=displayByICAOs");
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            // Definir la requête POST
            con.setRequestMethod("POST");

            //add reuqest header
            con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.addRequestProperty("Referer", "https://pilotweb.nas.faa.gov/PilotWeb/");

            // Send post request
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(true);

            // The form body is written before getResponseCode, which sends the request and waits
            // for the reply.
            OutputStream wr = con.getOutputStream();
            wr.write(POST_PARAMS.getBytes());
            wr.flush();
            wr.close();

            // Connexion
            con.connect();

            // Recevoir la réponse, ne réagir que si le code 200 est reçu.
            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                // échanger le flux d'entrée dans un StringBuffer
                InputStream in = con.getInputStream();
                if (in != null) {
                    StringBuffer buffer = new StringBuffer();

                    int numRead;
                    int bufferSize = 8192;
                    byte[] b = new byte[bufferSize];

                    // read returns -1 at the end of the stream, which ends the loop; each chunk is
                    // decoded with the platform default charset.
                    while ((numRead = in.read(b, 0, bufferSize)) > 0) {
                        buffer.append(new String(b, 0, numRead));
                    }
                    in.close();
                    // Ok on a le corps complet de la réponse dans buffer, parsing.
                    Log.d(TAG, "NotamFAA parsing body");

                    Document doc = Jsoup.parse(buffer.toString());
                    // Each pre element becomes one list entry; text() drops any markup inside it.
                    Elements pres = doc.select("pre");
                    notams = new ArrayList<>();

                    for (Element pre : pres) {
                        notams.add(pre.text());
                    }
                } else {
                    Log.e(TAG, "NotamFAA no input stream !");

                }

            } else {
                Log.e(TAG, "NotamFAA invalid response code : " + con.getResponseCode());
            }
            Log.d(TAG, "NotamFAA done !");
        } catch (Throwable e) {
            // rethrow itself throws, so this outer throw never completes; it only lets the
            // compiler see that the method ends here.
            throw rethrow(e);
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at run time, so the same object is thrown; at the call
        // site T is inferred as RuntimeException, which lets checked exceptions pass without a
        // throws clause.
        throw (T) thrown;
    }
}
