/*
 * Fetches departures for the selected stop as CSV and turns each row for a known route into a
 * StopItem. busyState reports 1 while loading, 200 once loaded and 500 on error. The constructor
 * indexes all stored routes by type and name for ArrivalBuilder. It also installs a global RxJava
 * error handler that clears state and reselects the last stop after network errors. selectStop
 * polls again 20 s after each response and retries 2.5 s after errors; the service is built lazily
 * with the CSV converter and a Referer header.
 */
package ua.in.citybus.networking;

import androidx.collection.SimpleArrayMap;

import androidx.annotation.Keep;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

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
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.MapUtils;

public class StopsSmartUpdaterImpl extends StopViewModel {
    private DeparturesApi api;
    private Stop currentStop;
    private final ArrivalBuilder arrivalBuilder;

    public StopsSmartUpdaterImpl() {
        // RxJavaPlugins.setErrorHandler is process-wide and replaces any earlier handler. It
        // receives errors RxJava cannot deliver to a subscriber.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(error -> handleNetworkError(error));

        // The index maps type to (route name to id). A later route with the same type and name
        // replaces the earlier id.
        List<Route> routes = CityBusApplication.getInstance().getDataManager().findRoutes(null, null);
        androidx.collection.ArrayMap<Integer, androidx.collection.ArrayMap<String, Long>> routeIdsByType = new androidx.collection.ArrayMap<>(routes.size());
        for (Route route : routes) {
            int type = route.getType();
            if (routeIdsByType.get(type) == null) {
                routeIdsByType.put(type, new androidx.collection.ArrayMap<String, Long>());
            }
            routeIdsByType.get(type).put(route.getName(), route.getId());
        }
        arrivalBuilder = new ArrivalBuilder(routeIdsByType);
    }

    private DeparturesApi getApi() {
        if (api == null) {
            ApiClient apiClient = new ApiClient(AppConfig.getDeparturesUrl());
            // With fixed column names every line is data, split into these five fields by
            // position.
            apiClient.setConverterFactory(PlainTextConverterFactory.forColumns(new String[] {
                    "type", "routeName", "path", "time", "info"
            }));
            // The interceptor sets a Referer and removes User-Agent; method and body are copied
            // unchanged.
            api = apiClient.createServiceWith(DeparturesApi.class, chain -> {
                okhttp3.Request original = chain.request();
                okhttp3.Request request = original.newBuilder()
                        .header("Referer", "http://martrans.gov.ua/")
                        .method(original.method(), original.body())
                        .removeHeader("User-Agent").build();
                return chain.proceed(request);
            });
        }
        return api;
    }

    private void onLoading(io.reactivex.disposables.Disposable disposable) {
        busyState.setValue(1);
    }

    private void onError(Throwable e) {
        busyState.setValue(500);
    }

    private void onResponse(Response<List<DataUpdate>> response) {
        stopItems = arrivalBuilder.convertAll(response.body());
        // 200 is set for any response that arrives, including a non-2xx one.
        busyState.setValue(200);
    }

    /**
     * Only these timeouts, lookup, connection, SSL and null-pointer failures trigger a retry; the
     * retry starts a new subscription for the remembered stop.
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
        // A null stop is ignored, and the previous currentStop is kept for later retries.
        if (stop == null)
            return;
        currentStop = stop;
        // Several tracker ids go out comma-separated: "12;34" becomes "12,34".
        String trackerId = stop.getTrackerId().replace(";", ",");
        // The time argument is epoch seconds taken once here, so every repeat of this subscription
        // sends the same time.
        disposables.add((getApi().fetchDepartures(trackerId, System.currentTimeMillis() / 1000L)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> onLoading(disposable))
                .doOnError(error -> onError(error))
                .repeatWhen(upstream -> upstream
                        .delay(20000, TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                .retryWhen(upstream -> upstream
                        .delay(2500, TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                .subscribe(response -> onResponse(response))));
    }

    private interface DeparturesApi {
        @GET("departures2.php")
        Observable<Response<List<DataUpdate>>> fetchDepartures(@Query("stopid") String trackerId, @Query("time") long time);
    }

    /**
     * dayStart is 05:00 Kyiv time on the day the builder was created, and it does not move
     * afterwards.
     */
    private class ArrivalBuilder extends ItemConverter<DataUpdate> {
        private final androidx.collection.ArrayMap<Integer, androidx.collection.ArrayMap<String, Long>> routeIdsByType;
        private final Calendar dayStart;

        ArrivalBuilder(androidx.collection.ArrayMap<Integer, androidx.collection.ArrayMap<String, Long>> routeIdsByType) {
            this.routeIdsByType = routeIdsByType;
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
            // "trol" maps to type 2, "tram" to 3 and anything else to 1; these must match the
            // types from Route.getType in the index.
            int type = item.type.equals("trol") ? 2 : (item.type.equals("tram") ? 3 : 1);
            SimpleArrayMap<String, Long> routeIdsByName = routeIdsByType.get(type);
            // Lowercases the name, swaps the listed Latin letters for Cyrillic ones, and removes
            // stars and spaces. For example "Tb 7*" becomes "тв7" and then matches a stored route
            // name.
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
            // A row whose type or name is not in the index gives null.
            if (routeIdsByName != null && routeIdsByName.indexOfKey(name) >= 0) {
                Long routeId = routeIdsByName.get(name);
                // The first space-separated token of info becomes the StopItem's third argument,
                // and a second token equal to "Z" sets the fourth.
                String[] arr = item.info.split(" ");
                // time counts seconds from midnight, and dayStart is 05:00, so 5 h is subtracted.
                // time 28800 (8 h) gives 05:00 + 8 h − 5 h = 08:00, and values past 86400 land on
                // the next day.
                long arrivalTime = dayStart.getTimeInMillis() + item.time * 1000L - 5 * 60 * 60 * 1000L;
                // The id is info's hash. The minutes come from long division before Math.round, so
                // they are truncated toward zero: 150000 ms ahead gives 2.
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
        /**
         * An empty time column becomes 0, since the converter maps empty int values to 0.
         */
        int time;
        String info;
    }
}
