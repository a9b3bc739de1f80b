package com.solvania.sdk.listeners;

/**
 * The consent screen's answer.
 */
public interface ConsentListener {
    void onConsentAccepted();

    /**
     * In the capture flow, cancelling reports verification.cancelled and finishes.
     */
    void onConsentCancelled();
}
