/*
 * Exposes one SdkConfig, created when the interface initializes, to every implementing class as
 * config.
 */
package com.solvania.sdk.config;

public interface SdkHolder {

    SdkConfig config = new SdkConfig();
}
