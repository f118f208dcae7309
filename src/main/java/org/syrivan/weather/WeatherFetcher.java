/*
 * Downloads the latest METAR or TAF for a single station as XML over HTTP, handling a gzip content
 * encoding, and streams it through a SAX parser into a WeatherXmlHandler. All failures, checked
 * ones included, reach the caller unchanged through rethrow instead of being wrapped. The result
 * is null when the response held no matching report element.
 */
package org.syrivan.weather;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WeatherFetcher {

    public static Metar fetchMetar( String icao ) {
        URL url;
        try {
            // METAR requests look back 4 hours and TAF requests 24, each keeping only the most
            // recent report per station.
            url = new URL(String.format(
                    "https://aviationweather.gov/adds/dataserver_current/httpparam?dataSource=metars&requestType=retrieve&format=xml&hoursBeforeNow=4&mostRecentForEachStation=true&stationString=%s",
                    icao));
            // The cast holds because reportType 0 makes the handler return its Metar.
            return (Metar) parseResponse(url, icao, 0);
        } catch (Throwable throwable) {
            // rethrow never returns; it rethrows the original throwable unchanged. The throw
            // keyword only satisfies the compiler.
            throw rethrow(throwable);
        }
    }

    public static Taf fetchTaf( String icao ) {
        URL url;
        try {
            url = new URL(String.format(
                    "https://aviationweather.gov/adds/dataserver_current/httpparam?dataSource=tafs&requestType=retrieve&format=xml&hoursBeforeNow=24&mostRecentForEachStation=true&stationString=%s",
                    icao));
            return (Taf) parseResponse(url, icao, 1);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    static InputStream openStream( URL url ) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Only an exact "gzip" header wraps the stream; any other or absent encoding is read raw.
        if ("gzip".equals(connection.getContentEncoding())) {
            return new GZIPInputStream(connection.getInputStream());
        } else {
            return connection.getInputStream();
        }
    }

    // reportType: 0 = METAR, 1 = TAF
    public static WeatherRecord parseResponse( URL url, String icao, int reportType ) {
        try {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            WeatherXmlHandler saxhandler = new WeatherXmlHandler( icao, reportType );
            // try-with-resources closes the stream even when parsing throws.
            try (InputStream is = openStream( url )) {
                InputSource source = new InputSource(is);

                xr.setContentHandler(saxhandler);
                xr.parse(source);
            }

            return saxhandler.getResult();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so any
        // Throwable passes through without a checked declaration.
        throw (T) thrown;
    }

}
