// Stand-in for the TensorFlow Lite GPU delegate (org.tensorflow.lite.gpu), which is not available
// in this build. Only the members the app calls are present.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

/** GPU delegate handle; holds its options until closed. */
public class GpuDelegate implements Delegate {

    /** Delegate options; the app passes them through from {@link CompatibilityList} unchanged. */
    public static class Options {
        public Options() {
        }
    }

    private Options options;

    public GpuDelegate(Options options) {
        this.options = options != null ? options : new Options();
    }

    @Override
    public void close() {
        options = null;
    }
}
