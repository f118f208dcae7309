/*
 * Winds-aloft result for one ICAO code. load() builds the WINDS server URL with an icao query
 * parameter and parses the reply through ServerXmlParser. handle picks the found flag from the
 * attributes passed to it, handleChildren turns each report element into a WindReport in document
 * order, and isValidType accepts only the type "winds". As a CacheStateListener it keeps two cache
 * facts: whether an expired copy is shown, and when the data was last loaded.
 */
package org.syrivan.weather;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.syrivan.mapindex.ElementHandler;
import org.syrivan.mapindex.QueryParam;
import org.syrivan.mapindex.ServerUrl;
import org.syrivan.mapindex.ServerXmlParser;
import org.syrivan.services.InternetCache;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Winds aloft of one station, read from the "winds" reply: a "found" root attribute and one
 * "report" element (time, text, comments attributes) per forecast.
 */
public class WindAloft extends ServerXmlParser implements Serializable, InternetCache.CacheStateListener {

    private String icao;
    /**
     * False until a found attribute is handled.
     */
    private boolean found = false;
    /**
     * Filled in reply order; getReports returns this list itself, not a copy.
     */
    private ArrayList<WindReport> reports = new ArrayList<WindReport>();
    private boolean fromHistory = false;
    private long timestamp = 0;

    public WindAloft(String icao) {
        this.icao = icao;
    }

    public WindAloft load() {
        parseUrl(new ServerUrl().getUrlWithParam(ServerUrl.UrlType.WINDS, new QueryParam("icao", icao)));
        // Returns this, so creation and loading can be chained.
        return this;
    }

    @Override
    public void handle(Node node, String name, String value) {
        // The parent handler runs first, so whatever it does with the attribute happens before
        // found is read.
        super.handle(node, name, value);
        if ("found".equalsIgnoreCase(name)) {
            found = parseBoolean(value, false);
        }
    }

    @Override
    protected void handleChildren(NodeList nodes) {
        forEachChild(nodes, new ElementHandler() {
            @Override
            public void handle(Node node, String name, String value) {
                // Elements with any other name are ignored, and names match regardless of case.
                if ("report".equalsIgnoreCase(name)) {
                    final WindReport report = new WindReport();
                    // The report is final so the inner handler can fill it; attributes absent from
                    // the element leave its fields null.
                    forEachAttribute(node, new ElementHandler() {
                        @Override
                        public void handle(Node node, String name, String value) {
                            if ("time".equalsIgnoreCase(name)) {
                                report.time = value;
                            } else if ("text".equalsIgnoreCase(name)) {
                                report.text = value;
                            } else if ("comments".equalsIgnoreCase(name)) {
                                report.comments = value;
                            }
                        }
                    });
                    // Added after all its attributes are read, even when none matched, so an empty
                    // report element yields a report with all fields null.
                    reports.add(report);
                }
            }
        });
    }

    @Override
    protected boolean isValidType(String type) {
        return "winds".equalsIgnoreCase(type);
    }

    public boolean isFound() {
        return found;
    }

    public List<WindReport> getReports() {
        return reports;
    }

    /**
     * True when an expired cached copy is shown because the download failed.
     */
    public boolean isFromHistory() {
        return fromHistory;
    }

    public long getTimestamp() {
        return timestamp;
    }

    // Implements CacheStateListener: as for WeatherRecord, the "refreshed" state marks an expired
    // copy, and the last loaded time is its timestamp.

    @Override
    public void setRefreshed(boolean refreshed) {
        fromHistory = refreshed;
    }

    @Override
    public void setLastLoaded(long lastLoaded) {
        // The load time from the cache becomes the timestamp shown with the reports.
        timestamp = lastLoaded;
    }

    @Override
    public void setForceDownload(boolean forceDownload) {
    }

    @Override
    public void setStale(boolean stale) {
    }

    @Override
    public void setFromCache(boolean fromCache) {
    }

    public static class WindReport implements Serializable {
        private String time;
        private String text;
        private String comments;

        public String getTime() {
            return time;
        }

        public String getText() {
            return text;
        }

        public String getComments() {
            return comments;
        }
    }
}
