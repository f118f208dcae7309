/*
 * Stub server: a replacement, for tests and local runs, of the web services the app calls, which
 * are not reachable here. It is not the real services. It answers for www.airfield-data.example
 * (sync, maps, editor, dbver, delete and the chart PDFs), www.wind-service.example (winds aloft),
 * aviationweather.gov (METAR/TAF), pilotweb.nas.faa.gov (FAA NOTAMs) and
 * notamweb.aviation-civile.gouv.fr (SIA NOTAMs) on the loopback address, ports 80 (http) and
 * 443 (https), from the data files beside it; every answer is made from the request and the clock.
 * Run from the repository root:  java -Djdk.net.hosts.file=stubs/server/hosts stubs/server/StubServer.java
 * Clients reach it with -Djdk.net.hosts.file=stubs/server/hosts and trust its certificate (made by
 * keytool on the first start) with -Djavax.net.ssl.trustStore=target/stub-server/truststore.jks.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    static final String DATA = "stubs/server/", KEYS = "target/stub-server/", PASS = "changeit";
    static final String[] HOSTS = {"www.airfield-data.example", "www.wind-service.example",
            "aviationweather.gov", "pilotweb.nas.faa.gov", "notamweb.aviation-civile.gouv.fr"};
    /** Callers whose database is older than this get "Database too old!". */
    static final int MIN_SYNC_VERSION = 112;
    static final Pattern WIND = Pattern.compile("(\\d{3})(\\d{2,3})(G(\\d{2,3}))?KT");
    static final Pattern CLOUD = Pattern.compile("(FEW|SCT|BKN|OVC|VV)(\\d{3})(CB|TCU)?");
    static final Pattern DAYS = Pattern.compile("\\{d([+-]\\d+)\\}");
    /** Set once started: a system property, so one JVM starts it once even across class loaders (Robolectric). */
    static final String STARTED = "stubs.server.started";

    String[] fields;                                              // airports.txt header
    final Map<String, Map<String, String>> airports = new TreeMap<String, Map<String, String>>();
    int dbVersion;                                                // newest row version
    final List<String[]> charts = new ArrayList<String[]>();
    final Map<String, String[]> stations = new HashMap<String, String[]>();
    final List<String[]> notams = new ArrayList<String[]>();     // location, number, text

    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) return;
        try {
            StubServer stub = new StubServer();
            stub.load();
            makeKeys();
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", stub);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
            System.setProperty(STARTED, String.valueOf(stub.dbVersion));
        } catch (Exception e) {
            throw new IllegalStateException("Stub server failed to start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server on ports 80 and 443, database version " + System.getProperty(STARTED));
        Thread.currentThread().join();
    }

    // ---- data files

    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(DATA + name), StandardCharsets.UTF_8))
            if (!line.startsWith("#")) result.add(line);
        return result;
    }

    void load() throws IOException {
        List<String> rows = lines("airports.txt");
        fields = rows.get(0).split("\\|");
        for (String row : rows.subList(1, rows.size())) {
            if (row.trim().isEmpty()) continue;
            String[] values = row.split("\\|", -1);
            Map<String, String> airport = new HashMap<String, String>();
            for (int i = 0; i < fields.length; i++) airport.put(fields[i], values[i]);
            airports.put(airport.get("icao"), airport);
            dbVersion = Math.max(dbVersion, Integer.parseInt(airport.get("version")));
        }
        for (String row : lines("charts.txt"))
            if (!row.trim().isEmpty()) charts.add(row.split("\\|"));
        for (String row : lines("stations.txt"))
            if (!row.trim().isEmpty()) stations.put(row.substring(0, 4), row.split("\\|", -1));
        String block = "";
        for (String line : lines("notams.txt")) {
            if (!line.trim().isEmpty()) block += line + "\n";
            else if (!block.isEmpty()) { addNotam(block); block = ""; }
        }
        if (!block.isEmpty()) addNotam(block);
    }

    void addNotam(String block) {
        String[] head = block.substring(0, block.indexOf('\n')).split(" ");
        notams.add(new String[]{head[0], head[1], block.substring(block.indexOf('\n') + 1).trim()});
    }

    // ---- certificate

    static void makeKeys() throws IOException, InterruptedException {
        if (new File(KEYS + "server.jks").exists() && new File(KEYS + "truststore.jks").exists()) return;
        new File(KEYS).mkdirs();
        for (String name : new String[]{"server.jks", "server.cer", "truststore.jks"})
            new File(KEYS + name).delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String host : HOSTS) san.append(",dns:").append(host);
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stub-server", "-ext", san.toString(), "-storetype", "JKS",
                "-keystore", KEYS + "server.jks", "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", KEYS + "server.jks", "-storepass", PASS,
                "-file", KEYS + "server.cer");
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", KEYS + "server.cer",
                "-storetype", "JKS", "-keystore", KEYS + "truststore.jks", "-storepass", PASS);
    }

    static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("failed: " + String.join(" ", command));
    }

    static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYS + "server.jks")) {
            store.load(in, PASS.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---- requests

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), type = "text/xml; charset=UTF-8", reply;
        byte[] body = null;
        int status = 200;
        try {
            Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
            q.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/xml/sync.php")) reply = sync(q);
            else if (path.equals("/xml/dbver.php")) reply = "<dbver" + attr("success", true) + attr("type", "dbver")
                    + attr("version", dbVersion) + attr("message", "Database version " + dbVersion) + "/>";
            else if (path.equals("/xml/maps.php")) reply = maps(q, host);
            else if (path.equals("/xml/editor.php")) reply = editor(q);
            else if (path.equals("/xml/delete.php")) reply = delete(q);
            else if (path.equals("/app/v2.0/winds.php")) reply = winds(q, now);
            else if (path.equals("/adds/dataserver_current/httpparam")) reply = weather(q, now);
            else {
                type = "text/html; charset=UTF-8";
                if (path.equals("/PilotWeb/notamRetrievalByICAOAction.do")) reply = faa(q, now);
                else if (path.equals("/Script/IHM/Bul_Aerodrome.php")) reply = sia(q, now);
                else if (path.startsWith("/charts/") && (body = chart(path)) != null) {
                    reply = null;
                    type = "application/pdf";
                } else {
                    status = 404;
                    reply = "<html><body>Not found: " + esc(path) + "</body></html>";
                }
            }
            if (reply != null && type.startsWith("text/xml"))
                reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + reply;
        } catch (RuntimeException e) {
            status = 500;
            type = "text/plain; charset=UTF-8";
            reply = "Stub server error: " + e;
        }
        if (body == null) body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Decodes a query string or a form body; "AERO_Tab_Aero%5B0%5D" becomes "AERO_Tab_Aero[0]". */
    static Map<String, String> form(String text) {
        Map<String, String> result = new HashMap<String, String>();
        if (text == null || text.isEmpty()) return result;
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    static String esc(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    static String attr(String name, Object value) {
        return " " + name + "=\"" + esc(value) + "\"";
    }

    static String el(String name, Object value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String icao(Map<String, String> q, String key) {
        String value = q.get(key);
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    // ---- www.airfield-data.example

    String sync(Map<String, String> q) {
        int from = toInt(q.get("databaseVersion"), -1);
        if (from < MIN_SYNC_VERSION)
            return "<sync" + attr("success", false) + attr("type", "sync") + attr("message", "Database too old!")
                    + attr("total", dbVersion) + attr("version", 0) + "/>";
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (Map<String, String> airport : airports.values()) {
            if (toInt(airport.get("version"), 0) <= from) continue;
            count++;
            list.append("<airport>");
            for (String field : fields)
                if (airport.get(field) != null && !airport.get(field).isEmpty()) list.append(el(field, airport.get(field)));
            list.append("</airport>\n");
        }
        return "<sync" + attr("success", true) + attr("type", "sync") + attr("total", dbVersion) + attr("version", count)
                + attr("message", count + " airport(s) changed since version " + from) + ">\n" + list + "</sync>";
    }

    String maps(Map<String, String> q, String host) {
        String codes = icao(q, "icao");
        if (codes.isEmpty())
            return "<maps" + attr("success", false) + attr("type", "maps") + attr("message", "Missing icao") + "/>";
        List<String> wanted = Arrays.asList(codes.split("\\s*,\\s*"));
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (int i = 0; i < charts.size(); i++) {
            String[] c = charts.get(i);
            if (!wanted.contains(c[0])) continue;
            count++;
            list.append("<map").append(attr("id", i + 1)).append(attr("code", c[0])).append(attr("file", c[2]))
                    .append(attr("name", c[0] + " " + c[3])).append(attr("type", c[1]))
                    .append(attr("url", host + "/charts/" + c[0] + "/" + c[2]))
                    .append(attr("referer", host + "/xml/maps.php?icao=" + c[0])).append("/>\n");
        }
        return "<maps" + attr("success", true) + attr("type", "maps") + attr("message", count + " chart(s)") + ">\n"
                + list + "</maps>";
    }

    /** Stores the posted airport as a new version of the database, so the next sync brings it. */
    String editor(Map<String, String> q) {
        String code = icao(q, "icao"), name = q.get("name");
        if (code.length() < 3 || code.length() > 4 || name == null || name.trim().isEmpty())
            return "<editor" + attr("success", false) + attr("type", "editor")
                    + attr("message", "An ICAO code and a name are required") + "/>";
        Map<String, String> airport = new HashMap<String, String>();
        for (String field : fields) {
            String value = q.containsKey(field) ? q.get(field) : "";
            if (value.equals("true") || value.equals("false")) value = value.equals("true") ? "1" : "0";
            airport.put(field, value);
        }
        airport.put("icao", code);
        airport.put("version", String.valueOf(++dbVersion));
        airports.put(code, airport);
        return "<editor" + attr("success", true) + attr("type", "editor") + attr("version", dbVersion)
                + attr("message", code + " saved in database version " + dbVersion) + "/>";
    }

    String delete(Map<String, String> q) {
        String code = icao(q, "icao");
        if (code.isEmpty())
            return "<delete" + attr("success", false) + attr("type", "delete") + attr("delete", -1)
                    + attr("message", "Missing icao") + "/>";
        boolean removed = airports.remove(code) != null;
        return "<delete" + attr("success", true) + attr("type", "delete") + attr("delete", removed ? 1 : 0)
                + attr("message", code + (removed ? " deleted" : " not found")) + "/>";
    }

    /** A one-page PDF named after the chart, or null when there is no such chart. */
    byte[] chart(String path) {
        for (String[] c : charts) {
            if (!path.equals("/charts/" + c[0] + "/" + c[2])) continue;
            Map<String, String> airport = airports.get(c[0]);
            String title = c[0] + " - " + c[3], subtitle = airport == null ? "" : airport.get("name");
            String text = "BT /F1 24 Tf 60 760 Td (" + pdfText(title) + ") Tj 0 -32 Td /F1 14 Tf ("
                    + pdfText(subtitle) + ") Tj 0 -24 Td (Stub server chart - not for navigation) Tj ET";
            String[] objects = {
                    "<< /Type /Catalog /Pages 2 0 R >>",
                    "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                            + " /Resources << /Font << /F1 5 0 R >> >> >>",
                    "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                    "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
            for (int i = 0; i < objects.length; i++) {
                xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
                pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
            }
            int start = pdf.length();
            pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
            return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    // ---- www.wind-service.example

    /** Two forecasts (the next two 6-hour times), one report per level; the later one veers and strengthens. */
    String winds(Map<String, String> q, ZonedDateTime now) {
        String code = icao(q, "icao");
        if (code.isEmpty())
            return "<winds" + attr("success", false) + attr("type", "winds") + attr("message", "Missing icao") + "/>";
        String[] station = stations.get(code);
        if (station == null)
            return "<winds" + attr("success", true) + attr("type", "winds") + attr("found", false)
                    + attr("message", "No winds aloft for " + code) + "/>";
        StringBuilder reports = new StringBuilder();
        ZonedDateTime time = now.truncatedTo(ChronoUnit.HOURS).plusHours(6 - now.getHour() % 6);
        for (int k = 0; k < 2; k++, time = time.plusHours(6)) {
            String when = time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm'Z'", Locale.US));
            String[] levels = station[11].split(";");
            for (int i = 0; i < levels.length; i++) {
                String[] p = levels[i].split("[ /]");     // FL050 250/20 M02
                String text = String.format(Locale.US, "%s %03d/%02d %s", p[0],
                        (Integer.parseInt(p[1]) + 10 * k) % 360, Integer.parseInt(p[2]) + 5 * k, p[3]);
                reports.append("<report").append(attr("time", when)).append(attr("text", text));
                if (i == 0) reports.append(attr("comments", code + " forecast valid " + when));
                reports.append("/>\n");
            }
        }
        return "<winds" + attr("success", true) + attr("type", "winds") + attr("found", true) + ">\n" + reports + "</winds>";
    }

    // ---- aviationweather.gov

    static String iso(ZonedDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
    }

    static String day(ZonedDateTime t, String pattern) {
        return t.format(DateTimeFormatter.ofPattern(pattern, Locale.US));
    }

    /**
     * Only dataSource and stationString are read. Time-window parameters such as hoursBeforeNow
     * are ignored, and each known station gets exactly one report, whereas the aviationweather.gov
     * data server returns every report inside the asked window.
     */
    String weather(Map<String, String> q, ZonedDateTime now) {
        String source = String.valueOf(q.get("dataSource")), ids = icao(q, "stationString");
        boolean known = source.equals("metars") || source.equals("tafs");
        StringBuilder data = new StringBuilder();
        int count = 0;
        for (String id : ids.split("[ ,]+")) {
            String[] s = stations.get(id);
            if (s == null || !known) continue;
            data.append(source.equals("metars") ? metar(s, now) : taf(s, now));
            count++;
        }
        return "<response version=\"1.2\"><request_index>" + now.toInstant().toEpochMilli() % 100000000 + "</request_index>"
                + "<data_source" + attr("name", source) + "/><request type=\"retrieve\"/>"
                + (known ? "<errors/>" : "<errors><error>Invalid dataSource</error></errors>")
                + "<warnings/><time_taken_ms>1</time_taken_ms>\n<data" + attr("num_results", count) + ">\n" + data + "</data>\n</response>";
    }

    /** station: icao|lat|lon|elevation m|wind|visibility|weather|clouds|temp/dew|pressure|TAF change|winds */
    String metar(String[] s, ZonedDateTime now) {
        boolean us = s[0].startsWith("K");
        ZonedDateTime obs = now.truncatedTo(ChronoUnit.HOURS);
        if (us) obs = obs.plusMinutes(51).isAfter(now) ? obs.minusMinutes(9) : obs.plusMinutes(51);
        else if (now.getMinute() >= 30) obs = obs.plusMinutes(30);
        String group = join(s[4], s[5], s[6], s[7]);
        String raw = join(s[0], day(obs, "ddHHmm") + "Z", group, s[8], s[9], us ? "RMK AO2" : "NOSIG");
        String[] temps = s[8].replace('M', '-').split("/");
        String pressure = s[9].startsWith("Q")
                ? String.format(Locale.US, "%.2f", Integer.parseInt(s[9].substring(1)) / 33.8639)
                : s[9].substring(1, 3) + "." + s[9].substring(3);
        String[] category = new String[1];
        String decoded = groupXml(group, category);
        return "<METAR>" + el("raw_text", raw) + el("station_id", s[0]) + el("observation_time", iso(obs))
                + el("latitude", s[1]) + el("longitude", s[2])
                + el("temp_c", Double.parseDouble(temps[0])) + el("dewpoint_c", Double.parseDouble(temps[1]))
                + decoded + el("altim_in_hg", pressure) + el("flight_category", category[0])
                + el("metar_type", "METAR") + el("elevation_m", s[3]) + "</METAR>\n";
    }

    /** Issued at 23, 05, 11 or 17 UTC, valid 24 h from the next hour, with one change group 6 to 9 h in. */
    String taf(String[] s, ZonedDateTime now) {
        ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        ZonedDateTime issue = hour.minusHours((hour.getHour() + 1) % 6), from = issue.plusHours(1), to = from.plusHours(24);
        ZonedDateTime changeFrom = from.plusHours(6), changeTo = from.plusHours(9);
        String group = join(s[4], s[5].equals("10SM") ? "P6SM" : s[5], s[6], s[7]);
        String kind = s[10].substring(0, s[10].indexOf(' ')), change = s[10].substring(kind.length() + 1);
        String raw = join("TAF", s[0], day(issue, "ddHHmm") + "Z", day(from, "ddHH") + "/" + day(to, "ddHH"), group,
                kind, day(changeFrom, "ddHH") + "/" + day(changeTo, "ddHH"), change);
        boolean becoming = kind.equals("BECMG");
        return "<TAF>" + el("raw_text", raw) + el("station_id", s[0]) + el("issue_time", iso(issue))
                + el("bulletin_time", iso(issue)) + el("valid_time_from", iso(from)) + el("valid_time_to", iso(to))
                + el("latitude", s[1]) + el("longitude", s[2]) + el("elevation_m", s[3])
                + "<forecast>" + el("fcst_time_from", iso(from)) + el("fcst_time_to", iso(becoming ? changeFrom : to))
                + groupXml(group, new String[1]) + "</forecast>"
                + "<forecast>" + el("fcst_time_from", iso(changeFrom)) + el("fcst_time_to", iso(becoming ? to : changeTo))
                + el("change_indicator", kind) + groupXml(change, new String[1]) + "</forecast></TAF>\n";
    }

    static String join(String... parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts)
            if (!part.isEmpty()) result.append(result.length() > 0 ? " " : "").append(part);
        return result.toString();
    }

    /** Wind, visibility, weather and cloud elements of a group such as "24012KT 9999 -RA BKN012"; category[0] gets its flight category. */
    static String groupXml(String group, String[] category) {
        StringBuilder xml = new StringBuilder(), sky = new StringBuilder();
        List<String> wx = new ArrayList<String>();
        double visibility = 10;
        int ceiling = 99999;
        for (String t : group.split(" ")) {
            Matcher m;
            if ((m = WIND.matcher(t)).matches()) {
                xml.append(el("wind_dir_degrees", Integer.parseInt(m.group(1)))).append(el("wind_speed_kt", Integer.parseInt(m.group(2))));
                if (m.group(4) != null) xml.append(el("wind_gust_kt", Integer.parseInt(m.group(4))));
            } else if (t.matches("\\d{4}")) {
                visibility = Math.min(6.21, Integer.parseInt(t) / 1609.344);
            } else if (t.equals("CAVOK")) {
                visibility = 6.21;
                sky.append("<sky_condition sky_cover=\"CAVOK\"/>");
            } else if (t.matches("P?\\d+SM")) {
                visibility = Integer.parseInt(t.replaceAll("\\D", ""));
            } else if ((m = CLOUD.matcher(t)).matches()) {
                int base = Integer.parseInt(m.group(2)) * 100;
                sky.append("<sky_condition").append(attr("sky_cover", m.group(1))).append(attr("cloud_base_ft_agl", base));
                sky.append(m.group(3) != null ? attr("cloud_type", m.group(3)) : "").append("/>");
                if (!m.group(1).equals("FEW") && !m.group(1).equals("SCT")) ceiling = Math.min(ceiling, base);
            } else if (t.matches("SKC|CLR|NSC")) {
                sky.append("<sky_condition").append(attr("sky_cover", t)).append("/>");
            } else if (!t.isEmpty()) {
                wx.add(t);
            }
        }
        category[0] = ceiling < 500 || visibility < 1 ? "LIFR" : ceiling < 1000 || visibility < 3 ? "IFR"
                : ceiling <= 3000 || visibility <= 5 ? "MVFR" : "VFR";
        xml.append(el("visibility_statute_mi", String.format(Locale.US, "%.2f", visibility)));
        if (!wx.isEmpty()) xml.append(el("wx_string", String.join(" ", wx)));
        return xml.append(sky).toString();
    }

    // ---- NOTAM servers

    /** The NOTAMs of a location with the {yy} and {d+N} marks filled in: number, text, start, end. */
    List<String[]> notamsOf(String location, ZonedDateTime now) {
        List<String[]> result = new ArrayList<String[]>();
        ZonedDateTime base = now.truncatedTo(ChronoUnit.DAYS).plusHours(6);
        for (String[] n : notams) {
            if (!n[0].equals(location)) continue;
            String yy = day(now, "yy");
            Matcher m = DAYS.matcher(n[2]);
            StringBuffer text = new StringBuffer();
            while (m.find())
                m.appendReplacement(text, day(base.plusDays(Integer.parseInt(m.group(1).replace("+", ""))), "yyMMddHHmm"));
            m.appendTail(text);
            String body = text.toString().replace("{yy}", yy);
            result.add(new String[]{n[1].replace("{yy}", yy), body, between(body, "B) "), between(body, "C) ")});
        }
        return result;
    }

    static String between(String text, String key) {
        int i = text.indexOf(key) + key.length();
        return text.substring(i, i + 10);
    }

    /** FAA PilotWeb: one pre per NOTAM still in force, for each location asked (retrieveLocId). */
    String faa(Map<String, String> q, ZonedDateTime now) {
        StringBuilder html = new StringBuilder("<html><head><title>PilotWeb NOTAM retrieval</title></head><body>\n");
        String now10 = day(now, "yyMMddHHmm");
        int count = 0;
        for (String location : icao(q, "retrieveLocId").split("[ ,]+")) {
            for (String[] n : notamsOf(location, now)) {
                if (n[3].compareTo(now10) < 0) continue;
                html.append("<pre>").append(esc(n[0] + " NOTAMN\n" + n[1])).append("</pre>\n");
                count++;
            }
        }
        return html.append("<p>Number of NOTAMs: ").append(count).append("</p>\n</body></html>\n").toString();
    }

    /** SIA aerodrome bulletin: French aerodromes only, NOTAMs in force between the asked date and the duration after it. */
    String sia(Map<String, String> q, ZonedDateTime now) {
        String location = icao(q, "AERO_Tab_Aero[0]");
        boolean french = "FR".equalsIgnoreCase(q.get("AERO_Langue"));
        ZonedDateTime from = now;
        try {
            from = LocalDateTime.parse(q.get("AERO_Date_DATE") + " " + q.get("AERO_Date_HEURE"),
                    DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.US)).atZone(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            // no date asked: now
        }
        ZonedDateTime to = from.plusHours(toInt(q.get("AERO_Duree"), 12));
        StringBuilder html = new StringBuilder("<html><head><title>SIA</title></head><body>\n<h2>")
                .append(french ? "Bulletin aerodrome " : "Aerodrome bulletin ").append(esc(location))
                .append(" ").append(day(from, "yyyy/MM/dd HH:mm")).append(" - ").append(day(to, "yyyy/MM/dd HH:mm"))
                .append(" UTC</h2>\n");
        if (location.startsWith("LF")) {
            for (String[] n : notamsOf(location, now)) {
                if (n[2].compareTo(day(to, "yyMMddHHmm")) > 0 || n[3].compareTo(day(from, "yyMMddHHmm")) < 0) continue;
                html.append("<pre><font class=\"NOTAM-ENT\">").append(esc(location + "-" + n[0]))
                        .append("</font>\n<font class=\"NOTAM-CORPS\">").append(esc(n[1])).append("</font></pre>\n");
            }
        }
        return html.append("</body></html>\n").toString();
    }
}
