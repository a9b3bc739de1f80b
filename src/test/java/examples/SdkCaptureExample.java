/*
 * Runs the capture flow end to end against a local VerificationServer. SdkFlow stores the request
 * and credentials and starts the activity. The test taps each screen, picks each proof type and
 * uploads generated PNGs for it. It then reads the result screen and what the server received.
 * Screenshots are written only when the sdk.screens property is set, and NATIVE graphics lets
 * bitmaps really render.
 */
package examples;

import com.example.shuftipro.R;

import host.SdkFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.verification.VerificationServer;

/**
 * The SDK's capture flow as its caller starts it, each screen walked as a user would, with the
 * uploads played by a picker, against the verification server stand-in; screenshots go to
 * target/screens: mvn -B test -Dtest=SdkCaptureExample -Dsdk.screens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkCaptureExample {
    @Test
    public void run() throws Exception {
        try (VerificationServer server = new VerificationServer("client-1", "secret-1")) {
            // The reference takes the current time, so each run sends a new one; the three
            // supported_types lists give the proofs walked in the loop below.
            JSONObject request = new JSONObject()
                    .put("reference", "ref-" + System.currentTimeMillis())
                    .put("verification_mode", "image_only")
                    .put("document", new JSONObject().put("supported_types", new JSONArray().put("id_card").put("passport")))
                    .put("address", new JSONObject().put("supported_types", new JSONArray().put("utility_bill")))
                    .put("consent", new JSONObject().put("supported_types", new JSONArray().put("printed")).put("text", "I agree"));
            // The client id and secret match the ones the server was created with.
            SdkFlow flow = new SdkFlow(server.url(), request, "client-1", "secret-1",
                    response -> System.out.println("listener got " + response)).start();
            flow.screenshot("requirements");
            flow.click(R.id.processed_btn);
            flow.screenshot("consent");
            flow.click(R.id.check);
            flow.click(R.id.con_btn);
            // Each pair holds the proof key and the title its list row shows; only the document
            // proof takes a back image as well, so it makes two uploads.
            for (String[] step : new String[][] {{"document", "Id Card"}, {"address", "Utility Bill"}, {"consent", "Printed"}}) {
                flow.screenshot("types-" + step[0]);
                flow.pickType(step[1]);
                flow.screenshot("proof-selector-" + step[0]);
                flow.click(R.id.uploadImage);
                flow.screenshot("upload-" + step[0]);
                flow.upload(step[0] + "-front.png");
                if (step[0].equals("document")) {
                    flow.screenshot("upload-document-back");
                    flow.upload("document-back.png");
                }
            }
            flow.awaitResult();
            flow.screenshot("result");
            System.out.println("result screen: " + flow.text(R.id.main_tv) + " / " + flow.text(R.id.secound_tv));
            // requests.get(0) is the first request the server recorded; its document entry is cast
            // to a map to list the document proof's keys.
            System.out.println("server got " + server.requests.get(0).keySet() + ", document proofs "
                    + ((java.util.Map<?, ?>) server.requests.get(0).get("document")).keySet());
            flow.click(R.id.processed_btn);
            System.out.println("activity finishing: " + flow.activity.isFinishing());
        }
    }
}
