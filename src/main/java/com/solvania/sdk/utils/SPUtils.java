package com.solvania.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.shuftipro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPUtils {
    private static final String TAG = "SPUtils";
    private static final String SDK_VERSION = "1.0.0";

    /** Records an SDK event in the log: its code, what it carries and the screen it came from. */
    public static void sendLog(String event, String data, String screen) {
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
}
