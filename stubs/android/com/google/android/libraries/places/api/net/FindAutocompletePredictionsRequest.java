// Stand-in for the Places SDK's FindAutocompletePredictionsRequest: the query and its restrictions.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {

    private final String query;
    private final RectangularBounds locationRestriction;
    private final String country;

    private FindAutocompletePredictionsRequest(Builder builder) {
        query = builder.query;
        locationRestriction = builder.locationRestriction;
        country = builder.country;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public RectangularBounds getLocationRestriction() {
        return locationRestriction;
    }

    public String getCountry() {
        return country;
    }

    public static final class Builder {
        private String query;
        private RectangularBounds locationRestriction;
        private String country;

        private Builder() {
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setLocationRestriction(RectangularBounds locationRestriction) {
            this.locationRestriction = locationRestriction;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        /** Every place of the stand-in is an address, so ADDRESS keeps them all. */
        public Builder setTypeFilter(TypeFilter typeFilter) {
            // The filter is dropped and the built request has no getTypeFilter, unlike the SDK's
            // request, which keeps the filter and returns it from getTypeFilter.
            return this;
        }

        /** Sessions only group requests for billing, which the stand-in has none of. */
        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            // The token is dropped as well, while the SDK's request keeps it and returns it from
            // getSessionToken.
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
