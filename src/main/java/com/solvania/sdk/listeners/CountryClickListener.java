package com.solvania.sdk.listeners;

import android.os.Parcelable;

/**
 * The capture flow's host: what the user picked on a screen of a verification section (the state:
 * 0 face, 1 document, 2 address, 3 consent, 4 document_two). It travels in fragment arguments,
 * so it is Parcelable.
 */
public interface CountryClickListener extends Parcelable {
    /** A country picked from the country list. */
    void onCountryClick(int state, String supportedType, String imageType, String countryCode);

    /** How the proof is provided: "capture", "record" or "upload". */
    void onOptionSelected(int state, String supportedType, String option, String extra);

    /** A document type (and its country, if known) picked for the section. */
    void onProofCaptured(int state, String supportedType, String imageType, String countryCode);
}
