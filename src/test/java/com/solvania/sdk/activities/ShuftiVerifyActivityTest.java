/*
 * Drives a native capture flow end to end through the SdkFlow helper, against the stub
 * VerificationServer that accepts client-1 with secret-1. Each flow sends a fresh reference
 * together with an image-only document section that lists the allowed types. Consent, type choice
 * and uploads are done by clicking views and loading image files, and the test then checks the
 * request the server received. tearDown resets SdkHolder.config's finished flag, which one test
 * sets, so it does not leak into the next test.
 */
package com.solvania.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.capture.CountrySelectionFragment;
import com.solvania.sdk.capture.ProofSelectorFragment;
import com.solvania.sdk.config.SdkHolder;

import host.SdkFlow;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.verification.VerificationServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShuftiVerifyActivityTest {
    private VerificationServer server;
    private HashMap<String, String> result;

    @Before
    public void setUp() throws Exception {
        server = new VerificationServer("client-1", "secret-1");
    }

    @After
    public void tearDown() {
        server.close();
        SdkHolder.config.setFinished(false);
    }

    private SdkFlow flow(JSONObject request, String secretKey) throws Exception {
        // Adds a fresh nanoTime reference to the passed request object itself; the listener keeps
        // the final response in result.
        return new SdkFlow(server.url(), request.put("reference", "ref-" + System.nanoTime()), "client-1", secretKey,
                response -> result = response).start();
    }

    private static JSONObject document(String... types) throws Exception {
        JSONArray supported = new JSONArray();
        for (String type : types) {
            supported.put(type);
        }
        // For example, document("passport") gives an image_only request whose document section has
        // supported_types ["passport"].
        return new JSONObject().put("verification_mode", "image_only").put("document", new JSONObject().put("supported_types", supported));
    }

    private static void throughConsent(SdkFlow flow) throws Exception {
        // Clicks processed_btn, the check box, then con_btn, the order the tests use to reach type
        // selection.
        flow.click(R.id.processed_btn);
        flow.click(R.id.check);
        flow.click(R.id.con_btn);
    }

    private Fragment current(SdkFlow flow) {
        return flow.activity.getSupportFragmentManager().findFragmentById(R.id.sp_fragment_container);
    }

    @Test
    public void verificationByUploadReachesTheListener() throws Exception {
        // The request also has a consent section, so a consent proof is uploaded after the
        // document.
        SdkFlow flow = flow(document("id_card", "passport").put("consent", new JSONObject()), "secret-1");
        throughConsent(flow);
        // An ID card takes two uploads, the front and then the back.
        flow.pickType("Id Card");
        flow.click(R.id.uploadImage);
        flow.upload("front.png");
        flow.upload("back.png");
        // Printed is picked for the consent section, and its single upload completes the request.
        flow.pickType("Printed");
        flow.click(R.id.uploadImage);
        flow.upload("consent.png");
        flow.awaitResult();
        assertEquals("Verified", flow.text(R.id.main_tv));
        Map<?, ?> sent = (Map<?, ?>) server.requests.get(0).get("document");
        assertEquals("id_card", sent.get("selected_type"));
        // The country is sent as US although no country screen was shown in this test.
        assertEquals("US", sent.get("country"));
        assertFalse(sent.get("proof").toString().isEmpty());
        assertFalse(sent.get("additional_proof").toString().isEmpty());
        assertNotNull(((Map<?, ?>) server.requests.get(0).get("consent")).get("proof"));

        // The result screen's button hands the event to the listener and closes the activity.
        flow.click(R.id.processed_btn);
        assertEquals("verification.accepted", result.get("event"));
        assertTrue(flow.activity.isFinishing());
    }

    @Test
    public void consentCancelledOrCredentialsRefusedEndWithTheirEvent() throws Exception {
        SdkFlow cancelled = flow(document("passport"), "secret-1");
        // Cancelling at the first consent screen ends with verification.cancelled.
        cancelled.click(R.id.processed_btn);
        cancelled.click(R.id.cancel_btn);
        assertEquals("verification.cancelled", result.get("event"));
        assertTrue(cancelled.activity.isFinishing());

        // A wrong secret makes the server refuse the request, and its message is shown before the
        // event is handed on.
        SdkFlow refused = flow(document("passport"), "wrong-secret");
        throughConsent(refused);
        refused.pickType("Passport");
        refused.click(R.id.uploadImage);
        refused.upload("passport.png");
        refused.awaitResult();
        assertEquals("Unauthorized request", refused.text(R.id.main_tv));
        refused.click(R.id.processed_btn);
        assertEquals("request.unauthorized", result.get("event"));
    }

    @Test
    public void withoutCountryRowTheCountryListIsAskedAndBackReenablesTheOptions() throws Exception {
        // With the finished flag set before the flow starts, picking a type must open the country
        // list.
        SdkHolder.config.setFinished(true);
        SdkFlow flow = flow(document("passport"), "secret-1");
        throughConsent(flow);
        flow.pickType("Passport");
        assertTrue(current(flow) instanceof CountrySelectionFragment);
        androidx.recyclerview.widget.RecyclerView countries = flow.activity.findViewById(R.id.country_list);
        // Picks the first country in the list, which leads on to the proof selector.
        countries.getChildAt(0).findViewById(R.id.item).performClick();
        flow.idle();
        assertTrue(current(flow) instanceof ProofSelectorFragment);

        flow.click(R.id.uploadImage);
        assertFalse(flow.activity.findViewById(R.id.uploadImage) == null);
        // Back after opening upload must return to the proof selector with both capture and upload
        // enabled again.
        flow.activity.onBackPressed();
        flow.idle();
        assertTrue(current(flow) instanceof ProofSelectorFragment);
        assertTrue(flow.activity.findViewById(R.id.captureImage).isEnabled());
        assertTrue(flow.activity.findViewById(R.id.uploadImage).isEnabled());

        // A passport has one side: its upload ends the section and the request goes out.
        flow.click(R.id.uploadImage);
        flow.upload("passport.png");
        flow.awaitResult();
        assertEquals("Verified", flow.text(R.id.main_tv));
        // The sent document has no additional_proof entry at all.
        assertFalse(((Map<?, ?>) server.requests.get(0).get("document")).containsKey("additional_proof"));
    }
}
