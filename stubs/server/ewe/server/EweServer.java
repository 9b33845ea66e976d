// Stand-in for the tracking server (EWEMobileService), which can't be had here: a small JDK-only HTTP
// server on 127.0.0.1 that computes every answer from a data file (format in stubs/server/sample-data.tsv).
// Run: java stubs/server/ewe/server/EweServer.java <data file> <port>; tests start it in-process.
package ewe.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the tracking app's HTTP calls on the loopback interface from a tab-separated data file.
 * Each request re-reads the file through load(), picks a handler by the path after "/api/", and
 * builds the JSON text by hand with obj, arr, quote and wrap. Relative times in the file are
 * counted from the moment the server was constructed, so they stay fixed for its life. The only
 * state kept across requests is the map of push tokens that the "user/v1/APIID" call fills and
 * token() reads.
 */
public class EweServer {
    /**
     * All day boundaries, parsed dates and formatted dates use the JVM's default time zone.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    /**
     * Locale.US keeps the AM/PM markers in English whatever the default locale is.
     */
    private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss a", Locale.US);
    private static final DateTimeFormatter GPS_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.US);
    private static final DateTimeFormatter GPS_DATE_SECONDS = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss a", Locale.US);
    private static final DateTimeFormatter ALERT_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd hh:mm:ss a", Locale.US);
    private static final DateTimeFormatter DAY_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US);
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * A car whose latest point is at most this many minutes old is reported as online.
     */
    private static final int ONLINE_MINUTES = 10;

    private final HttpServer server;
    private final Path data;
    /**
     * Base for relative times in the data file; see time().
     */
    private final long start = System.currentTimeMillis();
    /**
     * Concurrent because handlers write it while token() may be called from another thread, such
     * as a test's.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** One GPS history point of a device. */
    private static final class Point {
        long id;
        String device;
        long time;
        double lat;
        double lng;
        int speed;
        boolean ignition;
        int satellites;
        String temperature;
    }

    /** The data file as read for one request: rows by kind, and the points sorted by time. */
    private static final class Data {
        /**
         * Non-point rows, keyed by their first field; each array keeps that kind name at index 0,
         * so data fields start at index 1.
         */
        final Map<String, List<String[]>> rows = new HashMap<>();
        final List<Point> points = new ArrayList<>();

        List<String[]> of(String kind) {
            // A kind that is absent gives a fresh empty list, so callers can loop without a null
            // check.
            return rows.getOrDefault(kind, new ArrayList<>());
        }
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public EweServer(Path data, int port) throws IOException {
        this.data = data;
        // A port of 0 lets the system choose a free port; port() then reports the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The push token kept for a user, or null when none is kept. */
    public String token(String userId) {
        return tokens.get(userId);
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        EweServer server = new EweServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("EWE stand-in server on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            int at = path.indexOf("/api/");
            // Anything before "/api/" is ignored; a path without it gives an empty route, which
            // answer() turns into a 404.
            String route = at < 0 ? "" : path.substring(at + 5);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The file is loaded on each request, so edits to it show up without restarting.
            answer = answer(route, query, body, load());
        } catch (HttpError e) {
            status = e.status;
            answer = obj("Message", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = obj("Message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String route, Map<String, String> q, String body, Data d) throws HttpError {
        switch (route) {
            case "user":
                return login(d, field(body, "username"), field(body, "password"));
            case "user/v1/APIID":
                String user = field(body, "userid"), token = field(body, "APPID");
                // A missing token or the literal text "null" clears the user's stored token
                // instead of storing it.
                if (token == null || token.equals("null")) tokens.remove(user);
                else tokens.put(user, token);
                return wrap("OK");
            case "car/v1/GetCarsByGroup":
                return wrap(cars(d, q.get("UserID")));
            case "user/v1/Alert":
                return alerts(d, q.get("userId"));
            case "Report/v1/TripReport":
                // trips() returns a JSON array, so Raw puts it under "data" unquoted before the
                // whole object is wrapped as a string.
                return wrap(obj("data", new Raw(trips(d, q))));
            case "getAddress":
                return wrap(address(d, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng"))));
            case "Report/v1/SpeedReport":
                return wrap(speeds(d, q));
            case "Report/v1/DistanceReport":
                return wrap(distances(d, q));
            case "Report/v1/TripRoute":
                return wrap(route(d, q));
            default:
                throw new HttpError(404, "no such call: " + route);
        }
    }

    private String login(Data d, String username, String password) throws HttpError {
        for (String[] u : d.of("user")) {
            // User rows are id, username, password; with the sample data, demo and demo123 give
            // {"UserID":1,"Username":"demo"}, unwrapped unlike most answers.
            if (u[2].equals(username) && u[3].equals(password)) return obj("UserID", Integer.parseInt(u[1]), "Username", u[2]);
        }
        throw new HttpError(401, "wrong username or password");
    }

    private String cars(Data d, String userId) {
        List<String> groups = new ArrayList<>();
        for (String[] g : d.of("group")) {
            // Group rows are id, owner user id, name; car rows are id, group id, plate, device
            // name, driver.
            if (!g[2].equals(userId)) continue;
            List<String> cars = new ArrayList<>();
            for (String[] c : d.of("car")) {
                if (!c[2].equals(g[1])) continue;
                Point p = latest(d, c[1]);
                // A car with no point at or before now is left out, but its group is still listed,
                // possibly with an empty Cars array.
                if (p == null) continue;
                // Whole minutes since the latest point: a point 70 minutes old gives 70 and
                // IsOnLine false, one 3 minutes old gives 3 and IsOnLine true.
                long minutes = (System.currentTimeMillis() - p.time) / 60000;
                cars.add(obj("DeviceID", Integer.parseInt(c[1]), "Latitude", p.lat, "Longitude", p.lng,
                        "GPSDate", format(GPS_DATE, p.time), "GPSDateWithSecond", format(GPS_DATE_SECONDS, p.time),
                        "Ignition", p.ignition, "IsOnLine", minutes <= ONLINE_MINUTES, "Satellite", p.satellites,
                        "Speed", p.speed, "DeviceName", c[4], "PlateNumber", c[3], "GroupID", Integer.parseInt(g[1]),
                        "GroupName", g[3], "LastUpdatesInMinuts", minutes, "DriverName", c[5]));
            }
            groups.add(obj("GroupName", g[3], "Cars", new Raw(arr(cars))));
        }
        return arr(groups);
    }

    private String alerts(Data d, String userId) {
        List<String> devices = devices(d, userId);
        List<String> alerts = new ArrayList<>();
        for (String[] a : d.of("alert")) {
            long time = time(a[3]);
            // Alerts are kept only for devices in the user's groups and only once their time has
            // come, so future rows appear later without reloading anything.
            if (devices.contains(a[2]) && time <= System.currentTimeMillis()) {
                alerts.add(obj("AlertID", Long.parseLong(a[1]), "AlertDate", format(ALERT_DATE, time),
                        "DeviceID", Integer.parseInt(a[2]), "AlertMessageAR", a[4], "AlertMessageEN", a[5]));
            }
        }
        return arr(alerts);
    }

    /** Trips: runs of two or more points in the period with the ignition on. */
    private String trips(Data d, Map<String, String> q) {
        List<Point> points = between(d, q);
        String lang = q.getOrDefault("lang", "ar");
        List<String> trips = new ArrayList<>();
        int i = 0;
        while (i < points.size()) {
            // A point with the ignition off never starts or extends a trip.
            if (!points.get(i).ignition) {
                i++;
                continue;
            }
            int j = i;
            while (j + 1 < points.size() && points.get(j + 1).ignition) j++;
            // j equal to i means a lone ignition-on point, which is skipped because a trip needs
            // two points.
            if (j > i) {
                Point from = points.get(i), to = points.get(j);
                double km = round(distance(points.subList(i, j + 1)), 2);
                // With the sample points 1 to 3 (times -100 to -80) this is 20 minutes, so
                // AverageSpeed is the distance divided by a third of an hour.
                double minutes = (to.time - from.time) / 60000.0;
                // Points with the same time give 0 minutes; the speed is then reported as 0 rather
                // than divided by zero.
                double speed = minutes > 0 ? round(km / (minutes / 60), 1) : 0;
                trips.add(obj("FromDate", format(GPS_DATE, from.time), "FromDayName", dayName(from.time, lang),
                        "ToDate", format(GPS_DATE, to.time), "ToDayName", dayName(to.time, lang),
                        "Distance", String.format(Locale.US, "%.2f", km), "FromHistoryID", from.id, "ToHistoryID", to.id,
                        "AverageSpeed", speed, "TotalTripTimeString", String.valueOf(Math.round(minutes)),
                        "TripTime", round(minutes, 1), "TripDistance", km, "FromLat", from.lat, "FromLong", from.lng,
                        "ToLat", to.lat, "ToLong", to.lng));
            }
            // Resumes after the run, so each point belongs to at most one trip.
            i = j + 1;
        }
        return arr(trips);
    }

    private String address(Data d, double lat, double lng) {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] p : d.of("place")) {
            double km = haversine(lat, lng, Double.parseDouble(p[1]), Double.parseDouble(p[2]));
            // The nearest place wins at any distance; there is no radius limit.
            if (km < best) {
                best = km;
                nearest = p;
            }
        }
        List<String> found = new ArrayList<>();
        // Without any place rows the answer is an empty array.
        if (nearest != null) found.add(obj("addressLabel", nearest[3]));
        return arr(found);
    }

    private String speeds(Data d, Map<String, String> q) {
        // A missing FromSpeed makes parseInt throw, which handle() turns into a 400.
        int fromSpeed = Integer.parseInt(q.get("FromSpeed"));
        List<String> records = new ArrayList<>();
        for (Point p : between(d, q)) {
            // The threshold is inclusive: FromSpeed 72 keeps a point at exactly 72.
            if (p.speed >= fromSpeed) {
                records.add(obj("HID", p.id, "DeviceID", Integer.parseInt(p.device), "Latitude", p.lat, "Longitude", p.lng,
                        "Speed", p.speed, "GPSDate", format(GPS_DATE_SECONDS, p.time), "Temperature", p.temperature,
                        "Ignition", p.ignition));
            }
        }
        return arr(records);
    }

    /** One entry a day with movement: the distance between that day's points and the time the engine ran. */
    private String distances(Data d, Map<String, String> q) {
        String lang = q.getOrDefault("lang", "ar");
        // LinkedHashMap keeps days in the order first seen, which is time order because the points
        // are sorted.
        Map<LocalDate, double[]> days = new LinkedHashMap<>();
        List<Point> points = between(d, q);
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1), b = points.get(i);
            LocalDate day = Instant.ofEpochMilli(a.time).atZone(ZONE).toLocalDate();
            // A pair of points on different local days is dropped entirely, so distance and engine
            // time across midnight count toward neither day.
            if (!day.equals(Instant.ofEpochMilli(b.time).atZone(ZONE).toLocalDate())) continue;
            double[] sums = days.computeIfAbsent(day, k -> new double[2]);
            sums[0] += haversine(a.lat, a.lng, b.lat, b.lng);
            // Engine time is the interval following a point whose ignition is on.
            if (a.ignition) sums[1] += (b.time - a.time) / 60000.0;
        }
        List<String> entries = new ArrayList<>();
        for (Map.Entry<LocalDate, double[]> e : days.entrySet()) {
            // Days whose points never moved apart are not reported.
            if (e.getValue()[0] <= 0) continue;
            // Minutes are rounded and shown as hours and minutes: 95 minutes gives "1:35".
            long minutes = Math.round(e.getValue()[1]);
            entries.add(obj("DayDate", e.getKey().format(DAY_DATE),
                    "DayName", e.getKey().getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale(lang)),
                    "Distance", String.format(Locale.US, "%.2f", e.getValue()[0]),
                    "EnginOnTimeString", String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)));
        }
        return arr(entries);
    }

    /** The device's points from one history id to another, in order. */
    private String route(Data d, Map<String, String> q) {
        long from = Long.parseLong(q.get("FromHistoryID")), to = Long.parseLong(q.get("ToHistoryID"));
        List<String> points = new ArrayList<>();
        for (Point p : d.points) {
            // Bounds are inclusive ids; the points come out in the time order of d.points, not in
            // id order, and the request's period is not checked.
            if (p.device.equals(q.get("DeviceID")) && p.id >= from && p.id <= to) {
                points.add(obj("Latitude", p.lat, "Longitude", p.lng, "GPSDate", format(GPS_DATE_SECONDS, p.time),
                        "Speed", p.speed, "Ignition", p.ignition));
            }
        }
        return arr(points);
    }

    // ---- data

    private Data load() {
        Data d = new Data();
        List<String> lines;
        try {
            lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + data, e);
        }
        for (String line : lines) {
            // Blank lines and lines starting with # are skipped; every other line must have all
            // the fields its kind reads, or an index error becomes a 400.
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            if (f[0].equals("point")) {
                Point p = new Point();
                p.id = Long.parseLong(f[1]);
                p.device = f[2];
                p.time = time(f[3]);
                p.lat = Double.parseDouble(f[4]);
                p.lng = Double.parseDouble(f[5]);
                p.speed = Integer.parseInt(f[6]);
                // Only the text "1" means ignition on; any other value means off.
                p.ignition = f[7].equals("1");
                p.satellites = Integer.parseInt(f[8]);
                p.temperature = f[9];
                d.points.add(p);
            } else {
                d.rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
            }
        }
        // Sorting by time and then by id gives a fixed order for points with equal times, which
        // latest(), trips and distances rely on.
        d.points.sort(Comparator.comparingLong((Point p) -> p.time).thenComparingLong(p -> p.id));
        return d;
    }

    /** Minutes from the server's start (-90 is an hour and a half before it), or yyyy-MM-dd HH:mm. */
    private long time(String text) {
        // A plain signed integer is minutes from start, so -90 is 5,400,000 ms before it;
        // otherwise the text must match FILE_DATE.
        if (text.matches("[-+]?\\d+")) return start + Long.parseLong(text) * 60000;
        return LocalDateTime.parse(text, FILE_DATE).atZone(ZONE).toInstant().toEpochMilli();
    }

    private static Point latest(Data d, String device) {
        Point last = null;
        for (Point p : d.points) {
            // Since points are in time order, the last match is the newest point that is not in
            // the future.
            if (p.device.equals(device) && p.time <= System.currentTimeMillis()) last = p;
        }
        return last;
    }

    private static List<String> devices(Data d, String userId) {
        List<String> groups = new ArrayList<>(), devices = new ArrayList<>();
        // Collects the user's group ids first, then every car in any of those groups.
        for (String[] g : d.of("group")) if (g[2].equals(userId)) groups.add(g[1]);
        for (String[] c : d.of("car")) if (groups.contains(c[2])) devices.add(c[1]);
        return devices;
    }

    private static List<Point> between(Data d, Map<String, String> q) {
        // FromDate and ToDate use a 12-hour clock with seconds and AM/PM; a missing one throws and
        // becomes a 400, and both bounds are inclusive.
        long from = requestDate(q.get("FromDate")), to = requestDate(q.get("ToDate"));
        List<Point> points = new ArrayList<>();
        for (Point p : d.points) {
            if (p.device.equals(q.get("DeviceID")) && p.time >= from && p.time <= to) points.add(p);
        }
        return points;
    }

    private static long requestDate(String text) {
        return LocalDateTime.parse(text.trim(), REQUEST_DATE).atZone(ZONE).toInstant().toEpochMilli();
    }

    private static String format(DateTimeFormatter formatter, long time) {
        return Instant.ofEpochMilli(time).atZone(ZONE).format(formatter);
    }

    private static String dayName(long time, String lang) {
        // The language code picks the day name's language, e.g. "ar" or "en"; an unknown code
        // falls back to whatever names Java has for it.
        return Instant.ofEpochMilli(time).atZone(ZONE).getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale(lang));
    }

    /**
     * Sums the leg between each pair of neighbouring points; fewer than two points give 0.
     */
    private static double distance(List<Point> points) {
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            km += haversine(points.get(i - 1).lat, points.get(i - 1).lng, points.get(i).lat, points.get(i).lng);
        }
        return km;
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        // Great-circle distance in kilometres on a sphere of radius 6371 km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double round(double value, int places) {
        double scale = Math.pow(10, places);
        // round(1.234, 2) scales to 123.4, rounds to 123 and divides back to 1.23.
        return Math.round(value * scale) / scale;
    }

    // ---- HTTP and JSON

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without "=" or with an empty name are skipped, a repeated name keeps its last
            // value, and only values are decoded, with "+" becoming a space.
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A string field of a flat JSON object. */
    private static String field(String json, String name) {
        // Matches only a quoted string value, so a field sent as a number or absent gives null;
        // the first occurrence of the name wins.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        // Only the escapes \" and \\ are undone; other escapes stay as written.
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    /** JSON text that goes into another value as it is. */
    private static final class Raw {
        final String json;

        Raw(String json) {
            this.json = json;
        }
    }

    private static String obj(Object... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        // Arguments alternate key and value; strings are quoted, Raw is inserted as it is, and
        // numbers and booleans are written as their Java text, with null becoming JSON null.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote((String) keysAndValues[i])).append(':');
            Object v = keysAndValues[i + 1];
            if (v instanceof Raw) sb.append(((Raw) v).json);
            else if (v instanceof String) sb.append(quote((String) v));
            else sb.append(v);
        }
        return sb.append('}').toString();
    }

    private static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String quote(String text) {
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The real server sends its JSON as a JSON string. */
    private static String wrap(String json) {
        // The answer becomes a JSON string: {"a":1} is sent as "{\"a\":1}", and "OK" as "\"OK\"".
        return quote(json);
    }
}
