/*
 * Registers two cameras with the shadowed CameraManager and, once a capture screen has bound one,
 * pushes a frame into it. install() must run before the screen opens its camera. frame() then
 * reaches that camera through the screen's private camera field. It posts a buffer to each surface
 * of the camera's ImageAnalysis use cases.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.lifecycle.LifecycleCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Plays the device's cameras through Robolectric's camera2 shadows: a back camera with a flash
 * and a front one, enough for CameraX to bind; frame() has one give a frame, which
 * ShadowYuvSurfaceImage makes the YUV image a sensor would give.
 */
public final class Cameras {
    private Cameras() {
    }

    /** Has the camera bound to the capture screen give one frame to its analysis use case. */
    public static void frame(Object captureScreen) throws ReflectiveOperationException, InterruptedException,
            java.util.concurrent.ExecutionException {
        // The field is looked up on the screen's own class only, not its superclasses, and must
        // hold a LifecycleCamera; a missing field throws NoSuchFieldException.
        java.lang.reflect.Field field = captureScreen.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        for (UseCase useCase : ((LifecycleCamera) field.get(captureScreen)).getUseCases()) {
            if (useCase instanceof ImageAnalysis) {
                for (DeferrableSurface deferrable : useCase.getSessionConfig().getSurfaces()) {
                    // get() blocks until CameraX has provided the surface; locking a canvas and
                    // posting it unchanged is what delivers one frame.
                    Surface surface = deferrable.getSurface().get();
                    surface.unlockCanvasAndPost(surface.lockCanvas(null));
                }
            }
        }
    }

    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        // The array index becomes the camera id, so camera 0 faces back and camera 1 faces front.
        for (int id = 0; id < facings.length; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facings[id]);
            // Both cameras report the LIMITED hardware level and the backward-compatible
            // capability, with a 640 by 480 sensor area; only the back camera reports a flash.
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facings[id] == CameraCharacteristics.LENS_FACING_BACK);
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
            StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : new Size[] {new Size(640, 480), new Size(320, 240)}) {
                // YUV_420_888 is the format image analysis reads and PRIVATE the one preview
                // outputs use, each offered at 640x480 and 320x240.
                streams.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(ImageFormat.PRIVATE, size);
            }
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
            shadowOf(cameraManager).addCamera(String.valueOf(id), characteristics);
        }
    }
}
