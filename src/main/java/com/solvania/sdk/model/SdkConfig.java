package com.solvania.sdk.model;

import com.solvania.sdk.listeners.VerificationListener;

import org.json.JSONObject;

/**
 * What the SDK's caller hands in for a verification: the request, the credentials (client_id and
 * secret_key, or access_token), the settings and the listener for the result. The caller stores
 * it in storage.SecureStorage under "key_datas" before it starts a verification activity.
 */
public class SdkConfig {
    /**
     * The capture flow puts its proofs into this very object, so the caller's JSON is changed.
     */
    private final JSONObject requestData;
    /**
     * A non-empty access_token takes precedence over client_id and secret_key.
     */
    private final JSONObject credentials;
    private final JSONObject settings;
    private final VerificationListener verificationListener;
    private final boolean strictModeEnabled;

    public SdkConfig(JSONObject requestData, JSONObject credentials, JSONObject settings,
                     VerificationListener verificationListener, boolean strictModeEnabled) {
        this.requestData = requestData;
        this.credentials = credentials;
        this.settings = settings;
        this.verificationListener = verificationListener;
        this.strictModeEnabled = strictModeEnabled;
    }

    public JSONObject getRequestData() {
        return requestData;
    }

    public JSONObject getCredentials() {
        return credentials;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public VerificationListener getVerificationListener() {
        return verificationListener;
    }

    public boolean isStrictModeEnabled() {
        return strictModeEnabled;
    }
}
