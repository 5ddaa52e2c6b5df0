// Stand-in for io.fabric.sdk.android.Kit (Fabric crash reporting, which is not rebuilt): the type
// of the kits handed to Fabric.with. It does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
