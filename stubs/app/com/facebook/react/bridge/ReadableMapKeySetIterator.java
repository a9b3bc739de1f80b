// Stand-in for React Native's ReadableMapKeySetIterator (the host is not rebuilt here).
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
