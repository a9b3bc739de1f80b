package com.solvania.sdk.listeners;

/**
 * The requirement screen's answer: the user goes on with the verification.
 */
public interface RequirementListener {
    /**
     * The capture flow then shows the consent screen.
     */
    void onProceed();
}
