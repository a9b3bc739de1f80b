package com.solvania.sdk.listeners;

/**
 * Follows a request that goes on in steps.
 */
public interface ContinueListener {
    void onProgress(int progress);
}
