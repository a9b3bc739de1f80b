package com.solvania.sdk.listeners;

import android.widget.Button;

import java.io.File;

/**
 * A proof ready to go into the verification request: its Base64 data, how it was got (source
 * "upload" or "capture"; format "capture", "record" or a file extension), the document type and
 * side, a note, and the screen's OK and retake buttons, which the host enables again.
 */
public interface UploadCallback {
    /**
     * A side of "back" marks a two-sided document's second side; the capture flow stores any other
     * side as the front.
     */
    void onUpload(File file, String data, String source, String format, String type, String side,
                  String note, Button okButton, Button retakeButton);
}
