// Stand-in for the TensorFlow Lite GPU delegate (org.tensorflow.lite.gpu), which is not available
// in this build. Only the members the app calls are present.
package org.tensorflow.lite.gpu;

/** Tells whether the GPU delegate can run here. This build has no GPU delegate, so it never can. */
public class CompatibilityList {

    public CompatibilityList() {
    }

    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }

    public GpuDelegate.Options getBestOptionsForThisDevice() {
        return new GpuDelegate.Options();
    }
}
