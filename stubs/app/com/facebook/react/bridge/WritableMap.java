// Stand-in for React Native's WritableMap (the host is not rebuilt here).
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putInt(String key, int value);

    void putString(String key, String value);
}
