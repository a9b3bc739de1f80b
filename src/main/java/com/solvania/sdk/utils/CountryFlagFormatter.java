package com.solvania.sdk.utils;

import java.util.Locale;

public class CountryFlagFormatter {
    /** The flag emoji of a two-letter ISO country code, or "" for anything else. */
    public static String getFlag(String iso) {
        if (iso == null || iso.length() != 2 || !Character.isLetter(iso.charAt(0)) || !Character.isLetter(iso.charAt(1))) {
            return "";
        }
        String code = iso.toUpperCase(Locale.ROOT);
        // Regional indicator letters start at U+1F1E6 for A. For example, "us" gives U+1F1FA
        // followed by U+1F1F8.
        int first = Character.codePointAt(code, 0) - 'A' + 0x1F1E6;
        int second = Character.codePointAt(code, 1) - 'A' + 0x1F1E6;
        return new String(Character.toChars(first)) + new String(Character.toChars(second));
    }
}
