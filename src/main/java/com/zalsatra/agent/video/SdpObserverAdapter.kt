package com.zalsatra.agent.video

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * An [SdpObserver] with no-op callbacks, so a caller overrides only the outcome it waits for.
 */
open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(sd: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
