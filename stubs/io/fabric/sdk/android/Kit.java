// Stand-in for Fabric's Kit (Fabric is not served here): only the type that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
