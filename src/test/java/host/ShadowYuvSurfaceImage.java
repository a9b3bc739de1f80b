/*
 * Stands in for the images an ImageReader hands out, so code under test gets a YUV_420_888 frame
 * instead of Robolectric's canvas frame. Width and height come from the owning reader, found by
 * reflection, and getPlanes builds three fresh planes on every call: a full-size luma plane filled
 * with LUMA and two quarter-size chroma planes filled with 128, the neutral chroma value. The
 * planes are the platform's own hidden SurfacePlane objects, so callers read them through the
 * normal Image.Plane interface.
 */
package host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Plays the camera sensor's part for an ImageReader image: a YUV_420_888 frame of the reader's
 * size, of one brightness and no colour, where Robolectric's readers give canvas (RGBA) frames.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowYuvSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
    private static final int LUMA = 200;

    @RealObject
    private Image realImage;

    @Implementation
    @Override
    protected int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Implementation
    @Override
    protected int getWidth() {
        return reader().getWidth();
    }

    @Implementation
    @Override
    protected int getHeight() {
        return reader().getHeight();
    }

    @Implementation
    protected Image.Plane[] getPlanes() throws ReflectiveOperationException {
        int width = getWidth();
        int height = getHeight();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        // SurfacePlane is an inner class, so its constructor takes the enclosing image first, then
        // row stride, pixel stride and buffer.
        Constructor<?> plane = planeClass.getDeclaredConstructor(realImage.getClass(), int.class, int.class, ByteBuffer.class);
        plane.setAccessible(true);
        byte[] luma = new byte[width * height];
        Arrays.fill(luma, (byte) LUMA);
        // Chroma is halved in both directions: a 640×480 frame gets 307200 luma bytes and 76800
        // bytes per chroma plane, with row stride 320; odd sizes round down.
        byte[] chroma = new byte[width * height / 4];
        Arrays.fill(chroma, (byte) 128);
        // The V plane wraps a clone so that the U and V planes never share one backing array.
        return new Image.Plane[] {
                (Image.Plane) plane.newInstance(realImage, width, 1, ByteBuffer.wrap(luma)),
                (Image.Plane) plane.newInstance(realImage, width / 2, 1, ByteBuffer.wrap(chroma)),
                (Image.Plane) plane.newInstance(realImage, width / 2, 1, ByteBuffer.wrap(chroma.clone())),
        };
    }

    private ImageReader reader() {
        try {
            // getReader is looked up on the runtime class, and a reflection failure becomes an
            // unchecked exception so getWidth and getHeight need not declare it.
            return (ImageReader) realImage.getClass().getMethod("getReader").invoke(realImage);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
