package ua.in.citybus.networking;

import c.a.h_2;

import com.google.android.gms.maps.model.LatLngBounds;

import j.m;
import j.s.o;
import j.s.t;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.model.Vehicle;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.MapUtils;

/**
 * Requests vehicles for the chosen route ids, for the visible map bounds, or both.
 */
public class DetailedViewUpdater extends StopsLoader {
    private ArrayList<Long> routeIds = new ArrayList<>(0);
    /**
     * The StopInfo fields hold bounds as strings: name is sent as n, subtitle as e, address as s
     * and notes as w.
     */
    private StopInfo requestBounds = new StopInfo(null, null, null, null);
    private DetailedViewApi api;

    public DetailedViewUpdater(StopsCallback listener) {
        super(listener);
        apiClient = new ApiClient(AppConfig.getApiUrl());
        api = apiClient.createService(DetailedViewApi.class);
    }

    private void onStart(c.a.p.b_2 disposable) {
        listener.onLoadingStarted();
    }

    private void onError(Throwable throwable) {
        String msg = "DetailedViewUpdater startUpdate: " + throwable.toString();
        listener.onLoadingFailed();
    }

    private void onDetailsLoaded(m<List<Vehicle>> response) {
        if (response.e()) {
            MapUtils.logResponse(response);
            listener.onDataLoaded(response.a());
        } else {
            listener.onHttpError(response.b());
        }
    }

    @Override
    public void loadInBounds(LatLngBounds bounds, boolean show, boolean forceUpdate) {
        // A restart happens when showing with forceUpdate, or when bounds were set and are now
        // hidden. Stopping before the fields change and starting after means the new request sees
        // the new values.
        boolean updateExpanded = requestBounds.name != null && !show;
        boolean needUpdate = (show && forceUpdate) || updateExpanded;
        if (needUpdate) {
            stop();
        }
        // Five decimals with Locale.US keep '.' as the separator: 47.0951234 becomes "47.09512".
        requestBounds.name = show ? String.format(Locale.US, "%.5f", bounds.c.b) : null;
        requestBounds.subtitle = show ? String.format(Locale.US, "%.5f", bounds.c.c) : null;
        requestBounds.address = show ? String.format(Locale.US, "%.5f", bounds.b.b) : null;
        requestBounds.notes = show ? String.format(Locale.US, "%.5f", bounds.b.c) : null;
        if (needUpdate) {
            start();
        }
    }

    @Override
    public void displayStopIds(ArrayList<Long> stopIds) {
        // Takes effect on the next start; this does not restart by itself.
        routeIds = stopIds;
    }

    @Override
    public void start() {
        if (isActive()) {
            return;
        }
        super.start();

        // With no route ids and no bounds, no request is made.
        if (routeIds.size() > 0 || requestBounds.name != null) {
            disposables.b((api.fetchDetails(routeIds,
                    requestBounds.name, requestBounds.subtitle, requestBounds.address, requestBounds.notes)
                    .R(c.a.v.a_2.b()).F(c.a.o.c.a_2.a())
                    .q(this::onStart)
                    .n(this::onError)
                    .H(upstream -> upstream
                            .k(10000, TimeUnit.MILLISECONDS)
                            .F(c.a.o.c.a_2.a()))
                    .K(upstream -> upstream
                            .k(2500, TimeUnit.MILLISECONDS)
                            .F(c.a.o.c.a_2.a()))
                    .O(this::onDetailsLoaded,
                            error -> {
                                String msg = "DetailedViewUpdater startUpdate: " + error.toString();
                            })));
        }
    }

    public void onCityChanged() {
        String apiUrl = AppConfig.getApiUrl();
        // The client and service are rebuilt only when the URL changed, with the stop before the
        // swap and the start after it.
        if (!apiUrl.equals(apiClient.getBaseUrl())) {
            stop();
            apiClient.setBaseUrl(apiUrl);
            api = apiClient.createService(DetailedViewApi.class);
            start();
        }
    }

    private interface DetailedViewApi {
        /**
         * With encoded set, the values of r[] are sent without percent-encoding. The ids are
         * numeric.
         */
        @o("update?v=2332")
        h_2<m<List<Vehicle>>> fetchDetails(
                @t(value = "r[]", encoded = true) ArrayList<Long> routeIds,
                @t("n") String north,
                @t("e") String east,
                @t("s") String south,
                @t("w") String west);
    }
}
