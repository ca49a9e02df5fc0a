// Part of the Places SDK stand-in (no SDK counterpart): the PlacesClient that finds addresses in
// places/addresses.json on the class path (kept in stubs/resources).
package com.google.android.libraries.places.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class AddressBookClient implements PlacesClient {

    /** At most this many predictions, as the Places service gives. */
    private static final int MAX_PREDICTIONS = 5;

    private static Address[] addresses;

    /** One line of addresses.json. */
    private static final class Address {
        String id;
        String name;
        String city;
        String country;
        double lat;
        double lng;

        String secondaryText() {
            return city + ", " + new Locale("", country).getDisplayCountry(Locale.ENGLISH);
        }
    }

    /**
     * Addresses whose name, city and country hold every word of the query (ignoring case), inside
     * the location restriction and in the country, if the request gives them.
     */
    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        try {
            String[] words = request.getQuery().toLowerCase(Locale.ROOT).split("[\\s,]+");
            // Only the query, location restriction and country are read; other request settings
            // the SDK uses, such as location bias, have no effect here.
            RectangularBounds restriction = request.getLocationRestriction();
            LatLngBounds bounds = restriction == null ? null
                    : new LatLngBounds(restriction.getSouthwest(), restriction.getNortheast());
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Address address : load()) {
                String text = (address.name + " " + address.secondaryText()).toLowerCase(Locale.ROOT);
                boolean matches = true;
                for (String word : words) {
                    matches &= text.contains(word);
                }
                if (matches && predictions.size() < MAX_PREDICTIONS
                        && (bounds == null || bounds.contains(new LatLng(address.lat, address.lng)))
                        && (request.getCountry() == null || request.getCountry().equalsIgnoreCase(address.country))) {
                    predictions.add(new AutocompletePrediction(address.id, address.name, address.secondaryText()));
                }
            }
            // The task comes back already complete, whereas the SDK's client finishes it later,
            // after a network call.
            return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** The requested fields of the address with that id; NOT_FOUND for an unknown id. */
    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        try {
            for (Address address : load()) {
                if (address.id.equals(request.getPlaceId())) {
                    List<Place.Field> fields = request.getPlaceFields();
                    // Only NAME and LAT_LNG are filled in; any other requested field stays unset,
                    // while the SDK returns each field asked for.
                    return Tasks.forResult(FetchPlaceResponse.newInstance(new Place(
                            fields.contains(Place.Field.NAME) ? address.name : null,
                            fields.contains(Place.Field.LAT_LNG) ? new LatLng(address.lat, address.lng) : null)));
                }
            }
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: " + request.getPlaceId())));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private static synchronized Address[] load() throws IOException {
        if (addresses == null) {
            InputStream in = AddressBookClient.class.getClassLoader().getResourceAsStream("places/addresses.json");
            if (in == null) {
                throw new IOException("places/addresses.json is not on the class path");
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                addresses = new Gson().fromJson(reader, Address[].class);
            }
        }
        return addresses;
    }
}
