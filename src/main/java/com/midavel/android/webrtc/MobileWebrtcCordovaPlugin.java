/*
 * Connects a JavaScript call-signaling layer to a native WebRTC session and its call screen.
 * JavaScript must first call setEventListeners, which stores the map of callback ids and builds
 * Commands and ConversationUi; showUi and getUserMedia depend on those. getUserMedia then creates
 * the WebRtcContext and the local stream, and the offer, answer and ICE methods forward to that
 * context on the UI thread. Context events come back through webRtcContextEventListener into
 * Commands, which runs the JS callback registered under each event's name. The optional context,
 * the UI and the flags are shared state, and endCall clears the context and stops the call UI.
 */
package com.midavel.android.webrtc;

import android.app.Activity;

import com.midavel.android.AppActivity;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;
import com.midavel.android.plugin.BitrixMiscCordovaPlugin;
import com.midavel.android.plugin.MiscJsAPI;
import com.midavel.android.web.WebUtils;
import com.google.common.primitives.Ints;
import com.google.inject.Singleton;
import com.googlecode.totallylazy.Option;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.PluginResult;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRendererGui;

@Singleton
public class MobileWebrtcCordovaPlugin extends BitrixMiscCordovaPlugin {
    // ----------------------------
    // Runtime
    // ----------------------------
    final WebrtcUtils.Logger logger = new WebrtcUtils.Logger(getClass().getSimpleName());
    /**
     * Stays null until setEventListeners runs, so every event forwarded to JavaScript assumes that
     * call has already happened.
     */
    Commands commands = null;
    /**
     * Built on the UI thread by setEventListeners, so it can still be null just after that method
     * returns.
     */
    ConversationUi conversationUi = null;

    /**
     * Empty when no call is active. getUserMedia fills it inside a task posted to the UI thread,
     * and endCall empties it, so the isEmpty() checks in the JS API only see a context once that
     * posted task has run.
     */
    Option<WebRtcContext> webRtcContext = Option.none();
    /**
     * Keeps repeated CONNECTED ICE events from restarting the timer; endCall resets it so the next
     * call can start its own timer.
     */
    boolean conversationTimerStarted = false;
    /**
     * WebRtcContext.initialize() has run. Static like the factory it makes.
     */
    static boolean webRtcInitialized = false;
    /**
     * Chooses what happens after a remote description is applied: true means it was an answer to
     * our offer, false means it was an incoming offer that still needs a local answer.
     */
    boolean isSetSessionDescriptionCalledFromJs = false;

    // signaling channel commands
    public class Commands {
        /**
         * Keyed by stats report id, so samples from the same candidate pair are compared with that
         * pair's previous sample.
         */
        private final HashMap<String, TotalTransmissionStats> transmissionStatsByReportId = new HashMap<String, TotalTransmissionStats>();
        /**
         * Maps callback names (the JsCallbacks constants) to numeric ids; webrtcCallback reads
         * each id as a Long.
         */
        public final Map jsCallbacks;

        public Commands(Map jsCallbacks) {
            this.jsCallbacks = jsCallbacks;
        }

        public void onDisconnect() {
            webrtcCallback(JsCallbacks.onDisconnect);
        }

        public void onPeerConnectionCreated() {
            webrtcCallback(JsCallbacks.onPeerConnectionCreated);
        }

        public void onAnswer(Map data) {
            webrtcCallback(JsCallbacks.onAnswer, data);
        }

        /**
         * Closes the screen and disposes the context before JavaScript hears of the decline, so
         * the JS handler never sees a live call.
         */
        public void onDecline(Map data) {
            activity.runOnUiThread(conversationUi::close);
            endCall();
            webrtcCallback(JsCallbacks.onDecline, data);
        }

        public void onCallback() {
            webrtcCallback(JsCallbacks.onCallback);
        }

        /**
         * Tears the call down first, so an error from the WebRTC context always ends the call as
         * well as being reported.
         */
        public void onError(String message) {
            endCall();
            webrtcCallback(JsCallbacks.onError, message);
        }

        public void onUserMediaSuccess(boolean isVideoCall) {
            webrtcCallback(JsCallbacks.onUserMediaSuccess, new HashMap() {{
                put("video", isVideoCall);
            }});
        }

        public void setVideoEnabled(boolean enabled) {
            Fn.ifSome(webRtcContext, WebRtcContext::setVideoEnabled, enabled);
        }

        public void setAudioEnabled(boolean enabled) {
            Fn.ifSome(webRtcContext, WebRtcContext::setAudioEnabled, enabled);
        }

        /**
         * Asynchronous: when the context delivers its reports, each candidate pair's latest
         * interval is turned into bytes per second, and the smaller of the total receive and send
         * rates drives the quality meter. Example: a pair that received 4000 bytes and sent 2000
         * bytes over 2 s gives 2000 and 1000 B/s, so the meter shows 1000.
         */
        public void updateStats() {
            Fn.ifSome(webRtcContext, ctx -> {
                ctx.getStats((reports) -> {
                    for (StatsReport report : reports) {
                        processReport(report);
                    }

                    // Rates from all candidate pairs are summed, because more than one pair can be
                    // reporting at once.
                    float totalSendSpeed = 0, totalReceiveSpeed = 0;
                    for (TotalTransmissionStats totalTransmissionStats : transmissionStatsByReportId.values()) {
                        float secsInInterval = totalTransmissionStats.received.getTimeIntervalInSeconds();
                        long received = totalTransmissionStats.received.getBytesInInterval();
                        totalReceiveSpeed += received / secsInInterval;
                        long sent = totalTransmissionStats.sent.getBytesInInterval();
                        totalSendSpeed += sent / totalTransmissionStats.sent.getTimeIntervalInSeconds();
                    }

                    // The slower direction limits the call, so the meter uses whichever direction
                    // has the lower total.
                    float videoTransmissionSpeed = Math.min(totalReceiveSpeed, totalSendSpeed);
                    activity.runOnUiThread(() -> conversationUi.updateNetworkQualityMeter(videoTransmissionSpeed));
                });
            });
        }

        /**
         * Saves webrtc transmission stats.
         */
        private void processReport(StatsReport report) {
            // Only candidate-pair reports carry the byte counters used here; every other report
            // type is ignored.
            if (report.type.equals("googCandidatePair")) {
                TotalTransmissionStats totalStats = transmissionStatsByReportId.get(report.id);
                if (totalStats == null) {
                    totalStats = new TotalTransmissionStats();
                    transmissionStatsByReportId.put(report.id, totalStats);
                }
                // The same report timestamp is used for both directions, so their intervals match.
                totalStats.received.update(report.timestamp, getReportLongValue(report, "bytesReceived"));
                totalStats.sent.update(report.timestamp, getReportLongValue(report, "bytesSent"));
            }
        }

        /**
         * Values arrive as strings and are parsed with Long.valueOf; a missing counter counts as
         * 0.
         */
        private long getReportLongValue(StatsReport report, String varName) {
            for (StatsReport.Value var : report.values) {
                if (var.name.equals(varName)) {
                    return Long.valueOf(var.value);
                }
            }
            return 0;
        }

        /**
         * Keeps the last cumulative byte counter and timestamp, so each update turns the counter
         * into a delta over the time between two samples.
         */
        private class TransmissionStat {
            private double lastTimestamp = 0;
            private double interval = 0;
            private long lastBytes = 0;
            private long bytesInInterval = 0;

            public void update(double timestamp, long bytes) {
                // Samples with a zero, negative or non-increasing timestamp are dropped, so the
                // previous delta stays in place. The first sample is measured from 0: timestamp
                // 1000 with 5000 bytes gives an interval of 1000 and a delta of 5000. A second
                // sample at 3000 with 9000 bytes gives 2000 and 4000.
                if (timestamp > 0 && timestamp > lastTimestamp) {
                    this.interval = timestamp - lastTimestamp;
                    this.bytesInInterval = bytes - lastBytes;
                    this.lastTimestamp = timestamp;
                    this.lastBytes = bytes;
                }
            }

            /**
             * Timestamps are in milliseconds, so 2000 becomes 2.0 s. Before any update the bytes
             * are 0, so the rate works out to 0.
             */
            public float getTimeIntervalInSeconds() {
                // smallest positive float instead of zero to avoid division by zero
                return (float) (interval == 0 ? Float.MIN_VALUE : interval / 1000);
            }

            public long getBytesInInterval() {
                return bytesInInterval;
            }
        }

        private class TotalTransmissionStats {
            public final TransmissionStat received = new TransmissionStat();
            public final TransmissionStat sent = new TransmissionStat();
        }

        public void onIceCandidateDiscovered(Map candidate) {
            webrtcCallback(JsCallbacks.onIceCandidateDiscovered, candidate);
        }

        public void onLocalSessionDescriptionCreated(SerializedSessionDescription sdpSerialized) {
            webrtcCallback(JsCallbacks.onLocalSessionDescriptionCreated, sdpSerialized);
        }

        public void onIceGatheringStateChanged(String state) {
            webrtcCallback(JsCallbacks.onIceGatheringStateChanged, state);
        }

        public void onSignalingStateChanged(String state) {
            webrtcCallback(JsCallbacks.onSignalingStateChanged, state);
        }
    }

    /**
     * Plain type/sdp pair. It is both sent to JavaScript and filled from JavaScript arguments,
     * which is why it has a no-argument constructor.
     */
    public static class SerializedSessionDescription {
        public String type;
        public String sdp;

        public SerializedSessionDescription() {
        }

        public SerializedSessionDescription(String type, String sdp) {
            this.type = type;
            this.sdp = sdp;
        }
    }


    /**
     * Captured once when the plugin is built; all UI work below is posted to this activity's UI
     * thread.
     */
    final Activity activity = AppActivity.instance;


    // ----------------------------
    // Activity lifecycle callbacks
    // ----------------------------
    private final AppActivity.StateChangeListener activityStateChangeListener = new AppActivity.StateChangeListener() {
        @Override
        public void onPause() {
            // Pausing stops camera capture, and resuming restarts it. The listener is only
            // registered while a context exists (from getUserMedia until endCall).
            conversationUi.getStreamView().onPause();
            Fn.ifSome(webRtcContext, WebRtcContext::stopCameraCapture);
        }

        @Override
        public void onResume() {
            conversationUi.getStreamView().onResume();
            Fn.ifSome(webRtcContext, WebRtcContext::resumeCameraCapture);
        }
    };

    // ----------------------------
    // WebRTC context event callbacks
    // ----------------------------
    private final WebRtcContext.EventListener webRtcContextEventListener = new WebRtcContext.EventListener() {
        @Override
        public void onLocalStreamCreated(MediaStream localStream, boolean isVideoCall) {
            logger.log("webRtcContextEventListener.onLocalStreamCreated()");
            // Ends the local-stream progress indicator before JavaScript learns whether this is a
            // video call.
            conversationUi.hideLocalStreamProgress();
            commands.onUserMediaSuccess(isVideoCall);
        }

        @Override
        public void onPeerConnectionCreated() {
            logger.log("webRtcContextEventListener.onPeerConnectionCreated()");
            commands.onPeerConnectionCreated();
        }

        @Override
        public void onRemoteDescriptionSet() {
            logger.log("webRtcContextEventListener.onRemoteDescriptionSet()");
            // Posted to the UI thread so the flag is read on the same thread where
            // setRemoteDescription and createAnswer set it.
            activity.runOnUiThread(() -> {
                // the remote description is an incoming offer, so answer it
                if (!isSetSessionDescriptionCalledFromJs) {
                    Fn.ifSome(webRtcContext, WebRtcContext::createAnswer);
                }
            });
        }

        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            logger.log("webRtcContextEventListener.onIceCandidate(): %s", iceCandidate.sdp);
            // The candidate is sent to JavaScript wrapped under a "candidate" key, using sdpMid
            // and sdpMLineIndex field names.
            commands.onIceCandidateDiscovered(new HashMap() {{
                put("candidate", new HashMap() {{
                    put("sdpMid", iceCandidate.sdpMid);
                    put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                    put("candidate", iceCandidate.sdp);
                }});
            }});
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            logger.log("webRtcContextEventListener.onSignalingChange(): %s", signalingState);
            commands.onSignalingStateChanged(signalingState.toString());
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            logger.log("webRtcContextEventListener.onIceConnectionChange(): %s", iceConnectionState);
            // The first CONNECTED state ends the remote progress indicator and starts the call
            // timer. Later reconnections do not reset the timer, because of the flag.
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                activity.runOnUiThread(() -> {
                    if (!conversationTimerStarted) {
                        conversationTimerStarted = true;
                        conversationUi.hideRemoteStreamProgress();
                        conversationUi.startTimer();
                    }
                });
            }

            // A DISCONNECTED state is only reported; the call is not ended here, so JavaScript
            // decides whether to reconnect or close.
            if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                commands.onDisconnect();
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            logger.log("webRtcContextEventListener.onIceGatheringChange(): %s", iceGatheringState);
            commands.onIceGatheringStateChanged(iceGatheringState.toString());
        }

        @Override
        public void onLocalSessionDescriptionSet(SessionDescription sessionDescription) {
            logger.log("webRtcContextEventListener.onLocalSessionDescriptionSet(): %s", sessionDescription.description);

            // canonicalForm() gives the lowercase type name (such as "offer" or "answer") that
            // JavaScript receives alongside the SDP text.
            SerializedSessionDescription sdpSerialized = new SerializedSessionDescription(sessionDescription.type.canonicalForm(), sessionDescription.description);
            commands.onLocalSessionDescriptionCreated(sdpSerialized);
        }

        @Override
        public void onRemoteStreamAdded(MediaStream stream) {
            logger.log("webRtcContextEventListener.onRemoteStreamAdded(): %s", stream.label());
            // Audio-only remote streams need no renderer, so only streams that carry video are
            // attached to the remote view.
            if (stream.videoTracks.size() > 0) {
                activity.runOnUiThread(() -> scheduleStreamRendering(stream, StreamView.Origin.REMOTE));
            }
        }

        @Override
        public void onError(String error) {
            logger.log("webRtcContextEventListener.onError(): %s", error);
            commands.onError(error);
        }
    };

    // ----------------------------
    // JavaScript API
    // ----------------------------
    public static class UiConfig {
        /**
         * Constant names are lowercase so they match the state strings JavaScript sends.
         */
        public enum UiState {
            outgoing_call, incoming_call, conversation, fail_call
        }

        public static class UserInfo {
            public String name;
            public String avatar;
        }

        // filled from the JS arguments of showUi()
        public UiState state;
        public boolean video;
        public UserInfo caller;
        public UserInfo recipient;
        public String message;
        public Map data;
    }

    /**
     * Video defaults to true, so a call is a video call unless JavaScript explicitly passes video
     * false.
     */
    static class UserMediaConfig {
        public boolean video = true;

        private UserMediaConfig() {
        }
    }

    /**
     * Names of the JS callbacks passed to setEventListeners().
     */
    public static class JsCallbacks {
        public static final String onAnswer = "onAnswer";
        public static final String onCallback = "onCallback";
        public static final String onDecline = "onDecline";
        public static final String onDisconnect = "onDisconnect";
        public static final String onError = "onError";
        public static final String onIceCandidateDiscovered = "onIceCandidateDiscovered";
        public static final String onIceGatheringStateChanged = "onIceGatheringStateChanged";
        public static final String onLocalSessionDescriptionCreated = "onLocalSessionDescriptionCreated";
        public static final String onPeerConnectionCreated = "onPeerConnectionCreated";
        public static final String onSignalingStateChanged = "onSignalingStateChanged";
        public static final String onUserMediaSuccess = "onUserMediaSuccess";
    }

    /**
     * Must be the first call: it creates Commands at once and the ConversationUi on the UI thread.
     * The renderer is bound to the stream view with an empty ready callback.
     */
    @MiscJsAPI
    public PluginResult setEventListeners(final Map jsCallbacks) {
        logger.log("-- setEventListeners()");

        commands = new Commands(jsCallbacks);
        activity.runOnUiThread(() -> {
            conversationUi = new ConversationUi(activity, commands);
            VideoRendererGui.setView(conversationUi.getStreamView(), () -> {
            });
        });

        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult showUi(UiConfig params) {
        logger.log("-- show()");

        // show() runs before setState(), so the state is applied to a screen that is already
        // visible.
        activity.runOnUiThread(() -> {
            conversationUi.show();
            conversationUi.setState(params);
        });

        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult closeUi(Object noParams) {
        logger.log("-- closeUi()");
        // Works whether or not a context exists, because endCall skips disposal when there is
        // none.
        activity.runOnUiThread(conversationUi::close);
        endCall();
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult showLocalVideo(Object noParams) {
        logger.log("-- showLocalVideo()");

        // A missing context is reported both through the JS onError callback and as an ERROR
        // result.
        if (webRtcContext.isEmpty()) {
            commands.onError("showLocalVideo(): no webRtcContext");
            return new PluginResult(PluginResult.Status.ERROR);
        }

        activity.runOnUiThread(() -> Fn.ifSome(webRtcContext, ctx -> {
            MediaStream localStream = ctx.getLocalMediaStream();
            // Local video is only shown when the local stream has at least one video track; an
            // audio-only stream leaves the view hidden.
            if (localStream != null && localStream.videoTracks.size() > 0) {
                conversationUi.showStreamView();
                scheduleStreamRendering(ctx.getLocalMediaStream(), StreamView.Origin.LOCAL);
            }
        }));

        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Needs setEventListeners to have run, because the new context is bound to the stream view of
     * conversationUi.
     */
    @MiscJsAPI
    public PluginResult getUserMedia(UserMediaConfig params) {
        logger.log("-- getUserMedia()");

        // dispose a leftover webRtcContext before creating a new one
        Fn.ifSome(webRtcContext, ctx -> {
            // The old context is taken out of the field before its disposal is posted, so no later
            // call can reach it.
            logger.log(Logger.Level.ERROR, "previous webRtcContext was not disposed");
            webRtcContext = Option.none();
            activity.runOnUiThread(ctx::dispose);
        });

        // Initialization, context creation, listener registration and local stream creation all
        // run in that order in one UI-thread task. A second getUserMedia therefore skips
        // initialize() and only builds a new context.
        activity.runOnUiThread(() -> {
            // The shared PeerConnectionFactory is made once, before the first context uses it.
            if (!webRtcInitialized) {
                WebRtcContext.initialize(activity);
                webRtcInitialized = true;
            }
            webRtcContext = Option.some(new WebRtcContext(webRtcContextEventListener, conversationUi.getStreamView()));
            AppActivity.instance.registerStateListener(activityStateChangeListener);
            Fn.ifSome(webRtcContext, WebRtcContext::createLocalStream, params.video);
        });

        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Refuses a second peer connection on the same context; destroyPeerConnection has to run
     * first.
     */
    @MiscJsAPI
    public PluginResult createPeerConnection(Object noParams) {
        logger.log("-- createPeerConnection()");

        if (webRtcContext.isEmpty()) {
            commands.onError("createPeerConnection(): no webRtcContext");
            return new PluginResult(PluginResult.Status.ERROR);
        }

        Boolean webRtcContextHasPeerConnection = webRtcContext.is((it) -> it.hasPeerConnection());
        if (webRtcContextHasPeerConnection) {
            commands.onError("createPeerConnection(): webRtcContext already has a PeerConnection");
            return new PluginResult(PluginResult.Status.ERROR);
        }

        activity.runOnUiThread(() -> Fn.ifSome(webRtcContext, WebRtcContext::createPeerConnection));
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult destroyPeerConnection(Object noParams) {
        logger.log("-- destroyPeerConnection()");

        if (webRtcContext.isEmpty()) {
            commands.onError("destroyPeerConnection(): no webRtcContext");
            return new PluginResult(PluginResult.Status.ERROR);
        }

        activity.runOnUiThread(() -> Fn.ifSome(webRtcContext, WebRtcContext::destroyPeerConnection));
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Always builds an ANSWER description from the SDP text and sets the flag, so
     * onRemoteDescriptionSet does not create an answer of its own. This is the caller's half of an
     * offer/answer exchange.
     */
    @MiscJsAPI
    public PluginResult setRemoteDescription(final SerializedSessionDescription params) {
        logger.log("-- setRemoteDescription()");

        if (webRtcContext.isEmpty()) {
            commands.onError("setRemoteDescription(): no webRtcContext");
            return new PluginResult(PluginResult.Status.ERROR);
        }

        activity.runOnUiThread(() -> {
            isSetSessionDescriptionCalledFromJs = true;

            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, params.sdp);
            Fn.ifSome(webRtcContext, ctx -> {
                ctx.setRemoteDescription(sdp);
            });
        });

        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult createOffer(Object data) {
        logger.log("-- createOffer()");

        if (webRtcContext.isEmpty()) {
            commands.onError("createOffer(): no webRtcContext");
            return new PluginResult(PluginResult.Status.ERROR);
        }

        activity.runOnUiThread(() -> Fn.ifSome(webRtcContext, WebRtcContext::createOffer));
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Despite the name, this applies the given offer as the remote description and clears the
     * flag. The answer itself is made later, in onRemoteDescriptionSet, once that description has
     * been applied.
     */
    @MiscJsAPI
    public PluginResult createAnswer(final SerializedSessionDescription offer) {
        logger.log("-- createAnswer(): offer = %s", offer.sdp);

        if (webRtcContext.isEmpty()) {
            commands.onError("createAnswer(): no webRtcContext");
            return new PluginResult(PluginResult.Status.ERROR);
        }

        activity.runOnUiThread(() -> {
            isSetSessionDescriptionCalledFromJs = false;

            SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, offer.sdp);
            Fn.ifSome(webRtcContext, ctx -> {
                ctx.setRemoteDescription(sdp);
            });
        });

        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult addIceCandidates(final List<Map<String, ?>> params) {
        logger.log("-- addIceCandidates()");

        if (webRtcContext.isEmpty()) {
            commands.onError("addIceCandidates(): no webRtcContext");
            return new PluginResult(PluginResult.Status.ERROR);
        }

        activity.runOnUiThread(() -> Fn.ifSome(webRtcContext, ctx -> {
            for (Map<String, ?> it : params) {
                // Each entry needs "id" (the media id) as a String, "label" (the line index) as a
                // Long that fits in an int (Ints.checkedCast throws otherwise), and "candidate" as
                // a String.
                IceCandidate iceCandidate = new IceCandidate((String) it.get("id"), Ints.checkedCast((Long) it.get("label")), (String) it.get("candidate"));
                ctx.addIceCandidate(iceCandidate);
            }
        }));

        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Only logs and returns OK; no native state changes on reconnect.
     */
    @MiscJsAPI
    public PluginResult onReconnect(Object noParams) {
        logger.log("-- onReconnect()");
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Ends the call: stops the timer and sound and disposes the WebRTC context
     */
    private void endCall() {
        logger.log("endCall()");

        // Unregistered right away on the calling thread, so pause and resume events stop reaching
        // a call that is ending.
        AppActivity.instance.unregisterStateListener(activityStateChangeListener);
        activity.runOnUiThread(() -> {
            conversationTimerStarted = false;
            conversationUi.stopTimer();
            conversationUi.stopSound();

            // The field is set to none before dispose(), so callbacks that arrive during or after
            // disposal find no context. A second endCall then does nothing further.
            Fn.ifSome(webRtcContext, (ctx) -> {
                webRtcContext = Option.none();

                ctx.dispose();
            });
        });
    }

    /**
     * Executes a JS callback by the id registered under its name.
     *
     * @param callbackName JS callback name
     */
    private void webrtcCallback(String callbackName, Object... extra) {
        // The id registered under this name is read as a Long. The extra values are passed
        // unchanged to the web view callback on the UI thread.
        int id = ((Long) commands.jsCallbacks.get(callbackName)).intValue();
        logger.log("webrtcCallback(): id = %s, args: %s", id, StringUtils.join(Fn.map(extra, Fn.ToString), ", "));

        AppActivity.instance.runOnUiThread(() -> WebUtils.executeBxCallback(webView, "webrtc", id, extra));
    }

    /**
     * Must run on the UI thread. The first video track becomes the local or remote source of the
     * stream view.
     */
    final void scheduleStreamRendering(MediaStream stream, StreamView.Origin origin) {
        logger.log("scheduleStreamRendering(): %s", stream.label());

        if (!stream.videoTracks.isEmpty()) {
            conversationUi.getStreamView().setVideoTrack(origin, stream.videoTracks.getFirst());
            if (conversationUi.isShowing()) {
                // rendering is only restarted while the UI is showing
                conversationUi.getStreamView().restartRendering();
            }
        } else {
            logger.log(Logger.Level.WARNING, "stream doesn't have video tracks");
        }
    }
}
