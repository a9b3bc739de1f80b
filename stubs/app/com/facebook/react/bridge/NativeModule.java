// Stand-in for React Native's NativeModule (the host is not rebuilt here): what the host loads.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void onCatalystInstanceDestroy();
}
