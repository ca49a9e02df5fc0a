package ua.in.citybus.networking;

import a.e.g_2;

import androidx.annotation.Keep;

import c.a.h_2;

import j.m;
import j.s.f_2;
import j.s.t;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.util.MapUtils;

/**
 * Loads departures for one stop and turns each row into a StopItem, keeping only rows whose type
 * and route name match a route stored locally.
 */
public class StopsSmartUpdaterImpl extends StopViewModel {
    private DeparturesApi api;
    private Stop currentStop;
    private final ArrivalBuilder arrivalBuilder;

    public StopsSmartUpdaterImpl() {
        // Errors passed to this lambda go to handleNetworkError, which may re-select the current
        // stop.
        c.a.u.a_2.u(error -> handleNetworkError(error));

        List<Route> routes = CityBusApplication.getInstance().getDataManager().findRoutes(null, null);
        // Keyed by route type, then by route name to route id. If two routes share a type and a
        // name, the later one's id wins.
        a.e.a_2<Integer, a.e.a_2<String, Long>> routeStops = new a.e.a_2<>(routes.size());
        for (Route route : routes) {
            int type = route.getType();
            if (routeStops.get(type) == null) {
                routeStops.put(type, new a.e.a_2<String, Long>());
            }
            routeStops.get(type).put(route.getName(), route.getId());
        }
        arrivalBuilder = new ArrivalBuilder(routeStops);
    }

    private DeparturesApi getApi() {
        if (api == null) {
            ApiClient apiClient = new ApiClient("http://martrans.gov.ua/");
            // The order must match the columns of each response row. Because names are given here,
            // CsvResponseConverter treats row 0 as data, not as a header.
            apiClient.addConverterFactory(PlainTextConverterFactory.forColumns(new String[] {
                    "type", "routeName", "path", "time", "info"
            }));
            api = apiClient.createServiceWith(DeparturesApi.class, chain -> {
                g.a0 original = chain.e();
                g.a0 request = original.g()
                        .c("Referer", "http://martrans.gov.ua/")
                        .e(original.f(), original.a())
                        .f("User-Agent").b();
                return chain.c(request);
            });
        }
        return api;
    }

    private void onLoading(c.a.p.b_2 disposable) {
        busyState.m(1);
    }

    private void onError(Throwable e) {
        busyState.m(500);
    }

    private void onResponse(m<List<DataUpdate>> response) {
        stopItems = arrivalBuilder.convertAll(response.a());
        busyState.m(200);
    }

    /**
     * Only these exception types trigger a re-selection; any other error leaves the current state
     * as it is. Before any stop is selected, currentStop is null and selectStop returns at once.
     */
    private void handleNetworkError(Throwable e) {
        if (e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof SSLHandshakeException || e instanceof SSLException || e instanceof NullPointerException) {
            clearState();
            // retry
            selectStop(currentStop);
        }
    }

    @Override
    public void selectStop(Stop stop) {
        if (stop == null)
            return;
        currentStop = stop;
        // Semicolon-separated tracker ids are sent comma-separated, e.g. "12;15" becomes "12,15".
        String trackerId = stop.getTrackerId().replace(";", ",");
        // The time parameter is in whole seconds, not milliseconds.
        disposables.b((getApi().fetchDepartures(trackerId, System.currentTimeMillis() / 1000L)
                .R(c.a.v.a_2.b()).F(c.a.o.c.a_2.a())
                .q(disposable -> onLoading(disposable))
                .n(error -> onError(error))
                .H(upstream -> upstream
                        .k(20000, TimeUnit.MILLISECONDS)
                        .F(c.a.o.c.a_2.a()))
                .K(upstream -> upstream
                        .k(2500, TimeUnit.MILLISECONDS)
                        .F(c.a.o.c.a_2.a()))
                .N(response -> onResponse(response))));
    }

    private interface DeparturesApi {
        @f_2("departures2.php")
        h_2<m<List<DataUpdate>>> fetchDepartures(@t("stopid") String trackerId, @t("time") long time);
    }

    private class ArrivalBuilder extends ItemConverter<DataUpdate> {
        private final a.e.a_2<Integer, a.e.a_2<String, Long>> routeStops;
        private final Calendar dayStart;

        ArrivalBuilder(a.e.a_2<Integer, a.e.a_2<String, Long>> routeStops) {
            this.routeStops = routeStops;
            // Set once, when the builder is created, to 05:00 of that day in this zone. Later
            // arrivals are still counted from that date.
            dayStart = Calendar.getInstance(TimeZone.getTimeZone("Europe/Kiev"));
            dayStart.set(Calendar.HOUR_OF_DAY, 5);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            dayStart.set(Calendar.MILLISECOND, 0);
        }

        @Override
        StopItem convert(DataUpdate item) {
            if (item == null)
                return null;
            // "trol" maps to 2, "tram" to 3, and any other value to 1. These must match the type
            // keys built from Route.getType().
            int type = item.type.equals("trol") ? 2 : (item.type.equals("tram") ? 3 : 1);
            g_2<String, Long> stopMap = routeStops.get(type);
            // Lowercasing comes first so uppercase Latin letters are replaced too. '*' and spaces
            // are dropped, so "12 A*" and "12a" give the same key.
            String name = item.routeName.toLowerCase()
                    .replace("a", "\u0430") // en => ru
                    .replace("b", "\u0432") // en => ru
                    .replace("c", "\u0441") // en => ru
                    .replace("d", "\u0434") // en => ru
                    .replace("k", "\u043a") // en => ru
                    .replace("t", "\u0442") // en => ru
                    .replace("n", "\u043f") // en => ru
                    .replace("*", "")
                    .replace(" ", "");
            // A row with an unknown type or an unmatched name gives null rather than an item.
            if (stopMap != null && stopMap.f(name) >= 0) {
                Long routeId = stopMap.get(name);
                String[] arr = item.info.split(" ");
                // Subtracting 5 h from the 05:00 anchor gives midnight, so time is seconds since
                // midnight. For example, time 27000 gives 07:30.
                long arrivalTime = dayStart.getTimeInMillis() + item.time * 1000L - 5 * 60 * 60 * 1000L;
                // The id is the hash of the info text, so rows with equal info share an id. The
                // first token of info is the label, and a second token "Z" sets the flag.
                return new StopItem(
                        item.info.hashCode(),
                        routeId,
                        arr[0],
                        arr.length > 1 && arr[1].equals("Z"),
                        Math.round((arrivalTime - System.currentTimeMillis()) / 60_000),
                        MapUtils.formatDate("HH:mm", arrivalTime),
                        2);
            }
            return null;
        }
    }

    @Keep
    public static class DataUpdate {
        String type;
        String routeName;
        String path;
        int time;
        String info;
    }
}
