/*
 * Keeps the search page's state in LiveData and runs the trip search on a background thread.
 * startSearch reads the two positions and the radius and vehicle-type settings on the calling
 * thread and hands them to the static search. onSearchDone then publishes the list and clears
 * loading on the main thread. search makes three passes over the repository: direct trips, then
 * tables of the best boarding and alighting stops for each route, then pairs of routes joined
 * where a stop of one lies within the radius of a stop of the other. All pending work sits in one
 * CompositeDisposable, which onCleared clears.
 */
package ua.in.citybus.search;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.FoundRoute;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RoutePath;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopIndex;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.CityRepository;
import ua.in.citybus.util.MapUtils;

/**
 * Holds the search results page: the two points, their addresses and the trips found between
 * them. A trip boards at a stop within the search radius of A and alights at one within the
 * radius of B, on one route of the chosen vehicle types or on two with a walk of at most the
 * radius between them. loading is true while a search runs.
 */
public class SearchViewModel extends ViewModel {

    /**
     * Every route is tried in both directions, forward first, so on equal walking distance the
     * forward trip is kept.
     */
    private static final byte[] DIRECTIONS = {Route.DIRECTION_FORWARD, Route.DIRECTION_BACKWARD};

    private final CompositeDisposable disposables = new CompositeDisposable();

    MutableLiveData<LatLng> positionA = new MutableLiveData<>();
    MutableLiveData<LatLng> positionB = new MutableLiveData<>();
    MutableLiveData<String> addressA = new MutableLiveData<>();
    MutableLiveData<String> addressB = new MutableLiveData<>();
    MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    MutableLiveData<List<FoundRoute>> foundRoutes = new MutableLiveData<>(new ArrayList<>());

    /** Tag 0 fills addressA, any other addressB; errors leave it as it was. */
    void loadAddress(LatLng position, int tag) {
        disposables.add(MapUtils.reverseGeocode(position).subscribe(
                address -> (tag == 0 ? addressA : addressB).setValue(address),
                error -> {}));
    }

    /** Searches off the main thread; a failed search lists nothing. */
    void startSearch() {
        // Set before the work is queued, so observers see true until onSearchDone resets it.
        loading.setValue(true);
        // Positions and settings are read here, on the calling thread, so the background search
        // works on a fixed snapshot even if they change while it runs.
        LatLng a = positionA.getValue();
        LatLng b = positionB.getValue();
        int radius = AppSettings.getSearchRadius();
        Set<String> types = AppSettings.getSearchVehicleTypes();
        // The result comes back on the main thread, where setValue may be called; an error also
        // goes through onSearchDone, so loading is reset either way.
        disposables.add(Observable.fromCallable(() -> search(a, b, radius, types))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSearchDone, error -> onSearchDone(new ArrayList<>())));
    }

    private void onSearchDone(List<FoundRoute> routes) {
        // The list is set before loading turns false, so an observer reacting to the end of
        // loading already finds the new results.
        foundRoutes.setValue(routes);
        loading.setValue(false);
    }

    /** One leg: a route in one direction, its stop ids, and for each place the best stop near a point. */
    private static class Leg {
        final Route route;
        final byte direction;
        final List<Long> ids;
        /**
         * For a first leg, best[i] is the stop nearest A at place i or earlier; for a second leg,
         * the stop nearest B at place i or later; it is null where there is none.
         */
        final Stop[] best;

        Leg(Route route, byte direction, List<Long> ids) {
            this.route = route;
            this.direction = direction;
            this.ids = ids;
            this.best = new Stop[ids.size()];
        }
    }

    /**
     * Direct trips first, then transfers, each by walking distance. A route with a direct trip
     * takes no part in transfers.
     */
    static List<FoundRoute> search(LatLng a, LatLng b, int radius, Set<String> types) {
        CityRepository repository = CityBusApplication.getDataManager();
        // Keyed by stop id, so the passes below can ask of any stop on a route whether it is near
        // A or B and at what distance.
        LongSparseArray<Stop> nearA = toMap(repository.findStopsNear(a, radius));
        LongSparseArray<Stop> nearB = toMap(repository.findStopsNear(b, radius));

        List<FoundRoute> direct = new ArrayList<>();
        Set<Long> directIds = new HashSet<>();
        // Only routes serving a stop near both points are tried; a route with no trip in either
        // direction is left for the transfer passes.
        for (Route route : repository.findRoutes(routeIds(nearA, nearB, true), types)) {
            FoundRoute best = null;
            for (byte direction : DIRECTIONS) {
                FoundRoute trip = findDirect(route, direction, nearA, nearB);
                if (trip != null && (best == null || trip.getWalkDistance() < best.getWalkDistance())) {
                    best = trip;
                }
            }
            if (best != null) {
                direct.add(best);
                directIds.add(route.getId());
            }
        }

        // first legs: the best board stop near A at or before each place
        List<Leg> firstLegs = new ArrayList<>();
        for (Route route : repository.findRoutes(routeIds(nearA, null, false), types)) {
            if (directIds.contains(route.getId())) continue;
            for (byte direction : DIRECTIONS) {
                Leg leg = new Leg(route, direction, route.getStopIds(direction));
                // A running minimum from the front. For places s1, s2, s3 with s2 at 300 and s3 at
                // 100 from A this gives null, s2, s3; with s3 at 400 it gives null, s2, s2, since
                // only a strictly closer stop replaces the earlier one.
                for (int i = 0; i < leg.best.length; i++) {
                    Stop stop = nearA.get(leg.ids.get(i));
                    Stop previous = i > 0 ? leg.best[i - 1] : null;
                    leg.best[i] = stop != null && (previous == null || stop.getDistance() < previous.getDistance()) ? stop : previous;
                }
                firstLegs.add(leg);
            }
        }
        // second legs: the best alight stop near B at or after each place
        List<Leg> secondLegs = new ArrayList<>();
        for (Route route : repository.findRoutes(routeIds(nearB, null, false), types)) {
            if (directIds.contains(route.getId())) continue;
            for (byte direction : DIRECTIONS) {
                Leg leg = new Leg(route, direction, route.getStopIds(direction));
                // The mirror running minimum from the back; on equal distance the later stop is
                // kept.
                for (int i = leg.best.length - 1; i >= 0; i--) {
                    Stop stop = nearB.get(leg.ids.get(i));
                    Stop next = i < leg.best.length - 1 ? leg.best[i + 1] : null;
                    leg.best[i] = stop != null && (next == null || stop.getDistance() < next.getDistance()) ? stop : next;
                }
                secondLegs.add(leg);
            }
        }

        // Shared by every pair of legs, so each stop is fetched and each neighbourhood searched at
        // most once.
        Map<Long, Stop> stops = new HashMap<>();
        Map<Long, List<Stop>> neighbours = new HashMap<>();
        // One trip is kept per ordered pair of route ids, whatever the directions and change
        // stops.
        Map<String, FoundRoute> transfers = new HashMap<>();
        for (Leg first : firstLegs) {
            // each stop reachable after boarding, with the place it is first reached at
            Map<Long, Integer> alightPlaces = new HashMap<>();
            // Place i can be an alighting place when a boarding stop exists at an earlier place
            // and is not the stop at i itself; only the first place of each id is kept, so on a
            // route that passes a stop twice the earlier visit is used.
            for (int i = 1; i < first.ids.size(); i++) {
                long id = first.ids.get(i);
                if (first.best[i - 1] != null && first.best[i - 1].getId() != id && !alightPlaces.containsKey(id)) {
                    alightPlaces.put(id, i);
                }
            }
            for (Leg second : secondLegs) {
                if (second.route.getId() == first.route.getId()) continue;
                // j is the boarding place on the second route and needs a different alighting stop
                // at a later place, so the last place is never tried.
                for (int j = 0; j < second.ids.size() - 1; j++) {
                    Stop alightB = second.best[j + 1];
                    if (alightB == null || alightB.getId() == second.ids.get(j)) continue;
                    // alight from the first route at a stop within walking distance of this one
                    for (Stop near : neighbours(repository, stops, neighbours, second.ids.get(j), radius)) {
                        Integer place = alightPlaces.get(near.getId());
                        if (place == null) continue;
                        Stop boardA = first.best[place - 1];
                        Stop alightA = stops.get(near.getId());
                        Stop boardB = stops.get(second.ids.get(j));
                        FoundRoute trip = new FoundRoute(
                                new FoundRoute(first.route, first.direction, boardA, alightA, rideDistance(first.route, first.direction, boardA, alightA)),
                                new FoundRoute(second.route, second.direction, boardB, alightB, rideDistance(second.route, second.direction, boardB, alightB)));
                        String key = first.route.getId() + ":" + second.route.getId();
                        FoundRoute best = transfers.get(key);
                        if (best == null || trip.getWalkDistance() < best.getWalkDistance()) {
                            transfers.put(key, trip);
                        }
                    }
                }
            }
        }

        Comparator<FoundRoute> byWalk = (r1, r2) -> Double.compare(r1.getWalkDistance(), r2.getWalkDistance());
        Collections.sort(direct, byWalk);
        List<FoundRoute> transferList = new ArrayList<>(transfers.values());
        Collections.sort(transferList, byWalk);
        direct.addAll(transferList);
        return direct;
    }

    /** The best board near A before the best alight near B, by walking distance; null if none. */
    private static FoundRoute findDirect(Route route, byte direction, LongSparseArray<Stop> nearA, LongSparseArray<Stop> nearB) {
        List<Long> ids = route.getStopIds(direction);
        Stop board = null;
        Stop bestBoard = null;
        Stop bestAlight = null;
        // One pass: board is the closest stop near A at an earlier place, and each place is tried
        // as the alight before it can become the board, so boarding and alighting never share a
        // place.
        for (long id : ids) {
            Stop alight = nearB.get(id);
            // bestAlight is always set together with bestBoard, so it is non-null when compared.
            // For s1 at 200 from A, s2 at 50 from A and 300 from B, s3 at 100 from B: at s2 the
            // pair s1 to s2 scores 500, then s2 becomes the board, and at s3 the pair s2 to s3
            // scores 150 and wins.
            if (board != null && alight != null && board.getId() != id && (bestBoard == null
                    || board.getDistance() + alight.getDistance() < bestBoard.getDistance() + bestAlight.getDistance())) {
                bestBoard = board;
                bestAlight = alight;
            }
            Stop stop = nearA.get(id);
            if (stop != null && (board == null || stop.getDistance() < board.getDistance())) {
                board = stop;
            }
        }
        return bestBoard == null ? null
                : new FoundRoute(route, direction, bestBoard, bestAlight, rideDistance(route, direction, bestBoard, bestAlight));
    }

    /** Stops within the radius of a stop, itself included; the stop itself goes into stops. */
    private static List<Stop> neighbours(CityRepository repository, Map<Long, Stop> stops, Map<Long, List<Stop>> neighbours, long id, int radius) {
        // A stop the repository cannot find gets an empty list, which is cached as well, so the
        // lookup is not repeated.
        List<Stop> list = neighbours.get(id);
        if (list == null) {
            Stop stop = stops.get(id);
            if (stop == null) {
                stop = repository.getStop(id);
                stops.put(id, stop);
            }
            list = stop == null ? new ArrayList<>() : repository.findStopsNear(stop.getPosition(), radius);
            for (Stop near : list) {
                // Entries already present are kept, so the first Stop object seen for an id is the
                // one used later as a transfer stop.
                if (!stops.containsKey(near.getId())) stops.put(near.getId(), near);
            }
            neighbours.put(id, list);
        }
        return list;
    }

    /** Metres along the path from one stop to the other; a loop wraps round its end. */
    private static int rideDistance(Route route, byte direction, Stop from, Stop to) {
        RoutePath path = route.getPath();
        LongSparseArray<StopIndex> indices = route.getStopsByDirection(direction);
        // When the route starts with the boarding stop, its index is looked up under key 0 rather
        // than under the stop id.
        StopIndex start = indices.get(route.startsWithStop(from.getId()) ? 0L : from.getId());
        StopIndex end = indices.get(to.getId());
        if (path.size() == 0 || start == null || end == null) {
            return 0;
        }
        double distance = path.getPoint(end.getIndex()).getCumulativeDistance() - path.getPoint(start.getIndex()).getCumulativeDistance();
        // A negative difference means the end lies before the start along the path: with a length
        // of 10000, a start at 8000 and an end at 1500 this gives 3500. The cast drops the
        // fraction.
        return (int) (distance < 0 ? distance + path.getLength() : distance);
    }

    private static LongSparseArray<Stop> toMap(List<Stop> stops) {
        LongSparseArray<Stop> map = new LongSparseArray<>();
        for (Stop stop : stops) map.put(stop.getId(), stop);
        return map;
    }

    /** Ids of the routes serving stops of first, and of second too when both is set. */
    private static List<Long> routeIds(LongSparseArray<Stop> first, LongSparseArray<Stop> second, boolean both) {
        // second is read only when both is true, so it may be null otherwise; the set drops ids
        // served by several stops.
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < first.size(); i++) ids.addAll(first.valueAt(i).getRouteIds());
        if (both) {
            Set<Long> others = new HashSet<>();
            for (int i = 0; i < second.size(); i++) others.addAll(second.valueAt(i).getRouteIds());
            ids.retainAll(others);
        }
        return new ArrayList<>(ids);
    }

    @Override
    protected void onCleared() {
        // Disposes any geocode or search still running, so their callbacks no longer reach this
        // model's LiveData.
        disposables.clear();
        super.onCleared();
    }
}
