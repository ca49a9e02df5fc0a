// Stand-in for the Places SDK's TypeFilter: the stand-in's places are all addresses.
package com.google.android.libraries.places.api.model;

/**
 * This stub has only ADDRESS; the SDK's TypeFilter has several more values.
 */
public enum TypeFilter {
    ADDRESS
}
