package com.solvania.sdk.listeners;

/**
 * A country tapped in a list, as its ISO code.
 */
public interface TypeSelectListener {
    void onCountryClick(String countryCode);
}
