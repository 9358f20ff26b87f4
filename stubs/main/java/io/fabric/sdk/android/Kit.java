package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit type (the Fabric SDK is not served by any registry here): a service
 * that Fabric.with starts. It holds nothing.
 */
public abstract class Kit {
}
