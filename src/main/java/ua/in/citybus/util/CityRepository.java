/*
 * Manages ObjectBox data: a "cities" store with the city list, plus per-city stores named
 * "city_<id>" holding routes, stops and favourites, of which one is open at a time. Construction
 * opens the cities store and re-imports the bundled city list when its saved version is below a
 * threshold or the box is empty. When a bundled Mariupol archive ships, it also moves an old
 * single-file store into city_7 and imports routes and stops there. City boxes are cached and
 * reach the store through openStore, which drops the caches on every switch, so they follow the
 * current cityId.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.model.CityEntityInfo;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavRouteEntityInfo;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.FavStopEntityInfo;
import ua.in.citybus.model.MyObjectBox;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteProperties;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopProperties;

public class CityRepository {

    /**
     * Nothing here closes citiesStore. currentStore is the one open city store, and openStore
     * swaps it.
     */
    private BoxStore citiesStore, currentStore;
    /**
     * This is -1 until a city store is opened, and again after deleteCityData removes a whole
     * store that was open.
     */
    private long cityId = -1;
    /**
     * cityBox belongs to citiesStore and is never reset. The other four belong to currentStore and
     * are nulled by openStore on a switch, so read them only through their getters.
     */
    private Box<City> cityBox;
    private Box<Route> routeBox;
    private Box<Stop> stopBox;
    private Box<FavRoute> favRouteBox;
    private Box<FavStop> favStopBox;
    private Gson gson;

    public CityRepository(Context context) {
        // An IOException from the imports is printed and swallowed, so the object is still built,
        // possibly without the bundled data.
        try {
            initDatabases(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Gson gson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
        }
        return gson;
    }

    private void initDatabases(Context context) throws IOException {
        citiesStore = MyObjectBox.builder().androidContext(context).name("cities").build();

        final Gson gson = gson();

        // importCities writes this same threshold back, so with isEmpty() false it runs only once per
        // threshold value.
        if (AppSettings.getCitiesVersion() < 1627900000L || cityBox().isEmpty()) {
            importCities(context);
        }

        // The Mariupol steps run only when its archive is among the bundled databases assets.
        final List<String> assets = Arrays.asList(context.getResources().getAssets().list("databases"));

        if (assets.contains("mariupol.db")) {
            final File flatDatabase = new File(context.getFilesDir() + "/objectbox/objectbox");
            // Only a rename that succeeds counts as a migration. A failed rename leaves the flag
            // false and the file in place.
            boolean migrated = false;
            // migrate objectbox database from flat file to city_ directory
            if (flatDatabase.exists() && flatDatabase.renameTo(new File(context.getFilesDir() + "/objectbox/city_7"))) {
                migrated = true;
            }
            final long currentMariupolVersion = AppSettings.getDbMajorVersion(7L);
            final long currentStableVersion = AppSettings.getDbCurrentVersion(7L);
            // && binds tighter than ||, so this imports when migrated, or when the recorded major
            // version is below 1627900000 and the stable one is at most that. E.g. major 0 and
            // stable 0 import, while major 1627900000 skips unless migrated. openStore(7) also
            // leaves city 7 as the open store.
            if (currentMariupolVersion < 1627900000L && currentStableVersion <= 1627900000L || migrated)
                importMariupolDatabase(context, openStore(7L), gson);
        }
    }

    private void importCities(Context context) throws IOException {
        // The asset is copied to a temp file because ZipFile opens a File. parseCities deletes
        // that file again in its finally block.
        final InputStream is = openAsset(context, "databases/cities.db");
        final File tempArchive = new File(context.getFilesDir(), "cities.db");
        final String password = context.getResources().getString(R.string.db_path);
        copyStream(is, new FileOutputStream(tempArchive));
        final List<City> cities = parseCities(tempArchive, password, gson());
        final Box<City> cityBox = cityBox();
        // The box is emptied first, so cities dropped from the archive disappear instead of
        // lingering.
        cityBox.removeAll();
        cityBox.put(cities);
        tempArchive.delete();
        // Recorded last, so a throw above leaves the old version recorded.
        AppSettings.setCitiesVersion(1627900000L);
    }

    /**
     * Replaces city 7's routes and then its stops with routes.json and stops.json from the bundled
     * archive. Each box is cleared and refilled on its own, and the major version is recorded only
     * after both succeed.
     */
    private void importMariupolDatabase(Context context, BoxStore cityStore, Gson gson) throws IOException {
        final InputStream is = openAsset(context, "databases/mariupol.db");
        final File tempArchive = new File(context.getFilesDir(), "mariupol.db");
        copyStream(is, new FileOutputStream(tempArchive));

        final String password = context.getResources().getString(R.string.db_path);
        try (final ZipFile zip = new ZipFile(tempArchive, password.toCharArray())) {
            final FileHeader routesJson = zip.getFileHeader("routes.json");
            final ZipInputStream routesIs = zip.getInputStream(routesJson);
            final List<Route> routes = gson.fromJson(new InputStreamReader(routesIs), new TypeToken<List<Route>>() {}.getType());
            final Box<Route> routeBox = cityStore.boxFor(Route.class);
            routeBox.removeAll();
            routeBox.put(routes);
            final FileHeader stopsJson = zip.getFileHeader("stops.json");
            final ZipInputStream stopsIs = zip.getInputStream(stopsJson);
            final List<Stop> stops = gson.fromJson(new InputStreamReader(stopsIs), new TypeToken<List<Stop>>() {}.getType());
            final Box<Stop> stopBox = cityStore.boxFor(Stop.class);
            stopBox.removeAll();
            stopBox.put(stops);
        }
        tempArchive.delete();
        AppSettings.setDbMajorVersion(1627900000L, 7L);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Both streams are closed when it returns
     * or throws.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        try (is; os) {
            final byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1)
                os.write(buffer, 0, length);
        }
    }

    public static InputStream openAsset(Context context, String fileName) {
        // A missing asset becomes an IOException that names the file and carries the original
        // stack trace. It is thrown through sneakyThrow, so the signature declares nothing while
        // callers still receive that checked exception.
        try {
            return context.getAssets().open(fileName);
        } catch (IOException e) {
            final IOException illegalStateException = new IOException(
                    "Missing " + fileName + " archive in assets"
            );
            illegalStateException.setStackTrace(e.getStackTrace());
            // sneakyThrow always throws; the throw keyword only tells the compiler that this
            // branch ends.
            throw sneakyThrow(illegalStateException);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException where no checked exception is declared, and the cast
        // is erased, so the original Throwable is thrown unchanged.
        throw (T) thrown;
    }

    /**
     * Returns the contents of cities.json from the archive as a list, or null when the zip can't
     * be read. The archive file is deleted in every case.
     */
    public static List<City> parseCities(File tempArchive, String password, Gson gson) {
        try (final ZipFile zip = new ZipFile(tempArchive, password.toCharArray())) {
            final FileHeader citiesJson = zip.getFileHeader("cities.json");
            final ZipInputStream fis = zip.getInputStream(citiesJson);
            return gson.fromJson(new InputStreamReader(fis), new TypeToken<List<City>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            tempArchive.delete();
        }
        return null;
    }

    /**
     * Unboxes each Long into a primitive array for ObjectBox's in() condition; a null element
     * would throw.
     */
    private long[] toLongArray(List<Long> list) {
        int i = 0;
        final long[] output = new long[list.size()];
        for (long item : list)
            output[i++] = item;
        return output;
    }

    /**
     * Parses each type string back to an int; a non-numeric entry throws NumberFormatException.
     */
    private int[] toIntArray(Set<String> set) {
        int[] ii = new int[set.size()];
        int i = 0;
        for (String type : set) {
            ii[i] = Integer.parseInt(type);
            i++;
        }
        return ii;
    }

    private Box<City> cityBox() {
        if (cityBox == null)
            cityBox = citiesStore.boxFor(City.class);
        return cityBox;
    }

    public List<City> getCitiesSorted() {
        // Keeps cities whose display value is nonzero or unset, then sorts them by name with a
        // Ukrainian Collator, so names follow that language's alphabetical order rather than raw
        // code points.
        final Collator collator = Collator.getInstance(new Locale("uk"));
        final QueryBuilder<City> builder = cityBox().query();
        return builder
                .notEqual(CityEntityInfo.display, 0L)
                .or()
                .isNull(CityEntityInfo.display)
                .order(CityEntityInfo.id)
                .sort((city1, city2) -> collator.compare(city1.getName(), city2.getName()))
                .build().find();
    }

    public City getCity(long id) {
        return cityBox().get(id);
    }

    /**
     * Only cities whose center lies within their radius (in metres, like computeDistanceBetween)
     * are candidates. The closest wins, and an exact tie goes to the smaller radius. E.g. a point
     * 3 km from A (radius 20 km) and 5 km from B (radius 10 km) gives A; a point outside every
     * radius gives null.
     */
    public City findNearestCity(LatLng latLng) {
        double minDistance = Double.MAX_VALUE;
        City output = null;
        for (City city : cityBox().getAll()) {
            final double distance = SphericalUtil.computeDistanceBetween(latLng, city.getCenter());
            if (distance < city.getRadius() && (distance < minDistance || distance == minDistance && output != null && output.getRadius() > city.getRadius())) {
                minDistance = distance;
                output = city;
            }
        }
        return output;
    }

    /**
     * Each city box getter reaches the store through currentStore(), so the first use after a
     * switch binds the box to the newly opened city.
     */
    private Box<FavRoute> favRouteBox() {
        if (favRouteBox == null)
            favRouteBox = currentStore().boxFor(FavRoute.class);
        return favRouteBox;
    }

    private Box<FavStop> favStopBox() {
        if (favStopBox == null)
            favStopBox = currentStore().boxFor(FavStop.class);
        return favStopBox;
    }

    private Box<Route> routeBox() {
        if (routeBox == null)
            routeBox = currentStore().boxFor(Route.class);
        return routeBox;
    }

    private Box<Stop> stopBox() {
        if (stopBox == null)
            stopBox = currentStore().boxFor(Stop.class);
        return stopBox;
    }

    public Stop getStop(long id) {
        return stopBox().get(id);
    }

    public List<Stop> getAllStops() {
        return stopBox().getAll();
    }

    /**
     * Passes the recorded cityId, so it reopens that same city if its store was closed and
     * otherwise returns it; it never switches city.
     */
    private BoxStore currentStore() {
        return openStore(cityId);
    }

    /**
     * Synchronized so two callers can't open stores at once. For the same id, the open store is
     * returned as is. Otherwise the old store is closed, the cached city boxes are dropped and a
     * store named "city_<id>" is built; e.g. id 7 opens "city_7". A closed store for the same id
     * is rebuilt too.
     */
    private synchronized BoxStore openStore(long cityId) {
        if (currentStore != null && !currentStore.isClosed()) {
            if (cityId == this.cityId)
                return currentStore;
            currentStore.close();
        }
        // Cleared because these boxes were bound to the previous store.
        routeBox = null;
        stopBox = null;
        favRouteBox = null;
        favStopBox = null;
        this.cityId = cityId;
        return (currentStore = MyObjectBox.builder().androidContext(CityBusApplication.getInstance()).name("city_" + cityId).build());
    }

    /**
     * Returns all stops inside specified rectangular area.
     */
    public List<Stop> findStopsInBounds(LatLngBounds bounds) {
        // Both ranges are inclusive, and results come in ID order.
        final QueryBuilder<Stop> stopQuery = stopBox().query();
        return stopQuery
                .between(StopProperties.LAT, bounds.southwest.latitude, bounds.northeast.latitude)
                .between(StopProperties.LNG, bounds.southwest.longitude, bounds.northeast.longitude)
                .order(StopProperties.ID)
                .build().find();
    }

    /**
     * Returns list of stops within given distance.
     */
    public List<Stop> findStopsNear(LatLng latLng, int accuracy) {
        // A corner √2·accuracy away at 45° and 225° makes a square of half-side accuracy around
        // the point. E.g. accuracy 500 puts the corners about 707 m out, giving a square about
        // 1000 m wide. The loop then trims the result to the circle of radius accuracy.
        final double offset = 1.4142 * accuracy;
        final LatLng northeast = SphericalUtil.computeOffset(latLng, offset, 45);
        final LatLng southwest = SphericalUtil.computeOffset(latLng, offset, 225);
        final LatLngBounds bounds = new LatLngBounds(southwest, northeast);
        final List<Stop> stops = findStopsInBounds(bounds);
        if (stops != null) {
            for (int i = 0; i < stops.size(); i++) {
                Stop stop = stops.get(i);
                // The distance in metres is stored on each stop, so callers can read it
                // afterwards.
                stop.setDistance(SphericalUtil.computeDistanceBetween(stop.getPosition(), latLng));
                if (stop.getDistance() > accuracy) {
                    stops.remove(i);
                    // Stepping back re-examines the index that the removal just filled with the
                    // next stop.
                    i--;
                }
            }
        }
        return stops;
    }

    /**
     * Returns list of stops sorted according to passed list of stop ids.
     */
    public List<Stop> findStopsSorted(List<Long> stopIds) {
        // Stops come back in ID order and are then reordered to each id's position in stopIds. Ids
        // with no stored stop don't appear.
        final QueryBuilder<Stop> stopQuery = stopBox().query();
        final List<Stop> stops = stopQuery
                .in(StopProperties.ID, toLongArray(stopIds))
                .order(StopProperties.ID).build().find();
        Collections.sort(stops, (stop1, stop2) -> {
            final int index1 = stopIds.indexOf(stop1.getId());
            final int index2 = stopIds.indexOf(stop2.getId());
            return index1 < index2 ? -1 : 1;
        });
        return stops;
    }

    /**
     * Returns routes grouped by type.
     */
    public SparseArray<List<Route>> routesByType(List<Long> founded, List<Integer> filtered) {
        // With a filter, each filtered type gets an empty group up front, so it appears even when
        // no route matches. Types are turned into strings because findRoutes takes a Set<String>.
        // Each route then joins its type's group, which is created on first sight when there is no
        // filter. E.g. filter [0, 3] with routes only of type 0 gives groups 0 and 3, the latter
        // empty.
        final SparseArray<List<Route>> groups = new SparseArray<>();
        final Set<String> filter;
        if (filtered != null) {
            filter = new HashSet<>(filtered.size());
            for (int type : filtered) {
                groups.put(type, new ArrayList<>());
                filter.add(String.valueOf(type));
            }
        } else
            filter = null;

        for (Route route : findRoutes(founded, filter)) {
            final int type = route.getType();
            if (groups.indexOfKey(type) < 0)
                groups.put(type, new ArrayList<>());
            groups.get(type).add(route);
        }

        return groups;
    }

    /**
     * Returns list of routes matching search conditions.
     */
    public List<Route> findRoutes(List<Long> foundedRouteIds, Set<String> types) {
        // Sorted by type, then numeric name, then name. A null id list means all routes, and a
        // null or empty type set means all types.
        final QueryBuilder<Route> routeQuery = routeBox().query();
        final QueryBuilder<Route> build = routeQuery
                .order(RouteProperties.TYPE)
                .order(RouteProperties.NAME_NUMERIC)
                .order(RouteProperties.NAME);
        if (foundedRouteIds != null)
            build.in(RouteProperties.ID, toLongArray(foundedRouteIds));
        if (types != null && types.size() > 0)
            build.in(RouteProperties.TYPE, toIntArray(types));
        return build.build().find();
    }

    /**
     * Returns list of routes matching search conditions.
     * Routes will be sorted according to positions in passed list of route ids.
     */
    public List<Route> findRoutesSorted(List<Long> foundedRouteIds, Set<String> types, boolean favorite) {
        // foundedRouteIds must be non-null whenever more than one route is found, since the
        // comparator calls indexOf on it. Every returned route is marked selected.
        final List<Route> routes = findRoutes(foundedRouteIds, types);
        Collections.sort(routes, (route1, route2) -> {
            final int index1 = foundedRouteIds.indexOf(route1.getId());
            final int index2 = foundedRouteIds.indexOf(route2.getId());
            return index1 < index2 ? -1 : 1;
        });
        for (Route route : routes)
            route.setSelected(true);
        return routes;
    }

    /**
     * Returns list of routes matching search conditions,
     * with an extra condition on the disabled flag.
     */
    public List<Route> findRoutesOrdered(List<Long> foundedRouteIds, Set<String> types) {
        final QueryBuilder<Route> routeQuery = routeBox().query();
        final QueryBuilder<Route> build = routeQuery
                .order(RouteProperties.TYPE)
                .order(RouteProperties.NAME_NUMERIC)
                .order(RouteProperties.NAME);
        if (foundedRouteIds != null)
            build.in(RouteProperties.ID, toLongArray(foundedRouteIds));
        if (types != null && types.size() > 0)
            build.in(RouteProperties.TYPE, toIntArray(types));
        // Unlike findRoutes, this keeps only routes whose disabled flag is false.
        build.equal(RouteProperties.DISABLED, false);
        return build.build().find();
    }

    /**
     * Returns favorite routes with their routes filled in.
     */
    public List<FavRoute> getFavRoutes() {
        // Highest order comes first, with ties broken by id. Each favourite's routes are loaded in
        // its saved id order and marked selected.
        final List<FavRoute> favRoutes = favRouteBox().query().orderDesc(FavRouteEntityInfo.order)
                .order(FavRouteEntityInfo.id).build().find();
        for (FavRoute favRoute : favRoutes)
            favRoute.setRoutesList(findRoutesSorted(favRoute.getRouteIds(), null, true));
        return favRoutes;
    }

    public Stop findNearestStop(LatLng latLng) {
        // Within 1000 m, the stop served by the most routes wins. The strict > keeps the first
        // stop on a tie, which is the lowest id since the list is in ID order. With no stop nearby
        // it falls back to the first stored stop, which needs the store to hold at least one.
        final List<Stop> nearbyStops = findStopsNear(latLng, 1000);
        if (nearbyStops.size() > 0) {
            int maxRoutes = -1;
            Stop bestStop = null;
            for (Stop s : nearbyStops) {
                final int stopRouteCount = s.getRouteIds().size();
                if (stopRouteCount > maxRoutes) {
                    maxRoutes = stopRouteCount;
                    bestStop = s;
                }
            }
            return bestStop;
        } else
            return getAllStops().get(0);
    }

    public Route findFirstRoute(ArrayList<Long> stopRouteIds) {
        Route output = null;
        // Stops at the first id that resolves to a stored route. If none does, it falls back to
        // the first route in type and name order.
        for (int i = 0; output == null && i < stopRouteIds.size(); i++) {
            final Long routeId = stopRouteIds.get(i);
            output = getRoute(routeId);
        }
        return output == null ? findRoutes(null, null).get(0) : output;
    }

    public boolean importCityArchive(City city, File file) {
        // Opens and switches to the city's store, which stays the open one afterwards.
        final BoxStore cityStore = openStore(city.getId());
        boolean success;
        try {
            // E.g. url "lviv" with db version 5 gives the password "lviv/5".
            final String password = city.getUrl() + "/" + city.getDbVersion();
            try (final ZipFile zip = new ZipFile(file, password.toCharArray())) {

                final FileHeader routeHeader = zip.getFileHeader("routes.json");
                final ZipInputStream routesFileStream = zip.getInputStream(routeHeader);
                final List<Route> routes = gson.fromJson(
                        new InputStreamReader(routesFileStream), new TypeToken<List<Route>>() {}.getType()
                );
                final Box<Route> routeBox = cityStore.boxFor(Route.class);
                // Routes are cleared and refilled before stops.json is read, so each box is
                // replaced on its own.
                routeBox.removeAll();
                routeBox.put(routes);

                final FileHeader stopHeader = zip.getFileHeader("stops.json");
                final ZipInputStream stopsFileStream = zip.getInputStream(stopHeader);
                final List<Stop> stops = gson.fromJson(
                        new InputStreamReader(stopsFileStream), new TypeToken<List<Stop>>() {}.getType()
                );
                final Box<Stop> stopBox = cityStore.boxFor(Stop.class);
                stopBox.removeAll();
                stopBox.put(stops);

                final FileHeader cityHeader = zip.getFileHeader("city.json");
                // city.json is optional. When present, its City goes into the city's own store,
                // not the cities store.
                if (cityHeader != null) {
                    final ZipInputStream cityFileStream = zip.getInputStream(cityHeader);
                    final City infoExtra = gson.fromJson(
                            new InputStreamReader(cityFileStream), new TypeToken<City>() {}.getType()
                    );
                    cityStore.boxFor(City.class).put(infoExtra);
                }
            }

            success = true;
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {
            // The archive is deleted whether or not the import succeeded.
            file.delete();
        }
        return success;
    }

    public Route getRoute(long id) {
        return routeBox().get(id);
    }

    public List<Long> getRouteIds() {
        return MapUtils.toLongList(routeBox().query().build().findIds());
    }

    public List<Integer> getRouteTypes() {
        final QueryBuilder<Route> builder = routeBox().query();
        // Returns the distinct route types in ascending order.
        return MapUtils.toIntegerList(builder.order(RouteProperties.TYPE)
                .build().property(RouteProperties.TYPE).distinct().findInts()
        );
    }

    public boolean isStoreOpen(long dbId) {
        // True only when that id's store is the open one; it never opens anything.
        return currentStore != null && !currentStore.isClosed() && cityId == dbId;
    }

    public void removeFavRoute(FavRoute fr) {
        favRouteBox().remove(fr);
    }

    public void removeFavStopById(long id) {
        favStopBox().remove(id);
    }

    public void removeFavStop(FavStop fr) {
        favStopBox().remove(fr);
    }

    public void addFavRoute(FavRoute fr) {
        favRouteBox().put(fr);
    }

    public FavStop getFavStop(long id) {
        // Matches on the stop id rather than the favourite's own id, and returns null when no
        // favourite has that stop.
        return favStopBox().query()
                .equal(FavStopEntityInfo.stopId, id)
                .build().findFirst();
    }

    public List<FavStop> getFavStops() {
        return favStopBox().query().orderDesc(FavStopEntityInfo.order)
                .order(FavStopEntityInfo.id).build().find();
    }

    public List<FavStop> getFavStopsByIds(List<Long> ids) {
        // Also matches on the stop id; every favourite whose stop id is listed is returned.
        return favStopBox().query()
                .in(FavStopEntityInfo.stopId, toLongArray(ids))
                .build().find();
    }

    /**
     * Setting the major version to 0 marks the city's data as absent, and a current city is
     * cleared. With all, cityId becomes -1 when the deleted store was the open one, so openStore
     * won't reuse the closed store. Otherwise only its Route and Stop boxes are touched. Either
     * way the store open before the call stays the one later calls use.
     */
    public boolean deleteCityData(long cityId, boolean all) {
        // Saved before openStore overwrites this.cityId.
        final long openCityId = this.cityId;
        // Opening the target closes whichever other store was open.
        final BoxStore cityStore = openStore(cityId);
        AppSettings.setDbMajorVersion(0L, cityId);
        if (cityId == AppSettings.getCityId())
            CityBusApplication.clearCurrentCity();
        if (all) {
            this.cityId = cityId == openCityId ? -1 : openCityId;
            // Closed before deleteAllFiles removes the store's files; that call's result is
            // returned.
            cityStore.close();
            return cityStore.deleteAllFiles();
        } else {
            cityStore.boxFor(Route.class).removeAll();
            cityStore.boxFor(Stop.class).removeAll();
            // Restores the earlier store. For the same city, the store is still open and is
            // returned unchanged.
            openStore(openCityId);
            return true;
        }
    }

    public void replaceFavRoutes(List<FavRoute> list) {
        favRouteBox().put(list);
    }

    public void addFavStop(FavStop fr) {
        favStopBox().put(fr);
    }

    public void removeRoutes(List<Long> removeIds) {
        routeBox().removeByIds(removeIds);
    }

    public void replaceFavStops(List<FavStop> list) {
        favStopBox().put(list);
    }

    public void removeStops(List<Long> removeIds) {
        stopBox().removeByIds(removeIds);
    }

    public void selectCity(long cityId) {
        openStore(cityId);
    }

    /**
     * Makes the stored disabled set match disabledIds, writing only routes whose state changes.
     * E.g. with stored {1, 2} and list {2, 3}, route 3 is set to 1 and route 1 back to 0, while 2
     * is left alone. A null list changes nothing.
     */
    public void updateDisabledRoutes(List<Long> disabledIds) {
        if (disabledIds == null)
            return;
        final List<Long> existingDisabledIds = MapUtils.toLongList(
                routeBox().query()
                        .equal(RouteProperties.DISABLED, 1L)
                        .build().findIds()
        );
        final List<Long> newDisabledIds = new ArrayList<>(disabledIds);
        newDisabledIds.removeAll(existingDisabledIds);

        final List<Route> routesToDisable = findRoutes(newDisabledIds, null);
        if (routesToDisable.size() > 0) {
            for (Route route : routesToDisable)
                route.setDisabled(1);
            putRoutes(routesToDisable);
        }

        // This runs after newDisabledIds was copied, so removing entries here doesn't affect the
        // add step.
        existingDisabledIds.removeAll(disabledIds);

        final List<Route> routesToEnable = findRoutes(existingDisabledIds, null);
        if (routesToEnable.size() > 0) {
            for (Route route : routesToEnable)
                route.setDisabled(0);
            putRoutes(routesToEnable);
        }
    }

    public void putCities(List<City> list) {
        cityBox().put(list);
    }

    public void putCity(City city) {
        cityBox().put(city);
    }

    public void putRoutes(List<Route> list) {
        routeBox().put(list);
    }

    public void putStops(List<Stop> list) {
        stopBox().put(list);
    }

    /**
     * Searches stops whose names contain the query and returns them ordered by name.
     */
    public List<Stop> searchStops(String q) {
        // Lowercases both sides with the default locale and matches substrings in a Java filter
        // over the query's results, ordered by name.
        final String query = q.toLowerCase();
        return stopBox().query().filter(stop -> stop.getName().toLowerCase().contains(query))
                .order(StopProperties.NAME).build().find();
    }
}
