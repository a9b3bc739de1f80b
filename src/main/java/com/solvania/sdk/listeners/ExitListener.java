package com.solvania.sdk.listeners;

/**
 * A capture screen that ends the verification, with the reason.
 */
public interface ExitListener {
    /**
     * The message reaches the caller's listener as the "error" value.
     */
    void onExit(String message);
}
