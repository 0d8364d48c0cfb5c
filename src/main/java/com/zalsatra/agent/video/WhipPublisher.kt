package com.zalsatra.agent.video

import com.zalsatra.agent.core.LogStore
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

/**
 * Publishes the feeds the cloud demands to its WHIP ingest — one send-only PeerConnection per
 * feed. The agent offers, the ingest answers (the reverse of [WhepServer]):
 *
 *   POST   <whipBase>/<feedId>/whip — offer → 201 + answer + `Location: <resource>`
 *   DELETE <resource>               — tear the session down
 *
 * The resource is resolved against the POST URL. Feeds the demand no longer names are stopped.
 */
class WhipPublisher(private val pipeline: VideoPipeline) {
    private class Session(val pc: PeerConnection, val endpoint: String, val resource: String)

    private val sessions = ConcurrentHashMap<String, Session>()
    // Demand arrives from both the MQTT push and the status poll; updates run one at a time.
    private val mutex = Mutex()
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val sdpType = "application/sdp".toMediaType()

    /**
     * Brings the published set in line with [feeds]. An empty set, a null or blank [whipBase] or
     * a pipeline that is not running stops everything. A feed that fails to publish is logged
     * and retried on the next update.
     */
    suspend fun update(feeds: Set<String>, whipBase: String?) = mutex.withLock {
        if (feeds.isEmpty() || whipBase.isNullOrBlank() || !pipeline.isRunning) {
            stopAll()
            return@withLock
        }
        for (feedId in sessions.keys - feeds) sessions.remove(feedId)?.let { release(feedId, it) }
        val base = whipBase.trimEnd('/')
        for (feedId in feeds) {
            val endpoint = "$base/$feedId/whip"
            val current = sessions[feedId]
            if (current?.endpoint == endpoint) continue
            // The ingest moved: the old session is dropped before publishing to the new one.
            if (current != null) sessions.remove(feedId)?.let { release(feedId, it) }
            try {
                sessions[feedId] = publish(feedId, endpoint)
            } catch (e: Exception) {
                LogStore.warn("video", "whip publish of '$feedId' to $endpoint failed: ${e.message}")
            }
        }
    }

    /** Closes every publishing PeerConnection; the DELETEs are sent without waiting. */
    fun stopAll() {
        for (feedId in sessions.keys.toList()) sessions.remove(feedId)?.let { release(feedId, it) }
    }

    private suspend fun publish(feedId: String, endpoint: String): Session {
        val factory = pipeline.peerFactory() ?: throw IllegalStateException("video pipeline not running")
        val track = pipeline.trackFor(feedId) ?: throw IllegalStateException("no such feed: $feedId")
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // A failed or closed connection is dropped, so the next update publishes the feed again.
        val watcher = object : EmptyPcObserver() {
            @Volatile var pc: PeerConnection? = null
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                if (state != PeerConnection.PeerConnectionState.FAILED &&
                    state != PeerConnection.PeerConnectionState.CLOSED) return
                val s = sessions[feedId] ?: return
                if (s.pc === pc && sessions.remove(feedId, s)) {
                    LogStore.warn("video", "whip session of '$feedId' ${state.name.lowercase()}")
                    release(feedId, s)
                }
            }
        }
        val pc = factory.createPeerConnection(config, watcher)
            ?: throw IllegalStateException("createPeerConnection failed")
        watcher.pc = pc
        return try {
            // Passing the shared feed track, as the WHEP sessions do; the stream id matches theirs.
            pc.addTransceiver(
                track,
                RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("zalsatra-$feedId")
                )
            )
            setLocal(pc, createOfferSuspending(pc))
            // wait for ICE gathering complete (non-trickle), bounded
            withTimeoutOrNull(3000) {
                while (pc.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) delay(50)
            }
            val offer = pc.localDescription?.description
                ?: throw IllegalStateException("no local description")
            val (answer, resource) = postOffer(endpoint, offer)
            setRemote(pc, SessionDescription(SessionDescription.Type.ANSWER, answer))
            LogStore.info("video", "feed '$feedId' published via WHIP ($resource)")
            Session(pc, endpoint, resource)
        } catch (e: Exception) {
            try { pc.close() } catch (_: Throwable) {}
            throw e
        }
    }

    /** POSTs the offer; returns the answer SDP and the session resource URL. */
    private suspend fun postOffer(endpoint: String, offer: String): Pair<String, String> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(endpoint)
                .post(offer.toByteArray().toRequestBody(sdpType))
                .build()
            http.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (resp.code != 201) throw IllegalStateException("ingest answered ${resp.code}: ${body.take(200)}")
                if (!body.startsWith("v=0")) throw IllegalStateException("ingest answer is not SDP")
                val location = resp.header("Location") ?: throw IllegalStateException("ingest sent no Location")
                val resource = endpoint.toHttpUrl().resolve(location)?.toString()
                    ?: throw IllegalStateException("bad Location: $location")
                body to resource
            }
        }

    private fun release(feedId: String, s: Session) {
        try { s.pc.close() } catch (_: Throwable) {}
        http.newCall(Request.Builder().url(s.resource).delete().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogStore.warn("video", "whip DELETE for '$feedId' failed: ${e.message}")
            }
            override fun onResponse(call: Call, response: Response) { response.close() }
        })
        LogStore.info("video", "feed '$feedId' WHIP publishing stopped")
    }

    // --- the offer side of the SDP bridges (setLocal/setRemote are VideoPipeline.kt's) ---
    private suspend fun createOfferSuspending(pc: PeerConnection): SessionDescription {
        val d = CompletableDeferred<SessionDescription>()
        pc.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sd: SessionDescription?) {
                if (sd != null) d.complete(sd) else d.completeExceptionally(IllegalStateException("null sdp"))
            }
            override fun onCreateFailure(error: String?) { d.completeExceptionally(IllegalStateException("createOffer: $error")) }
        }, MediaConstraints())
        return d.await()
    }
}
