/*
 * Tests UploadFragment, the screen where a user picks a file from storage instead of taking a
 * photo. A test content provider serves the picked files with a declared name, MIME type and size,
 * and the picker's result is fed straight to onActivityResult. The fragment's listener records
 * what it would upload. Tests cover refusal by size and format, image preview with JPEG
 * re-encoding, and the "any" mode that also takes videos.
 */
package com.solvania.sdk.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.shuftipro.R;
import com.solvania.sdk.config.SdkHolder;

import host.PickerProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadFragmentTest {
    private AppCompatActivity activity;
    private UploadFragment fragment;
    /**
     * Each upload is recorded as {data, source, format, type, side}.
     */
    private final List<String[]> uploads = new ArrayList<>();
    /**
     * A small PNG reused as the content of every picked file; the size a file reports is declared
     * separately, so a file can claim more bytes than it holds.
     */
    private byte[] png;

    @Before
    public void setUp() {
        // Registers the provider under its authority so the URIs returned by put can be opened by
        // the fragment.
        Robolectric.setupContentProvider(PickerProvider.class, PickerProvider.AUTHORITY);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so the fragment's themed layouts inflate.
        controller.get().setTheme(R.style.lightTheme);
        activity = controller.setup().get();
        // The SDK reads its content layout from the shared SdkHolder config, so one must be set
        // before a fragment is shown.
        SdkHolder.config.setContentLayout(new ConstraintLayout(activity));
        show("image_only");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
    }

    private void show(String mode) {
        // Arguments: 1, the mode ("image_only" or "any"), type "passport", country "GB" and false.
        // Calling show again replaces the fragment in place.
        fragment = UploadFragment.newInstance(1, mode, "passport", "GB", false);
        fragment.setContext(activity);
        fragment.setListener((file, data, source, format, type, side, note, ok, retake) -> {
            uploads.add(new String[] {data, source, format, type, side});
            // Enables OK again so that a test can upload more than once.
            ok.setEnabled(true);
        });
        // commitNow makes the view exist before the test looks for it.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    private void pick(Uri uri) {
        // 200 is the request code for image picking; the "any" mode test uses 266.
        pick(200, uri);
    }

    private void pick(int requestCode, Uri uri) {
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling runs the work the fragment posts after reading the picked file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String uploadedFormat() {
        fragment.getView().findViewById(R.id.tv_ok).performClick();
        return uploads.get(uploads.size() - 1)[2];
    }

    private int previewVisibility() {
        return fragment.getView().findViewById(R.id.upload_preview).getVisibility();
    }

    @Test
    public void imageTooLargeOrOfAnotherFormatIsRefused() throws Exception {
        // 17 MB is declared while the file holds only a few bytes, so the refusal comes from the
        // reported size against the 16 MB limit.
        pick(PickerProvider.put("big.png", "image/png", png, 17L * 1024 * 1024));
        assertEquals("Maximum photo size: 16 MB", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, previewVisibility());

        // A GIF is refused by its MIME type even though its bytes are a valid PNG.
        pick(PickerProvider.put("moving.gif", "image/gif", png, png.length));
        assertEquals("This file format is not supported", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, previewVisibility());
    }

    @Test
    public void acceptedImageIsPreviewedThenHandedOn() throws Exception {
        pick(PickerProvider.put("front.png", "image/png", png, png.length));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, previewVisibility());
        fragment.getView().findViewById(R.id.tv_ok).performClick();
        assertEquals(1, uploads.size());
        // Fields 1 to 4 of the record: source "upload", format "capture", type "passport", side
        // "front".
        assertEquals("upload capture passport front", String.join(" ", uploads.get(0)[1], uploads.get(0)[2], uploads.get(0)[3], uploads.get(0)[4]));
        byte[] jpeg = android.util.Base64.decode(uploads.get(0)[0], android.util.Base64.NO_WRAP);
        // Robolectric's MediaStore hands back a bitmap of its own size; the data is a JPEG of it.
        assertEquals(100, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void anyModeTakesVideosAndImagesByTheirTypeAndRefusesOthers() throws Exception {
        show("any");
        // In "any" mode the MIME type decides the preview: a video shows the video container and
        // uploads as "mp4".
        pick(266, PickerProvider.put("clip.mp4", "video/mp4", png, png.length));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.video_preview_container).getVisibility());
        assertEquals("mp4", uploadedFormat());

        pick(266, PickerProvider.put("front.png", "image/png", png, png.length));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.uploadedImage).getVisibility());
        assertEquals("png", uploadedFormat());

        // A file with no MIME type is refused even in "any" mode.
        pick(266, PickerProvider.put("scan", null, png, png.length));
        assertEquals("This file format is not supported", ShadowToast.getTextOfLatestToast());
    }
}
