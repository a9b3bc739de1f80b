package com.solvania.sdk.listeners;

/**
 * Answers of a request sent through network.PermissionChecker, each with the server's JSON text.
 */
public interface AsyncListener {
    /** The server took the request (it may carry a verification_url or an error). */
    void onVerificationResponse(String result);

    /** The server refused the request, or it could not be sent. */
    void onVerificationFailed(String result);

    /** The status of a verification. */
    void onVerificationSuccess(String result);
}
