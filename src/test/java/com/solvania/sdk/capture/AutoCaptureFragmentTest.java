package com.solvania.sdk.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;

import host.Cameras;
import host.SdkFlow;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.capture.CaptureServer;
import stubs.verification.VerificationServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoCaptureFragmentTest {
    private VerificationServer server;
    private CaptureServer captureServer;

    @Before
    public void setUp() throws Exception {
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
        SdkFlow flow = new SdkFlow(server.url(), request.put("reference", "ref-" + System.nanoTime()), "client-1", "secret-1", r -> { }).start();
        flow.click(R.id.processed_btn);
        flow.click(R.id.check);
        flow.click(R.id.con_btn);
        if (type != null) {
            flow.pickType(type);
        }
        flow.click(R.id.captureImage);
        for (int i = 0; i < 20 && captureServer.events.isEmpty(); i++) {
            flow.idle();
        }
        return flow;
    }

    private static void advance(SdkFlow flow, int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        flow.idle();
    }

    private static boolean sheetShowing() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        return sheet != null && sheet.isShowing();
    }

    private static int flashIcon(SdkFlow flow) {
        return shadowOf(((ImageView) flow.activity.findViewById(R.id.buttonFlash)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void documentCaptureScreenRunsItsInstructionsFlashAndSocket() throws Exception {
        SdkFlow flow = captureScreen(new JSONObject().put("document", new JSONObject().put("supported_types", new JSONArray().put("id_card"))), "Id Card");
        assertTrue(captureServer.events.contains("open /document"));
        assertTrue(sheetShowing());
        assertEquals("Front of your Id Card", flow.text(R.id.modelTv));

        // The sheet closes itself after 5 s and the 60 s countdown starts: at 35 s left it hints.
        advance(flow, 6);
        assertFalse(sheetShowing());
        assertEquals(View.VISIBLE, flow.activity.findViewById(R.id.get_help).getVisibility());
        advance(flow, 25);
        assertEquals("Having trouble? Tap the button to capture", flow.text(R.id.try_manual));

        flow.click(R.id.get_help);
        assertTrue(sheetShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.cross).performClick();
        flow.idle();
        assertFalse(sheetShowing());

        flow.click(R.id.flash_container);
        assertEquals(R.drawable.sp_ic_flash_on_white, flashIcon(flow));
        flow.click(R.id.flash_container);
        assertEquals(R.drawable.sp_ic_flash_off_white, flashIcon(flow));

        // Back aborts the capture: the socket closes on purpose and is not opened again.
        flow.activity.onBackPressed();
        flow.idle();
        Fragment current = flow.activity.getSupportFragmentManager().findFragmentById(R.id.sp_fragment_container);
        assertTrue(current instanceof ProofSelectorFragment);
        assertTrue(flow.activity.findViewById(R.id.captureImage).isEnabled());
        for (int i = 0; i < 20 && !captureServer.events.contains("closed 1000 sp_sdk_backpress"); i++) {
            flow.idle();
        }
        assertTrue(captureServer.events.contains("closed 1000 sp_sdk_backpress"));
        advance(flow, 2);
        assertEquals(1, captureServer.events.stream().filter(e -> e.startsWith("open")).count());
    }

    @Test
    public void faceCaptureUsesTheFaceSocketWithoutFlash() throws Exception {
        SdkFlow flow = captureScreen(new JSONObject().put("face", new JSONObject()), null);
        assertTrue(captureServer.events.contains("open /face"));
        assertEquals(View.GONE, flow.activity.findViewById(R.id.buttonFlash).getVisibility());
        assertEquals("Position your face in the oval", flow.text(R.id.modelTv));
    }
}
