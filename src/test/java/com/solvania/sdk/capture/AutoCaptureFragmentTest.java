/*
 * Drives the SDK's automatic capture screen end to end under Robolectric. A stub verification
 * server and a stub capture server stand in for the network; the capture server records each
 * socket open, frame, close and drop as a string event. Each test walks the flow to the camera
 * screen and then advances the main looper's clock to fire timers. Frames come from a fake camera
 * and are pushed one at a time. Results are checked through view state, dialogs, server events and
 * the result map the SDK hands back.
 */
package com.solvania.sdk.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;

import host.Cameras;
import host.SdkFlow;
import host.ShadowYuvSurfaceImage;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.capture.CaptureServer;
import stubs.verification.VerificationServer;

// Legacy graphics: the native ImageReader refuses the frames a test can post (RGBA, not YUV).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = ShadowYuvSurfaceImage.class)
public class AutoCaptureFragmentTest {
    /**
     * Stub endpoint for the final verification request; the client id and secret must match those
     * given to each SdkFlow.
     */
    private VerificationServer server;
    private CaptureServer captureServer;
    /**
     * Filled by the flow's completion callback; the offline test reads its "error" entry.
     */
    private HashMap<String, String> result;

    @Before
    public void setUp() throws Exception {
        // Installs the fake camera before any flow opens it.
        Cameras.install();
        server = new VerificationServer("client-1", "secret-1");
        captureServer = new CaptureServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        captureServer.close();
    }

    private SdkFlow captureScreen(JSONObject request, String type) throws Exception {
        // A nanoTime suffix gives each flow a reference of its own, so requests from different
        // tests do not share one.
        SdkFlow flow = new SdkFlow(server.url(), request.put("reference", "ref-" + System.nanoTime()), "client-1", "secret-1",
                response -> result = response).start();
        // Clicks through the consent and intro screens in order, then picks the document type when
        // a test names one.
        flow.click(R.id.processed_btn);
        flow.click(R.id.check);
        flow.click(R.id.con_btn);
        if (type != null) {
            flow.pickType(type);
        }
        flow.click(R.id.captureImage);
        // Waits for up to 20 idles until the capture socket has reported at least one event,
        // normally its open.
        for (int i = 0; i < 20 && captureServer.events.isEmpty(); i++) {
            flow.idle();
        }
        return flow;
    }

    private static void advance(SdkFlow flow, int seconds) throws InterruptedException {
        // Moves the main looper's fake clock forward so the sheet timer and the countdown fire,
        // then idles the flow so other threads catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        flow.idle();
    }

    private static Fragment screen(SdkFlow flow) {
        return flow.activity.getSupportFragmentManager().findFragmentById(R.id.sp_fragment_container);
    }

    private static void frame(SdkFlow flow) throws Exception {
        // Hands one frame to the fragment's camera; the 300 ms sleep gives the frame's background
        // processing time to reach the server and post back.
        Cameras.frame(screen(flow));
        Thread.sleep(300);
        flow.idle();
    }

    private static boolean sheetShowing() {
        // Only the most recent dialog is checked, so an earlier dialog that is still open would
        // not count.
        Dialog sheet = ShadowDialog.getLatestDialog();
        return sheet != null && sheet.isShowing();
    }

    private static int flashIcon(SdkFlow flow) {
        return shadowOf(((ImageView) flow.activity.findViewById(R.id.buttonFlash)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts socket connections; a reconnect shows up as a second "open" event.
     */
    private long opens() {
        return captureServer.events.stream().filter(e -> e.startsWith("open")).count();
    }

    private static int visibility(SdkFlow flow, int id) {
        return flow.activity.findViewById(id).getVisibility();
    }

    @Test
    public void documentIsCapturedFrontThenBack() throws Exception {
        SdkFlow flow = captureScreen(new JSONObject().put("document", new JSONObject().put("supported_types", new JSONArray().put("id_card"))), "Id Card");
        assertTrue(captureServer.events.contains("open /document"));
        assertTrue(sheetShowing());
        assertEquals("Front of your Id Card", flow.text(R.id.modelTv));

        // The sheet closes itself after 5 s and the 60 s countdown starts: at 35 s left it hints.
        advance(flow, 6);
        // Counting from the point the sheet closed, 31 s have passed, so 29 s of the countdown
        // remain; the hint had to appear at 35 s left.
        assertFalse(sheetShowing());
        advance(flow, 25);
        assertEquals("Having trouble? Tap the button to capture", flow.text(R.id.try_manual));
        flow.click(R.id.get_help);
        assertTrue(sheetShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.cross).performClick();
        flow.idle();
        assertFalse(sheetShowing());

        // Each tap on the container toggles the flash, and the button icon follows the state.
        flow.click(R.id.flash_container);
        assertEquals(R.drawable.sp_ic_flash_on_white, flashIcon(flow));
        flow.click(R.id.flash_container);
        assertEquals(R.drawable.sp_ic_flash_off_white, flashIcon(flow));

        // The camera's frames go to the capture server, which finds no document in them.
        frame(flow);
        assertTrue(captureServer.events.stream().anyMatch(e -> e.startsWith("frame {\"result\":\"false\",\"error_key\":\"document_too_far\"")));
        assertEquals(View.VISIBLE, visibility(flow, R.id.error_layout));
        assertEquals("Move the document closer", flow.text(R.id.error_text));
        // The same error key again is not shown again.
        Animation shown = flow.activity.findViewById(R.id.error_text).getAnimation();
        frame(flow);
        // More than one "too far" event proves the second frame did reach the server, so the
        // unchanged animation is not just a lost frame.
        assertTrue(captureServer.events.stream().filter(e -> e.contains("document_too_far")).count() > 1);
        assertSame(shown, flow.activity.findViewById(R.id.error_text).getAnimation());

        // A manual capture takes the next frame; retake goes back to the camera.
        flow.click(R.id.button_capture);
        // After a manual capture request, the next frame becomes the still shown in the preview.
        frame(flow);
        assertEquals(View.VISIBLE, visibility(flow, R.id.imagePreviewConstrint));
        flow.click(R.id.button_retake);
        assertEquals(View.GONE, visibility(flow, R.id.imagePreviewConstrint));
        assertEquals(View.VISIBLE, visibility(flow, R.id.cameraCaptureContainer));
        // Retake opens one socket in place of the closed one.
        for (int i = 0; i < 20 && opens() < 2; i++) {
            flow.idle();
        }
        flow.idle();
        assertEquals(2, opens());
        flow.click(R.id.button_capture);
        frame(flow);
        // OK on the front image makes the activity ask for the back of the same document.
        flow.click(R.id.tv_ok);

        // OK hands the front to the activity, which asks for the back.
        assertEquals("Back of your Id Card", flow.text(R.id.modelTv));
        flow.click(R.id.button_capture);
        frame(flow);
        flow.click(R.id.tv_ok);
        // main_tv marks the screen reached after submission; the loop allows up to 50 idles for
        // the upload to finish.
        for (int i = 0; i < 50 && flow.activity.findViewById(R.id.main_tv) == null; i++) {
            flow.idle();
        }
        // The front capture is sent as "proof" and the back as "additional_proof" in the first
        // request the verification server received.
        JSONObject document = new JSONObject(server.requests.get(0)).getJSONObject("document");
        assertFalse(document.getString("proof").isEmpty());
        assertFalse(document.getString("additional_proof").isEmpty());
    }

    @Test
    public void backClosesTheSocketForGood() throws Exception {
        SdkFlow flow = captureScreen(new JSONObject().put("document", new JSONObject().put("supported_types", new JSONArray().put("passport"))), "Passport");
        // Back from the camera returns to the type selector with its capture button enabled again.
        flow.activity.onBackPressed();
        flow.idle();
        assertTrue(screen(flow) instanceof ProofSelectorFragment);
        assertTrue(flow.activity.findViewById(R.id.captureImage).isEnabled());
        // The socket is closed with code 1000 and the reason "sp_sdk_backpress".
        for (int i = 0; i < 20 && !captureServer.events.contains("closed 1000 sp_sdk_backpress"); i++) {
            flow.idle();
        }
        assertTrue(captureServer.events.contains("closed 1000 sp_sdk_backpress"));
        // Two more seconds pass to show that no reconnect follows this close: the open count stays
        // at 1.
        advance(flow, 2);
        assertEquals(1, opens());
    }

    @Test
    public void socketThatFailsAwaitingAnAnswerIsReconnected() throws Exception {
        SdkFlow flow = captureScreen(new JSONObject().put("document", new JSONObject().put("supported_types", new JSONArray().put("passport"))), "Passport");
        // Six seconds let the instruction sheet close before frames are sent.
        advance(flow, 6);
        // While dropFrames is set, the server drops the connection on a frame instead of answering
        // it.
        captureServer.dropFrames = true;
        frame(flow);
        for (int i = 0; i < 20 && !captureServer.events.contains("dropped"); i++) {
            flow.idle();
        }
        captureServer.dropFrames = false;
        // After the drop, one second of clock time lets the reconnect run; the next frame must
        // then go through on a second connection.
        advance(flow, 1);
        frame(flow);
        for (int i = 0; i < 20 && !captureServer.events.get(captureServer.events.size() - 1).startsWith("frame "); i++) {
            flow.idle();
        }
        assertEquals(2, opens());
        assertTrue(captureServer.events.get(captureServer.events.size() - 1).startsWith("frame "));
    }

    @Test
    public void faceCaptureOfflineShowsTheDialogAndExits() throws Exception {
        // A face request has no document type to pick, so type is null and the flow goes straight
        // to the camera, which has no flash button for this request.
        SdkFlow flow = captureScreen(new JSONObject().put("face", new JSONObject()), null);
        assertTrue(captureServer.events.contains("open /face"));
        assertEquals(View.GONE, visibility(flow, R.id.buttonFlash));
        assertEquals("Position your face in the oval", flow.text(R.id.modelTv));

        advance(flow, 6);
        // Clearing the active network makes the next frame meet the offline check.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        frame(flow);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No internet connection", ((android.widget.TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.accept).performClick();
        flow.idle();
        // Accepting the dialog ends the flow: the callback gets the error text and the activity
        // finishes.
        assertEquals("No internet connection", result.get("error"));
        assertTrue(flow.activity.isFinishing());
    }
}
