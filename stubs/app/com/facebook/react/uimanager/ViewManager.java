// Stand-in for React Native's ViewManager (the host is not rebuilt here): only the type that a
// ReactPackage lists.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
