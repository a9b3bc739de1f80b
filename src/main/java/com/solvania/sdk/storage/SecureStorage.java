package com.solvania.sdk.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds what the SDK's caller hands to its activities, in memory only, for the life of the
 * process.
 */
public class SecureStorage {
    private static final SecureStorage instance = new SecureStorage();

    /**
     * Any thread may put and get. ConcurrentHashMap rejects null keys and values, so put(key,
     * null) throws.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private SecureStorage() {
    }

    public static SecureStorage getInstance() {
        return instance;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
