/*
 * Runs the onsite verification against a local VerificationServer. The test grants permissions,
 * stores the request and credentials under key_datas as SdkFlow does, and launches the activity.
 * It prints what the server received and the URL the web view loads. It then sets the server's
 * outcome for the reference and moves the web view to the redirect address to see whether the
 * activity finishes.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;

import com.example.shuftipro.R;
import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;
import com.solvania.sdk.config.SdkConfig;
import com.solvania.sdk.storage.SecureStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.verification.VerificationServer;

/**
 * The SDK's onsite verification as its caller starts it, against the verification server
 * stand-in: mvn -B test -Dtest=SdkOnsiteExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkOnsiteExample {
    /**
     * Runs the main looper dry every 20 ms until time is up, so work other threads post back
     * within that time still runs; settle(1500) makes about 75 passes.
     */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        try (VerificationServer server = new VerificationServer("client-1", "secret-1")) {
            // Granted before launch, so any check the activity makes as it starts finds them held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_VIDEO);
            // The caller's part: the request, its target, the credentials and a listener.
            String reference = "ref-" + System.currentTimeMillis();
            JSONObject request = new JSONObject().put("reference", reference).put("country", "GB").put("email", "jane@example.com");
            JSONObject credentials = new JSONObject().put("client_id", "client-1").put("secret_key", "secret-1");
            SdkConfig.setSelectedDocument(server.url());
            // Stored under the same key that SdkFlow uses before it starts its activity.
            SecureStorage.getInstance().put("key_datas", new com.solvania.sdk.model.SdkConfig(request, credentials, new JSONObject(),
                    response -> System.out.println("listener got " + response), false));

            ActivityController<ShuftiVerifyActivityOnsite> controller = Robolectric.buildActivity(ShuftiVerifyActivityOnsite.class).setup();
            settle(1500);
            System.out.println("server got " + server.requests);
            WebView webView = controller.get().findViewById(R.id.webViewLayout);
            System.out.println("web view loads " + shadowOf(webView).getLastLoadedUrl());

            // The web flow ends: the page goes to the redirect address.
            server.decide(reference, "verification.accepted");
            // Calling the client's onPageStarted directly plays the navigation; settle then lets
            // the activity react, after the server was told the outcome for this reference.
            shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.dummyurl.com/", null);
            settle(1500);
            System.out.println("activity finishing: " + controller.get().isFinishing());
        }
    }
}
