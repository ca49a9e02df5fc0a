package ua.in.citybus.search;

import io.reactivex.functions.Function;

import com.google.android.libraries.places.api.net.FetchPlaceResponse;

/**
 * Takes the place position of each FetchPlaceResponse into the captured suggestion, then emits
 * that same suggestion object.
 */
public final class PlaceDetailsMapper implements Function {
    public final SearchMapFragment.Suggestion target;

    public PlaceDetailsMapper(SearchMapFragment.Suggestion suggestion) {
        this.target = suggestion;
    }

    @Override
    public final Object apply(Object obj) {
        SearchMapFragment.Suggestion suggestion = this.target;
        suggestion.latLng = ((FetchPlaceResponse) obj).getPlace().getLatLng();
        return suggestion;
    }
}
