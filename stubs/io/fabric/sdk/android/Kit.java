// Stand-in for Fabric (io.fabric.sdk.android:fabric), which no Maven registry serves: the kit type
// that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
