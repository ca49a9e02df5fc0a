package ua.in.citybus.n0;

import c.a.r.e_2;

import com.google.android.libraries.places.api.net.FetchPlaceResponse;

/**
 * Hands each FetchPlaceResponse to access$900 together with the captured suggestion, then emits
 * that same suggestion object.
 */
public final class PlaceDetailsMapper implements e_2 {
    public final SearchMapFragment.Suggestion target;

    public PlaceDetailsMapper(SearchMapFragment.Suggestion suggestion) {
        this.target = suggestion;
    }

    @Override
    public final Object apply(Object obj) {
        SearchMapFragment.Suggestion suggestion = this.target;
        SearchMapFragment.access$900(suggestion, (FetchPlaceResponse) obj);
        return suggestion;
    }
}
