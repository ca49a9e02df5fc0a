package ua.in.citybus.search;

import io.reactivex.functions.Function;

import com.google.android.libraries.places.api.net.FetchPlaceResponse;

/**
 * Takes the place position of each FetchPlaceResponse into the captured suggestion, then emits
 * that same suggestion object.
 */
public final class PlaceDetailsMapper implements Function<FetchPlaceResponse, SearchMapFragment.Suggestion> {
    public final SearchMapFragment.Suggestion target;

    public PlaceDetailsMapper(SearchMapFragment.Suggestion suggestion) {
        this.target = suggestion;
    }

    @Override
    public final SearchMapFragment.Suggestion apply(FetchPlaceResponse response) {
        target.latLng = response.getPlace().getLatLng();
        return target;
    }
}
