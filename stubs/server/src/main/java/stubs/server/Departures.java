/*
 * Part of the API server stand-in (see ApiServer): the third-party departures feed that
 * ua.in.citybus.networking.StopsSmartUpdaterImpl reads, GET departures2.php?stopid=<tracker ids,
 * comma-separated>&time=<unix seconds>, unsigned and without a city in the path. It answers
 * headerless CSV rows "type,route name,path,seconds since local midnight,info" for each vehicle on
 * a route through the stop: when the vehicle, where the tracking feed has it at that time, reaches
 * the stop going on along its route's path. type is bus, trol or tram, path the route's
 * description, info the plates and " Z" for a low-floor vehicle.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Departures {

    /** A vehicle where the tracking feed has it at a given time. */
    interface Vehicle {
        long routeId();

        /** Metres along the route's path (a closed loop) from its point 0. */
        double distance();

        /** Metres per second along the path. */
        double speed();

        String plates();

        boolean lowFloor();
    }

    /** The tracking feed's vehicles of a city (by its url) at a time in unix seconds. */
    interface Vehicles {
        List<? extends Vehicle> at(String cityUrl, long time) throws IOException;
    }

    private static final String[] TYPES = {"bus", "bus", "trol", "tram"};
    private static final ZoneId ZONE = ZoneId.of("Europe/Kiev");

    private final Path dir;
    private final Vehicles vehicles;

    Departures(String dir, Vehicles vehicles) {
        this.dir = Paths.get(dir);
        this.vehicles = vehicles;
    }

    /** The HttpServer handler of "/departures2.php". */
    void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String time = query.getOrDefault("time", "");
        byte[] body = rows(new HashSet<>(Arrays.asList(query.getOrDefault("stopid", "").split("[,;]"))),
                time.matches("\\d+") ? Long.parseLong(time) : System.currentTimeMillis() / 1000)
                .getBytes(StandardCharsets.UTF_8);
        System.out.println("GET " + exchange.getRequestURI() + " -> 200");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String rows(Set<String> trackerIds, long time) throws IOException {
        StringBuilder csv = new StringBuilder();
        long midnight = Instant.ofEpochSecond(time).atZone(ZONE).toLocalDate().atStartOfDay(ZONE).toEpochSecond();
        for (JsonElement city : readJson("cities.json").getAsJsonArray()) {
            String url = city.getAsJsonObject().get("url").getAsString();
            String folder = url + "/" + city.getAsJsonObject().get("db_version").getAsString() + "/";
            Set<String> stopIds = new HashSet<>();
            for (JsonElement stop : readJson(folder + "stops.json").getAsJsonArray()) {
                for (String trackerId : stop.getAsJsonObject().get("tracker_id").getAsString().split("[,;]")) {
                    if (!trackerId.isEmpty() && trackerIds.contains(trackerId)) {
                        stopIds.add(stop.getAsJsonObject().get("id").getAsString());
                    }
                }
            }
            if (stopIds.isEmpty()) {
                continue;
            }
            Map<Long, JsonObject> routes = new HashMap<>();
            for (JsonElement route : readJson(folder + "routes.json").getAsJsonArray()) {
                routes.put(route.getAsJsonObject().get("id").getAsLong(), route.getAsJsonObject());
            }
            for (Vehicle vehicle : vehicles.at(url, time)) {
                JsonObject route = routes.get(vehicle.routeId());
                double ahead = route == null ? -1 : metresToStop(route, stopIds, vehicle.distance());
                if (ahead < 0 || vehicle.speed() <= 0) {
                    continue;
                }
                csv.append(TYPES[route.get("type").getAsInt() % TYPES.length]).append(',')
                        .append(route.get("name").getAsString()).append(',')
                        .append(route.get("description").getAsString().replace(',', ' ')).append(',')
                        .append(time + Math.round(ahead / vehicle.speed()) - midnight).append(',')
                        .append(vehicle.plates()).append(vehicle.lowFloor() ? " Z" : "").append('\n');
            }
        }
        return csv.toString();
    }

    /**
     * Metres along the route's path from the given distance to the nearest place ahead where one of
     * the stops stands (stops_forward and stops_backward key each stop to a path point), or -1 when
     * none of them is on the route.
     */
    static double metresToStop(JsonObject route, Set<String> stopIds, double distance) {
        String[] points = route.get("points").getAsString().split(";");
        double[] cumulative = new double[points.length + 1];
        for (int i = 0; i < points.length; i++) {
            cumulative[i + 1] = cumulative[i] + metres(points[i], points[(i + 1) % points.length]);
        }
        double length = cumulative[points.length];
        double best = -1;
        for (String key : new String[]{"stops_forward", "stops_backward"}) {
            for (String entry : route.get(key).getAsString().split(",")) {
                String[] stopPoint = entry.split(":");
                if (stopPoint.length == 2 && stopIds.contains(stopPoint[0].trim())) {
                    double ahead = ((cumulative[Integer.parseInt(stopPoint[1].trim())] - distance) % length + length) % length;
                    best = best < 0 ? ahead : Math.min(best, ahead);
                }
            }
        }
        return best;
    }

    /** Great-circle metres between two "lat,lng" points, on the sphere the app's SphericalUtil uses. */
    private static double metres(String from, String to) {
        String[] a = from.split(","), b = to.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(a[0])), lat2 = Math.toRadians(Double.parseDouble(b[0]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(b[1]) - Double.parseDouble(a[1]));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371009 * Math.asin(Math.sqrt(h));
    }

    private JsonElement readJson(String file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8));
    }
}
