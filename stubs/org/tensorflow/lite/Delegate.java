// Stand-in for the TensorFlow Lite runtime (org.tensorflow.lite), which is not available in this
// build. Only the members the app calls are present.
package org.tensorflow.lite;

import java.io.Closeable;

/** A hardware delegate that an {@link Interpreter} can hand work to. */
public interface Delegate extends Closeable {
}
