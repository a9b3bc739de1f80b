// Stand-in for React Native's WritableArray (the host is not rebuilt here).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);
}
