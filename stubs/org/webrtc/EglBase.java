// Stand-in for org.webrtc.EglBase of the native WebRTC Android library (not available here).
// There is no GL here; the context is an inert token.
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = {};

    interface Context {}

    static EglBase create(Context sharedContext, int[] configAttributes) {
        Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
