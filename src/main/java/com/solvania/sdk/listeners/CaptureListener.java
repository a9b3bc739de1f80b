package com.solvania.sdk.listeners;

/**
 * A capture screen that its host can stop or abort.
 */
public interface CaptureListener {
    void onCaptureStopped();

    /**
     * The reason is a short code, for example "sp_sdk_backpress".
     */
    void onCaptureAborted(String reason);
}
