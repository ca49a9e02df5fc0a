/*
 * Part of the API server stand-in (see ApiServer): reads the data folder on every request.
 * Layout: cities.json (the cities list, each city's db_version its current data version),
 * cities.version (the list's version) and <city url>/<data version>/routes.json, stops.json and
 * city.json, and <city url>/vehicles.json (route id to its vehicles, for the live positions).
 * Archives are zip4j AES archives with the passwords the app derives.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CityData {

    private final Path dir;

    CityData(String dir) {
        this.dir = Paths.get(dir);
    }

    /**
     * The cities list: 304 when the client's Current-Version is not older than cities.version,
     * else cities.json zipped with the password "<app>/<version>".
     */
    ApiServer.Reply cities(String app, String clientVersion) throws IOException {
        long version = Long.parseLong(read("cities.version").trim());
        if (clientVersion != null && clientVersion.matches("\\d+") && Long.parseLong(clientVersion) >= version) {
            return ApiServer.Reply.status(304);
        }
        Map<String, String> files = new LinkedHashMap<>();
        files.put("cities.json", read("cities.json"));
        return zip(files, app + "/" + version).header("Current-Version", String.valueOf(version));
    }

    /**
     * The city's current data (routes.json, stops.json and city.json of its db_version) zipped with
     * the password "<url>/<db_version>", as City.getUrl() and getDbVersion() give it.
     */
    ApiServer.Reply cityDatabase(String url) throws IOException {
        JsonObject city = findCity(url);
        if (city == null) {
            return ApiServer.Reply.status(404);
        }
        String version = city.get("db_version").getAsString();
        Map<String, String> files = new LinkedHashMap<>();
        for (String name : new String[]{"routes.json", "stops.json", "city.json"}) {
            String file = url + "/" + version + "/" + name;
            if (Files.exists(dir.resolve(file))) {
                files.put(name, read(file));
            }
        }
        return zip(files, url + "/" + version).header("Current-Version", version);
    }

    /**
     * What turns the data of version current into that of version upgrade: the routes and stops
     * that are new or changed (a route's disabled flag aside), the ids that are gone, the ids of
     * the disabled routes and the city record when it changed.
     */
    ApiServer.Reply upgrade(String url, String current, String upgrade) throws IOException {
        if (current == null || upgrade == null || !current.matches("\\d+") || !upgrade.matches("\\d+")
                || !Files.isDirectory(dir.resolve(url).resolve(current))
                || !Files.isDirectory(dir.resolve(url).resolve(upgrade))) {
            return ApiServer.Reply.status(404);
        }
        String from = url + "/" + current + "/", to = url + "/" + upgrade + "/";
        Map<Long, JsonObject> oldRoutes = byId(from + "routes.json"), newRoutes = byId(to + "routes.json");
        Map<Long, JsonObject> oldStops = byId(from + "stops.json"), newStops = byId(to + "stops.json");
        JsonObject answer = new JsonObject();
        answer.add("stops", changed(oldStops, newStops, null));
        answer.add("routes", changed(oldRoutes, newRoutes, "disabled"));
        answer.add("stops_delete", removed(oldStops, newStops));
        answer.add("routes_delete", removed(oldRoutes, newRoutes));
        JsonArray disabled = new JsonArray();
        newRoutes.forEach((id, route) -> {
            if (route.has("disabled") && route.get("disabled").getAsInt() == 1) {
                disabled.add(id);
            }
        });
        answer.add("routes_disabled", disabled);
        JsonElement oldCity = readJson(from + "city.json"), newCity = readJson(to + "city.json");
        if (newCity != null && !newCity.equals(oldCity)) {
            answer.add("city", newCity);
        }
        return ApiServer.Reply.json(answer.toString());
    }

    /**
     * Route id to the number of its vehicles on the line (those listed in vehicles.json), for each
     * route of the city's current data.
     */
    ApiServer.Reply routeStatus(String url) throws IOException {
        JsonObject city = findCity(url);
        if (city == null) {
            return ApiServer.Reply.status(404);
        }
        JsonObject vehicles = readVehicles(url);
        JsonObject counts = new JsonObject();
        byId(url + "/" + city.get("db_version").getAsString() + "/routes.json").keySet().forEach(id ->
                counts.addProperty(String.valueOf(id), vehicles.has(String.valueOf(id))
                        ? vehicles.getAsJsonArray(String.valueOf(id)).size() : 0));
        return ApiServer.Reply.json(counts.toString());
    }

    /**
     * The vehicles of vehicles.json on the given routes (all routes when none are given) whose
     * position lies in the bounds (n, e, s, w; no bounds when null), as the app's Vehicle reads
     * them. Each vehicle reports every 15 s (later by its lag): at its report time it stands where
     * its speed has taken it from its start offset, round and round the route's closed path.
     */
    ApiServer.Reply vehicles(String url, List<Long> routeIds, double[] bounds, long now) throws IOException {
        JsonObject city = findCity(url);
        if (city == null) {
            return ApiServer.Reply.status(404);
        }
        Map<Long, JsonObject> routes = byId(url + "/" + city.get("db_version").getAsString() + "/routes.json");
        JsonArray answer = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : readVehicles(url).entrySet()) {
            JsonObject route = routes.get(Long.parseLong(entry.getKey()));
            if (route == null || !routeIds.isEmpty() && !routeIds.contains(route.get("id").getAsLong())) {
                continue;
            }
            for (JsonElement item : entry.getValue().getAsJsonArray()) {
                JsonObject vehicle = item.getAsJsonObject();
                JsonObject report = report(route, vehicle, now);
                double lat = report.get("lt").getAsDouble(), lng = report.get("ln").getAsDouble();
                if (bounds == null || lat <= bounds[0] && lng <= bounds[1] && lat >= bounds[2] && lng >= bounds[3]) {
                    answer.add(report);
                }
            }
        }
        return ApiServer.Reply.json(answer.toString());
    }

    /** The city's vehicles where the tracking feed has them at a time in unix seconds (Departures). */
    List<Departures.Vehicle> vehiclesAt(String url, long time) throws IOException {
        List<Departures.Vehicle> list = new ArrayList<>();
        JsonObject city = findCity(url);
        if (city == null) {
            return list;
        }
        Map<Long, JsonObject> routes = byId(url + "/" + city.get("db_version").getAsString() + "/routes.json");
        for (Map.Entry<String, JsonElement> entry : readVehicles(url).entrySet()) {
            JsonObject route = routes.get(Long.parseLong(entry.getKey()));
            if (route == null) {
                continue;
            }
            for (JsonElement item : entry.getValue().getAsJsonArray()) {
                JsonObject vehicle = item.getAsJsonObject();
                double speed = vehicle.get("s").getAsDouble() / 3.6;
                double distance = (vehicle.get("offset").getAsDouble() + speed * time) % pathLength(route);
                list.add(new Departures.Vehicle() {
                    public long routeId() { return route.get("id").getAsLong(); }
                    public double distance() { return distance; }
                    public double speed() { return speed; }
                    public String plates() { return vehicle.get("sn").getAsString(); }
                    public boolean lowFloor() { return vehicle.get("lf").getAsBoolean(); }
                });
            }
        }
        return list;
    }

    private static double pathLength(JsonObject route) {
        String[] pairs = route.get("points").getAsString().split(";");
        double total = 0;
        for (int i = 0; i < pairs.length; i++) {
            String[] a = pairs[i].split(","), b = pairs[(i + 1) % pairs.length].split(",");
            total += distance(new double[]{Double.parseDouble(a[0]), Double.parseDouble(a[1])},
                    new double[]{Double.parseDouble(b[0]), Double.parseDouble(b[1])});
        }
        return total;
    }

    private static JsonObject report(JsonObject route, JsonObject vehicle, long now) {
        long id = vehicle.get("id").getAsLong();
        long phase = id * 7919 % 15000;
        long lag = vehicle.has("lag") ? vehicle.get("lag").getAsLong() * 1000 : 0;
        long time = Math.floorDiv(now - lag - phase, 15000) * 15000 + phase;
        String[] pairs = route.get("points").getAsString().split(";");
        double[][] points = new double[pairs.length][];
        double[] lengths = new double[pairs.length];
        double total = 0;
        for (int i = 0; i < pairs.length; i++) {
            String[] latLng = pairs[i].split(",");
            points[i] = new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])};
        }
        for (int i = 0; i < points.length; i++) {
            lengths[i] = distance(points[i], points[(i + 1) % points.length]);
            total += lengths[i];
        }
        double speed = vehicle.get("s").getAsDouble();
        double along = (vehicle.get("offset").getAsDouble() + speed / 3.6 * (time / 1000.0)) % total;
        int segment = 0;
        while (segment < points.length - 1 && along > lengths[segment]) {
            along -= lengths[segment++];
        }
        double[] from = points[segment], to = points[(segment + 1) % points.length];
        double part = lengths[segment] == 0 ? 0 : along / lengths[segment];
        double dLng = Math.toRadians(to[1] - from[1]);
        double heading = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(Math.toRadians(to[0])),
                Math.cos(Math.toRadians(from[0])) * Math.sin(Math.toRadians(to[0]))
                        - Math.sin(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.cos(dLng)));
        JsonObject report = new JsonObject();
        report.addProperty("id", id);
        report.addProperty("sn", vehicle.get("sn").getAsString());
        report.addProperty("lt", from[0] + (to[0] - from[0]) * part);
        report.addProperty("ln", from[1] + (to[1] - from[1]) * part);
        report.addProperty("s", (int) speed);
        report.addProperty("c", (int) Math.round((heading + 360) % 360));
        report.addProperty("rid", route.get("id").getAsLong());
        report.addProperty("r", route.get("name").getAsString());
        report.addProperty("g", vehicle.get("g").getAsString());
        report.addProperty("td", vehicle.get("td").getAsInt());
        report.addProperty("dir", segment < route.get("midpoint").getAsInt() ? 1 : 2);
        report.addProperty("lf", vehicle.get("lf").getAsBoolean());
        report.addProperty("t", time);
        report.addProperty("d", time / 1000);
        return report;
    }

    /** Metres between two lat/lng points on a sphere of the Earth's mean radius, as generate.py. */
    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371009 * Math.asin(Math.sqrt(h));
    }

    private JsonObject readVehicles(String url) throws IOException {
        JsonElement vehicles = readJson(url + "/vehicles.json");
        return vehicles == null ? new JsonObject() : vehicles.getAsJsonObject();
    }

    private JsonObject findCity(String url) throws IOException {
        for (JsonElement city : JsonParser.parseString(read("cities.json")).getAsJsonArray()) {
            if (url.equals(city.getAsJsonObject().get("url").getAsString())) {
                return city.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray changed(Map<Long, JsonObject> before, Map<Long, JsonObject> after, String ignored) {
        JsonArray items = new JsonArray();
        after.forEach((id, item) -> {
            JsonObject old = before.get(id);
            JsonObject compared = item.deepCopy();
            if (old != null && ignored != null) {
                old = old.deepCopy();
                old.remove(ignored);
                compared.remove(ignored);
            }
            if (!compared.equals(old)) {
                items.add(item);
            }
        });
        return items;
    }

    private static JsonArray removed(Map<Long, JsonObject> before, Map<Long, JsonObject> after) {
        JsonArray ids = new JsonArray();
        before.keySet().stream().filter(id -> !after.containsKey(id)).forEach(ids::add);
        return ids;
    }

    private Map<Long, JsonObject> byId(String file) throws IOException {
        Map<Long, JsonObject> items = new LinkedHashMap<>();
        for (JsonElement item : readJson(file).getAsJsonArray()) {
            items.put(item.getAsJsonObject().get("id").getAsLong(), item.getAsJsonObject());
        }
        return items;
    }

    private JsonElement readJson(String file) throws IOException {
        return Files.exists(dir.resolve(file)) ? JsonParser.parseString(read(file)) : null;
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
    }

    private static ApiServer.Reply zip(Map<String, String> files, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, password.toCharArray())) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(file.getKey());
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                zip.putNextEntry(parameters);
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return new ApiServer.Reply(200, "application/zip", bytes.toByteArray());
    }
}
