// Stand-in for the TensorFlow Lite NNAPI delegate (org.tensorflow.lite.nnapi), which is not
// available in this build. Only the members the app calls are present.
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

/**
 * NNAPI delegate. There is no NNAPI driver here, so construction fails with
 * {@link UnsupportedOperationException} and callers fall back to another backend.
 */
public class NnApiDelegate implements Delegate {

    public static final class Options {
        public static final int EXECUTION_PREFERENCE_FAST_SINGLE_ANSWER = 1;

        private int executionPreference = -1;
        private Boolean allowFp16;

        public Options() {
        }

        public Options setExecutionPreference(int preference) {
            this.executionPreference = preference;
            return this;
        }

        public Options setAllowFp16(boolean enable) {
            this.allowFp16 = enable;
            return this;
        }
    }

    public NnApiDelegate(Options options) {
        throw new UnsupportedOperationException("NNAPI is not available on this platform");
    }

    @Override
    public void close() {
    }
}
