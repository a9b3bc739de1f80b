package com.solvania.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.shuftipro.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SPUtils {
    private static final String TAG = "SPUtils";
    private static final String SDK_VERSION = "1.0.0";
    private static final String COUNTRIES_ASSET = "sp_countries.json";
    private static final List<String> LOWER_CASE_WORDS = Arrays.asList("or", "and", "of", "the");
    /** Screen name prefixes by verification state: 0 face, 1 document, 2 address, 3 consent, 4 document_two. */
    private static final String[] TYPES = {"Face", "Document", "Address", "Consent", "DocumentTwo"};

    /** Records an SDK event in the log: its code, what it carries and the screen it came from. */
    public static void sendLog(String event, String data, String screen) {
        // A null data or screen is left out of the line.
        Log.i(TAG, event + (data != null ? " " + data : "") + (screen != null ? " [" + screen + "]" : ""));
    }

    /** Shows the SDK's footer line in the footer view of the screen it is given, if it has one. */
    public static void setFooter(View view) {
        TextView footer = view.findViewById(R.id.sp_footer);
        if (footer != null) {
            footer.setText(R.string.sp_powered_by);
            footer.setVisibility(View.VISIBLE);
        }
    }

    /** The page that the preloader WebView shows while the verification loads. */
    public static String setVerificationLoader(Context context) {
        // All the styles are inline, so the page needs nothing from its empty base URL.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>"
                + "body{margin:0;height:100vh;display:flex;align-items:center;justify-content:center}"
                + ".loader{width:48px;height:48px;border:5px solid #D0D5DD;border-top-color:#1570EF;"
                + "border-radius:50%;animation:spin 1s linear infinite}"
                + "@keyframes spin{to{transform:rotate(360deg)}}</style></head>"
                + "<body><div class=\"loader\"></div></body></html>";
    }

    public static String initiatedSdkType() {
        return "android";
    }

    public static String initiatedSdkVersion() {
        return SDK_VERSION;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getDeviceInformation() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * A type or name as shown: "credit_or_debit_card" becomes "Credit or Debit Card"; a name
     * already written out keeps its words.
     */
    public static String formatSupportedType(Context context, String type) {
        StringBuilder formatted = new StringBuilder();
        // For example, "credit_or_debit_card" splits into credit, or, debit and card. An empty
        // type gives "".
        for (String word : type.replace('_', ' ').trim().split("\\s+")) {
            if (formatted.length() > 0) {
                formatted.append(' ');
            }
            // The first word is always capitalized, so "the_card" gives "The Card". Later words
            // keep their remaining letters as written.
            if (formatted.length() > 0 && LOWER_CASE_WORDS.contains(word.toLowerCase(Locale.ROOT))) {
                formatted.append(word.toLowerCase(Locale.ROOT));
            } else if (!word.isEmpty()) {
                formatted.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return formatted.toString();
    }

    /** The screen name prefix of a verification state, or "" for an unknown state. */
    public static String getType(int state) {
        // A state outside 0 to 4 gives "".
        return state >= 0 && state < TYPES.length ? TYPES[state] : "";
    }

    /** A country's name in the device's language. */
    public static String getName(Context context, String iso) {
        // The name is in the default locale's language.
        return new Locale("", iso).getDisplayCountry();
    }

    /** The country list: a JSON array of objects with "name" and "iso_code". */
    public static String loadJSONFromAsset(Context context) {
        try (InputStream in = context.getAssets().open(COUNTRIES_ASSET)) {
            // available() is taken as the asset's full length. The loop is needed because one read
            // may return fewer bytes.
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + COUNTRIES_ASSET, e);
            // Callers get null when the asset cannot be read.
            return null;
        }
    }

    public static long getCurrentTimeInMilis() {
        return System.currentTimeMillis();
    }

    /** The SHA-256 of the text's UTF-8 bytes, in lower-case hex. */
    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // The %02x format prints two digits even for negative bytes, so -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }
}
