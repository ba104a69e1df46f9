/*
 * Stand-in for the transit portal and for Google's Places and Directions web services that the
 * app reads (see ServiceUtil). It listens on 127.0.0.1 only and computes every reply from
 * transit-data.json (stops, routes, service days, alerts, users, places), the request and the
 * current time. Favourites and devices are kept per access code while it runs.
 */
package standin;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

public final class StandInServer {
    private static final DateTimeFormatter BUSTIME = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm", Locale.US);
    private static final DateTimeFormatter SCHEDULE = DateTimeFormatter.ofPattern("hh:mma", Locale.US);
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mma", Locale.US);
    private static final double WALK_LIMIT_METERS = 1609;
    private static final double WALK_METERS_PER_MINUTE = 80;
    private static final double BUS_METERS_PER_MINUTE = 350;

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Stop> stops = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private int nextFavoriteStopId = 1;

    private static final class Stop {
        String id, name;
        double lat, lon;
    }

    private static final class Route {
        int index;
        String id, name, color;
        JSONArray directions;
        List<List<Stop>> stops = new ArrayList<>();
    }

    private static final class Account {
        List<String> routes = new ArrayList<>();
        List<JSONObject> stops = new ArrayList<>();
        List<String> devices = new ArrayList<>();
    }

    /** One run of a route in one direction: its start and the minutes from the start to each stop. */
    private static final class Trip {
        Route route;
        int dir, number;
        LocalDateTime start;
        int[] offsets;

        LocalDateTime at(int stopIndex) { return start.plusMinutes(offsets[stopIndex]); }
        LocalDateTime end() { return at(offsets.length - 1); }
        List<Stop> stops() { return route.stops.get(dir); }
        String vid() { return String.valueOf((route.index + 1) * 1000 + dir * 200 + number); }
        String tripId() { return start.toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE) + vid(); }
        String pattern() { return route.id + dir; }
    }

    private StandInServer(int port) throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("transit-data.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            data = new JSONObject(bytes.toString("UTF-8"));
        }
        JSONObject stopData = data.getJSONObject("stops");
        for (Iterator<String> ids = stopData.keys(); ids.hasNext(); ) {
            Stop stop = new Stop();
            stop.id = ids.next();
            JSONArray values = stopData.getJSONArray(stop.id);
            stop.name = values.getString(0);
            stop.lat = values.getDouble(1);
            stop.lon = values.getDouble(2);
            stops.put(stop.id, stop);
        }
        JSONArray routeData = data.getJSONArray("routes");
        for (int i = 0; i < routeData.length(); i++) {
            JSONObject item = routeData.getJSONObject(i);
            Route route = new Route();
            route.index = i;
            route.id = item.getString("id");
            route.name = item.getString("name");
            route.color = item.getString("color");
            route.directions = item.getJSONArray("directions");
            List<Stop> outbound = new ArrayList<>();
            for (int s = 0; s < item.getJSONArray("stops").length(); s++) {
                outbound.add(stops.get(item.getJSONArray("stops").getString(s)));
            }
            List<Stop> inbound = new ArrayList<>(outbound);
            Collections.reverse(inbound);
            route.stops.add(outbound);
            route.stops.add(inbound);
            routes.add(route);
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            Account account = new Account();
            for (int r = 0; r < user.getJSONArray("favoriteRoutes").length(); r++) {
                account.routes.add(user.getJSONArray("favoriteRoutes").getString(r));
            }
            for (int s = 0; s < user.getJSONArray("favoriteStops").length(); s++) {
                JSONObject stop = user.getJSONArray("favoriteStops").getJSONObject(s);
                account.stops.add(stop.put("FavoriteStopId", String.valueOf(nextFavoriteStopId++)).put("UserId", user.getString("code")));
            }
            accounts.put(user.getString("code"), account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the given port; 0 takes a free port. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at http://127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath().toLowerCase(Locale.US);
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            // A form post (the log-in) carries its parameters in the body.
            q.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            body = answer(path, q);
            if (body == null) {
                status = 404;
                body = "Unknown request";
            }
        } catch (Exception e) {
            // Any failure, such as a malformed Places or Directions request, gets HTTP 400 in
            // plain text here, whereas those services answer a malformed request with HTTP 200 and
            // a JSON status such as INVALID_REQUEST.
            status = 400;
            body = "Bad request: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> result = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8").toLowerCase(Locale.US),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return result;
    }

    private String answer(String path, Map<String, String> q) throws Exception {
        LocalDateTime now = LocalDateTime.now();
        if (path.endsWith("/smart.endpoint/proxy.ashx")) {
            return endpoint(q.getOrDefault("method", ""), q, now);
        } else if (path.endsWith("/smart.schedules/scheduleservice.ashx")) {
            return schedule(q);
        } else if (path.contains("/smart-servicebulletins/service/")) {
            return bulletins(path.substring(path.lastIndexOf('/') + 1), q);
        } else if (path.endsWith("/maps/api/place/autocomplete/json")) {
            // Matches only the fixed place list, by substring either way round, and gives each
            // prediction only description and reference, where the Places service ranks its own
            // predictions and returns more fields, such as place_id; for example, an input holding
            // a place's whole name plus other words still matches it here, and an empty input
            // gives ZERO_RESULTS.
            return autocomplete(q.getOrDefault("input", "").trim().toLowerCase(Locale.US));
        } else if (path.endsWith("/maps/api/place/details/json")) {
            // The details result holds only geometry.location, unlike the Places service, whose
            // result also carries the name, formatted address and other fields.
            JSONObject place = place(q.get("reference"));
            return place == null ? obj("status", "NOT_FOUND").toString() : obj("status", "OK", "result", obj(
                    "geometry", obj("location", latLng(place.getDouble("lat"), place.getDouble("lng"))))).toString();
        } else if (path.endsWith("/maps/api/directions/json")) {
            return directions(q);
        }
        return null;
    }

    // ---- transit portal: the SMART.Endpoint proxy methods ----

    private String endpoint(String method, Map<String, String> q, LocalDateTime now) throws Exception {
        Route route = route(q.get("routeid"));
        int dir = route == null ? -1 : indexOf(route.directions, q.get("d"));
        JSONArray list = new JSONArray();
        switch (method.toLowerCase(Locale.US)) {
            case "getroutesforselect":
                for (Route r : routes) list.put(obj("Text", r.id + " - " + r.name, "Value", r.id));
                return list.toString();
            case "routedirs":
                return route == null ? bustimeError("Invalid RouteID") : bustime("dir", route.directions);
            case "getservicedaysforschedules":
                for (int i = 0; route != null && i < data.getJSONArray("days").length(); i++) {
                    JSONObject day = data.getJSONArray("days").getJSONObject(i);
                    list.put(obj("Text", day.getString("text"), "Value", day.getString("code")));
                }
                return list.toString();
            case "getroutebyid":
                return route == null ? obj("error", "Invalid RouteID").toString() : routeShape(route).toString();
            case "getstopsbyrouteanddirection":
                for (int i = 0; dir >= 0 && i < route.stops.get(dir).size(); i++) list.put(stopInfo(route.stops.get(dir).get(i), now));
                return list.toString();
            case "getcloseststops":
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                List<Stop> nearest = new ArrayList<>(stops.values());
                nearest.sort(Comparator.comparingDouble(s -> meters(lat, lon, s.lat, s.lon)));
                int count = Integer.parseInt(q.getOrDefault("sc", "3"));
                for (int i = 0; i < count && i < nearest.size(); i++) list.put(stopInfo(nearest.get(i), now));
                return list.toString();
            case "getstopinfo":
                if (stops.containsKey(q.get("stpid"))) list.put(stopInfo(stops.get(q.get("stpid")), now));
                return list.toString();
            case "predictionsforstop":
                return stopPredictions(stops.get(q.get("stpid")), now);
            case "predictionsforbus":
                return busPredictions(q.getOrDefault("vid", ""), now);
            case "getvehiclesbyroute":
            case "getvehiclesbyrouteanddirection":
                for (int d = 0; route != null && d < 2; d++) {
                    if (method.equalsIgnoreCase("getvehiclesbyroute") || d == dir) {
                        for (Trip trip : tripsAround(route, d, now)) {
                            if (!now.isBefore(trip.at(0)) && now.isBefore(trip.end())) list.put(vehicle(trip, now));
                        }
                    }
                }
                return list.length() == 0 ? bustimeError("No data found for parameter") : bustime("vehicle", list);
            case "getalerts":
                JSONArray alerts = data.getJSONArray("alerts");
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject a = alerts.getJSONObject(i);
                    list.put(obj("nm", a.get("nm"), "sbj", a.get("sbj"), "dtl", a.get("dtl"), "brf", a.get("brf"),
                            "prty", a.get("prty"), "srvc", obj("rt", a.get("rt"), "stpid", a.get("stpid"))));
                }
                return bustime("sb", list);
            default:
                return null;
        }
    }

    private JSONObject routeShape(Route route) throws Exception {
        JSONArray lines = new JSONArray();
        for (int d = 0; d < 2; d++) {
            JSONArray points = new JSONArray();
            double feet = 0;
            List<Stop> line = route.stops.get(d);
            for (int i = 0; i < line.size(); i++) {
                Stop s = line.get(i);
                feet += i == 0 ? 0 : meters(line.get(i - 1), s) * 3.28084;
                points.put(obj("lat", s.lat, "lon", s.lon, "bs", obj("id", s.id, "st", s.name)));
            }
            lines.put(obj("id", route.id + d, "l", String.valueOf(Math.round(feet)), "d", route.directions.getString(d),
                    "dd", route.directions.getString(d), "pt", points));
        }
        return obj("route", obj("id", route.id, "sn", route.id, "nm", route.name, "displayDesignator", route.id,
                "c", route.color, "pas", obj("pa", lines)));
    }

    /** A stop with every route and direction serving it, and each one's next time there. */
    private JSONObject stopInfo(Stop stop, LocalDateTime now) throws Exception {
        JSONArray serving = new JSONArray();
        for (Route r : routes) {
            for (int d = 0; d < 2; d++) {
                int index = r.stops.get(d).indexOf(stop);
                if (index >= 0) {
                    serving.put(obj("Name", r.id, "Direction", r.directions.getString(d), "RouteId", r.id,
                            "Description", r.name, "Predictions", next(r, d, index, now, 1).get(0).at(index).format(SCHEDULE)));
                }
            }
        }
        return obj("Name", stop.name, "Latitude", stop.lat, "Longitude", stop.lon, "StopId", stop.id, "Routes", serving);
    }

    private String stopPredictions(Stop stop, LocalDateTime now) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (Route r : routes) {
            for (int d = 0; stop != null && d < 2; d++) {
                int index = r.stops.get(d).indexOf(stop);
                if (index >= 0) {
                    for (Trip trip : next(r, d, index, now, 2)) found.add(prediction(trip, index, now));
                }
            }
        }
        found.sort(Comparator.comparing(p -> p.optString("prdtm")));
        return found.isEmpty() ? bustimeError("No arrival times") : bustime("prd", new JSONArray(found));
    }

    /** The coming stops of the bus's current (or next) run. */
    private String busPredictions(String vid, LocalDateTime now) throws Exception {
        JSONArray found = new JSONArray();
        for (Route r : routes) {
            for (int d = 0; d < 2 && found.length() == 0; d++) {
                for (Trip trip : tripsAround(r, d, now)) {
                    if (trip.vid().equals(vid) && !trip.end().isBefore(now.truncatedTo(ChronoUnit.MINUTES))) {
                        for (int i = 0; i < trip.offsets.length; i++) {
                            if (!trip.at(i).isBefore(now.truncatedTo(ChronoUnit.MINUTES))) found.put(prediction(trip, i, now));
                        }
                        break;
                    }
                }
            }
        }
        return found.length() == 0 ? bustimeError("No data found for parameter") : bustime("prd", found);
    }

    private JSONObject prediction(Trip trip, int index, LocalDateTime now) throws Exception {
        Stop stop = trip.stops().get(index);
        double[] bus = position(trip, now);
        String time = trip.at(index).format(BUSTIME);
        return obj("tmstmp", now.format(BUSTIME), "typ", "A", "stpnm", stop.name, "stpid", stop.id, "vid", trip.vid(),
                "dstp", String.valueOf(Math.round(meters(bus[0], bus[1], stop.lat, stop.lon) * 3.28084)),
                "rt", trip.route.id, "rtdir", trip.route.directions.getString(trip.dir),
                "des", trip.stops().get(trip.offsets.length - 1).name, "prdtm", time, "schdtm", time,
                "tablockid", trip.route.id + "-" + trip.vid(), "tatripid", trip.tripId(), "tripid", trip.tripId(), "rid", trip.pattern());
    }

    private JSONObject vehicle(Trip trip, LocalDateTime now) throws Exception {
        double[] p = position(trip, now);
        Stop from = trip.stops().get((int) p[2]), to = trip.stops().get(Math.min((int) p[2] + 1, trip.offsets.length - 1));
        double segmentMinutes = Math.max(1, trip.offsets[Math.min((int) p[2] + 1, trip.offsets.length - 1)] - trip.offsets[(int) p[2]]);
        double bearing = Math.toDegrees(Math.atan2((to.lon - from.lon) * Math.cos(Math.toRadians(from.lat)), to.lat - from.lat));
        return obj("vid", trip.vid(), "tmstmp", now.format(BUSTIME), "oid", "op" + trip.vid(), "lat", String.format(Locale.US, "%.6f", p[0]),
                "lon", String.format(Locale.US, "%.6f", p[1]), "hdg", String.valueOf(Math.round((bearing + 360) % 360)), "rid", trip.pattern(),
                "pid", trip.pattern(), "rt", trip.route.id, "des", trip.stops().get(trip.offsets.length - 1).name,
                "pdist", String.valueOf(Math.round(p[3] * 3.28084)),
                "spd", String.valueOf(Math.round(meters(from, to) / segmentMinutes * 60 / 1609.344)), "blk", trip.route.id + "-" + trip.vid(),
                "tripid", trip.tripId(), "srvtmstmp", now.format(BUSTIME), "tablockid", trip.route.id + "-" + trip.vid(),
                "tatripid", trip.tripId(), "zone", "");
    }

    /** Where the bus of a trip is at a time: lat, lon, index of the last stop passed, metres travelled. */
    private static double[] position(Trip trip, LocalDateTime now) {
        List<Stop> line = trip.stops();
        double travelled = 0;
        for (int i = 0; i + 1 < line.size(); i++) {
            Stop a = line.get(i), b = line.get(i + 1);
            if (now.isBefore(trip.at(i + 1))) {
                double part = Duration.between(trip.at(i), now).getSeconds() / (double) Duration.between(trip.at(i), trip.at(i + 1)).getSeconds();
                part = Math.max(0, part);
                return new double[] {a.lat + (b.lat - a.lat) * part, a.lon + (b.lon - a.lon) * part, i, travelled + meters(a, b) * part};
            }
            travelled += meters(a, b);
        }
        Stop last = line.get(line.size() - 1);
        return new double[] {last.lat, last.lon, line.size() - 1, travelled};
    }

    // ---- timetable ----

    /** The service day with the code, or (code null) the one that runs on the date's weekday. */
    private JSONObject serviceDay(String code, LocalDate date) throws Exception {
        JSONArray days = data.getJSONArray("days");
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            for (int w = 0; code == null && w < day.getJSONArray("weekdays").length(); w++) {
                if (day.getJSONArray("weekdays").getInt(w) == date.getDayOfWeek().getValue()) return day;
            }
            if (day.getString("code").equals(code)) return day;
        }
        return null;
    }

    /** The runs of a route in one direction on a date: every headway round the clock. */
    private List<Trip> trips(Route route, int dir, JSONObject day, LocalDate date) throws Exception {
        List<Stop> line = route.stops.get(dir);
        int[] offsets = new int[line.size()];
        for (int i = 1; i < offsets.length; i++) {
            offsets[i] = offsets[i - 1] + (int) Math.max(2, Math.round(meters(line.get(i - 1), line.get(i)) / BUS_METERS_PER_MINUTE));
        }
        // a headway no longer than one run keeps a bus on the road at every minute of the day
        int headway = Math.min(day.getInt("headway"), offsets[offsets.length - 1]);
        List<Trip> result = new ArrayList<>();
        for (int start = (route.index * 5 + dir * 3) % headway, n = 0; start < 24 * 60; start += headway, n++) {
            Trip trip = new Trip();
            trip.route = route;
            trip.dir = dir;
            trip.number = n;
            trip.start = date.atStartOfDay().plusMinutes(start);
            trip.offsets = offsets;
            result.add(trip);
        }
        return result;
    }

    /** The runs of the days before, of and after the given time, in order of their start. */
    private List<Trip> tripsAround(Route route, int dir, LocalDateTime time) throws Exception {
        List<Trip> result = new ArrayList<>();
        for (int shift = -1; shift <= 1; shift++) {
            LocalDate date = time.toLocalDate().plusDays(shift);
            result.addAll(trips(route, dir, serviceDay(null, date), date));
        }
        return result;
    }

    /** The next runs that reach the stop at or after the given time. */
    private List<Trip> next(Route route, int dir, int index, LocalDateTime time, int count) throws Exception {
        List<Trip> result = new ArrayList<>();
        for (Trip trip : tripsAround(route, dir, time)) {
            if (result.size() < count && !trip.at(index).isBefore(time.truncatedTo(ChronoUnit.MINUTES))) result.add(trip);
        }
        return result;
    }

    private String schedule(Map<String, String> q) throws Exception {
        Route route = route(q.get("route"));
        int dir = route == null ? -1 : indexOf(route.directions, q.get("direction"));
        JSONObject day = serviceDay(q.getOrDefault("scheduleday", ""), null);
        JSONArray result = new JSONArray();
        if (dir < 0 || day == null) return result.toString();
        List<Trip> trips = trips(route, dir, day, LocalDate.now());
        for (int i = 0; i < route.stops.get(dir).size(); i++) {
            JSONArray times = new JSONArray();
            for (Trip trip : trips) times.put(obj("Time", trip.at(i).format(SCHEDULE), "RouteNumber", route.id));
            result.put(obj("Name", route.stops.get(dir).get(i).name, "Times", times));
        }
        return result.toString();
    }

    // ---- transit portal: account, favourites, devices ----

    private String bulletins(String method, Map<String, String> q) throws Exception {
        Account account = accounts.get(q.getOrDefault("userid", ""));
        JSONArray list = new JSONArray();
        switch (method) {
            case "validuser.ashx":
                JSONArray users = data.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    if (user.getString("name").equalsIgnoreCase(q.getOrDefault("username", ""))
                            && user.getString("password").equals(q.get("password"))) {
                        return "SUCCESS-" + user.getString("code");
                    }
                }
                return "INVALID USERNAME OR PASSWORD";
            case "favoriteroutes.ashx":
                for (int i = 0; account != null && i < account.routes.size(); i++) list.put(obj("RouteId", account.routes.get(i)));
                return list.toString();
            case "getfavoritestops.ashx":
                return account == null ? list.toString() : new JSONArray(account.stops).toString();
            case "adddevice.ashx":
            case "removedevice.ashx":
                String token = q.getOrDefault("devicetoken", "");
                if (account == null || token.isEmpty()) return "false";
                if (method.startsWith("remove")) return String.valueOf(account.devices.remove(token));
                if (!account.devices.contains(token)) account.devices.add(token);
                return "true";
        }
        if (account == null) throw new IllegalArgumentException("unknown user");
        Route route = route(q.containsKey("routenumber") ? q.get("routenumber") : q.get("routeid"));
        if (route == null) throw new IllegalArgumentException("unknown route");
        boolean changed;
        if (method.endsWith("favoriteroute.ashx")) {
            changed = method.startsWith("save") ? account.routes.contains(route.id) || account.routes.add(route.id) : account.routes.remove(route.id);
        } else if (method.endsWith("favoritestop.ashx")) {
            int dir = indexOf(route.directions, q.get("direction"));
            String stopName = q.getOrDefault("stopname", "");
            if (dir < 0 || serviceDay(q.getOrDefault("scheduleday", ""), null) == null
                    || route.stops.get(dir).stream().noneMatch(s -> s.name.equals(stopName))) {
                throw new IllegalArgumentException("unknown stop");
            }
            JSONObject same = account.stops.stream().filter(s -> s.optString("RouterNumber").equals(route.id)
                    && s.optString("ScheduleDay").equals(q.get("scheduleday")) && s.optString("Direction").equals(q.get("direction"))
                    && s.optString("StopName").equals(stopName)).findFirst().orElse(null);
            if (method.startsWith("save")) {
                changed = same != null || account.stops.add(obj("FavoriteStopId", String.valueOf(nextFavoriteStopId++),
                        "UserId", q.get("userid"), "RouterNumber", route.id, "ScheduleDay", q.get("scheduleday"),
                        "Direction", q.get("direction"), "StopName", stopName));
            } else {
                changed = account.stops.remove(same);
            }
        } else {
            return null;
        }
        if (!changed) throw new IllegalArgumentException("not a favourite");
        return "true";
    }

    // ---- Google Places and Directions ----

    private String autocomplete(String input) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; !input.isEmpty() && i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            String description = place.getString("name") + ", " + place.getString("address");
            if (description.toLowerCase(Locale.US).contains(input) || input.contains(place.getString("name").toLowerCase(Locale.US))) {
                found.put(obj("description", description, "reference", place.getString("id")));
            }
        }
        return obj("status", found.length() == 0 ? "ZERO_RESULTS" : "OK", "predictions", found).toString();
    }

    private JSONObject place(String id) throws Exception {
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).getString("id").equals(id)) return places.getJSONObject(i);
        }
        return null;
    }

    /** Walk to a stop, ride one route, walk on: the pair of stops with the least walking. */
    private String directions(Map<String, String> q) throws Exception {
        // Only "lat,lng" coordinates are read for origin and destination, whereas the Directions
        // service also takes addresses and place IDs.
        String[] origin = q.get("origin").split(","), destination = q.get("destination").split(",");
        double fromLat = Double.parseDouble(origin[0].trim()), fromLon = Double.parseDouble(origin[1].trim());
        double toLat = Double.parseDouble(destination[0].trim()), toLon = Double.parseDouble(destination[1].trim());
        boolean arriveBy = q.containsKey("arrival_time");
        // Without arrival_time or departure_time the parse throws and the reply is a 400, where
        // the Directions service plans from the current time; when both are given, arrival_time is
        // the one used here.
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(
                q.get(arriveBy ? "arrival_time" : "departure_time"))), ZoneId.systemDefault());
        Route route = null;
        int dir = 0, board = 0, alight = 0;
        double walking = Double.MAX_VALUE;
        for (Route r : routes) {
            for (int d = 0; d < 2; d++) {
                List<Stop> line = r.stops.get(d);
                for (int i = 0; i < line.size(); i++) {
                    for (int j = i + 1; j < line.size(); j++) {
                        double first = meters(fromLat, fromLon, line.get(i).lat, line.get(i).lon);
                        double last = meters(line.get(j).lat, line.get(j).lon, toLat, toLon);
                        if (first <= WALK_LIMIT_METERS && last <= WALK_LIMIT_METERS && first + last < walking) {
                            route = r; dir = d; board = i; alight = j; walking = first + last;
                        }
                    }
                }
            }
        }
        if (route == null) return obj("status", "ZERO_RESULTS", "routes", new JSONArray()).toString();
        List<Stop> line = route.stops.get(dir);
        Stop on = line.get(board), off = line.get(alight);
        double walkIn = meters(fromLat, fromLon, on.lat, on.lon), walkOut = meters(off.lat, off.lon, toLat, toLon);
        long walkInMinutes = Math.round(Math.ceil(walkIn / WALK_METERS_PER_MINUTE)), walkOutMinutes = Math.round(Math.ceil(walkOut / WALK_METERS_PER_MINUTE));
        Trip trip = null;
        for (Trip t : tripsAround(route, dir, time)) {
            if (arriveBy && !t.at(alight).plusMinutes(walkOutMinutes).isAfter(time)) trip = t;
            if (!arriveBy && trip == null && !t.at(board).isBefore(time.plusMinutes(walkInMinutes))) trip = t;
        }
        if (trip == null) return obj("status", "ZERO_RESULTS", "routes", new JSONArray()).toString();
        LocalDateTime leave = trip.at(board).minusMinutes(walkInMinutes), arrive = trip.at(alight).plusMinutes(walkOutMinutes);
        double ride = 0;
        List<LatLng> path = new ArrayList<>();
        path.add(new LatLng(fromLat, fromLon));
        for (int i = board; i <= alight; i++) {
            ride += i > board ? meters(line.get(i - 1), line.get(i)) : 0;
            path.add(new LatLng(line.get(i).lat, line.get(i).lon));
        }
        path.add(new LatLng(toLat, toLon));
        String headsign = line.get(line.size() - 1).name, endAddress = address(toLat, toLon);
        JSONArray steps = new JSONArray();
        // Instructions are plain text without HTML markup, and steps carry no polyline or
        // sub-steps, unlike Directions steps.
        steps.put(step("WALKING", walkIn, walkInMinutes, fromLat, fromLon, on.lat, on.lon, "Walk to " + on.name));
        steps.put(step("TRANSIT", ride, Duration.between(trip.at(board), trip.at(alight)).toMinutes(), on.lat, on.lon, off.lat, off.lon,
                "Bus towards " + headsign).put("transit_details", obj("departure_time", obj("text", clock(trip.at(board))),
                "arrival_time", obj("text", clock(trip.at(alight))), "departure_stop", obj("name", on.name),
                "arrival_stop", obj("name", off.name), "line", obj("name", route.name, "short_name", route.id,
                        "agencies", new JSONArray().put(obj("name", data.getString("agency")))),
                "num_stops", alight - board, "headsign", headsign)));
        steps.put(step("WALKING", walkOut, walkOutMinutes, off.lat, off.lon, toLat, toLon, "Walk to " + endAddress));
        // Distances and durations carry only text, with no value in metres or seconds, and the
        // departure and arrival times only text, with no epoch value or time_zone as the
        // Directions service gives.
        JSONObject leg = obj("distance", obj("text", miles(walkIn + ride + walkOut)),
                "duration", obj("text", minutes(Duration.between(leave, arrive).toMinutes())),
                "start_location", latLng(fromLat, fromLon), "end_location", latLng(toLat, toLon),
                "start_address", address(fromLat, fromLon), "end_address", endAddress,
                "departure_time", obj("text", clock(leave)), "arrival_time", obj("text", clock(arrive)), "steps", steps);
        double north = -90, south = 90, east = -180, west = 180;
        for (LatLng p : path) {
            north = Math.max(north, p.latitude); south = Math.min(south, p.latitude);
            east = Math.max(east, p.longitude); west = Math.min(west, p.longitude);
        }
        // The overview line runs straight between the origin, each stop ridden and the
        // destination, not along streets as a Directions polyline does.
        JSONObject found = obj("overview_polyline", obj("points", PolyUtil.encode(path)),
                "bounds", obj("northeast", latLng(north, east), "southwest", latLng(south, west)), "legs", new JSONArray().put(leg));
        return obj("status", "OK", "routes", new JSONArray().put(found)).toString();
    }

    private static JSONObject step(String mode, double meters, long minutes, double fromLat, double fromLon,
            double toLat, double toLon, String instructions) throws Exception {
        return obj("travel_mode", mode, "distance", obj("text", miles(meters)), "duration", obj("text", minutes(minutes)),
                "start_location", latLng(fromLat, fromLon), "end_location", latLng(toLat, toLon), "html_instructions", instructions);
    }

    /** The nearest place's name and address when one is within 300 m, else the coordinate. */
    private String address(double lat, double lon) throws Exception {
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (meters(lat, lon, p.getDouble("lat"), p.getDouble("lng")) < 300) return p.getString("name") + ", " + p.getString("address");
        }
        // With no listed place within 300 m the address is the formatted coordinate itself, not a
        // street address as the Directions service gives.
        return String.format(Locale.US, "%.5f, %.5f", lat, lon);
    }

    // ---- small helpers ----

    private Route route(String id) {
        for (Route r : routes) if (r.id.equals(id)) return r;
        return null;
    }

    private static int indexOf(JSONArray texts, String text) throws Exception {
        for (int i = 0; i < texts.length(); i++) if (texts.getString(i).equals(text)) return i;
        return -1;
    }

    private static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject result = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return result;
    }

    private static String bustime(String key, Object value) throws Exception {
        return obj("bustime-response", obj(key, value)).toString();
    }

    private static String bustimeError(String message) throws Exception {
        return bustime("error", new JSONArray().put(obj("msg", message)));
    }

    private static JSONObject latLng(double lat, double lng) throws Exception {
        return obj("lat", lat, "lng", lng);
    }

    private static double meters(Stop a, Stop b) {
        return meters(a.lat, a.lon, b.lat, b.lon);
    }

    /** Great-circle distance (haversine). */
    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String miles(double meters) {
        return String.format(Locale.US, "%.1f mi", meters / 1609.344);
    }

    private static String minutes(long minutes) {
        String rest = (minutes % 60) + (minutes % 60 == 1 ? " min" : " mins");
        return minutes < 60 ? rest : (minutes / 60) + (minutes / 60 == 1 ? " hour " : " hours ") + rest;
    }

    private static String clock(LocalDateTime time) {
        return time.format(CLOCK).toLowerCase(Locale.US);
    }
}
