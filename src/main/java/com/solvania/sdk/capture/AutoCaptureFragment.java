package com.solvania.sdk.capture;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.example.shuftipro.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvania.sdk.AutoML.FocusView;
import com.solvania.sdk.config.SdkConfig;
import com.solvania.sdk.config.SdkHolder;
import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.permission.PermissionChecker;
import com.solvania.sdk.listeners.CaptureListener;
import com.solvania.sdk.listeners.ExitListener;
import com.solvania.sdk.listeners.UploadCallback;
import com.solvania.sdk.utils.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the SDK's CaptureListener in onCreateView, so the SDK can stop or abort
 * capture through onCaptureStopped and onCaptureAborted.
 */
public class AutoCaptureFragment extends Fragment implements CaptureListener {
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    Context context;
    private TextView tryPassportText, instructionText1, instructionText2, instructionText3, instructionHeading, supportedTypesText;
    private ConstraintLayout docInstructionsLayout, facialInstructionsLayout, textualDocLayout, textualFacialLayout, errorLayout, previewContainer, captureContainer;
    private RelativeLayout retakeContainer, topContainer;
    private ImageView closeButton, resultImage, instructionImage1, instructionImage2, instructionImage3, helpButton, feedbackIcon, flashButton, captureButton;
    private Button okButton, retakeButton, cropRectangle;
    FocusView focusView;
    public TextView modelText, errorText, tryManualText;
    private View instructionSheetView, dotOne, dotTwo, dotThree, dotFour;
    private UploadCallback uploadListener;
    private BottomSheetDialog instructionSheet;
    private Camera camera;
    private PreviewView cameraPreview;
    private WebSocket socket;
    JSONObject response;
    LinearLayout flashContainer;
    private TextView previewText, previewSubtext;
    /**
     * Minimum gap between processed analysis frames. It is 5000 ms at start, so little is sent
     * while the instruction sheet is open. It drops to 500 ms once the sheet's close action in
     * auto mode, a retake or manual mode lowers it.
     */
    private double frameIntervalMs = TimeUnit.MILLISECONDS.toMillis(5000);
    /**
     * Set at construction, so the first frame is processed about frameIntervalMs after the
     * fragment is created; it is reset after every processed frame.
     */
    private long lastFrameSentMs = System.currentTimeMillis();
    private ExitListener exitListener;
    private ProcessCameraProvider cameraProvider;
    /**
     * captured is set once a result is shown and blocks error hints, reconnects and the sheet's
     * auto-close. timedOut is set when the close action starts the countdown, so the countdown
     * starts once per attempt. mirrored marks front-camera modes, where the torch is ignored and
     * face previews are flipped. captureDone limits the shutter sound and preview logging to once
     * per capture. Retake clears captured, timedOut and captureDone.
     */
    private boolean socketConnected, socketClosed, autoCaptureArmed = true, flashOn, showInstructions = true, captured, timedOut, mirrored, captureDone;
    private Bitmap currentFrame;
    private Bitmap docCropBitmap;
    /**
     * Base64 JPEG of the captured frame, written by encodeFrame and uploaded by the OK button;
     * clearFrames leaves it in place so the upload still has its data.
     */
    private String encodedFrame = null;
    /**
     * lastCloseReason holds the reason passed to the last closeSocket call on an existing socket.
     * lastErrorKey is the last hint shown, so a repeated key does not re-animate the text for
     * every reply.
     */
    private String lastCloseReason = "", lastErrorKey = "";
    /**
     * showPreview stays true until a result is shown, and FrameUploadTask sends nothing while it
     * is false. awaitingResponse is set by connectSocket and cleared when the countdown ends,
     * after which rejection replies are ignored.
     */
    private Boolean showPreview = true, awaitingResponse = false;
    Handler uiHandler;
    /**
     * retryDelayMs is the delay after which resetCaptureLayout closes the instruction sheet by
     * itself. verificationType comes from the arguments and selects camera, overlay and flow.
     */
    int retryDelayMs, verificationType;
    private boolean autoCaptureEnabled = true, backSide = false;
    int savedHeight = 0;
    RelativeLayout flipAnimLayout;
    private Animator flipAnimator;
    View arrowView;
    private double elapsedSeconds = 0;
    /**
     * Cleared when a frame is sent or a capture starts, so the analyzer stops launching upload
     * tasks. From then on each rejection reply launches the next task, and only a socket failure
     * while waiting or a retake sets it back to true.
     */
    boolean canSendFrame = true;
    /**
     * Set by the capture button. The analyzer's next frame is then processed whatever
     * frameIntervalMs says, and that frame is taken as the result.
     */
    private boolean manualCaptureRequested = false;
    private long lastFrameTimeMs;


    private String supportedType;
    /**
     * sendState is idle or isSent, which allows one frame in flight at a time. captureMode is
     * logged with the preview and tags the upload. errorKey is the last key from the service and
     * is appended to manual uploads. side and proofType are set by updateInstructions and sent
     * with each document frame.
     */
    String proofType, sendState = "idle", documentType = "", country = "", captureMode = "manual", side = "front", errorKey = "", backExists;
    /**
     * Created by startCountdown and null before that, which cancelTimer tolerates.
     */
    CountDownTimer countDownTimer = null;
    private ConstraintLayout poweredByContainer;
    LottieAnimationView flipAnimation;
    /**
     * Lets the no-internet dialog appear once until its retry button is pressed.
     */
    private boolean retryAllowed = true;

    /**
     * Plays the flip animation and hides its layout after 5200 ms. The Handler is kept in
     * uiHandler so cancelUiCallbacks can drop the pending hide when a frame is captured.
     */
    private void startFlipAnimation() {
        uiHandler = new Handler();
        flipAnimLayout.setVisibility(View.VISIBLE);
        flipAnimation.playAnimation();

        uiHandler.postDelayed(() -> flipAnimLayout.setVisibility(View.GONE), 5200);
    }

    /**
     * Runs only when the SDK capture mode is text, compared case-insensitively. It hides the
     * illustrated instructions and heading, darkens the sheet, and shows the textual layout for
     * documents, or the face layout for type 0.
     */
    private void updateTextualInstructions() {
        if (SdkHolder.config.getCaptureMode().equalsIgnoreCase("text")) {
            instructionSheet.findViewById(R.id.ins_scrollview).setVisibility(View.GONE);
            instructionHeading.setVisibility(View.GONE);
            instructionSheet.findViewById(R.id.inst_bottom_sheet).setBackgroundTintList(getContext().getResources().getColorStateList(R.color.dark_background, getContext().getTheme()));
            closeButton.setImageTintList(getContext().getResources().getColorStateList(R.color.camera_icon_color, getContext().getTheme()));
            if (verificationType != 0) {
                textualDocLayout.setVisibility(View.VISIBLE);
            } else {
                textualFacialLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restores the camera overlay for the current type and arms the instruction sheet's close
     * action. It is called once the camera is bound and again on retake.
     */
    private void resetCaptureLayout() {
        // Type 0 uses the oval (focusView) and the front camera. The rectangle is hidden, the
        // footer is anchored below the oval, and the torch flag is reset, since the torch cannot
        // be toggled while mirrored.
        if (verificationType == 0) {
            cropRectangle.setVisibility(View.GONE);
            if (autoCaptureEnabled) {
                focusView.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.BELOW, R.id.cropBorder_oval);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = 10;
            poweredByContainer.setLayoutParams(params);

            errorLayout.setVisibility(View.GONE);
            flashOn = false;
            mirrored = true;
            flashButton.setImageResource(R.drawable.sp_ic_flash_off_white);
            setUpperDotsVisibility(View.GONE);
            setLowerDotsVisibility(View.VISIBLE);
        } else {
            // Type 3 also uses the front camera, so it is treated as mirrored with the torch off.
            // Other document types use the back camera and allow the torch.
            if (verificationType == 3) {
                flashOn = false;
                mirrored = true;
                flashButton.setImageResource(R.drawable.sp_ic_flash_off_white);
            } else {
                mirrored = false;
            }
            setLowerDotsVisibility(View.GONE);
            if (autoCaptureEnabled) {
                cropRectangle.setVisibility(View.VISIBLE);
            }
            focusView.setVisibility(View.INVISIBLE);
            // Only these four types are streamed to the service and get the rectangle with its
            // corner dots. Any other type captures the whole frame, so its overlay is removed.
            if (supportedType.equalsIgnoreCase("Passport") || supportedType.equalsIgnoreCase("id_card") || supportedType.equalsIgnoreCase("driving_license") || supportedType.equalsIgnoreCase("credit_or_debit_card")) {
                setUpperDotsVisibility(View.VISIBLE);
            } else {
                setUpperDotsVisibility(View.GONE);
                cropRectangle.setVisibility(View.GONE);
                focusView.setVisibility(View.INVISIBLE);
            }
        }
        // Installs the close handler without showing the sheet; the help button stays transparent
        // until that handler runs.
        setupCloseAction(helpButton, false);
        // Closes the sheet after retryDelayMs, which in auto mode starts the countdown. The delay
        // is read now, so later changes to retryDelayMs do not move this call. Nothing happens if
        // a result is already captured or the close action already ran.
        new Handler().postDelayed(() -> {
            if (!captured && !timedOut) {
                closeButton.performClick();
            }
        }, retryDelayMs);
    }

    private void hideErrorLayout() {
        errorLayout.clearAnimation();
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Maps the on-screen rectangle (or the oval for type 0) into bitmap coordinates, scaling by
     * the image-to-screen size ratios after growing it by 10% of its height above and below and
     * 10% of its width to the left. Example: screen 1080x2340, bitmap 768x1024, rectangle at left
     * 60, top 800, 960x600. The offsets are 96 and 60, so left=(60-96)*768/1080=-25,
     * top=740*1024/2340=323 and height=720*1024/2340=315. Clamping then gives a crop of
     * 0,323,743,315.
     */
    private Bitmap cropDocumentRegion(Bitmap bitmap) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenHeight = display.getHeight();
        int screenWidth = display.getWidth();

        int roiHeight;
        int roiWidth;
        int roiLeft;
        int roiTop;

        // === Get correct ROI based on verification type ===
        if (verificationType != 0) {
            roiHeight = cropRectangle.getHeight();
            roiWidth = cropRectangle.getWidth();
            roiLeft = cropRectangle.getLeft();
            roiTop = cropRectangle.getTop();
        } else {
            roiHeight = focusView.getHeight();
            roiWidth = focusView.getWidth();
            roiLeft = focusView.getLeft();
            roiTop = focusView.getTop();
        }

        // === Image dimensions ===
        int imageHeight = bitmap.getHeight();
        int imageWidth = bitmap.getWidth();

        // === Inflate ROI by 10% ===
        int extraHeightScaled = (int) (roiHeight * 0.1);
        int leftOffset = (int) (roiWidth * 0.1);

        int left = (roiLeft - (leftOffset)) * imageWidth / screenWidth;
        int top = (roiTop - (extraHeightScaled)) * imageHeight / screenHeight;
        // The crop spans from the left edge to the right side of the image
        int width = imageWidth;

        // A negative left, from inflating past the screen edge, is clamped to 0 and the width
        // shortened by the same amount. A positive left shortens the width so the crop ends
        // exactly at the right edge.
        if (left < 0) {
            width = width + left;
            left = 0;
        } else if (width + left > imageWidth) {
            width = imageWidth - left;
        }

        // === Adjust top/height ===
        int height = (roiHeight + extraHeightScaled * 2) * imageHeight / screenHeight;
        // The same clamping applies vertically: top is kept at zero or above, and the height is
        // cut where it would pass the bottom of the bitmap.
        if (top < 0) {
            height = height + top;
            top = 0;

        } else if (top + height > imageHeight) {
            height = imageHeight - top;
        }

        // === Crop and return ===
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /**
     * Builds an NV21 buffer from a YUV_420_888 camera image: the full Y plane, then interleaved
     * V/U pairs at quarter resolution. Bytes are copied one at a time so row padding and pixel
     * stride are skipped. For 640x480 the buffer holds 460800 bytes: 307200 luma bytes followed by
     * 320x240 V/U pairs. Any other format throws IllegalArgumentException, which the analyzer
     * catches and logs.
     */
    private YuvImage toYuvImage(Image image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Invalid image format");
        }

        int width = image.getWidth();
        int height = image.getHeight();

        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();

        byte[] nv21 = new byte[(int) (width * height * 1.5f)];

        // Handle stride properly
        int rowStride = yPlane.getRowStride();
        int pixelStride = yPlane.getPixelStride();

        int pos = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int index = row * rowStride + col * pixelStride;
                nv21[pos++] = yBuffer.get(index);
            }
        }

        // Interleave V and U (NV21 requires V first, then U)
        int uvRowStride = uPlane.getRowStride();
        int uvPixelStride = uPlane.getPixelStride();

        int chromaWidth = width / 2;
        int chromaHeight = height / 2;

        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                int index = row * uvRowStride + col * uvPixelStride;
                nv21[pos++] = vBuffer.get(index); // V first
                nv21[pos++] = uBuffer.get(index); // Then U
            }
        }

        // Create YuvImage in NV21 format
        return new YuvImage(nv21, ImageFormat.NV21, width, height, null);
    }

    /**
     * Packs the type, document type and side into the arguments that onCreateView reads. An empty
     * document type is later treated as id_card.
     */
    public static AutoCaptureFragment newInstance(int type, String documentType, boolean isBackSide) {
        AutoCaptureFragment fragment = new AutoCaptureFragment();
        Bundle args = new Bundle();
        args.putInt("verification_type", type);
        args.putString("user_supported_type", documentType);
        args.putBoolean("BackSide", isBackSide);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Converts preview-view coordinates to a camera metering point and starts autofocus only
     * there. disableAutoCancel keeps that focus point until another action replaces it, instead of
     * reverting after CameraX's default timeout.
     */
    private void focusAt(float x, float y) {
        MeteringPoint point = cameraPreview.getMeteringPointFactory().createPoint(x, y);

        FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                .disableAutoCancel()
                .build();

        camera.getCameraControl().startFocusAndMetering(action);
    }

    /**
     * Rotates the decoded frame upright, then keeps both the full rotated bitmap and the cropped
     * region. The cropped currentFrame is what gets streamed; the full faceCropBitmap or
     * docCropBitmap is what a capture shows and uploads. Document types outside the four streamed
     * ones keep the uncropped frame.
     */
    private void processFrame(Bitmap frame, int rotation){
        if (verificationType == 0) {
            faceCropBitmap = rotateBitmap(frame, rotation);
            currentFrame = cropFaceRegion(faceCropBitmap);
        } else if (supportedType.equalsIgnoreCase("Passport") || supportedType.equalsIgnoreCase("id_card") || supportedType.equalsIgnoreCase("driving_license") || supportedType.equalsIgnoreCase("credit_or_debit_card")) {
            docCropBitmap = rotateBitmap(frame, rotation);
            currentFrame = cropDocumentRegion(docCropBitmap);
        } else {
            docCropBitmap = rotateBitmap(frame, rotation);
            currentFrame = docCropBitmap;
        }
    }

    /**
     * Round-trips the camera image through a quality-100 JPEG to get a Bitmap. If toJpegBytes
     * returns null, the length access throws, and the analyzer's catch logs it. An upload task
     * starts only in auto mode and while no frame is outstanding.
     */
    private void processImage(Image image, int rotation){
        byte[] jpegData = toJpegBytes(image, 100);

        Bitmap decodedFrame = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);

        processFrame(decodedFrame, rotation);
        if (autoCaptureEnabled && canSendFrame) {
            new FrameUploadTask().execute();
        }
    }

    /**
     * Must run after verificationType is read, because it picks the face or document error views.
     * initInstructionSheet runs first because closeButton and the instruction views live in the
     * sheet, and closeButton is tinted below.
     */
    private void bindViews(View view) {

        initInstructionSheet();
        flipAnimLayout = view.findViewById(R.id.flipAnimLayout);
        flipAnimation = view.findViewById(R.id.lottieFlipAnimation);
        tryPassportText = view.findViewById(R.id.try_passport);
        SdkConfig config = SdkHolder.config;
        // The try-passport option appears only when the config reports isFinished and the type is
        // not 0.
        if (!config.isFinished() || verificationType == 0)
            tryPassportText.setVisibility(View.GONE);
        supportedTypesText = view.findViewById(R.id.supported_types);
        retryDelayMs = 5000; // Delay before the instruction sheet closes itself
        previewText = view.findViewById(R.id.preview_doc_text);
        previewSubtext = view.findViewById(R.id.preview_doc_subtext);
        arrowView = view.findViewById(R.id.arrow);
        tryManualText = view.findViewById(R.id.try_manual);
        poweredByContainer = view.findViewById(R.id.powered_by_container);
        if (verificationType == 0) {
            errorText = view.findViewById(R.id.error_text_face);
            errorLayout = view.findViewById(R.id.error_layout_face);
        } else {
            errorText = view.findViewById(R.id.error_text);
            errorLayout = view.findViewById(R.id.error_layout);
        }
        cameraPreview = view.findViewById(R.id.previewView);
        helpButton = view.findViewById(R.id.get_help);
        feedbackIcon = view.findViewById(R.id.feedback_icon);
        // A status of "1" tints the sheet's close button.
        if (config.getStatus().equals("1"))
            closeButton.setColorFilter(ContextCompat.getColor(context, R.color.image_background_border), PorterDuff.Mode.MULTIPLY);
        // The future is resolved in onCreateView, where the camera is bound once the provider is
        // ready.
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        focusView = view.findViewById(R.id.cropBorder_oval);
        cropRectangle = view.findViewById(R.id.cropBorder_rectangle);
        resultImage = view.findViewById(R.id.resultImage);
        previewContainer = view.findViewById(R.id.imagePreviewConstrint);
        flashContainer = view.findViewById(R.id.flash_container);
        captureContainer = view.findViewById(R.id.cameraCaptureContainer);
        retakeContainer = view.findViewById(R.id.cameraRetakeContainer);
        topContainer = view.findViewById(R.id.camera_top_container);
        modelText = view.findViewById(R.id.modelTv);
        captureButton = view.findViewById(R.id.button_capture);
        flashButton = view.findViewById(R.id.buttonFlash);
        dotOne = view.findViewById(R.id.view_one);
        dotTwo = view.findViewById(R.id.view_two);
        dotThree = view.findViewById(R.id.view_three);
        dotFour = view.findViewById(R.id.view_four);
        dotFive = view.findViewById(R.id.view_ones);
        dotSix = view.findViewById(R.id.view_twos);
        dotSeven = view.findViewById(R.id.view_threes);
        dotEight = view.findViewById(R.id.view_fours);
        okButton = view.findViewById(R.id.tv_ok);
        retakeButton = view.findViewById(R.id.button_retake);
    }

    /**
     * Cancels a running flip animator, makes the given view transparent and, when isVisible (from
     * the help button), shows the instruction sheet with help, capture and torch disabled. It then
     * installs the close button's handler. That handler runs when the sheet is closed by the
     * button, by its cancel listener or by resetCaptureLayout's timer. The first time in auto
     * mode, the handler starts the 60-second countdown, drops the auto-close delay to 0 and lowers
     * the frame gap to 500 ms.
     */
    private void setupCloseAction(View view, boolean isVisible) {
        if (flipAnimator != null)
            flipAnimator.cancel();
        view.setAlpha(0f);
        if (isVisible) {
            helpButton.setVisibility(View.INVISIBLE);
            captureButton.setClickable(false);
            flashContainer.setClickable(false);
            showInstructionSheet();
        }
        closeButton.setOnClickListener(v1 -> {
            // dismissInstructions cancels the sheet, and the sheet's cancel listener clicks this
            // button again. That repeat pass finds the sheet closed and timedOut already set, so
            // it only reapplies the UI state.
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    if (autoCaptureEnabled && !timedOut) {
                        timedOut = true;
                        startCountdown();
                        retryDelayMs = 0;
                        frameIntervalMs = 500;
                    }
                    view.setAlpha(1f);
                    dismissInstructions();
                    cropRectangle.setBackgroundResource(R.drawable.ic_try_five);
                    helpButton.setVisibility(View.VISIBLE);
                    captureButton.setClickable(true);
                    flashContainer.setClickable(true);
                    flipAnimator = null;
                });
        });
    }

    /**
     * Attaches the analyzer and the preview to the fragment's lifecycle. The analyzer runs on the
     * main thread and keeps only the latest image. Each image is closed on both branches, since
     * CameraX delivers no further image until the current one is closed.
     */
    private void bindCamera(ProcessCameraProvider cameraProvider) {
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setDefaultResolution(new Size(1024, 1024))
                .setTargetRotation(Surface.ROTATION_0)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(context), image -> {

            long now = System.currentTimeMillis();
            lastFrameTimeMs = now;
            // A frame is processed once frameIntervalMs has passed since the last processed frame,
            // or right away after a capture-button press.
            if (now - lastFrameSentMs >= frameIntervalMs || manualCaptureRequested) {
                Image mediaImage = image.getImage();
                try {
                    processImage(mediaImage, image.getImageInfo().getRotationDegrees());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                image.close();

                lastFrameSentMs = System.currentTimeMillis();
                // Manual capture uses the frame just processed. Streaming stops, the sheet and
                // hint close, the torch goes off, the overlay borders are cleared, and the full
                // rotated bitmap, not the cropped one, becomes the result.
                if (manualCaptureRequested) {
                    helpButton.setEnabled(false);
                    canSendFrame = false;
                    dismissInstructions();
                    hideErrorLayout();
                    helpButton.setVisibility(View.GONE);
                    cancelTimer();
                    cropRectangle.setVisibility(View.GONE);
                    flashOn = false;
                    camera.getCameraControl().enableTorch(false);
                    flashButton.setImageResource(R.drawable.sp_ic_flash_off_white);
                    focusView.setBackgroundResource(0);
                    cropRectangle.setBackgroundResource(0);
                    onFrameCaptured(verificationType == 0 ? faceCropBitmap : (docCropBitmap != null ? docCropBitmap : currentFrame));
                    manualCaptureRequested = false;
                    captureMode = "ManualCapture";
                }
            } else {
                image.close();
            }
        });

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(cameraPreview.getSurfaceProvider());
        CameraSelector cameraSelector;
        // Types 0 and 3 use the front camera; every other type uses the back camera.
        if (verificationType == 0) cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
        else if (verificationType == 3) cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
        else cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);

        // Runs after binding, so the overlay and the auto-close timer start only once the camera
        // is bound.
        resetCaptureLayout();
    }

    /**
     * Shows a hint only when the key differs from the last one, the fragment is attached and
     * nothing has been captured. The key is recorded either way, so a repeated rejection leaves
     * the current hint as it is.
     */
    private void onErrorKeyChanged(String currentErrorKey, String previousErrorKey) {
        if (!currentErrorKey.equals(previousErrorKey) && getActivity() != null) {
            if (getActivity() != null && !captured) {
                errorLayout.setVisibility(View.VISIBLE);
                showErrorMessage(currentErrorKey);
            }
        }

        lastErrorKey = currentErrorKey;
    }

    /**
     * Uses the same mapping as cropDocumentRegion but grows the region by 20% of its size. For
     * example, a 600-pixel-high oval gains 120 pixels above and below before scaling.
     */
    private Bitmap cropFaceRegion(Bitmap bitmap) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenHeight = display.getHeight();
        int screenWidth = display.getWidth();

        int roiHeight;
        int roiWidth;
        int roiLeft;
        int roiTop;

        // === Get correct ROI based on verification type ===
        if (verificationType != 0) {
            roiHeight = cropRectangle.getHeight();
            roiWidth = cropRectangle.getWidth();
            roiLeft = cropRectangle.getLeft();
            roiTop = cropRectangle.getTop();
        } else {
            roiHeight = focusView.getHeight();
            roiWidth = focusView.getWidth();
            roiLeft = focusView.getLeft();
            roiTop = focusView.getTop();
        }

        // === Image dimensions ===
        int imageHeight = bitmap.getHeight();
        int imageWidth = bitmap.getWidth();

        // === Inflate ROI by 20% ===
        int extraHeightScaled = (int) (roiHeight * 0.2);
        int leftOffset = (int) (roiWidth * 0.2);

        int left = (roiLeft - (leftOffset)) * imageWidth / screenWidth;
        int top = (roiTop - (extraHeightScaled)) * imageHeight / screenHeight;
        // The crop spans from the left edge to the right side of the image
        int width = imageWidth;

        if (left < 0) {
            width = width + left;
            left = 0;
        } else if (width + left > imageWidth) {
            width = imageWidth - left;
        }

        // === Adjust top/height ===
        int height = (roiHeight + extraHeightScaled * 2) * imageHeight / screenHeight;
        if (top < 0) {
            height = height + top;
            top = 0;

        } else if (top + height > imageHeight) {
            height = imageHeight - top;
        }

        // === Crop and return ===

        if (!mirrored) {
            left = left + 50;
            top = top + 50;
            width = width - (360);
            height = height + 30;
        }
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /**
     * Starts an automatic capture after the service accepts a frame; a null argument, as the
     * upload task passes, returns at once. The green border shows for 500 ms, then the full frame
     * stored when the accepted frame was sent (autoFaceFrame or autoDocFrame) becomes the result.
     * For documents, autoCaptureArmed lets this run once until retake.
     */
    private void triggerCapture(String response) {
        if (getActivity() == null || response == null) return;
        helpButton.setEnabled(false);
        cancelTimer();
        captureMode = "AutoCapture";

        if (verificationType == 0) {
            getActivity().runOnUiThread(() -> {
                hideErrorLayout();
                focusView.setBackgroundResource(R.drawable.sp_oval_green_border);
                captureButton.setBackgroundResource(R.drawable.sp_ic_green_capture);
                captureButton.setBackgroundTintList(null);
                new Handler().postDelayed(() -> {
                    onFrameCaptured(autoFaceFrame);
                    focusView.setBackgroundResource(R.drawable.sp_white_oval);
                    captureButton.setBackgroundResource(R.drawable.sp_capture_icon);
                }, 500);
            });
        } else {
            if (autoCaptureArmed) {
                getActivity().runOnUiThread(() -> {
                    hideErrorLayout();
                    cropRectangle.setBackgroundResource(R.drawable.ic_try_four);
                    captureButton.setBackgroundResource(R.drawable.sp_ic_green_capture);
                    captureButton.setBackgroundTintList(null);
                    new Handler().postDelayed(() -> {
                        cropRectangle.setBackgroundResource(0);
                        cropRectangle.setVisibility(View.GONE);
                        onFrameCaptured(autoDocFrame);
                        captureButton.setBackgroundResource(R.drawable.sp_capture_icon);
                    }, 500);
                });
                autoCaptureArmed = false;
            }
        }
    }

    /**
     * Inclusive bounds test against the rectangle's position, translation included, in its
     * parent's coordinates.
     */
    private boolean isInsideCropRect(float x, float y) {
        float left = cropRectangle.getX();
        float right = cropRectangle.getX() + cropRectangle.getWidth();
        float top = cropRectangle.getY();
        float bottom = cropRectangle.getY() + cropRectangle.getHeight();

        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Compresses the whole image area at the given quality, and returns null if the stream throws.
     */
    private byte[] toJpegBytes(Image image, int quality) {
        YuvImage yuvImage = toYuvImage(image);
        int width = image.getWidth();
        int height = image.getHeight();

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, out);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the SDK content layout that was hidden during capture, then logs that the preview
     * opened along with the capture mode. Face and default types also log how many seconds the
     * countdown had run. When isFinished, the country from the accepted reply is passed to
     * setSessionId.
     */
    private void showPreviewScreen(int verificationType) {
        SdkConfig config = SdkHolder.config;
        config.getContentLayout().setVisibility(View.VISIBLE);

        SPUtils.sendLog("SPMOB34", captureMode, "Proof Preview Screen");
        switch (verificationType) {
            case 0:
                SPUtils.sendLog("SPMOB78", String.valueOf(elapsedSeconds), null);
                previewText.setText(getString(R.string.sp_face_clear));
                previewSubtext.setText(getString(R.string.sp_face_preview_text));
                break;
            case 3:
                modelText.setVisibility(View.GONE);
                break;
            default:
                SPUtils.sendLog("SPMOB79", String.valueOf(elapsedSeconds), null);
                break;
        }
        if (config.isFinished())
            config.setSessionId(country);
    }

    /**
     * Fades the hint text in over 250 ms and maps the service's error key to a string, face or
     * document by type; an unknown key keeps the previous text. The keys front and back come from
     * onMessage when the service reports the wrong side. A blurred document also refocuses on the
     * rectangle's centre.
     */
    private void showErrorMessage(String errorKey) {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(250);
        fadeIn.setStartOffset(20);
        fadeIn.setRepeatMode(Animation.REVERSE);
        errorText.startAnimation(fadeIn);
        switch (verificationType) {
            case 0:
                switch (errorKey) {
                    case "blurred_face":
                        errorText.setText(getString(R.string.sp_blurred_face));
                        break;
                    case "face_too_far":
                        errorText.setText(getString(R.string.sp_face_too_far));
                        break;
                    case "face_not_in_oval":
                        errorText.setText(getString(R.string.sp_face_not_in_oval));
                        break;
                    case "face_forward":
                        errorText.setText(getString(R.string.sp_face_forward));
                        break;
                }
                break;
            default: {
                switch (errorKey) {
                    case "document_too_far": {
                        errorText.setText(getString(R.string.sp_document_too_far));
                        break;
                    }
                    case "missing_corners": {
                        errorText.setText(getString(R.string.sp_missing_corners));
                        break;
                    }
                    case "blurred_document": {
                        errorText.setText(getString(R.string.sp_blurred_document));
                        focusCenter();
                        break;
                    }
                    case "back": {
                        errorText.setText(getString(R.string.sp_provide_back));
                        break;
                    }
                    case "front": {
                        errorText.setText(getString(R.string.sp_provide_front));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Plays the system shutter click; showCapturedResult calls it once per capture.
     */
    private void playShutterSound() {
        MediaActionSound sound = new MediaActionSound();
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Reopens the socket before a frame is sent, but only when a socket was opened before, nothing
     * is captured, the socket is not marked connected, the permission check passes, the network is
     * online, and the last close was not one of this class's own four reasons. Those reasons leave
     * lastCloseReason only on retake in auto mode.
     */
    private void reconnectIfNeeded() {
        boolean isLocallyClosed = lastCloseReason.equals("sp_sdk_timeout") ||
                lastCloseReason.equals("sp_sdk_captured") ||
                lastCloseReason.equals("sp_sdk_backpress") ||
                lastCloseReason.equals("sp_sdk_manual");
        if (!captured && !socketConnected && PermissionChecker.checkPermissions(requireActivity()) && SPUtils.isNetworkOnline(requireActivity()) && !isLocallyClosed) {
            if (socket != null)
                connectSocket();
        }
    }

    /**
     * Only the four streamed document types open a socket. Any other type switches to manual
     * capture and closes any socket with the manual reason, so reconnectIfNeeded keeps it closed.
     */
    private void setupDocumentCapture() {
        if (supportedType.equalsIgnoreCase("id_card") || supportedType.equalsIgnoreCase("passport") || supportedType.equalsIgnoreCase("driving_license") || supportedType.equalsIgnoreCase("credit_or_debit_card"))
            connectSocket();
        else {
            enterManualMode();
            closeSocket("sp_sdk_manual");
            modelText.setText(getString(R.string.sp_doc_front));
            retryDelayMs = 5000;
        }
    }

    /**
     * Drops the bitmap references after upload or on retake.
     */
    private void clearFrames() {
        autoFaceFrame = null;
        autoDocFrame = null;
        currentFrame = null;
        faceCropBitmap = null;
        docCropBitmap = null;
    }

    /**
     * Focuses on the centre of the rectangle, using the same coordinates the touch handler passes.
     */
    private void focusCenter() {
        float centerX = cropRectangle.getX() + (cropRectangle.getWidth() / 2f);
        float centerY = cropRectangle.getY() + (cropRectangle.getHeight() / 2f);

        focusAt(centerX, centerY);
    }

    /**
     * Removes only what was posted to uiHandler, the flip animation's delayed hide; the other
     * Handlers in this class are separate instances.
     */
    private void cancelUiCallbacks() {
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns from the preview to the camera layout and shrinks the top bar back to 46 dp. At
     * density 3 that is 46*3+0.5 = 138 px, with the 0.5 rounding to the nearest pixel.
     */
    private void resetPreviewLayout() {
        showPreview = true;
        resultImage.setVisibility(View.GONE);
        previewContainer.setVisibility(View.GONE);
        captureContainer.setVisibility(View.VISIBLE);
        retakeContainer.setVisibility(View.GONE);

        int h = (int) (46 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, h);
        topContainer.setLayoutParams(params);
    }

    /**
     * Resets the send state and opens a new WebSocket to the face or document endpoint with
     * caching disabled. The connection completes asynchronously, and SocketListener.onOpen marks
     * it connected. The awaitingResponse flag set here is what lets rejection replies trigger the
     * next send.
     */
    private void connectSocket() {
        try {
            awaitingResponse = true;
            sendState = "idle";
            response = null;
            socket = null;
            OkHttpClient client = new OkHttpClient();
            client = client.newBuilder().cache(null).build();
            Request request = new Request.Builder()
                    .addHeader("Cache-Control", "no-cache")
                    .cacheControl(new CacheControl.Builder().noCache().build())
                    .url(verificationType == 0 ? "wss://ac.capture.example/face" : "wss://ac.capture.example/document").build();
            socket = client.newWebSocket(request, new AutoCaptureFragment.SocketListener());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling, rather than dismissing, fires the sheet's cancel listener, which runs the close
     * button handler.
     */
    private void dismissInstructions() {
        if (instructionSheet.isShowing()) {
            instructionSheet.cancel();
        }
    }

    /**
     * Nothing in this class sets autoCaptureEnabled back to true. From here the countdown and
     * upload tasks stay off, and the analyzer only serves the capture button, at one frame per 500
     * ms.
     */
    private void enterManualMode() {
        autoCaptureEnabled = false;
        cancelTimer();
        frameIntervalMs = 500;
        modelText.setVisibility(View.VISIBLE);
        poweredByContainer.setVisibility(View.GONE);
    }

    /**
     * Fills the instruction sheet and prompt text for the type, and starts streaming where
     * supported. Type 0 opens the face socket directly, types 1, 2 and 4 go through
     * setupDocumentCapture, and type 3 is manual only. It is called from onCreateView and again on
     * retake, so each retake opens a fresh socket for streamed types.
     */
    private void updateInstructions() {
        switch (verificationType) {
            case 0: //Facial instructions
                connectSocket();
                modelText.setText(getString(R.string.sp_face_position));
                facialInstructionsLayout.setVisibility(View.VISIBLE);
                docInstructionsLayout.setVisibility(View.GONE);
                instructionHeading.setText(Html.fromHtml(getString(R.string.sp_face_instructions)));
                flashButton.setVisibility(View.GONE);
                break;
            case 1: //Document instructions
                // Runs before the prompt is set, so for non-streamed types the manual prompt from
                // setupDocumentCapture is replaced by the document prompt below.
                setupDocumentCapture();
                if (SdkHolder.config.isFinished()) {
                    modelText.setText(getString(R.string.sp_doc_front));
                } else {
                    if (SPUtils.formatSupportedType(context, supportedType).equalsIgnoreCase("passport"))
                        modelText.setText(getString(R.string.sp_camera_passport_front) + " " + SPUtils.formatSupportedType(context, supportedType));
                    else
                        modelText.setText(getString(R.string.sp_camera_doc_front) + " " + SPUtils.formatSupportedType(context, supportedType));
                }
                instructionHeading.setText(Html.fromHtml(getString(R.string.sp_doc_instructions)));
                break;
            case 2: //Address instructions
                if (SPUtils.formatSupportedType(context, supportedType).equalsIgnoreCase("passport"))
                    modelText.setText(getString(R.string.sp_camera_passport_front) + " " + SPUtils.formatSupportedType(context, supportedType));
                else
                    modelText.setText(getString(R.string.sp_camera_doc_front) + " " + SPUtils.formatSupportedType(context, supportedType));
                facialInstructionsLayout.setVisibility(View.VISIBLE);
                docInstructionsLayout.setVisibility(View.GONE);
                instructionImage1.setBackgroundResource(R.drawable.sp_image_address);
                instructionImage2.setBackgroundResource(R.drawable.sp_image_address_avoid_blur);
                instructionImage3.setBackgroundResource(R.drawable.sp_image_address_avoid_cropped);
                instructionText1.setText(R.string.sp_address_four_corners_shown);
                instructionText2.setText(R.string.sp_avoid_blur);
                instructionText3.setText(R.string.sp_avoid_cropped);
                instructionHeading.setText(Html.fromHtml(getString(R.string.sp_address_instructions)));
                // Runs after the prompt is set, so for a non-streamed address type the manual
                // prompt from setupDocumentCapture wins.
                setupDocumentCapture();
                break;
            case 4: //Address Document Instructions
                setupDocumentCapture();
                if (SPUtils.formatSupportedType(context, supportedType).equalsIgnoreCase("passport"))
                    modelText.setText(getString(R.string.sp_camera_passport_front) + " " + SPUtils.formatSupportedType(context, supportedType));
                else
                    modelText.setText(getString(R.string.sp_camera_doc_front) + " " + SPUtils.formatSupportedType(context, supportedType));
                instructionHeading.setText(Html.fromHtml(getString(R.string.sp_doc_two_instructions)));
                break;
            case 3: //consent instructions
                facialInstructionsLayout.setVisibility(View.VISIBLE);
                docInstructionsLayout.setVisibility(View.GONE);
                // Sets the consent illustration width in pixels.
                instructionImage1.getLayoutParams().width = 850;
                instructionImage1.setBackgroundResource(R.drawable.sp_image_consent);
                instructionImage2.setBackgroundResource(R.drawable.sp_image_consent_avoid_blur);
                instructionImage3.setBackgroundResource(R.drawable.sp_image_consent_avoid_cropped);
                instructionText1.setText(R.string.sp_4_corners_shown_all_data_visible);
                instructionText2.setText(R.string.sp_avoid_blur);
                instructionText3.setText(R.string.sp_avoid_cropped);
                enterManualMode();
                flashButton.setVisibility(View.GONE);
                instructionHeading.setText(Html.fromHtml(getString(R.string.sp_consent_instructions)));
                modelText.setText(getString(R.string.sp_consent_model_tv_text_img) + "\n" + "\"" + SdkHolder.config.getLanguage() + "\"");
                break;
        }
        updateTextualInstructions();

        // The back side skips the sheet and uses a delay of 0, so the close action, and the
        // countdown in auto mode, runs as soon as the camera is bound. Passports get no flip
        // animation.
        if (backSide) {
            if (SPUtils.formatSupportedType(context, supportedType).equalsIgnoreCase("passport"))
                modelText.setText(getString(R.string.sp_camera_passport_back) + " " + SPUtils.formatSupportedType(context, supportedType));
            else {
                startFlipAnimation();
                modelText.setText(getString(R.string.sp_camera_doc_back) + " " + SPUtils.formatSupportedType(context, supportedType));
            }
            side = "back";
            proofType = "additional_proof";
            retryDelayMs = 0;
        } else {
            // showInstructions is cleared on retake, so the sheet opens by itself only on the
            // first front-side attempt.
            if (showInstructions) {
                showInstructionSheet();
            }
            side = "front";
            proofType = "proof";
        }
    }

    /**
     * Opens the sheet fully expanded, with no collapsed state, and at least the screen height
     * minus 200 px tall.
     */
    void showInstructionSheet() {
        BottomSheetBehavior<View> sheetBehavior = BottomSheetBehavior.from((View) instructionSheetView.getParent());
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        sheetBehavior.setSkipCollapsed(true);
        CoordinatorLayout bottom_layout = instructionSheet.findViewById(R.id.inst_bottom_sheet);
        assert bottom_layout != null;
        bottom_layout.setMinimumHeight((Resources.getSystem().getDisplayMetrics().heightPixels) - 200);
        instructionSheet.show();
    }

    private View dotFive, dotSix, dotSeven, dotEight;
    private Bitmap autoFaceFrame;
    private Bitmap autoDocFrame;
    private Bitmap faceCropBitmap;

    /**
     * Returns a new filtered bitmap rotated by the analyzer's rotation degrees; a 90 or 270 degree
     * turn swaps width and height.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * CaptureListener callback. It disables help and closes the sheet, whose cancel listener then
     * runs the close handler.
     */
    @Override
    public void onCaptureStopped() {
        helpButton.setEnabled(false);
        dismissInstructions();
    }

    void setUpperDotsVisibility(int visibility) {
        dotOne.setVisibility(visibility);
        dotTwo.setVisibility(visibility);
        dotThree.setVisibility(visibility);
        dotFour.setVisibility(visibility);
    }

    /**
     * Set before onCreateView: the provider future, the main executor, the dialogs and the text
     * helpers all use this context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
    }

    public void setUploadListener(UploadCallback listener) {
        this.uploadListener = listener;
    }

    /**
     * CaptureListener callback. It closes the socket with the caller's reason, which
     * reconnectIfNeeded and the close callbacks compare against this class's own reasons.
     */
    @Override
    public void onCaptureAborted(String reason) {
        closeSocket(reason);
        cancelTimer();
    }

    /**
     * Shows a non-cancelable dialog. Retry only closes it and re-arms retryAllowed, so the next
     * upload task tries again; exit passes the message to exitListener. Failures such as a
     * detached fragment are logged.
     */
    public void showNoInternetDialog() {
        try {
            Dialog dialog = new Dialog(requireActivity());
            dialog.setContentView(R.layout.sp_dialog_sdk);
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();

            Window window = dialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            Button button_reject = dialog.findViewById(R.id.reject);
            Button button_accept = dialog.findViewById(R.id.accept);
            TextView title = dialog.findViewById(R.id.title);
            TextView sub_title = dialog.findViewById(R.id.sub_title);

            title.setText(getString(R.string.sp_no_internet_connection));
            sub_title.setText(getString(R.string.sp_make_sure_internet_connection));

            button_reject.setText(getString(R.string.sp_retry));
            button_accept.setText(getString(R.string.sp_exit));

            button_reject.setOnClickListener(v -> {
                dialog.dismiss();
                retryAllowed = true;
            });
            button_accept.setOnClickListener(v -> {
                dialog.dismiss();
                exitListener.onExit(getString(R.string.sp_no_internet_connection));
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void setLowerDotsVisibility(int visibility) {
        dotFive.setVisibility(visibility);
        dotSix.setVisibility(visibility);
        dotSeven.setVisibility(visibility);
        dotEight.setVisibility(visibility);
    }

    /**
     * Builds a 60-second timer ticking each second and starts it only in auto mode. lastErrorKey
     * is cleared so the first hint after the start shows even if it repeats. The timer is created
     * on the UI thread, where CountDownTimer posts its callbacks.
     */
    void startCountdown() {
        getActivity().runOnUiThread(() -> {
            countDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onFinish() {
                    // After 60 s without a capture, streaming stops. The socket closes with the
                    // timeout reason, which blocks reconnects, and clearing awaitingResponse makes
                    // late rejection replies ignored. The capture button still works.
                    if (getActivity() != null) {
                        hideErrorLayout();
                        tryManualText.setText(getString(R.string.try_manual_capture_after));
                        tryManualText.setVisibility(View.VISIBLE);
                        arrowView.setVisibility(View.VISIBLE);
                        closeSocket("sp_sdk_timeout");
                        awaitingResponse = false;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (getActivity() != null) {
                        // Ticks rarely land on whole seconds, so 59999 ms left truncates to 59 and
                        // gives elapsedSeconds 1, which the preview logs. The hint appears at 35
                        // and 10 seconds left and hides at 30 and 5, but only when a tick
                        // truncates to those values.
                        int secondsLeft = (int) (millisUntilFinished / 1000);

                        elapsedSeconds = 60 - secondsLeft;
                        if (secondsLeft == 35 || secondsLeft == (10)) {
                            tryManualText.setText(getString(R.string.try_manual_capture_before));
                            tryManualText.setVisibility(View.VISIBLE);
                            arrowView.setVisibility(View.VISIBLE);
                        }
                        if (secondsLeft == 30 || secondsLeft == 5) {
                            arrowView.setVisibility(View.GONE);
                            tryManualText.setVisibility(View.GONE);
                        }
                    }
                }
            };
            if (autoCaptureEnabled) {
                countDownTimer.start();
                lastErrorKey = "";
            }
        });
    }

    /**
     * Uses quality 50 for the face and 80 for documents; NO_WRAP keeps the base64 text on one
     * line.
     */
    public void encodeFrame(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (verificationType == 0) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        }
        byte[] imageBytes = outputStream.toByteArray();
        encodedFrame = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    }

    /**
     * Only the on-screen face preview is flipped; the uploaded data comes from the unflipped
     * bitmap.
     */
    public Bitmap mirrorBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f); // Flip horizontally
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public void cancelTimer() {
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * Code 1000 is a normal closure. The reason is recorded only when a socket exists.
     */
    public void closeSocket(String reason) {
        if (socket != null) {
            socket.close(1000, reason);
            lastCloseReason = reason;
        }
    }

    /**
     * Switches to the preview. It marks the capture, turns the torch off, and shows the bitmap
     * once per capture, flipped for a mirrored face. It also enlarges the top bar to 120 dp, or
     * 360 px at density 3. The shutter sound and preview logging run once per capture through
     * captureDone, however often this is called.
     */
    public void showCapturedResult(Bitmap bitmap) {
        flashOn = false;
        captured = true;
        camera.getCameraControl().enableTorch(false);
        flashButton.setImageResource(R.drawable.sp_ic_flash_off_white);
        helpButton.setVisibility(View.GONE);
        if (showPreview) {
            previewContainer.setVisibility(View.VISIBLE);
            resultImage.setVisibility(View.VISIBLE);
            if (verificationType == 0 && mirrored) {
                resultImage.setImageBitmap(mirrorBitmap(bitmap));
            } else {
                resultImage.setImageBitmap(bitmap);
            }
        }
        showPreview = false;
        modelText.setVisibility(View.GONE);
        hideErrorLayout();
        poweredByContainer.setVisibility(View.GONE);
        int h = (int) (120 * context.getResources().getDisplayMetrics().density + 0.5f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, h);
        topContainer.setLayoutParams(params);
        topContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
        if (!captureDone) {
            captureDone = true;
            playShutterSound();
            showPreviewScreen(verificationType);
        }
        captureContainer.setVisibility(View.GONE);
        retakeContainer.setVisibility(View.VISIBLE);
        feedbackIcon.setVisibility(View.GONE);
        dismissInstructions();
    }

    /**
     * Ends streaming first: it drops the pending flip hide and closes the socket with the captured
     * reason so it is not reopened. It then stores the base64 JPEG for upload and shows the
     * preview.
     */
    public void onFrameCaptured(Bitmap bitmap) {
        cancelUiCallbacks();
        closeSocket("sp_sdk_captured");
        encodeFrame(bitmap);
        showCapturedResult(bitmap);
    }

    /**
     * Builds the sheet once per view creation. A touch outside does nothing, and any cancel,
     * including the back key, runs the close button handler.
     */
    void initInstructionSheet() {
        instructionSheet = new BottomSheetDialog(requireActivity(), R.style.instBottomSheet);
        instructionSheetView = LayoutInflater.from(requireActivity()).inflate(R.layout.sp_instruction_bottom_sheet, null);
        instructionSheet.setContentView(instructionSheetView);
        instructionSheet.setOnCancelListener(dialog -> closeButton.performClick());
        instructionSheet.setCanceledOnTouchOutside(false);
        docInstructionsLayout = instructionSheet.findViewById(R.id.doc_instructions);
        facialInstructionsLayout = instructionSheet.findViewById(R.id.facial_instructions);
        textualDocLayout = instructionSheet.findViewById(R.id.textual_doc_instructions);
        textualFacialLayout = instructionSheet.findViewById(R.id.textual_facial_instructions);
        instructionHeading = instructionSheet.findViewById(R.id.instruction_top_heading);
        closeButton = instructionSheet.findViewById(R.id.cross);
        instructionImage1 = instructionSheet.findViewById(R.id.face_ins_1);
        instructionImage2 = instructionSheet.findViewById(R.id.face_ins_2);
        instructionImage3 = instructionSheet.findViewById(R.id.face_ins_3);
        instructionText1 = instructionSheet.findViewById(R.id.face_ins_text1);
        instructionText2 = instructionSheet.findViewById(R.id.face_ins_text2);
        instructionText3 = instructionSheet.findViewById(R.id.face_ins_text3);
    }

    /**
     * Reads the arguments, binds the views, starts the instruction and socket flow, and binds the
     * camera once the provider future completes on the main thread. It then wires the OK, retake,
     * capture, torch, help, feedback, passport-size and tap-to-focus controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_auto_capture, container, false);
        SPUtils.setFooter(view);
        SdkConfig config = SdkHolder.config;
        config.setCallback(this);

        Bundle bundle = getArguments();
        autoCaptureArmed = true;
        if (bundle != null) {
            // A missing type defaults to 90, which matches no type case, and an empty document
            // type becomes id_card.
            verificationType = bundle.getInt("verification_type", 90);
            supportedType = bundle.getString("user_supported_type");
            if (supportedType.isEmpty()) supportedType = "id_card";
            backSide = bundle.getBoolean("BackSide", false);
        }

        // Hidden while the camera is active; showPreviewScreen shows it again.
        config.getContentLayout().setVisibility(View.GONE);

        bindViews(view);
        updateInstructions();
        // The capture button is ignored for the first second.
        captureButton.setEnabled(false);
        new Handler().postDelayed(() -> captureButton.setEnabled(true), 1000);
        if (config.isFinished() && verificationType != 0)
            supportedTypesText.setVisibility(View.VISIBLE);
        cameraProviderFuture.addListener(() -> {
            try {
                // Runs on the main thread once the provider is ready, then binds the camera; a
                // failure is only logged.
                cameraProvider = ProcessCameraProvider.getInstance(requireActivity()).get();
                bindCamera(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(context));


        // Disables both buttons, which are also passed to the listener, and uploads the stored
        // base64 frame. Auto captures are tagged AutoCapture; others are tagged ManualCapture plus
        // the last server key, e.g. "ManualCapture, blurred_document". The camera is unbound only
        // when a listener is set.
        okButton.setOnClickListener(v -> {
            retakeButton.setEnabled(false);
            okButton.setEnabled(false);
            cancelTimer();
            clearFrames();
            if (uploadListener != null) {
                SPUtils.sendLog("SPMOB77", "Captured", null);
                if (captureMode.equalsIgnoreCase("AutoCapture"))
                    uploadListener.onUpload(new File("File"), encodedFrame, "capture", "capture", supportedType, side, "AutoCapture", okButton, retakeButton);
                else {
                    uploadListener.onUpload(new File("File"), encodedFrame, "capture", "capture", supportedType, side, "ManualCapture, " + errorKey, okButton, retakeButton);
                }
                cameraProvider.unbindAll();
            }
        });

        // Returns to the camera. It resets the overlay, clears the per-capture flags, sets the
        // sheet delay to 1 s and the frame gap to 500 ms, and keeps the sheet closed. It then
        // reruns updateInstructions. resetCaptureLayout runs first, so its auto-close timer uses
        // the delay in effect before this press.
        retakeButton.setOnClickListener(v -> {
            resetCaptureLayout();
            helpButton.setEnabled(true);
            SdkHolder.config.getContentLayout().setVisibility(View.GONE);
            // Local close reasons are cleared only in auto mode, which lets reconnectIfNeeded
            // reopen the socket.
            if (autoCaptureEnabled) {
                lastErrorKey = "";
                lastCloseReason = "";
                socketClosed = false;
            }
            clearFrames();
            showInstructions = false;
            retryDelayMs = 1000;
            frameIntervalMs = 500;
            autoCaptureArmed = true;
            captureDone = false;
            captured = false;
            timedOut = false;
            canSendFrame = true;
            arrowView.setVisibility(View.GONE);
            tryManualText.setVisibility(View.GONE);
            feedbackIcon.setVisibility(View.VISIBLE);
            poweredByContainer.setVisibility(View.VISIBLE);
            if (verificationType == 1 || verificationType == 4 || verificationType == 2) {
                if (backSide) {
                    modelText.setText(getString(R.string.sp_camera_doc_back) + " " + SPUtils.formatSupportedType(context, supportedType));
                    side = "back";
                    proofType = "additional_proof";
                } else {
                    side = "front";
                    proofType = "proof";
                }
            }
            modelText.setVisibility(View.VISIBLE);
            if (verificationType == 3) flashButton.setVisibility(View.GONE);
            captureButton.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.camera_icon_color, getContext().getTheme()));
            // updateInstructions opens the socket for face and streamed document types.
            if (verificationType == 0) {
                flashButton.setVisibility(View.GONE);
                focusView.setBackgroundResource(R.drawable.sp_white_oval);
            } else {
                cropRectangle.setBackgroundResource(R.drawable.ic_try_five);
            }
            updateInstructions();
            resetPreviewLayout();
        });

        // Only raises the flag; the analyzer performs the capture on its next frame.
        captureButton.setOnClickListener(v -> manualCaptureRequested = true);

        // The torch cannot be used in mirrored, front-camera modes.
        flashContainer.setOnClickListener(v -> {
            if (mirrored) return;
            if (!flashOn) {
                flashOn = true;
                camera.getCameraControl().enableTorch(true);
                flashButton.setImageResource(R.drawable.sp_ic_flash_on_white);
            } else {
                flashOn = false;
                camera.getCameraControl().enableTorch(false);
                flashButton.setImageResource(R.drawable.sp_ic_flash_off_white);
            }
        });

        // Help, capture and torch stay inactive until the instruction sheet's close handler runs.
        helpButton.setVisibility(View.INVISIBLE);
        captureButton.setClickable(false);
        flashContainer.setClickable(false);
        helpButton.setOnClickListener(v -> setupCloseAction(helpButton, true));

        feedbackIcon.setOnClickListener(v -> {
            ShuftiVerifyActivity activity = (ShuftiVerifyActivity) getActivity();
            if (activity != null) {
                activity.openFeedback();
            }
        });

        // For passports the rectangle is set to half the screen height, e.g. 1170 px on a 2340 px
        // screen.
        if (supportedType.equalsIgnoreCase("Passport")) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenHeight = metrics.heightPixels;
            ViewGroup.LayoutParams params = cropRectangle.getLayoutParams();
            params.height = (int) (screenHeight / 2.0);
            cropRectangle.requestLayout();
        }

        // Toggles the rectangle height by the button's label. A press while the label does not
        // read Reset saves the current height and sets 2/5 of the screen, 936 px on 2340. A press
        // while it reads Reset restores the saved height.
        tryPassportText.setOnClickListener(v -> {
            getActivity().runOnUiThread(() -> {
                if (tryPassportText.getText().toString().equalsIgnoreCase("Reset")) {
                    tryPassportText.setText(R.string.sp_try_passport);
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    ViewGroup.LayoutParams params = cropRectangle.getLayoutParams();
                    params.height = savedHeight;
                } else {
                    tryPassportText.setText(R.string.sp_reset);
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenHeight = metrics.heightPixels;
                    ViewGroup.LayoutParams params = cropRectangle.getLayoutParams();
                    savedHeight = params.height;
                    params.height = (int) (screenHeight / 2.5);
                }
                cropRectangle.requestLayout();
            });
        });

        // A tap inside the rectangle focuses there, and a tap anywhere else focuses on its centre.
        // Returning false leaves the event unconsumed.
        cameraPreview.setOnTouchListener((v, event) -> {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float x = event.getX(), y = event.getY();
                    if (isInsideCropRect(x, y)) {
                        focusAt(x, y);
                    } else focusCenter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });

        return view;
    }

    /**
     * OkHttp calls these methods from its own thread, so view updates are posted to the UI thread.
     * Each reply either triggers the capture or, while waiting and not captured, shows a hint and
     * sends the next frame, keeping one frame in flight.
     */
    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            socketConnected = true;
            // Logs a different event code for back-side, face and document connections.
            SPUtils.sendLog(backSide ? "SPMOB32" : verificationType == 0 ? "SPMOB28" : "SPMOB30", null, null);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            try {
                response = new JSONObject(text);
                errorKey = response.getString("error_key");
                responseState = "received";
                Log.d("SocketsTimes", "Response Receive");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (verificationType == 0) {
                    errorKey = response.getString("error_key");
                    // The service reports success as the string true, compared case-insensitively.
                    // The face capture then stops further sends and starts.
                    if (response.getString("result").equalsIgnoreCase("true")) {
                        canSendFrame = false;
                        triggerCapture("Frame");
                    } else {
                        getActivity().runOnUiThread(() -> {
                            // Replies that arrive after a capture or after the countdown ended are
                            // ignored; a message containing "accepted" shows no hint.
                            if (!captured && awaitingResponse) {
                                try {
                                    if (getActivity() != null && response != null) {
                                        if (!response.getString("message").contains("accepted")) {
                                            String currentErrorKey = response.getString("error_key");
                                            onErrorKeyChanged(currentErrorKey, lastErrorKey);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                responseState = "idle";
                                sendState = "idle";
                                // Sends the newest processed frame straight away instead of
                                // waiting for the analyzer, which stays paused by canSendFrame.
                                new FrameUploadTask().execute();
                            }
                        });
                    }
                } else {
                    errorKey = response.getString("error_key");
                    // A document counts only if the service also confirms the side this screen
                    // asks for. The returned country, document type and back_exists are kept, and
                    // the document type is passed to setUserId.
                    if (response.getString("result").equalsIgnoreCase("true") && response.getString("side").equalsIgnoreCase(side)) {
                        backExists = response.getString("back_exists");
                        country = response.getString("country");
                        documentType = response.getString("document_type");
                        SdkHolder.config.setUserId(documentType);
                        triggerCapture("Frame");
                    } else
                        getActivity().runOnUiThread(() -> {
                            if (!captured && awaitingResponse) {
                                try {
                                    // An accepted reply that failed the side check shows a front
                                    // or back hint, using side as the error key.
                                    if (response.getString("error_msg").contains("accepted"))
                                        onErrorKeyChanged(side, lastErrorKey);
                                    else {
                                        if (getActivity() != null && response != null) {
                                            String currentErrorKey = response.getString("error_key");
                                            onErrorKeyChanged(currentErrorKey, lastErrorKey);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                responseState = "idle";
                                sendState = "idle";
                                new FrameUploadTask().execute();
                            }
                        });
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            socketConnected = false;
            // A frame awaiting its answer gets none: the next camera frame is sent again, and its
            // task reconnects first.
            if (!captured && awaitingResponse) {
                sendState = "idle";
                canSendFrame = true;
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            // socketClosed makes the log fire once when OkHttp delivers both onClosing and
            // onClosed; it is cleared on retake only in auto mode.
            if (!socketClosed) {
                socketClosed = true;
                SPUtils.sendLog(backSide ? "SPMOB33" : verificationType == 0 ? "SPMOB29" : "SPMOB31", null, null);
                // Only a close that this class did not start, and that did not follow a capture,
                // marks the socket disconnected. After a local close socketConnected stays true,
                // and reconnectIfNeeded also refuses those reasons.
                if (!(reason.equals("sp_sdk_timeout") || reason.equals("sp_sdk_captured") || reason.equals("sp_sdk_backpress") || reason.equals("sp_sdk_manual") || captured))
                    socketConnected = false;
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            if (!socketClosed) {
                socketClosed = true;
                SPUtils.sendLog(backSide ? "SPMOB33" : verificationType == 0 ? "SPMOB29" : "SPMOB31", null, null);
                if (!(reason.equals("sp_sdk_timeout") || reason.equals("sp_sdk_captured") || reason.equals("sp_sdk_backpress") || reason.equals("sp_sdk_manual") || captured))
                    socketConnected = false;
            }
        }
    }

    String responseState;

    /**
     * Encodes the newest cropped frame, signs it and sends it over the socket on a background
     * thread. Every path returns null, so onPostExecute's triggerCapture exits at its null check.
     */
    class FrameUploadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 30 keeps streamed frames small; the captured result is encoded separately by
            // encodeFrame.
            currentFrame.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            String encodedFrameTmp = Base64.encodeToString(byteArray, Base64.NO_WRAP);

            String sessionToken = null;
            String signaturePayload = null;

            try {
                sessionToken = SdkHolder.config.getSessionToken();
                // The signature is the SHA-256 of the base64 frame, the session token and a fixed
                // suffix. It is sent as token, with the session token itself sent as reference.
                signaturePayload = encodedFrameTmp + sessionToken + "SIGNATURE_SALT_PLACEHOLDER";
            } catch (Exception e) {
                e.printStackTrace();
            }
            String signature = SPUtils.sha256(signaturePayload);

            // Nothing is sent once a result is shown.
            if (showPreview) {
                try {
                    if (verificationType == 0) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("reference", sessionToken);
                            obj.put("token", signature);
                            obj.put("source", "SDK");
                            obj.put("frame", encodedFrameTmp);
                            reconnectIfNeeded();
                            if (SPUtils.isNetworkOnline(requireActivity())) {
                                // Allows one frame in flight: a task started while the last frame
                                // still waits for its reply does nothing.
                                if (!sendState.equalsIgnoreCase("idle")) {
                                    return null;
                                }
                                // Stores the full rotated bitmap of the frame being sent; a later
                                // acceptance captures this bitmap.
                                autoFaceFrame = faceCropBitmap;
                                canSendFrame = false;
                                // Android's JSONObject writes each / as \/, so removing the
                                // backslashes restores the base64 slashes before sending.
                                socket.send(obj.toString().replaceAll("\\\\", ""));
                                sendState = "isSent";
                                return null;
                            } else {
                                // When offline, the dialog is shown once until its retry button
                                // re-arms retryAllowed.
                                if (retryAllowed) {
                                    retryAllowed = false;
                                    requireActivity().runOnUiThread(() -> showNoInternetDialog());
                                }
                                return null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        JSONObject obj = new JSONObject();
                        supportedType.replace("_", "");
                        try {
                            obj.put("reference", sessionToken);
                            obj.put("token", signature);
                            obj.put("frame", encodedFrameTmp);
                            obj.put("source", "SDK");
                            obj.put("proof_name", proofType);
                            obj.put("supported_types", supportedType);
                            obj.put("country", SdkHolder.config.getCountryCode());
                            obj.put("return_frame", false);
                            obj.put("current_time", SPUtils.getCurrentTimeInMilis());

                            reconnectIfNeeded();
                            if (SPUtils.isNetworkOnline(requireActivity())) {
                                // Document frames are also sent only while the config's isShowHelp
                                // is true, and each sent frame is passed to
                                // SdkConfig.setSelectedCategory as well.
                                if (sendState.equalsIgnoreCase("idle") && SdkHolder.config.isShowHelp()) {
                                    autoDocFrame = docCropBitmap;
                                    SdkConfig.setSelectedCategory(encodedFrameTmp);
                                    canSendFrame = false;
                                    Log.d("SocketsTimes", "Frame Send");
                                    socket.send(obj.toString().replaceAll("\\\\", ""));
                                    sendState = "isSent";
                                    return null;
                                }
                                return null;
                            } else {
                                if (retryAllowed) {
                                    retryAllowed = false;
                                    requireActivity().runOnUiThread(() -> showNoInternetDialog());
                                }
                                return null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String capture) {
            triggerCapture(capture);
        }
    }
}
