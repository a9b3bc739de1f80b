/*
 * Lets the user pick a photo, PDF or video from the device, checks its type and size, shows a
 * preview under a confirmation heading, and hands the Base64 content to an UploadCallback when OK
 * is pressed. Instances come from newInstance. onCreate reads its Bundle arguments, and those
 * values choose the strings, picker filters and request codes used later. The context and listener
 * fields are set only by setContext and setListener. Toasts, the encoders, the result handling and
 * the OK handler read them, so both setters must be called first. onActivityResult branches on the
 * request code into an image/PDF path, a video path and an any-type path. Each path fills the
 * bitmap, extension, stream and encodedData fields that the OK handler reads. onPause and onResume
 * carry the video preview's play state across lifecycle changes.
 */
package com.solvania.sdk.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.example.shuftipro.R;
import com.solvania.sdk.config.SdkHolder;
import com.solvania.sdk.listeners.UploadCallback;
import com.solvania.sdk.utils.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UploadFragment extends Fragment {

    TextView headingText, uploadFileTypeText, instructionText, maxSizeText, consentText;
    private TextView previewDocText;
    WebView loaderWebView;
    View loaderBackground;
    ImageView uploadImage, uploadedImage, playButton;
    private RelativeLayout dottedRectangleContainer;
    private VideoView videoPreview;
    /**
     * supportedType starts as the argument and is then replaced in onCreateView by
     * SPUtils.formatSupportedType, or by the proof-of-address string. extension is set from the
     * resolver's MIME type or from the file name, and the OK handler reads it to pick the upload
     * type.
     */
    private String supportedType, extension;
    ConstraintLayout previewLayout;
    Button okButton, retakeButton;
    Context context;
    /**
     * Holds the last picked image or rendered PDF page. In image mode the OK handler re-encodes it
     * for every non-PDF pick.
     */
    Bitmap bitmap;
    LottieAnimationView backsideAnimation;
    /**
     * Sent with every upload. Only the branch with a non-empty country and state 1, 2 or 4 changes
     * it, so a backside pick without a country still sends "front".
     */
    String side = "front";
    /**
     * Chooses the heading, preview text and instruction strings. The switches handle 0 to 4, and
     * any other value leaves the layout's own heading.
     */
    private int state;
    private String country;
    private boolean backside;
    /**
     * The Base64 payload passed to the listener. It stays null until a pick has been encoded.
     */
    String encodedData = null;
    private RelativeLayout confirmImageContainer;
    private ConstraintLayout uploadedTextLayout;
    String videoPath, filePath;
    private String mode;
    /**
     * These three codes tell picker results apart in onActivityResult. Any result code other than
     * the image or video code falls into the any-type branch.
     */
    int anyRequestCode = 266;
    String instruction;
    int imageRequestCode = 200;
    int videoRequestCode = 265;
    /**
     * Open stream of the last image-mode pick, closed before a new pick replaces it. encodeBitmap
     * reads it when there is no bitmap, and encodeStream reads it when passed null, so reading it
     * consumes it.
     */
    private InputStream documentStream;
    /**
     * Set true after playback starts, and recorded again in onPause so onResume knows whether to
     * leave the preview playing.
     */
    private boolean videoWasPlaying = false;

    public UploadFragment() {
    }

    /**
     * postRotate builds the rotation, and createBitmap with filtering returns a new bitmap. For 90
     * and 270 degrees the width and height swap, e.g. 400x300 becomes 300x400.
     */
    public static Bitmap rotate(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    // Applies the EXIF orientation of the source to the bitmap
    public static Bitmap fixOrientation(Bitmap mBitmap, InputStream stream, String filePath) throws IOException {
        ExifInterface ei;
        // From API 24 the EXIF data is read from the stream. Below that it is read from the path
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ei = new ExifInterface(stream);
        } else {
            ei = new ExifInterface(filePath);
        }
        // A source with no orientation tag counts as NORMAL and falls to the default case, which
        // returns the bitmap unchanged.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(mBitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(mBitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(mBitmap, 270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flip(mBitmap, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flip(mBitmap, false, true);
            default:
                return mBitmap;
        }
    }

    /**
     * A scale of -1 on an axis mirrors across it. For example, horizontal=true, vertical=false
     * gives scale(-1, 1).
     */
    public static Bitmap flip(Bitmap src, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Opens a read-only descriptor through the resolver. FileNotFoundException is thrown when the
     * URI cannot be opened.
     */
    private Bitmap renderPdfUri(Uri uri) throws FileNotFoundException {
        return renderPdfFirstPage(context.getContentResolver().openFileDescriptor(uri, "r"));
    }

    /**
     * Renders only page 0 into an ARGB_8888 bitmap of the page's size. It returns null when the
     * document has no pages or when any exception is caught.
     */
    private Bitmap renderPdfFirstPage(ParcelFileDescriptor pfd) {
        Bitmap bitmap = null;
        // try-with-resources closes the page and then the renderer, even when rendering throws.
        try (PdfRenderer renderer = new PdfRenderer(pfd)) {
            if (renderer.getPageCount() > 0) {
                try (PdfRenderer.Page page = renderer.openPage(0)) {
                    bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    Canvas canvas = new Canvas(bitmap);
                    // Fills the bitmap with white before rendering, so the page's transparent
                    // areas show white in the preview and in any JPEG made from it.
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The keys written here must match those read in onCreate, including the capital B in
     * "Backside".
     */
    public static UploadFragment newInstance(int state, String mode, String supportedType, String country, boolean backside) {
        UploadFragment mUploadFragment = new UploadFragment();
        Bundle args = new Bundle();
        args.putInt("state", state);
        args.putString("mode", mode);
        args.putString("supported_type", supportedType);
        args.putString("country", country);
        args.putBoolean("Backside", backside);
        mUploadFragment.setArguments(args);
        return mUploadFragment;
    }

    /**
     * The limit is in kilobytes: 15,999 KB passes and 16,000 KB shows the photo-size toast. A path
     * that names no existing file has length 0 and so passes.
     */
    private void handleImageFile(File file, Bitmap bitmap) {
        long fileSizeKb = file.length() / 1024L;
        if (fileSizeKb < 16000) {
            updatePreviewText();
            showConfirmation();
            // The bitmap is compressed to JPEG and encoded before the preview is shown, so
            // encodedData is ready for the OK handler.
            encodedData = encodeBitmap(bitmap);
            uploadedImage.setImageBitmap(bitmap);
            videoPreview.setVisibility(View.GONE);
            uploadedImage.setVisibility(View.VISIBLE);
            uploadedTextLayout.setVisibility(View.VISIBLE);
            instructionText.setVisibility(View.GONE);
            confirmImageContainer.setVisibility(View.VISIBLE);
            dottedRectangleContainer.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            previewLayout.setVisibility(View.VISIBLE);
        } else {
            showToast(getString(R.string.sp_max_photo));
        }
    }

    /**
     * Accepts files under 20,000 KB. The URI content is encoded whole into encodedData, while the
     * preview plays from videoPath.
     */
    private void handleVideoFile(File file, String videoPath, Uri uri) {
        long fileSizeKb = file.length() / 1024L;
        if (fileSizeKb < 20000) {
            updatePreviewText();
            showConfirmation();
            encodedData = encodeUri(uri);
            dottedRectangleContainer.setVisibility(View.GONE);
            videoPreview.setVisibility(View.VISIBLE);
            uploadedImage.setVisibility(View.GONE);
            previewLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            uploadedTextLayout.setVisibility(View.VISIBLE);
            instructionText.setVisibility(View.GONE);
            confirmImageContainer.setVisibility(View.VISIBLE);
            videoPreview.setVideoURI(Uri.parse(videoPath));
            videoPreview.requestFocus();
            videoPreview.setZOrderOnTop(false);
            videoPreview.start();
            videoWasPlaying = true;

            // When the first play ends, the clip restarts and looping is turned on, so later plays
            // repeat on their own.
            videoPreview.setOnCompletionListener(mp -> {
                mp.start();
                mp.setLooping(true);
            });

            // A touch pauses a playing preview and shows the pause icon, or restarts a paused one.
            // Returning false leaves the event unconsumed.
            videoPreview.setOnTouchListener((v, event) -> {
                if (videoPreview.isPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.sp_ic_video_pause);
                    videoPreview.pause();
                } else if (videoPreview.canPause()) {
                    playButton.setVisibility(View.INVISIBLE);
                    videoPreview.start();
                }
                return false;
            });

        } else {
            // On an oversized pick the current preview is resumed, so the earlier selection keeps
            // playing under the toast.
            if (videoPreview.canPause()) {
                videoPreview.start();
                playButton.setVisibility(View.GONE);
            }
            showToast(getString(R.string.sp_max_video));
        }
    }

    /**
     * No size check is done here. A PDF extension encodes the raw stream, and anything else
     * encodes the bitmap as JPEG.
     */
    private void handleDocument(InputStream stream, Bitmap bitmap) {
        updatePreviewText();
        showConfirmation();
        if (extension != null && extension.endsWith("pdf")) {
            // When stream is null, encodeStream reads documentStream instead.
            encodedData = encodeStream(stream);
        } else {
            encodedData = encodeBitmap(bitmap);
        }
        uploadedImage.setImageBitmap(bitmap);
        videoPreview.setVisibility(View.GONE);
        uploadedImage.setVisibility(View.VISIBLE);
        uploadedTextLayout.setVisibility(View.VISIBLE);
        instructionText.setVisibility(View.GONE);
        confirmImageContainer.setVisibility(View.VISIBLE);
        dottedRectangleContainer.setVisibility(View.GONE);
        previewLayout.setVisibility(View.VISIBLE);
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // Shows a toast and returns false when the selected file is larger than the given size in MB
    private boolean checkFileSize(Uri uri, long maxSizeInMB) {
        // A size of 0 is kept when there is no cursor, no row or no SIZE column, so such files
        // pass the check.
        Cursor cursor = requireActivity().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        long fileSize = 0;
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (columnIndex != -1) {
                fileSize = cursor.getLong(columnIndex);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // The limit converts MB to bytes; for example, 16 becomes 16 × 1,048,576 = 16,777,216
        // bytes.
        if (fileSize > maxSizeInMB * 1048576L) {
            // A limit of 16 MB or less shows the photo message, and larger limits such as 20 show
            // the general file message.
            showToast(maxSizeInMB <= 16 ? requireActivity().getString(R.string.sp_max_photo) : requireActivity().getString(R.string.sp_max_file));
            return false;
        }
        return true;
    }

    /**
     * A case-sensitive suffix test, so "clip.MP4" does not match "mp4". Null input returns false.
     */
    private boolean endsWithAny(String s, String... exts) {
        if (s == null || exts == null) {
            return false;
        }
        for (String ext : exts) {
            if (s.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads to end of stream in 1 KB chunks. The stream is not closed, and IOException reaches the
     * caller.
     */
    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        return out.toByteArray();
    }

    /**
     * Opens, reads and closes the URI's stream. If opening or reading fails, it encodes whatever
     * bytes were read, which may be none.
     */
    private String encodeUri(Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead;
        if (inputStream != null) {
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads in 16 KB chunks. Any exception, including a null stream, is printed, and the bytes
     * read so far are returned.
     */
    private byte[] readStreamBytes(InputStream inputStream) {
        int bufferSize = 1024 * 16;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int len;
        try {
            while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outStream.toByteArray();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With arguments, the transaction id is SPUtils.getType(state) followed by "UploadScreen".
        // Without arguments it is "UploadScreen" alone.
        String transactionId = "UploadScreen";
        if (getArguments() != null) {
            state = getArguments().getInt("state");
            mode = getArguments().getString("mode");
            supportedType = getArguments().getString("supported_type");
            country = getArguments().getString("country");
            backside = getArguments().getBoolean("Backside");
            transactionId = SPUtils.getType(state) + "UploadScreen";
            SdkHolder.config.setTransactionId(transactionId);
        } else {
            SdkHolder.config.setTransactionId(transactionId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs after onCreate and needs a non-null mode argument, since mode.contains is called
        // here and in every click handler.
        View view = inflater.inflate(R.layout.sp_fragment_upload, container, false);
        SPUtils.setFooter(view);
        SdkHolder.config.getContentLayout().setVisibility(View.VISIBLE);
        headingText = view.findViewById(R.id.headingTextView);
        uploadFileTypeText = view.findViewById(R.id.uploadFileType);
        backsideAnimation = view.findViewById(R.id.backsideImage);
        instructionText = view.findViewById(R.id.upload_screen_instruction);
        previewLayout = view.findViewById(R.id.upload_preview);
        uploadImage = view.findViewById(R.id.uploadImage);
        uploadedImage = view.findViewById(R.id.uploadedImage);
        retakeButton = view.findViewById(R.id.button_retake);
        previewDocText = view.findViewById(R.id.preview_doc_text);
        loaderWebView = view.findViewById(R.id.nfc_loader);
        loaderBackground = view.findViewById(R.id.nfc_loader_bg);
        loaderWebView.setBackgroundColor(Color.TRANSPARENT);
        okButton = view.findViewById(R.id.tv_ok);
        videoPreview = view.findViewById(R.id.video_preview_container);
        dottedRectangleContainer = view.findViewById(R.id.dotted_rectangle_container);
        playButton = view.findViewById(R.id.play_btn);
        // Uses getContext() rather than the context field, so the tint works even before
        // setContext.
        playButton.setImageTintList(getContext().getResources().getColorStateList(R.color.image_background, getContext().getTheme()));
        maxSizeText = view.findViewById(R.id.maxsize);
        consentText = view.findViewById(R.id.tv_user_consent_text);
        confirmImageContainer = view.findViewById(R.id.confirm_image);
        uploadedTextLayout = view.findViewById(R.id.uploadedImgTxtLayout);
        // The checks run in order image, video, then file, so a mode containing both "image" and
        // "video" gets the photo limit text.
        maxSizeText.setText(mode.contains("image") ? R.string.sp_max_photo : mode.contains("video") ? R.string.sp_max_video : R.string.sp_max_file);
        updateHeading();

        dottedRectangleContainer.setOnClickListener(v -> {
            int currentRequestCode;
            Intent intent = new Intent(Intent.ACTION_PICK);
            if (mode.contains("image")) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
                currentRequestCode = imageRequestCode;
            } else if (mode.contains("video")) {
                intent.setType("video/*");
                currentRequestCode = videoRequestCode;
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf", "video/*"});
                currentRequestCode = anyRequestCode;
            }
            startActivityForResult(intent, currentRequestCode);
        });

        // Builds the same intent as the first pick, so a retake comes back to the same branch of
        // onActivityResult.
        retakeButton.setOnClickListener(v -> {
            int currentRequestCode;
            Intent intent = new Intent(Intent.ACTION_PICK);
            if (mode.contains("image")) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
                currentRequestCode = imageRequestCode;
            } else if (mode.contains("video")) {
                intent.setType("video/*");
                currentRequestCode = videoRequestCode;
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf", "video/*"});
                currentRequestCode = anyRequestCode;
            }
            startActivityForResult(intent, currentRequestCode);
        });

        // Both buttons are disabled before any work and are passed to the listener. If an
        // exception is caught here, they are left disabled.
        okButton.setOnClickListener(v -> {
            try {
                okButton.setEnabled(false);
                retakeButton.setEnabled(false);
                SdkHolder.config.setRootView(loaderBackground);
                SdkHolder.config.setWebView(loaderWebView);
                SPUtils.sendLog("SPMOB77", "Uploaded", null);
                if (mode.contains("image")) {
                    // A PDF sends the encodedData made at pick time with its extension. Other
                    // images are re-encoded from the bitmap and sent as "capture".
                    if (extension.equalsIgnoreCase("pdf") && documentStream != null) {
                        // The type name is lowercased with spaces turned to underscores; for
                        // example, "Driving License" becomes "driving_license".
                        listener.onUpload(new File(""), encodedData, "upload", extension, supportedType.replace(" ", "_").toLowerCase(), side, null, okButton, retakeButton);
                    } else {
                        encodedData = encodeBitmap(bitmap);
                        listener.onUpload(new File(""), encodedData, "upload", "capture", supportedType.replace(" ", "_").toLowerCase(), side, null, okButton, retakeButton);
                    }

                } else if (mode.contains("video")) {
                    // The preview is disabled and paused so it does not play or take touches while
                    // the upload runs.
                    videoPreview.setEnabled(false);
                    videoPreview.pause();
                    playButton.setVisibility(View.GONE);
                    listener.onUpload(new File(""), encodedData, "upload", "record", supportedType.replace(" ", "_").toLowerCase(), side, null, okButton, retakeButton);

                } else {
                    videoPreview.setEnabled(false);
                    videoPreview.pause();
                    playButton.setVisibility(View.GONE);
                    // In any-type mode the extension chosen in onActivityResult, e.g. "mp4" or
                    // "pdf", is sent as the upload type.
                    listener.onUpload(new File(""), encodedData, "upload", extension, supportedType.replace(" ", "_").toLowerCase(), side, null, okButton, retakeButton);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Must come before the state branches below, which compare the formatted value with "any"
        // and "passport".
        supportedType = SPUtils.formatSupportedType(getContext(), supportedType);
        // State 3 shows consent text and state 0 face instructions. Every other state takes the
        // document branch.
        if (state == 3) {
            showConsentText();
            uploadImage.setImageResource(R.drawable.sp_cloud_upload);
            String instructionTextString = getString(R.string.sp_ready_to_upload_consent_image);
            instructionText.setText(Html.fromHtml(instructionTextString));

        } else if (state == 0) {
            uploadImage.setImageResource(R.drawable.sp_cloud_upload);
            String instructionTextString = getString(R.string.sp_upload_face_image);
            String instructionTextStringAny = getString(R.string.sp_upload_face_any);
            String instructionTextStringVideo = getString(R.string.sp_upload_face_video);
            instructionText.setText(mode.contains("image") ? Html.fromHtml(instructionTextString) : Html.fromHtml(instructionTextStringVideo));

            // An "any" mode replaces the image or video instruction set just above.
            if (mode.contains("any")) {
                instructionText.setText(Html.fromHtml(instructionTextStringAny));
            }
        } else {
            uploadImage.setImageResource(R.drawable.sp_doc_front_upload);
            // "any" is replaced by the proof-of-address string, which is then used in the
            // instruction text.
            if (supportedType.equalsIgnoreCase("any"))
                supportedType = getString(R.string.proof_of_address);

            // country must be non-null here. An empty country takes the shorter instruction
            // without a country name.
            if (!country.isEmpty()) {

                if (state == 1 ||
                        state == 4 || state == 2) {
                    if (backside) {
                        playFlipAnimation();
                        side = "back";
                        if (supportedType.equalsIgnoreCase("passport")) {
                            instruction = getString(R.string.sp_upload_picture_of_photo_page_back) + " " + country + " " + supportedType;
                        } else {
                            // getText returns a CharSequence, and concatenating it with strings
                            // makes a plain String, so any styling in the resource is dropped.
                            instruction = getText(R.string.sp_ready_to_upload_back_image) + " " + country + " " + supportedType;
                        }
                    } else {
                        side = "front";
                        if (supportedType.equalsIgnoreCase("passport")) {
                            instruction = getString(R.string.sp_upload_picture_of_photo_page) + " " + country + " " + supportedType;
                        } else {
                            instruction = getText(R.string.sp_ready_to_upload_front_image) + " " + country + " " + supportedType;
                        }
                    }
                } else {
                    // For other states with a country, only a passport sets the instruction.
                    // Otherwise instruction keeps its earlier value.
                    if (supportedType.equalsIgnoreCase("passport")) {
                        instruction = getString(R.string.sp_upload_picture_of_photo_page) + " " + country + " " + supportedType;
                    }
                }
            } else {
                // Plays the flip animation for a backside, but side is not changed on this path.
                if (backside) {
                    playFlipAnimation();
                    instruction = getText(R.string.sp_ready_to_upload_back_image) + " " + supportedType;
                } else {
                    instruction = getText(R.string.sp_ready_to_upload_front_image) + " " + supportedType;
                }
            }
            instructionText.setText(Html.fromHtml(instruction));
        }
        // "image" modes get the photo type label and others the video label. Then "any" overrides
        // both with the combined label.
        uploadFileTypeText.setText(getText(mode.contains("image") ? R.string.sp_photo_upload_type : R.string.sp_video_type));
        if (mode.contains("any")) {
            uploadFileTypeText.setText(getText(R.string.sp_photo_video_type));
        }
        return view;
    }

    /**
     * A non-null bitmap is sent as a JPEG at quality 50. A null bitmap sends the raw bytes of
     * documentStream, which that read consumes.
     */
    public String encodeBitmap(Bitmap bitmap) {
        String encodedData;
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            encodedData = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
        } else {
            encodedData = Base64.encodeToString(readStreamBytes(documentStream), Base64.NO_WRAP);
        }
        return encodedData;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored and leave the current preview as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == imageRequestCode) {
                videoWasPlaying = false;
                // The 16 MB check runs before the type check, so an oversized file of any type
                // shows the photo-size toast.
                if (!checkFileSize(data.getData(), 16)) {
                    return;
                }
                try {
                    Uri uri = data.getData();
                    // The extension comes from the resolver's MIME type, e.g. "application/pdf"
                    // gives "pdf". Only jpg, jpeg, png and pdf are accepted.
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
                    if (!(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") ||
                            extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("pdf"))) {
                        showToast(getString(R.string.invalid_format));
                        return;
                    }
                    // The previous pick's stream is closed before this pick's replaces it.
                    if (documentStream != null) {
                        documentStream.close();
                    }
                    documentStream = context.getContentResolver().openInputStream(uri);
                    File file;
                    String filePath = uri.toString();
                    if (filePath.startsWith("content://")) {
                        file = new File(filePath);
                        // For a PDF, the first page is rendered for the preview and the document
                        // stream is encoded now, which consumes documentStream.
                        if (extension.equalsIgnoreCase("pdf")) {
                            bitmap = renderPdfUri(uri);
                            encodedData = encodeStream(documentStream);
                        } else {
                            // The image is decoded from the URI, and its orientation is then read
                            // from documentStream.
                            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                            bitmap = fixOrientation(bitmap, documentStream, uri.toString());
                        }
                    } else {
                        filePath = getFilePath(uri);
                        file = new File(filePath);
                        bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                        bitmap = fixOrientation(bitmap, documentStream, filePath);
                    }
                    long fileSizeKb = file.length() / 1024L;
                    updatePreviewText();
                    showConfirmation();
                    // A null bitmap, e.g. from a PDF with no pages or a failed render, shows the
                    // no-preview drawable.
                    if (bitmap == null) {
                        uploadedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sp_nopreview));
                    } else {
                        uploadedImage.setImageBitmap(bitmap);
                    }
                    uploadedImage.setVisibility(View.VISIBLE);
                    uploadedTextLayout.setVisibility(View.VISIBLE);
                    instructionText.setVisibility(View.GONE);
                    confirmImageContainer.setVisibility(View.VISIBLE);
                    dottedRectangleContainer.setVisibility(View.GONE);
                    previewLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == videoRequestCode) {
                // The type test uses the path from the resolver's DATA column. A null path or one
                // not ending in mov or mp4 restores the picker view.
                Uri videoUri = data.getData();
                filePath = videoUri.getPath();
                String path = getFilePath(videoUri);
                if (!endsWithAny(path, "mov", "mp4")) {
                    dottedRectangleContainer.setVisibility(View.VISIBLE);
                    instructionText.setVisibility(View.VISIBLE);
                    previewLayout.setVisibility(View.GONE);
                    videoPreview.setVisibility(View.GONE);
                    showToast(getString(R.string.invalid_format));
                    return;
                }
                this.videoPath = path;
                // The 20 MB check runs only after the type is accepted, and a failure restores the
                // picker view without clearing the earlier encoded data.
                if (!checkFileSize(videoUri, 20)) {
                    dottedRectangleContainer.setVisibility(View.VISIBLE);
                    instructionText.setVisibility(View.VISIBLE);
                    previewLayout.setVisibility(View.GONE);
                    videoPreview.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    return;
                }
                updatePreviewText();
                showConfirmation();
                // The whole video is encoded before playback starts, so encodedData is ready when
                // OK is pressed.
                encodedData = encodeUri(videoUri);

                dottedRectangleContainer.setVisibility(View.GONE);
                videoPreview.setVisibility(View.VISIBLE);
                previewLayout.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                uploadedTextLayout.setVisibility(View.VISIBLE);
                instructionText.setVisibility(View.GONE);
                confirmImageContainer.setVisibility(View.VISIBLE);
                // Playback uses the resolved file path rather than the content URI.
                videoPreview.setVideoURI(Uri.parse(this.videoPath));
                videoPreview.requestFocus();
                videoPreview.setZOrderOnTop(false);
                videoPreview.start();
                videoWasPlaying = true;

                videoPreview.setOnCompletionListener(mp -> {
                    mp.start();
                    mp.setLooping(true);
                });

                videoPreview.setOnTouchListener((v, event) -> {
                    if (videoPreview.isPlaying()) {
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setImageResource(R.drawable.sp_ic_video_pause);
                        videoPreview.pause();
                    } else if (videoPreview.canPause()) {
                        playButton.setVisibility(View.INVISIBLE);
                        videoPreview.start();
                    }
                    return false;
                });
            } else {
                // This branch applies one 20 MB limit to every type before the type is known.
                // Images still face handleImageFile's 16,000 KB check.
                if (!checkFileSize(data.getData(), 20)) {
                    return;
                }
                Uri uri = data.getData();
                filePath = uri.getPath();
                File file;
                videoPath = getFilePath(uri);

                // The File comes from the resolved DATA path, or from the URI's own path when none
                // resolves. Only its name is used for typing, and its length for the size checks.
                if (videoPath == null) {
                    file = new File(filePath);
                } else {
                    file = new File(videoPath);
                }

                // A name ending in mp4 or mov is taken as a video, whose path is the resolved file
                // or else the URI.
                String[] pathSplit = file.getName().split("\\.");
                // A name without a dot, e.g. "scan", splits into one piece, so the length test
                // below rules it out as a video by name.
                String nameExtension = pathSplit[pathSplit.length - 1];
                if (pathSplit.length > 1 && (nameExtension.equalsIgnoreCase("mp4") || nameExtension.equalsIgnoreCase("mov"))) {
                    extension = nameExtension.toLowerCase();
                    // The preview plays the resolved path when there is one, and otherwise the
                    // content URI.
                    handleVideoFile(file, videoPath != null ? videoPath : uri.toString(), uri);
                } else {
                    // Any other name, with or without a dot, is typed by the resolver's MIME type
                    // mapped to an extension, e.g. "video/mp4" becomes "mp4".
                    String mimeExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
                    if ("mov".equalsIgnoreCase(mimeExtension) || "mp4".equalsIgnoreCase(mimeExtension)) {
                        extension = mimeExtension;
                        // A video typed only by its MIME type is previewed straight from the
                        // content URI.
                        handleVideoFile(file, uri.toString(), uri);
                    } else {
                        // A PDF gets its first page rendered for the preview and its bytes encoded
                        // from a fresh stream, which is closed once handleDocument returns.
                        if ("pdf".equalsIgnoreCase(mimeExtension)) {
                            try {
                                extension = mimeExtension;
                                bitmap = renderPdfUri(uri);
                                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                                handleDocument(inputStream, bitmap);
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if ("jpg".equalsIgnoreCase(mimeExtension) || "jpeg".equalsIgnoreCase(mimeExtension) || "png".equalsIgnoreCase(mimeExtension) || "pdf".equalsIgnoreCase(mimeExtension)) {
                            try {
                                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                                // videoPath may be null here. The path is only read on APIs below
                                // 24, where the stream is not used.
                                bitmap = fixOrientation(bitmap, inputStream, videoPath);
                                extension = mimeExtension;
                                handleImageFile(file, bitmap);
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(getString(R.string.invalid_format));
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps the upload icon for the flip animation. A config status of "1" loads flip_dark.json,
     * and any other status plays the animation set in the layout.
     */
    private void playFlipAnimation() {
        uploadImage.setVisibility(View.GONE);
        backsideAnimation.setVisibility(View.VISIBLE);
        backsideAnimation.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (SdkHolder.config.getStatus().equals("1")) {
            backsideAnimation.setAnimation("flip_dark.json");
        }
        backsideAnimation.playAnimation();
    }

    /**
     * The configured language is appended after two spaces.
     */
    private void showConsentText() {
        consentText.setVisibility(View.VISIBLE);
        consentText.setText(getString(R.string.sp_consent_text) + "  " + SdkHolder.config.getLanguage());
    }

    /**
     * Called on each accepted pick, so the heading changes from the state title to the
     * confirmation text.
     */
    public void showConfirmation() {
        headingText.setText(getString(R.string.sp_confirmation));
    }

    /**
     * Must be called before any pick or toast, since nothing else sets this field.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Set only through setListener. The OK handler calls onUpload on it for every mode.
     */
    UploadCallback listener;

    public void setListener(UploadCallback listener) {
        this.listener = listener;
    }

    /**
     * This reads the DATA column from the first row; null without a cursor, the column or a row.
     */
    public String getFilePath(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null)) {
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index != -1 && cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            }
        }
        return null;
    }

    /**
     * Reads the given stream to the end without closing it. A null argument falls back to
     * documentStream, and null is returned if reading throws.
     */
    public String encodeStream(InputStream documentStream) {
        String encodedData = null;
        try {
            if (documentStream != null) {
                byte[] outputBytes = readAll(documentStream);
                encodedData = Base64.encodeToString(outputBytes, Base64.NO_WRAP);
            } else {
                encodedData = Base64.encodeToString(readStreamBytes(this.documentStream), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedData;
    }

    /**
     * Each known state sets its own title. Other values leave the heading from the layout.
     */
    public void updateHeading() {
        switch (state) {
            case 0:
                headingText.setText(getString(R.string.sp_face_verifications));
                break;
            case 3:
                headingText.setText(getString(R.string.sp_consent_verifications));
                break;
            case 1:
                headingText.setText(getString(R.string.sp_document_verifications));
                break;
            case 2:
                headingText.setText(getString(R.string.sp_address_verifications));
                break;
            case 4:
                headingText.setText(getString(R.string.sp_document_two_verifications));
        }
    }

    /**
     * State 0 gets the face text and all other states the document text. State 3 also hides the
     * consent text shown earlier.
     */
    public void updatePreviewText() {

        switch (state) {
            case 0:
                previewDocText.setText(getString(R.string.sp_face_clear));
                break;
            case 3:
                consentText.setVisibility(View.GONE);
                previewDocText.setText(getString(R.string.sp_doc_clear));
                break;
            default:
                previewDocText.setText(getString(R.string.sp_doc_clear));
                break;
        }
    }


    /**
     * Records whether the video was playing at the moment of pausing, so onResume can restore that
     * state.
     */
    @Override
    public void onPause() {
        if (videoPreview.isPlaying()) {
            videoWasPlaying = true;
            videoPreview.pause();
        } else {
            videoWasPlaying = false;
        }
        super.onPause();
    }

    /**
     * A visible preview is always restarted. If it was not playing before the pause, it is paused
     * again 100 ms later and the play button is shown.
     */
    @Override
    public void onResume() {
        if (videoPreview != null && videoPreview.getVisibility() == View.VISIBLE) {
            videoPreview.start();
            if (!videoWasPlaying) {
                videoPreview.postDelayed(() -> {
                    videoPreview.pause();
                    playButton.setVisibility(View.VISIBLE);
                }, 100);
            }
        }
        super.onResume();
    }
}
