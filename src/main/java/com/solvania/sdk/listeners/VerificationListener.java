package com.solvania.sdk.listeners;

import java.util.HashMap;

/**
 * The SDK caller's listener: receives the verification's result, as key-value pairs.
 */
public interface VerificationListener {
    /**
     * Every value is a string, and nested JSON arrives as its text.
     */
    void verificationStatus(HashMap<String, String> response);
}
