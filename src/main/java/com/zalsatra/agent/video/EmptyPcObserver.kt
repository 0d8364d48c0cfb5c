/*
 * The class is open and stateless, so all event handling lives in subclasses, and any callback a
 * subclass leaves alone is silently dropped rather than raising.
 */
package com.zalsatra.agent.video

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

/**
 * A [PeerConnection.Observer] that ignores every event, so a caller overrides only the ones it
 * needs (e.g. `onConnectionChange`).
 */
open class EmptyPcObserver : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
    /**
     * Local ICE candidates are discarded here, so a subclass that trickles candidates must
     * override this or the remote side never receives them.
     */
    override fun onIceCandidate(candidate: IceCandidate?) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onAddStream(stream: MediaStream?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    /**
     * A data channel opened by the remote peer is ignored here and is not closed or released.
     */
    override fun onDataChannel(dataChannel: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
}
