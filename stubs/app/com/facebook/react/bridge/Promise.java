// Stand-in for React Native's Promise (the host is not rebuilt here): the host hands one in and
// gets the value back as given.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
