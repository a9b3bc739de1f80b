package com.solvania.sdk.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solvania.sdk.utils.DisplayUtils;

import java.io.IOException;
import java.util.List;

/**
 * A basic Camera preview class
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The Holder.
     */
    private SurfaceHolder holder;
    /**
     * The Camera.
     */
    private Camera camera;
    /**
     * The Context.
     */
    private Context context;

    /**
     * Applied to the camera each time applyPreviewSize runs. It starts off.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * The view size applyPreviewSize last chose, which onMeasure keeps; 0 until one is chosen.
     */
    private int measuredPreviewWidth, measuredPreviewHeight;
    /**
     * Instantiates a new Camera preview.
     *
     * @param context the context
     * @param camera  the camera
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.context = context;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);

        // Deprecated and ignored from API 11, where the surface type is set automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
    * The cameraId
    * */
    int cameraId = -1;

               /*
     * Find the size of the preview page the closest to the screen ratio The preview image size ratio has the preview
    * page as the benchmark, so it is as close as possible to the screen ratio page desired preview size */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // Both ratios are taken as long side over short side. For a 1080x1920 screen the target is
        // 1.78, so 1280x720 (1.78) passes and 640x480 (1.33) is skipped.
        final double ASPECT_TOLERANCE = 0.1;
            // The ratio of the screen is based
        double targetRatio = (double) h / w;

        // If the screen is horizontal screen, swap the width and height
        if (w > h) {
            // Keeps targetRatio at 1 or more in either orientation, to match how camera ratios are
            // normalised below.
            targetRatio = (double) w / h;
        }

        // Returns null for a null list. An empty list also gives null.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;

        // Try to find a size with the screen's ratio and the height closest to the screen's
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Camera.Size size : sizes) {
            int width = size.width;
            int height = size.height;
            double ratio = (double) width / height;
            // Normalises the camera size the same way, so portrait and landscape sizes compare
            // alike.
            if (height >= width) {
                ratio = (float) height / width;

            }

            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // Among sizes within tolerance, the height closest to h wins. The strict < keeps the
            // first one on a tie.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // None matches the ratio: take the one with the smallest height difference from the screen
        if (optimalSize == null) {
            // Fallback ignores aspect ratio and matches on height alone.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Apply preview size.
     *
     * @param camera the camera
     */
    private void applyPreviewSize(Camera camera) {

        int width = DisplayUtils.getScreenWidth(context);

        int height = DisplayUtils.getScreenHeight(context);


        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
        if (previewSizes != null) {
            Camera.Size previewSize = getOptimalPreviewSize(previewSizes, width, height);
            //get height and width respectively
            int heightInt = previewSize.height;
            int widthInt = previewSize.width;

            // Long side over short side of the chosen preview size, e.g. 1280x720 gives 1.78.
            float screenRatio = (float) heightInt / widthInt;

            if (heightInt < widthInt) {
                screenRatio = (float) widthInt / heightInt;
            }
            // Scales the height to the full screen width. With 1.78 and width 1080 this is about
            // 1920, and the int cast truncates it.
            float previewHeight = screenRatio * width;

            // Sizes the view to the camera's aspect ratio so the preview is not stretched; onMeasure
            // keeps this size on the layout pass requested here.
            measuredPreviewWidth = width;
            measuredPreviewHeight = (int) previewHeight;
            setMeasuredDimension(measuredPreviewWidth, measuredPreviewHeight);
            requestLayout();

            // Fetches fresh parameters so the flash mode is written on top of the camera's current
            // settings. A camera without a flash supports no flash mode, and none is set.
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            camera.setParameters(parameters);

        }
    }

    /**
     * Sets camera display orientation.
     *
     * @param camera the camera
     */
    private void setCameraDisplayOrientation(Camera camera) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        // Needs a valid cameraId. startPreview only calls this when cameraId >= 0.
        Camera.getCameraInfo(cameraId, info);
        // The context must be an Activity, or this cast throws.
        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int resultRotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera with orientation 270 and display rotation 0: 270, then (360 -
            // 270) % 360 = 90.
            resultRotation = (info.orientation + degrees) % 360;
            resultRotation = (360 - resultRotation) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the value non-negative before the modulo. For example, orientation
            // 90 and rotation 270 give 180.
            resultRotation = (info.orientation - degrees + 360) % 360;
        }

        Log.d("CameraPreview", "cameraOrientation: " + info.orientation + "  displayOrientation: " + getResources().getConfiguration().orientation + " Degree: " + degrees + " cameraId :" + cameraId + "  rotation:  " + resultRotation);

        camera.setDisplayOrientation(resultRotation);
    }

    /**
     * Sets focus.
     *
     * @param focusMode the focus mode
     */
    private void setFocus(String focusMode) {
        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(focusMode)) {
            params.setFocusMode(focusMode);
        }
        camera.setParameters(params);
    }

    /**
     * Start preview.
     *
     * @param camera the camera
     */
    public void startPreview(Camera camera) {
        // With no surface nothing happens, and the passed camera is not stored.
        if (holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        try {
            // Stops the camera held before this call, not the argument. Any failure is ignored.
            this.camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // set preview size and make any resize, rotate or
        // reformatting changes here

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A fixed 90 degrees for portrait. It is replaced below when a cameraId is known.
            if (camera != null) {
                camera.setDisplayOrientation(90);
            }
        }
        if (cameraId >= 0 && camera != null) {
            setCameraDisplayOrientation(camera);
        }
        // From here on, this.camera is the passed camera for every later call.
        setCamera(camera);


        // start preview with new settings
        try {
            // The display must be attached before startPreview. Focus is set only after the
            // preview is running.
            this.camera.setPreviewDisplay(holder);
            this.applyPreviewSize(this.camera);
            this.camera.startPreview();
            setFocus(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } catch (Exception e) {
            // Failures are only logged. The preview stays stopped.
            Log.d(VIEW_LOG_TAG, "Error starting camera preview: " + e.getMessage());
        }

    }

    /**
     * Sets camera.
     *
     * @param camera the camera
     */
    public void setCamera(Camera camera) {
        this.camera = camera;

    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode=flashMode;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        startPreview(camera);
        // Sets focus again after startPreview, when a camera is set. setFocus falls back to the
        // current mode when continuous picture is unsupported.
        if (camera != null) {
            this.setFocus(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measuredPreviewHeight > 0) {
            setMeasuredDimension(measuredPreviewWidth, measuredPreviewHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // Without a camera, surface creation does nothing. startPreview from surfaceChanged
            // does the work later.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                applyPreviewSize(camera);
                camera.startPreview();
            }
        } catch (IOException e) {
            Log.d(VIEW_LOG_TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Leaves the preview running. The owner has to stop and release the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }
}
