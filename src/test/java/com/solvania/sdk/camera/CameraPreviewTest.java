/*
 * Tests how CameraPreview picks a preview size from the camera's supported sizes and sizes itself
 * to match. The helper registers a list of sizes with Robolectric's camera shadow and attaches the
 * preview to an activity. It then starts the preview by calling the surface callback directly,
 * measures the window and returns the preview's measured height. A second test checks that a
 * surface change with no camera is ignored.
 */
package com.solvania.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    /**
     * sizes holds width/height pairs, so it must have an even length: (640, 480, 705, 480) offers
     * 640x480 and 705x480.
     */
    private int previewHeightFor(int... sizes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadowParameters = Shadow.extract(parameters);
        shadowParameters.initSupportedPreviewSizes();
        for (int i = 0; i < sizes.length; i += 2) {
            shadowParameters.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        }
        // The shadow parameters apply only once they are set back on the camera, before the
        // preview reads them.
        camera.setParameters(parameters);
        CameraPreview preview = new CameraPreview(activity, camera);
        activity.setContentView(preview);
        // No real surface exists under Robolectric, so the callback that would start the preview
        // is called by hand.
        preview.surfaceCreated(preview.getHolder());
        assertTrue(shadowOf(camera).isPreviewing());
        // The layout pass that follows keeps the size.
        View root = activity.getWindow().getDecorView();
        // Re-measuring with the window's exact size checks that a later layout keeps the width and
        // height the preview chose.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, preview.getMeasuredWidth());
        return preview.getMeasuredHeight();
    }

    @Test
    public void previewTakesTheSizeNearestTheScreenRatio() {
        // The screen is 320x470: 705x480 is within the ratio tolerance, 640x480 is not.
        assertEquals(470, previewHeightFor(640, 480, 705, 480, 1280, 720));
        // With no size near the ratio, the one nearest the screen's height is taken.
        assertEquals(426, previewHeightFor(320, 240, 640, 480));
    }

    @Test
    public void surfaceChangeWithoutACameraDoesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraPreview preview = new CameraPreview(activity, null);
        // The test passes only if surfaceChanged returns without throwing when the preview holds
        // no camera.
        preview.surfaceChanged(preview.getHolder(), 0, 320, 470);
    }
}
