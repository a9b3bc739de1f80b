/*
 * Runs an onsite identity-verification flow inside a WebView. onCreate reads an SdkConfig from
 * SecureStorage, checks the credentials and adds redirect and source fields to the request JSON.
 * startVerification then posts the request through PermissionChecker, with this activity as the
 * listener for the callbacks. onVerificationResponse loads the returned verification URL into a
 * WebView whose client calls verifyCredentials when the page navigates to the redirect URL.
 * onVerificationSuccess and onVerificationFailed fill verificationData, which goes to the config's
 * verification listener before the activity finishes. The static fields instance,
 * verificationActive, fileProviderAuthority and the crash-handler pair are shared by every
 * instance of the activity.
 */
package com.solvania.sdk.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.example.shuftipro.R;
import com.solvania.sdk.config.SdkHolder;
import com.solvania.sdk.listeners.AsyncListener;
import com.solvania.sdk.listeners.ContinueListener;
import com.solvania.sdk.model.SdkConfig;
import com.solvania.sdk.network.PermissionChecker;
import com.solvania.sdk.storage.SecureStorage;
import com.solvania.sdk.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles request callbacks (onVerificationResponse, onVerificationSuccess, onVerificationFailed,
 * onProgress) and UI flow in one object, so verificationData and resultDialog are shared between
 * the network callbacks and the dialog button handlers.
 */
public class ShuftiVerifyActivityOnsite extends AppCompatActivity implements AsyncListener, ContinueListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns the most recently created
     * activity, or null once it is destroyed.
     */
    private static ShuftiVerifyActivityOnsite instance;
    /**
     * Built in onCreate as the package name plus a fixed suffix; FileProvider.getUriForFile throws
     * IllegalArgumentException unless the manifest declares a provider with exactly this
     * authority.
     */
    private static  String fileProviderAuthority;
    /**
     * Static so that a later activity's installCrashReporter can tell that the current default
     * handler is an earlier instance's reporter, and keep the earlier previousHandler instead of
     * chaining to that reporter.
     */
    private static Thread.UncaughtExceptionHandler crashReporter, previousHandler;
    public RelativeLayout progressLayout;
    private WebView webView;
    private WebView preloaderWebView;
    /**
     * Result map handed to the verification listener; each callback clears it and refills it, and
     * every value is stored as a string, including nested JSON, which is stored as its JSON text.
     */
    private HashMap<String,String> verificationData;
    /**
     * Starts as an empty object and is replaced by the SdkConfig's request data when one is
     * stored, so with no stored config an empty request is sent.
     */
    private JSONObject requestData;
    /**
     * True from startVerification until a response, failure or cancel arrives; onCreate only
     * starts a request while it is false, and because it is static a recreated activity sees the
     * value left by the previous one.
     */
    public static boolean verificationActive ;
    /**
     * Pending WebView chooser callback; onShowFileChooser answers any earlier one with null before
     * storing a new one, and onActivityResult answers it and clears it, so each callback receives
     * exactly one value.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Absolute path of the last temp file made by createImageFile or createVideoFile;
     * onActivityResult falls back to it when the capture returns no data Uri.
     */
    private String currentPhotoPath;
    private final String logTag = "ShuftiVerifyActivity";
    /**
     * Copied from sdkConfig in onCreate and used by startVerification, while verifyCredentials
     * reads the getters again instead.
     */
    private String clientId, secretKey, accessToken;
    private SdkConfig sdkConfig;
    /**
     * Overwritten by the reference field of each response or failure payload and passed to
     * checkStatus; it stays empty until one arrives.
     */
    private String reference = "";
    /**
     * Kept across chooser calls: an empty accept-type list leaves the previous value in place.
     */
    private boolean isVideoCapture = false;
    private boolean strictModeEnabled=false;
    /**
     * Last dialog built by showResultDialog; it stays null until that method's UI-thread runnable
     * has run.
     */
    private AlertDialog resultDialog;


    /**
     * Returns the class name of the top frame of the throwable's cause when that name contains the
     * package prefix tested below, otherwise the class of the throwable's own top frame. For
     * example, a wrapper exception thrown in a UI class whose cause was thrown inside that package
     * yields the cause's class. Failures of either lookup are caught and turn into an empty
     * string.
     */
    private String getErrorSource(Throwable e) {
        String className = "";
        String rootCauseClassName;

        try {
            // Index 0 is the innermost frame, where the throwable was raised; an empty stack trace
            // throws here, and the catch leaves className as "".
            className = e.getStackTrace()[0].getClassName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // getCause() is null for a throwable with no cause, so the lookup throws and the catch
            // sets the root name to "", which fails the prefix test.
            rootCauseClassName = e.getCause().getStackTrace()[0].getClassName();
        } catch (Exception ex) {
            rootCauseClassName = "";
            ex.printStackTrace();
        }

        return rootCauseClassName.contains("com.shufti.shuftipro") ? rootCauseClassName : className;
    }


    /**
     * All WebView work is posted with runOnUiThread because this is called from a request
     * callback, and a WebView must be used on the main thread.
     */
    private void loadVerificationUrl(String verificationUrl)
    {
        runOnUiThread(() -> {
            webView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            // Asks for camera and media permissions just as the page appears; the answers come
            // back in onRequestPermissionsResult under request code 100.
            requestPermissions();
            SPUtils.sendLog("SPMOB4",null,null);
            // The transaction id acts as a stage marker; onDestroy logs it, so it shows whether
            // the flow reached the web page.
            SdkHolder.config.setTransactionId("Onsite Flow");


            // The client is installed before loadUrl so that the redirect check in
            // VerifyWebViewClient covers the first navigation as well.
            webView.setWebViewClient(new VerifyWebViewClient());

            // Enable JavaScript
            webView.getSettings().setJavaScriptEnabled(true);

            // Allow file access
            webView.getSettings().setAllowFileAccess(true);

            // Set DOM storage enabled for HTML5 storage API
            webView.getSettings().setDomStorageEnabled(true);

            // Allow media playback without requiring user gesture
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            // Enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Enable WebView debugging for debuggable builds
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            // Enable cookies
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // Raise the render priority
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.loadUrl(verificationUrl);
            // Parsed once and captured by the chrome client so each permission request is checked
            // against the origin of the URL actually loaded.
            final Uri verificationUri = Uri.parse(verificationUrl);

            webView.setWebChromeClient(new WebChromeClient() {
                // Grant the permissions requested by the verification page
                @Override
                public void onPermissionRequest(PermissionRequest request) {

                    if (isSameOrigin(request.getOrigin(), verificationUri)) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
                // Returning true tells the WebView that the result will be delivered later through
                // the stored callback, here from onActivityResult.
                @Override
                public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> newFilePathCallback, FileChooserParams fileChooserParams) {

                    // A chooser still waiting from an earlier call is answered with null, which
                    // the page sees as a cancelled selection, before the new callback replaces it.
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }

                    filePathCallback = newFilePathCallback;


                    Intent takePictureIntent = null;
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();
                    if (acceptTypes.length > 0) {
                        List list = Arrays.asList(acceptTypes);
                        isVideoCapture = list.contains("video/*");
                    }
                    if (!isVideoCapture) {
                        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // resolveActivity is null when no app handles the capture intent; the
                        // intent is still offered in the chooser, just without an output file.
                        if (null != takePictureIntent.resolveActivity(getPackageManager()))
                        {
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                                takePictureIntent.putExtra("PhotoPath", currentPhotoPath);
                            } catch (IOException ex) {
                                Log.e(logTag, "Unable to create Image File", ex);
                            }
                            if (null != photoFile) {
                                // With EXTRA_OUTPUT set, the camera app writes the full image to
                                // this content Uri in the app's external files dir, and it usually
                                // returns no data Uri, which onActivityResult handles through
                                // currentPhotoPath.
                                Uri imageUri = FileProvider.getUriForFile(ShuftiVerifyActivityOnsite.this,fileProviderAuthority,photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            }
                        }
                    } else {
                        takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (null != takePictureIntent.resolveActivity(getPackageManager())) {
                            File photoFile = null;
                            try {
                                photoFile = createVideoFile();
                                takePictureIntent.putExtra("PhotoPath", currentPhotoPath);
                            } catch (IOException ex) {
                                Log.e(logTag, "Unable to create Image File", ex);
                            }
                            if (null != photoFile) {
                                Uri videoUri = FileProvider.getUriForFile(ShuftiVerifyActivityOnsite.this,fileProviderAuthority,photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                            }
                        }
                    }
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The document picker accepts any type for photos but only video for video
                    // uploads, matching the camera intent chosen above.
                    contentSelectionIntent.setType(!isVideoCapture ? "*/*" : "video/*");

                    Intent[] intentArray;
                    // The camera intent is listed as an extra option next to the content picker
                    // inside the system chooser.
                    intentArray = new Intent[] { takePictureIntent };

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    // In strict mode the VM policy is replaced by one built from an empty builder,
                    // and the camera intent is started directly with no chooser; if that launch
                    // throws, control falls through to the normal chooser.
                    if (strictModeEnabled)
                    {
                        try{
                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());
                            // Request code 1 is the one onActivityResult treats as a file-chooser
                            // result.
                            startActivityForResult(takePictureIntent, 1);
                            return true;
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    startActivityForResult(chooserIntent, 1);
                    return true;
                }
            });
        });
    }

    /**
     * Returns false for a null origin, scheme or host; a null expected scheme or host also fails,
     * since equalsIgnoreCase(null) is false. Ports compare as -1 when absent, so an implicit and
     * an explicit default port do not match.
     */
    private static boolean isSameOrigin(Uri origin, Uri expected) {
        if (origin == null || expected == null || origin.getScheme() == null || origin.getHost() == null) {
            return false;
        }
        return origin.getScheme().equalsIgnoreCase(expected.getScheme())
                && origin.getHost().equalsIgnoreCase(expected.getHost())
                && origin.getPort() == expected.getPort();
    }

    /**
     * Chooses the icon and text from event: "Success" and "Failure", in any case, use fixed
     * strings, and anything else shows message with the failure icon. Every caller here passes a
     * string resource as event, so message is shown unless that text equals one of those words.
     * The cross button carries the caller's handler, and cancelling the dialog runs the same
     * handler.
     */
    private void showResultDialog(String event, String message, View.OnClickListener buttonClick) {
        progressLayout.setVisibility(View.GONE);

        AlertDialog.Builder resultAlertBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.sp_result_dialog_layout, null);
        resultAlertBuilder.setView(dialogView);

        TextView statusMessage = dialogView.findViewById(R.id.tv_message_response);
        ImageView crossButton = dialogView.findViewById(R.id.crossIconImageView);
        ImageView statusImage = dialogView.findViewById(R.id.responseImageView);

        // Set the appropriate image and message based on the event
        if (event.equalsIgnoreCase("Success")) {
            statusImage.setImageResource(R.drawable.sp_success_icon);
            statusMessage.setText(R.string.sp_successfully_verified);
        } else if (event.equalsIgnoreCase("Failure")) {
            statusImage.setImageResource(R.drawable.sp_ic_failure_icon);
            statusMessage.setText(R.string.sp_Verification_Unsuccessful);
        } else {
            statusImage.setImageResource(R.drawable.sp_ic_failure_icon);
            statusMessage.setText(message);
        }

        // Run on the UI thread
        runOnUiThread(() -> {
            // Create the dialog
            resultDialog = resultAlertBuilder.create();
            // Back can cancel the dialog, but a touch outside cannot, so every close goes through
            // the onCancel path below or through the cross button.
            resultDialog.setCancelable(true);
            resultDialog.setCanceledOnTouchOutside(false);

            // Set an OnCancelListener for the dialog
            resultDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Forwards a cancel (back press) to the cross button, so the caller's
                    // report-and-finish handler runs either way.
                    crossButton.performClick();
                }
            });

            // Show the dialog
            resultDialog.show();
        });

        // Handle the click event for the cross button
        crossButton.setOnClickListener(buttonClick);
    }


    /**
     * With haveReference true, it adds the session token as "reference" and stores event under the
     * "error" key; then it hands the map to the listener, if any, and finishes. For example,
     * onCreate with an empty client id reports {reference, error} and finishes at once, because
     * the map has no "event" key.
     */
    private void finishWithResult(String event,boolean haveReference) {
        if (haveReference)
        {
            verificationData.put("reference",SdkHolder.config.getSessionToken());
            verificationData.put("error",event);
        }
        if (sdkConfig != null && sdkConfig.getVerificationListener() != null) {
            sdkConfig.getVerificationListener().verificationStatus(verificationData);
        }


        // A "request.pending" event, in any case, keeps the activity open for 2000 ms before
        // finish; any other event, or no event key, finishes immediately.
        if (verificationData.get("event") != null && Objects.requireNonNull(verificationData.get("event")).equalsIgnoreCase("request.pending")) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
               finish();
            },2000);
        }
        else {
            finish();
        }
    }
    /**
     * Watches navigation for the redirect URL that onCreate places in requestData, and uses it as
     * the signal to fetch the verification status.
     */
    public class VerifyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressLayout.setVisibility(View.GONE);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The comparison is an exact match apart from case, so the same URL with a query
            // string or without the trailing slash does not trigger verifyCredentials.
            if (url.equalsIgnoreCase("https://www.dummyurl.com/"))
            {
                verifyCredentials();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; the progress layout is still hidden when onPageFinished
            // fires.
            Log.e(logTag, description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL means the WebView never navigates on its own. The
            // redirect URL is never loaded and only triggers the status check. Privacy-policy
            // links open in an external app. Every other URL is loaded explicitly into the same
            // view.
            if (url.equalsIgnoreCase("https://www.dummyurl.com/"))
            {
                verifyCredentials();
            }
            else if (url.contains("shuftipro.com/privacy-policy")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }
    /**
     * Sends requestData either to the fixed real-time endpoint or to the URL returned by
     * getSelectedDocument, with this activity as both listeners. sendRequest returning false is
     * handled as having no connection; otherwise the outcome arrives later through
     * onVerificationResponse, onVerificationSuccess or onVerificationFailed.
     */
    private void startVerification(JSONObject requestData)
    {
        verificationActive =true;
        progressLayout.setVisibility(View.VISIBLE);
        try {

            com.solvania.sdk.config.SdkConfig config = SdkHolder.config;
            // The shared config is marked successful before sending; this code never resets that
            // flag.
            config.setSuccess(true);
            boolean requestSent;

            if (com.solvania.sdk.config.SdkConfig.isRealTime()) {
                requestSent = PermissionChecker.getInstance(clientId, secretKey, accessToken).sendRequest("https://api.shuftipro.com/service/real_time/verification",requestData, ShuftiVerifyActivityOnsite.this, ShuftiVerifyActivityOnsite.this);
            } else {
                requestSent = PermissionChecker.getInstance(clientId, secretKey, accessToken).sendRequest(com.solvania.sdk.config.SdkConfig.getSelectedDocument(),requestData, ShuftiVerifyActivityOnsite.this, ShuftiVerifyActivityOnsite.this);
            }

            if (!requestSent)
            {
                verificationActive =false;
                // The map is rebuilt so the listener receives only the session token as reference,
                // an empty event and the no-connection error.
                verificationData.clear();
                verificationData.put("reference",config.getSessionToken());
                verificationData.put("event","");
                verificationData.put("error","No Internet Connection");
                // The button handler reports the map, closes the dialog and ends the activity, so
                // a failed send always ends the flow.
                showResultDialog(getString(R.string.sp_no_internet_connection),getString(R.string.sp_no_internet_connection),v -> {
                    if (sdkConfig != null && sdkConfig.getVerificationListener() != null) {
                        sdkConfig.getVerificationListener().verificationStatus(verificationData);
                    }

                    if (resultDialog.isShowing()) {
                        resultDialog.dismiss();
                    }

                    finish();
                });
            }
        }
        catch (Exception e)
        {
            // Any exception here is only printed, which leaves verificationActive true and the
            // progress layout visible.
            e.printStackTrace();
        }
    }

    /**
     * Shows a confirmation that cannot be dismissed by back or by touching outside. "Not now"
     * simply closes it. "Confirm" destroys the WebView, reports a "verification.cancelled" event
     * with the session token to the listener when there is one, clears verificationActive and
     * finishes.
     */
    private void showCancelDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.sp_dialog_sdk);
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            Button reject = dialog.findViewById(R.id.reject);
            Button accept = dialog.findViewById(R.id.accept);
            TextView title = dialog.findViewById(R.id.title);
            TextView subTitle = dialog.findViewById(R.id.sub_title);

            title.setText(getString(R.string.sp_confirm_cancellation));
            subTitle.setText(getString(R.string.sp_are_you_sure_to_cancel_verification_process));

            reject.setText(getString(R.string.sp_not_now));
            accept.setText(getString(R.string.sp_confirm));

            reject.setOnClickListener(v -> dialog.dismiss());

            accept.setOnClickListener(v ->
            {
                dialog.dismiss();
                webView.destroy();

                if (sdkConfig != null && sdkConfig.getVerificationListener() != null) {
                    verificationData.clear();
                    verificationData.put("reference",SdkHolder.config.getSessionToken());
                    verificationData.put("event","verification.cancelled");
                    verificationData.put("message","User has cancelled verification.");
                    sdkConfig.getVerificationListener().verificationStatus(verificationData);
                }

                // Cleared even when no listener is set, so a new activity in the same process will
                // start a fresh request.
                verificationActive =false;
                finish();
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the list of missing permissions and asks for them under request code 100. The camera
     * is asked for whenever it is missing. On API 32 and lower, write storage is asked for only
     * when both read and write are missing. On API 33 and higher, READ_MEDIA_VIDEO is asked for
     * instead. For example, on API 30 with the camera and read granted but write denied, nothing
     * is requested.
     */
    private void requestPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(ShuftiVerifyActivityOnsite.this, Manifest.permission.CAMERA);
        int sdWritePermission = ContextCompat.checkSelfPermission(ShuftiVerifyActivityOnsite.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readVideoPermission = ContextCompat.checkSelfPermission(ShuftiVerifyActivityOnsite.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // READ_MEDIA_VIDEO exists only from API 33, so below that it is treated as granted rather
        // than checked.
        int sdVideoPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(ShuftiVerifyActivityOnsite.this, Manifest.permission.READ_MEDIA_VIDEO);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {  // API level 32 and lower
            if (sdWritePermission != PackageManager.PERMISSION_GRANTED && readVideoPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            if (sdVideoPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(ShuftiVerifyActivityOnsite.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 100);
        }
    }


    private void installCrashReporter() {
        // Replaces the default handler for every thread in the process, not only this activity's,
        // and hands each crash on to the handler it replaced (an earlier activity's reporter
        // excepted), which ends the process. The lambda keeps a reference to this activity.
        if (Thread.getDefaultUncaughtExceptionHandler() != crashReporter) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        crashReporter = (thread, exception) -> {
            String sourceClass = getErrorSource(exception);
            // Errors and other non-Exception throwables are wrapped in a new Exception for the
            // report. The stack trace sent is the thread's own stack as it runs the handler,
            // alongside the exception itself.
            PermissionChecker.forCrashReport(clientId,"","",false).reportCrash(ShuftiVerifyActivityOnsite.this,thread.getName(),exception instanceof Exception ? (Exception) exception : new Exception(exception),exception.getMessage(), SPUtils.getDeviceInformation(), SPUtils.getCurrentTimeStamp(), SPUtils.getSDKVersion(),sourceClass, Arrays.toString(thread.getStackTrace()), SdkHolder.config.getSessionToken());
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, exception);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);

    }

    /**
     * The name is "JPEG_" plus a timestamp to the second and an underscore; createTempFile then
     * adds its own unique digits and ".jpg", so two captures in the same second still get distinct
     * files. The path is also saved to currentPhotoPath for onActivityResult.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imgFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir returns null when shared storage is unavailable, and createTempFile
        // then falls back to the default temp directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imgFile = File.createTempFile(imgFileName, ".jpg", storageDir);
        currentPhotoPath = imgFile.getAbsolutePath();
        return imgFile;
    }

    /**
     * Same naming scheme as createImageFile, with the "MP4_" prefix and ".mp4" suffix; videos are
     * also stored in the app's Pictures files directory.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "MP4_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File videoFile = File.createTempFile(videoFileName, ".mp4", storageDir);
        currentPhotoPath = videoFile.getAbsolutePath();
        return videoFile;
    }

    /**
     * Returns the activity registered by the latest onCreate, or null after onDestroy.
     */
    public static ShuftiVerifyActivityOnsite getInstance() {
        return instance;
    }

    /**
     * Queries the status of the current reference, taken from the last response, using credentials
     * read fresh from sdkConfig. When checkStatus reports that nothing was sent, it shows the same
     * no-connection result as startVerification and then finishes.
     */
    private void verifyCredentials() {
        boolean requestSent;

        requestSent = PermissionChecker.getInstance(getClientId(), getSecretKey(), getAccessToken()).checkStatus(ShuftiVerifyActivityOnsite.this, reference, ShuftiVerifyActivityOnsite.this);
        if (!requestSent)
        {
            verificationActive =false;
            verificationData.clear();
            verificationData.put("reference",SdkHolder.config.getSessionToken());
            verificationData.put("event","");
            verificationData.put("error","No Internet Connection");
            showResultDialog(getString(R.string.sp_no_internet_connection),getString(R.string.sp_no_internet_connection),v -> {

                if (sdkConfig != null && sdkConfig.getVerificationListener() != null) {
                    sdkConfig.getVerificationListener().verificationStatus(verificationData);
                }

                if (resultDialog.isShowing()) {
                    resultDialog.dismiss();
                }

                finish();
            });
        }
    }

    /**
     * Writes the bitmap as PNG to "thumbnail.png" in the app-private "profile" directory,
     * overwriting any earlier file, and returns a file: Uri for it. PNG is lossless, so the
     * quality value 100 has no effect. A null bitmap or a write failure is caught and logged, and
     * the Uri is still returned.
     */
    public Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File imageFile = new File(directory, "thumbnail.png");
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            Log.e("SAVE_IMAGE", e.getMessage(), e);
        }
        return Uri.parse(imageFile.toURI().toString());
    }

    /**
     * Progress updates from the request are ignored; the progress layout is driven by page loads
     * and dialogs instead.
     */
    @Override
    public void onProgress(int i) {

    }


    /**
     * Shows a single-button error dialog that cannot be cancelled. Its button finishes through
     * finishWithResult without adding a reference, so the listener receives verificationData
     * exactly as the caller left it, such as the permission-denied map.
     */
    public void showErrorDialog(String message,String button) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.sp_dialog_sdk);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false);
            Button reject = dialog.findViewById(R.id.reject);
            Button accept = dialog.findViewById(R.id.accept);
            TextView title = dialog.findViewById(R.id.title);
            TextView subTitle = dialog.findViewById(R.id.sub_title);

            title.setText(getString(R.string.sp_error));
            subTitle.setText(message);

            reject.setVisibility(View.GONE);
            accept.setText(button);
            accept.setOnClickListener(v -> {
                dialog.dismiss();
                finishWithResult("",false);


            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onVerificationFailed(String result) {
        verificationActive =false;
        verificationData.clear();
        if (result == null)
            return;

        String event = "";
        String error = "";
        String verificationUrl = "";
        String verificationResult = "";
        String verificationDataText = "";

        try {
            JSONObject jsonObject = new JSONObject(result);

            try {
                if (jsonObject.has("reference")) {
                    reference = jsonObject.getString("reference");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (jsonObject.has("event")) {
                    event = jsonObject.getString("event");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (jsonObject.has("error")) {
                    error = new JSONObject(jsonObject.getString("error")).getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (jsonObject.has("verification_url")) {
                    verificationUrl = jsonObject.getString("verification_url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (jsonObject.has("verification_result")) {
                    verificationResult = jsonObject.getString("verification_result");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (jsonObject.has("verification_data")) {
                    verificationDataText = jsonObject.getString("verification_data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Iterate over the JSON object keys
            try {
                // Every top-level key is copied as a string, so the listener gets the raw payload,
                // with nested objects as JSON text.
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    String stringValue = value.toString();
                    verificationData.put(key, stringValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The dialog shows the extracted error message, and its button reports the payload
            // map, closes the dialog and finishes.
            showResultDialog(getString(R.string.sp_error), error,v -> {
                if (sdkConfig != null && sdkConfig.getVerificationListener() != null) {
                    sdkConfig.getVerificationListener().verificationStatus(verificationData);
                }

                if (resultDialog.isShowing()) {
                    resultDialog.dismiss();
                }

                finish();
            });

        } catch (JSONException e) {
            // A result that is not a JSON object is only printed: no dialog appears and the map
            // stays empty.
            e.printStackTrace();
        }
    }

    @Override
    public void onVerificationResponse(String result) {
        verificationActive =false;
        verificationData.clear();
        try {
            JSONObject jsonObject = new JSONObject(result);

            String error = "", verificationUrl = "";

            if (jsonObject.has("reference")) {
                try {
                    reference = jsonObject.getString("reference");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jsonObject.has("error")) {
                try {
                    error = jsonObject.getString("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jsonObject.has("verification_url")) {
                try {
                    verificationUrl = jsonObject.getString("verification_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // verificationActive has already been cleared, even on this path where the flow
            // continues in the WebView.
            if (!verificationUrl.isEmpty()) {
                loadVerificationUrl(verificationUrl);
            }
            else {
                showResultDialog(getString(R.string.sp_error), error, v -> {
                    if (sdkConfig != null && sdkConfig.getVerificationListener() != null) {
                        sdkConfig.getVerificationListener().verificationStatus(verificationData);
                    }

                    if (resultDialog != null && resultDialog.isShowing()) {
                        resultDialog.dismiss();

                    }

                    finish();
                });
            }

        } catch (JSONException e) {
            showResultDialog(getString(R.string.sp_error), "" + e.getMessage(), v -> {
                if (sdkConfig != null && sdkConfig.getVerificationListener() != null) {
                    sdkConfig.getVerificationListener().verificationStatus(verificationData);
                }

                if (resultDialog != null && resultDialog.isShowing()) {
                    resultDialog.dismiss();
                }

                finish();
            });
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every top-level key of the result into the map as a string and finishes through
     * finishWithResult, which delays by 2000 ms for a pending event. A null result returns without
     * finishing. Unparseable text leaves the empty object in place, so the listener gets an empty
     * map.
     */
    @Override
    public void onVerificationSuccess(String result) {
        verificationData.clear();
        if (result == null)
            return;
        JSONObject jsonObject = new JSONObject();
        try {
             jsonObject = new JSONObject(result);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // Iterate over the JSON object entries and put them into the verificationData HashMap
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String stringValue = jsonObject.get(key).toString();
                verificationData.put(key, stringValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishWithResult("",false);
    }

    /**
     * Returns null when there is no config or the credentials lack the key; this is why onCreate
     * checks each value for null before copying it.
     */
    public String getAccessToken() {
        try {
            if (sdkConfig != null && sdkConfig.getCredentials().has("access_token"))
                return sdkConfig.getCredentials().getString("access_token");
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getClientId() {
        try {
            if (sdkConfig != null && sdkConfig.getCredentials().has("client_id"))
                return sdkConfig.getCredentials().getString("client_id");
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSecretKey() {
        try {
            if (sdkConfig != null && sdkConfig.getCredentials().has("secret_key"))
                return sdkConfig.getCredentials().getString("secret_key");
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Answers the pending chooser callback for request code 1. It uses the returned data Uri
     * first, then the last temp file path, and otherwise a thumbnail saved from the "data" extra.
     * For example, a camera capture with EXTRA_OUTPUT returns no data, so the page gets "file:"
     * plus currentPhotoPath. A cancelled result sends null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // With no pending callback, the result is passed to the superclass instead.
            if (filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    if (currentPhotoPath != null) {
                        results = new Uri[]{Uri.parse("file:" + currentPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                if (results == null) {
                    // currentPhotoPath keeps the last file created, so it also serves when a
                    // picker returns an Intent with no data string.
                    if (currentPhotoPath != null) {
                        results = new Uri[]{Uri.parse("file:" + currentPhotoPath)};
                    } else {
                        Bitmap capturedImage = null;
                        if (data != null) {
                            // The "data" extra carries the small Bitmap that ACTION_IMAGE_CAPTURE
                            // returns when no output file was given.
                            capturedImage = (Bitmap) data.getExtras().get("data");
                        }

                        // Save the captured thumbnail and pass back its Uri
                        Context context = getApplicationContext();
                        Uri imageUri = saveBitmapToUri(context, capturedImage);
                        results = new Uri[]{imageUri};
                    }
                }
            }

            filePathCallback.onReceiveValue(results);
            // Cleared so the next onShowFileChooser does not answer a callback that has already
            // been used.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always asks for confirmation first.
        showCancelDialog();
    }
    /**
     * The order matters. The theme is set before setContentView so that it applies. The crash
     * reporter is installed before the credential checks, which may throw. The request JSON is
     * completed before startVerification runs. With no stored config, every check is skipped and
     * an empty request is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.solvania.sdk.config.SdkConfig config = SdkHolder.config;
        // A status of "1" selects the dark theme; the same test later darkens the preloader
        // background.
        setTheme(config.getStatus().equals("1") ? R.style.darkTheme : R.style.lightTheme);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.sp_activity_shufti_verify_onsite);

        SPUtils.setFooter(findViewById(android.R.id.content).getRootView());
        config.setTransactionId("Onsite loading");

        instance = this;
        fileProviderAuthority = getPackageName() + ".library.file.provider";
        installCrashReporter();
        webView = findViewById(R.id.webViewLayout);
        progressLayout = findViewById(R.id.rl_progress_update);
        preloaderWebView = findViewById(R.id.extraction_preloader_gf);

        verificationData = new HashMap<>();
        requestData =new JSONObject();

        if (config.getStatus().equals("1")) {
            int darkBackgroundColor = ContextCompat.getColor(this, R.color.dark_background);
            preloaderWebView.setBackgroundColor(darkBackgroundColor);
        }

        String loaderHtml = SPUtils.setVerificationLoader(ShuftiVerifyActivityOnsite.this);
        // The loader page is local HTML with an empty base URL, so it needs no network.
        preloaderWebView.loadDataWithBaseURL("", loaderHtml, "text/html", "UTF-8", "");

        Configuration configuration = getResources().getConfiguration();
        // Forcing fontScale to 1 and setting scaledDensity to density makes text ignore the system
        // font size; for example, a system scale of 1.3 still renders sp as dp.
        configuration.fontScale = 1;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;

        // densityDpi is set to the display's horizontal physical pixels per inch, truncated to an
        // int, and then applied to the base context's resources together with the metrics above.
        configuration.densityDpi = (int) getResources().getDisplayMetrics().xdpi;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);


        if (SecureStorage.getInstance().contains("key_datas")) {
            // The object stored under this key must be an SdkConfig, or the cast throws
            // ClassCastException.
            sdkConfig = (SdkConfig) SecureStorage.getInstance().get("key_datas");
            requestData = sdkConfig.getRequestData();
        }

        if (getClientId() != null)
            clientId = getClientId();
        if (getSecretKey() != null)
            secretKey = getSecretKey();
        if (getAccessToken() != null)
            accessToken = getAccessToken();
        if (sdkConfig != null) {
            if (sdkConfig.isStrictModeEnabled())
                strictModeEnabled = true;
        }

        if (sdkConfig != null) {
            strictModeEnabled = sdkConfig.isStrictModeEnabled();
            // A non-empty access token bypasses both checks. Without one, an empty client id is
            // reported first, then an empty secret, each through finishWithResult, and onCreate
            // returns before any request is sent.
            if (accessToken == null || accessToken.isEmpty()) {
                if (clientId == null || clientId.isEmpty()) {
                    finishWithResult(getString(R.string.sp_empty_client_id), true);
                    return;
                }
                if (secretKey == null || secretKey.isEmpty()) {
                    finishWithResult(getString(R.string.sp_empty_secret_key), true);
                    return;
                }
            }
            try {
                if (sdkConfig.getSettings().has("encryptRequest") && sdkConfig.getSettings().getBoolean("encryptRequest")) {
                    // Encryption needs a non-null secret even when an access token is present; an
                    // empty secret reaches this point only in that token case, and it passes.
                    if (secretKey == null) {
                        finishWithResult(getString(R.string.sp_empty_secret_for_encryption), true);
                        return;
                    }
                }
            } catch (JSONException e) {
                // A malformed settings flag is rethrown, which crashes onCreate and goes through
                // the crash reporter installed above.
                throw new RuntimeException(e);
            }

            try {
                // This is the URL that VerifyWebViewClient watches for as the signal to check the
                // status.
                requestData.put("redirect_url", "https://www.dummyurl.com/");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                requestData.put("initiated_source", SPUtils.initiatedSdkType());
                requestData.put("initiated_source_version", SPUtils.initiatedSdkVersion());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Prevents a second request while an earlier one is still marked active.
        if (!verificationActive)
            startVerification(requestData);


    }

    @Override
    protected void onDestroy() {
        // Logs the transaction id, which reads "Onsite loading" or "Onsite Flow" depending on
        // whether the WebView stage was reached.
        SPUtils.sendLog("SPMOB9", "UI:" + SdkHolder.config.getTransactionId(), null);
        super.onDestroy();
        // Cleared unconditionally, even if a newer activity has already replaced the static
        // reference.
        instance = null;
    }

    @Override
    protected void onPause() {
        // Stores the current timestamp through setCallbackUrl each time the activity leaves the
        // foreground.
        SdkHolder.config.setCallbackUrl(SPUtils.getCurrentTimeStamp());
        super.onPause();
    }


    /**
     * Treats every permission as granted by default and then overlays the results actually
     * returned, so permissions that were not requested count as granted. An empty result array,
     * from an interrupted request, changes nothing. When the check passes, nothing happens and the
     * flow continues.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            HashMap<String, Integer> perms = new HashMap<>();

            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                perms.put(Manifest.permission.READ_MEDIA_VIDEO, PackageManager.PERMISSION_GRANTED);
            }

            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    // permissions and grantResults are parallel arrays of equal length, so index i
                    // pairs each name with its result.
                    perms.put(permissions[i], grantResults[i]);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33, the camera, either storage permission and READ_MEDIA_VIDEO must
                    // all be granted. For example, a result of [CAMERA granted, READ_MEDIA_VIDEO
                    // denied] fails here.
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                                    perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                            perms.get(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        String error = getString(R.string.sp_grant_permissions);
                        String buttonText = getString(R.string.sp_finish);
                        verificationData.clear();
                        JSONArray jsonPermission = new JSONArray();
                        for (String permission : permissions) {
                            jsonPermission.put(permission);
                        }
                        verificationData.put("event", "permission.denied");
                        // Lists every permission that was requested, granted or not, as JSON array
                        // text.
                        verificationData.put("required_permissions", jsonPermission.toString());
                        // The dialog's only button finishes the activity and reports this
                        // permission-denied map to the listener.
                        showErrorDialog(error, buttonText);

                    }
                } else {
                    // Below API 33, the camera plus either the write or the read storage
                    // permission is enough.
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                                    perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    } else {
                        String error = getString(R.string.sp_grant_permissions);
                        String buttonText = getString(R.string.sp_finish);
                        verificationData.clear();
                        JSONArray jsonPermission = new JSONArray();
                        for (String permission : permissions) {
                            jsonPermission.put(permission);
                        }
                        verificationData.put("event", "permission.denied");
                        verificationData.put("required_permissions", jsonPermission.toString());
                        showErrorDialog(error, buttonText);

                    }
                }
            }
        }
    }

}
