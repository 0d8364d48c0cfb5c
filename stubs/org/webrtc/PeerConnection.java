// Stand-in for org.webrtc.PeerConnection of the native WebRTC Android library (not available here).
// It does the SDP offer/answer work in plain Java; there is no ICE agent, DTLS or RTP, so no media
// flows and the connection state stays NEW until close().
package org.webrtc;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Negotiates send-only video: parses a remote offer into one transceiver per m-line and answers
 * it, or offers one video m-line per added transceiver. Local descriptions carry fresh ICE
 * credentials, a sha-256 fingerprint and, once set, one loopback host candidate.
 */
public class PeerConnection {
    /** No ICE servers are contacted. */
    public static class IceServer {}

    public enum SdpSemantics { UNIFIED_PLAN }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState newState) {}
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<VideoCodecInfo> codecs;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = randomToken(8);
    private final String icePwd = randomToken(24);
    private final String fingerprint = fingerprint();
    private final String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + RANDOM.nextInt(16384)) + " typ host";
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;

    PeerConnection(List<VideoCodecInfo> codecs, Observer observer) {
        this.codecs = codecs;
        this.observer = observer;
    }

    /**
     * Every SdpObserver callback here runs synchronously on the calling thread while this object's
     * lock is held, whereas the library reports results later on its signaling thread.
     */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<List<String>> sections = parse(sdp.description);
        if (sections == null) {
            sdpObserver.onSetFailure("failed to parse SDP");
            return;
        }
        if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            for (int i = 1; i < sections.size(); i++) {
                String media = sections.get(i).get(0).substring(2).split(" ")[0];
                String mid = midOf(sections.get(i), i - 1);
                if (transceiverFor(mid) == null && (media.equals("video") || media.equals("audio"))) {
                    MediaStreamTrack.MediaType type = media.equals("video")
                        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                    transceivers.add(new RtpTransceiver(type, mid, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                }
            }
            setSignaling(SignalingState.HAVE_REMOTE_OFFER);
        } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER
                   && sections.size() == parse(localDescription.description).size()) {
            setSignaling(SignalingState.STABLE);
        } else {
            sdpObserver.onSetFailure("cannot set remote " + sdp.type + " in state " + signalingState);
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
    }

    /**
     * Answers the remote offer m-line by m-line: a video m-line gets the first offered payload
     * whose codec the encoder factory names; it is sendonly if its transceiver sends a track and
     * the offer can receive, else inactive. Other m-lines are rejected (port 0).
     */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        List<List<String>> offer = parse(remoteDescription.description);
        StringBuilder body = new StringBuilder();
        List<String> bundle = new ArrayList<>();
        for (int i = 1; i < offer.size(); i++) {
            List<String> m = offer.get(i);
            String[] mLine = m.get(0).split(" ");
            String mid = midOf(m, i - 1);
            RtpTransceiver t = transceiverFor(mid);
            String pt = mLine[0].equals("m=video") ? chooseCodec(m, mLine) : null;
            if (t == null || pt == null) {
                line(body, mLine[0] + " 0 " + mLine[2] + " " + mLine[3]);
                line(body, "c=IN IP4 0.0.0.0");
                line(body, "a=mid:" + mid);
                line(body, "a=inactive");
                continue;
            }
            bundle.add(mid);
            String offered = direction(m);
            boolean send = t.sender.track != null
                && (t.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                    || t.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                && (offered.equals("recvonly") || offered.equals("sendrecv"));
            line(body, "m=video 9 " + mLine[2] + " " + pt);
            transport(body, "passive".equals(attr(m, "setup")) ? "active" : "passive", mid,
                send ? "sendonly" : "inactive", send ? t.sender : null);
            for (String a : m) {
                if (a.startsWith("a=rtpmap:" + pt + " ") || a.startsWith("a=fmtp:" + pt + " ")
                    || a.startsWith("a=rtcp-fb:" + pt + " ")) line(body, a);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, header(bundle) + body));
    }

    /** Offers one video m-line per transceiver with every codec of the encoder factory. */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints are ignored, as in createAnswer, and only the factory's codecs are
        // offered, at payload types counting up from 96 (VP8 as 96 and H264 as 97 with the default
        // factory), unlike the library, which also offers RTX payloads.
        StringBuilder body = new StringBuilder();
        List<String> bundle = new ArrayList<>();
        for (RtpTransceiver t : transceivers) {
            bundle.add(t.mid);
            StringBuilder mLine = new StringBuilder("m=video 9 UDP/TLS/RTP/SAVPF");
            for (int i = 0; i < codecs.size(); i++) mLine.append(' ').append(96 + i);
            line(body, mLine.toString());
            transport(body, "actpass", t.mid, t.direction.name().toLowerCase().replace("_", ""),
                t.sender.track != null ? t.sender : null);
            for (int i = 0; i < codecs.size(); i++) {
                VideoCodecInfo codec = codecs.get(i);
                line(body, "a=rtpmap:" + (96 + i) + " " + codec.name + "/90000");
                if (!codec.params.isEmpty()) {
                    StringBuilder fmtp = new StringBuilder();
                    codec.params.forEach((k, v) -> fmtp.append(fmtp.length() == 0 ? "" : ";").append(k).append('=').append(v));
                    line(body, "a=fmtp:" + (96 + i) + " " + fmtp);
                }
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, header(bundle) + body));
    }

    /** Applies the description, then gathers: one host candidate per m-line that is not rejected. */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<List<String>> sections = parse(sdp.description);
        if (sections != null && sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            setSignaling(SignalingState.HAVE_LOCAL_OFFER);
        } else if (sections != null && sdp.type == SessionDescription.Type.ANSWER
                   && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
            setSignaling(SignalingState.STABLE);
        } else {
            sdpObserver.onSetFailure("cannot set local " + sdp.type + " in state " + signalingState);
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        setGathering(IceGatheringState.GATHERING);
        StringBuilder out = new StringBuilder();
        for (String l : sections.get(0)) line(out, l);
        for (int i = 1; i < sections.size(); i++) {
            List<String> m = sections.get(i);
            for (String l : m) line(out, l);
            if (m.get(0).split(" ")[1].equals("0")) continue;
            line(out, "a=" + candidate);
            line(out, "a=end-of-candidates");
            observer.onIceCandidate(new IceCandidate(midOf(m, i - 1), i - 1, candidate));
        }
        localDescription = new SessionDescription(sdp.type, out.toString());
        setGathering(IceGatheringState.COMPLETE);
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        // The mid is set at once to the transceiver's index and the type is always video, even for
        // an audio track; in the library the mid stays null until negotiation, and the library
        // would also call onRenegotiationNeeded, which is never called here.
        RtpTransceiver t = new RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            String.valueOf(transceivers.size()), init.direction);
        t.sender.setTrack(track, false);
        t.sender.setStreams(init.streamIds);
        transceivers.add(t);
        return t;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    /**
     * No observer callback is made on close, while the library reports the closed signaling and
     * connection states.
     */
    public synchronized void close() {
        connectionState = PeerConnectionState.CLOSED;
        signalingState = SignalingState.CLOSED;
    }

    /** Closes; there is no native object to free here. */
    public void dispose() {
        close();
    }

    // --- SDP helpers ---

    private String header(List<String> bundle) {
        StringBuilder sb = new StringBuilder();
        line(sb, "v=0");
        line(sb, "o=- " + sessionId + " 2 IN IP4 127.0.0.1");
        line(sb, "s=-");
        line(sb, "t=0 0");
        if (!bundle.isEmpty()) line(sb, "a=group:BUNDLE " + String.join(" ", bundle));
        return sb.toString();
    }

    private void transport(StringBuilder sb, String setup, String mid, String direction, RtpSender sender) {
        line(sb, "c=IN IP4 0.0.0.0");
        line(sb, "a=ice-ufrag:" + iceUfrag);
        line(sb, "a=ice-pwd:" + icePwd);
        line(sb, "a=fingerprint:sha-256 " + fingerprint);
        line(sb, "a=setup:" + setup);
        line(sb, "a=mid:" + mid);
        line(sb, "a=" + direction);
        if (sender != null) {
            List<String> streams = sender.streams.isEmpty() ? List.of("-") : sender.streams;
            for (String s : streams) line(sb, "a=msid:" + s + " " + sender.track.id());
        }
        line(sb, "a=rtcp-mux");
    }

    private String chooseCodec(List<String> m, String[] mLine) {
        for (int i = 3; i < mLine.length; i++) {
            for (String a : m) {
                if (!a.startsWith("a=rtpmap:" + mLine[i] + " ")) continue;
                String name = a.substring(a.indexOf(' ') + 1).split("/")[0];
                for (VideoCodecInfo codec : codecs) if (codec.name.equalsIgnoreCase(name)) return mLine[i];
            }
        }
        return null;
    }

    private RtpTransceiver transceiverFor(String mid) {
        for (RtpTransceiver t : transceivers) if (t.mid.equals(mid)) return t;
        return null;
    }

    private void setSignaling(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setGathering(IceGatheringState state) {
        iceGatheringState = state;
        observer.onIceGatheringChange(state);
    }

    /** Session lines first, then one list per m-section; null if this is not an SDP with media. */
    private static List<List<String>> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) return null;
        List<List<String>> sections = new ArrayList<>();
        sections.add(new ArrayList<>());
        for (String l : sdp.split("\r?\n")) {
            if (l.isEmpty()) continue;
            if (l.startsWith("m=")) {
                if (l.split(" ").length < 4) return null;
                sections.add(new ArrayList<>());
            }
            sections.get(sections.size() - 1).add(l);
        }
        return sections.size() > 1 ? sections : null;
    }

    private static String attr(List<String> section, String name) {
        for (String l : section) if (l.startsWith("a=" + name + ":")) return l.substring(name.length() + 3);
        return null;
    }

    private static String midOf(List<String> section, int index) {
        String mid = attr(section, "mid");
        return mid != null ? mid : String.valueOf(index);
    }

    private static String direction(List<String> section) {
        for (String l : section) {
            if (l.equals("a=sendrecv") || l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive"))
                return l.substring(2);
        }
        return "sendrecv";
    }

    private static void line(StringBuilder sb, String line) {
        sb.append(line).append("\r\n");
    }

    private static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /** sha-256 over a freshly generated EC P-256 public key, as colon-separated hex. */
    private static String fingerprint() {
        // The digest covers only a public key; the library's fingerprint is of its DTLS
        // certificate, and no certificate exists here.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(generator.generateKeyPair().getPublic().getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
