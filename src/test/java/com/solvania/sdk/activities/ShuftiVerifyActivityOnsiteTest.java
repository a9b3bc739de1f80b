/*
 * Drives the onsite verification activity under Robolectric against a stub VerificationServer that
 * accepts client-1 with secret-1. Each test stores a request, credentials and settings under
 * key_datas, builds the activity and waits with settle. The result listener keeps the last
 * response map in result, and the assertions read its event, error or reference from there. The
 * cases cover the accepted web flow, missing credentials, no network and server refusal,
 * cancelling with back, the camera file chooser, denied permissions and the default uncaught
 * exception handler.
 */
package com.solvania.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.config.SdkConfig;
import com.solvania.sdk.storage.SecureStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.verification.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class ShuftiVerifyActivityOnsiteTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private VerificationServer server;
    private HashMap<String, String> result;
    /**
     * nanoTime gives each run its own reference; tests check that it comes back unchanged in the
     * loaded URL and in the result.
     */
    private final String reference = "ref-" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        server = new VerificationServer("client-1", "secret-1");
        // Hands the stub server's URL to SdkConfig; the web view test expects URLs built on it.
        SdkConfig.setSelectedDocument(server.url());
        // This flag is static and survives between tests in the same JVM, so it is reset before
        // each test.
        ShuftiVerifyActivityOnsite.verificationActive = false;
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void settle() throws InterruptedException {
        // Waits one second of wall time, idling the main looper every 20 ms (about 50 passes), so
        // work finishing on other threads gets its main-thread callbacks run.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ShuftiVerifyActivityOnsite start(JSONObject request, JSONObject credentials, JSONObject settings) throws Exception {
        // Stored under key_datas before the activity is built; the listener saves the final
        // response map in result.
        SecureStorage.getInstance().put("key_datas", new com.solvania.sdk.model.SdkConfig(request, credentials, settings,
                response -> result = response, false));
        // setup takes the activity through create, start, resume and visible.
        ShuftiVerifyActivityOnsite activity = Robolectric.buildActivity(ShuftiVerifyActivityOnsite.class).setup().get();
        settle();
        return activity;
    }

    private ShuftiVerifyActivityOnsite startVerification() throws Exception {
        // Camera and video permissions are granted up front so the flow does not stop at a
        // permission request; the denied-permission test skips this step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_VIDEO);
        return start(new JSONObject().put("reference", reference),
                new JSONObject().put("client_id", "client-1").put("secret_key", "secret-1"), new JSONObject());
    }

    private static void click(int id) {
        // Clicks a view inside the latest dialog, then idles the looper once so the click's posted
        // work runs; the test fails if no dialog has been shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void verificationGoesThroughTheWebFlowToTheListener() throws Exception {
        ShuftiVerifyActivityOnsite activity = startVerification();
        WebView webView = activity.findViewById(R.id.webViewLayout);
        // The web view must load the server's verify path with this reference appended.
        assertEquals(server.url() + "verify/" + reference, shadowOf(webView).getLastLoadedUrl());
        // The first request the stub server received must carry the fixed redirect URL that later
        // page loads are matched against.
        assertEquals("https://www.dummyurl.com/", server.requests.get(0).get("redirect_url"));

        server.decide(reference, "verification.accepted");
        // The decision is set on the server first, then the web view client is told a page started
        // at the redirect URL; after settle, the listener must hold the decided event.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.dummyurl.com/", null);
        settle();
        assertEquals("verification.accepted", result.get("event"));
        assertEquals(reference, result.get("reference"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashIsReportedThenHandedOn() throws Exception {
        // The previous handler is kept and restored in finally, so later tests see it again.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            startVerification();
            // Two starts in a row; afterwards the current handler must still pass the error on
            // exactly once.
            startVerification();
            Error error = new StackOverflowError();
            // Calls the current default handler directly; the error must arrive at the recorder
            // once and unchanged.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            assertEquals(List.of(error), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }

    @Test
    public void missingCredentialsEndWithTheirError() throws Exception {
        // With no client id, the activity finishes straight away and reports the error through the
        // listener.
        assertTrue(start(new JSONObject(), new JSONObject(), new JSONObject()).isFinishing());
        assertEquals("Client ID is missing", result.get("error"));

        start(new JSONObject(), new JSONObject().put("client_id", "client-1"), new JSONObject());
        assertEquals("Secret key is missing", result.get("error"));

        // An access token stands in for the client id and secret, except when encryptRequest is
        // set, which needs the secret key.
        start(new JSONObject(), new JSONObject().put("access_token", "token-1"), new JSONObject().put("encryptRequest", true));
        assertEquals("The secret key is required to encrypt the request", result.get("error"));
        // None of the three attempts reached the server, so these checks happen before any request
        // is sent.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void noNetworkAndServerRefusalShowTheErrorThenReportIt() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the activity must show its error dialog without sending
        // anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(new JSONObject().put("reference", reference), new JSONObject().put("access_token", "token-1"), new JSONObject());
        // The test closes the dialog before reading the reported error.
        click(R.id.crossIconImageView);
        assertEquals("No Internet Connection", result.get("error"));
        assertTrue(server.requests.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The server now accepts token-1, so the request goes out, and without a reference the
        // server answers with its validation message.
        server.addAccessToken("token-1");
        ShuftiVerifyActivityOnsite activity = start(new JSONObject(), new JSONObject().put("access_token", "token-1"), new JSONObject());
        // The server's message is shown unchanged in the latest dialog.
        assertEquals("The reference field is required.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_response)).getText().toString());
        click(R.id.crossIconImageView);
        assertEquals("request.invalid", result.get("event"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backThenConfirmCancels() throws Exception {
        ShuftiVerifyActivityOnsite activity = startVerification();
        // Back opens a confirmation dialog, and its accept button cancels the verification.
        activity.onBackPressed();
        click(R.id.accept);
        assertEquals("verification.cancelled", result.get("event"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserTakesAPhotoThroughTheFileProvider() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A fake camera app resolves ACTION_IMAGE_CAPTURE, so the activity has a capture intent to
        // offer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShuftiVerifyActivityOnsite activity = startVerification();
        WebView webView = activity.findViewById(R.id.webViewLayout);
        // A one-slot array lets the lambda store the URIs it is given.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return true; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // createIntent returns null, so the test relies only on the intents that the activity
            // builds itself.
            @Override public Intent createIntent() { return null; }
        });
        // The chooser is the next activity started for a result, and its first initial intent is
        // the camera capture.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's output URI must come from the app's FileProvider authority.
        assertEquals("eu.calvinix.android.library.file.provider", output.getAuthority());

        // Request code 1 with null data, so the URI handed back must come from the planned photo
        // file: a file URI ending in .jpg.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("file", chosen[0][0].getScheme());
        assertTrue(chosen[0][0].getPath().endsWith(".jpg"));
    }

    @Test
    public void deniedPermissionEndsWithItsEvent() throws Exception {
        // The same as startVerification but without granting permissions, so the activity asks for
        // them.
        ShuftiVerifyActivityOnsite activity = start(new JSONObject().put("reference", reference),
                new JSONObject().put("client_id", "client-1").put("secret_key", "secret-1"), new JSONObject());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Everything the activity asked for is answered with denied, under request code 100.
        activity.onRequestPermissionsResult(100, asked, denied);
        click(R.id.accept);
        assertEquals("permission.denied", result.get("event"));
        // The accept button ends the flow, and the required permissions must include the camera.
        assertTrue(result.get("required_permissions").contains(Manifest.permission.CAMERA));
    }
}
