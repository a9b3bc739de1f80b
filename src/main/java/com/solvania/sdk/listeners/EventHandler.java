package com.solvania.sdk.listeners;

/**
 * A handler for pending SDK events (config.SdkConfig.setPendingHandler takes one).
 */
public interface EventHandler {
}
