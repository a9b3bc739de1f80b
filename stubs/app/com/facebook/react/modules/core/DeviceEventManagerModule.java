// Stand-in for React Native's DeviceEventManagerModule (the host is not rebuilt here): the event
// emitter that the host hands to modules through ReactApplicationContext.getJSModule.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
