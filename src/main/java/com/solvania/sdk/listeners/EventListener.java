package com.solvania.sdk.listeners;

/**
 * A screen whose options its host enables again once a capture it started is over.
 */
public interface EventListener {
    /**
     * The capture flow calls this after back leaves a capture or upload screen.
     */
    void enableOptions();
}
