/*
 * Runs one WebRTC call: a local media stream, one peer connection and the offer/answer exchange.
 * Results and errors are reported through an EventListener. The static initialize must run first;
 * it stores the Activity and builds the PeerConnectionFactory that every instance shares. A
 * typical order is createLocalStream, then createPeerConnection, then createOffer, or
 * setRemoteDescription followed by createAnswer, with ICE candidates passed both ways. Local
 * descriptions are applied on the UI thread. dispose frees the connection, stream and sources, and
 * terminate frees the shared factory.
 */
package com.midavel.android.webrtc;

import android.app.Activity;

import com.midavel.android.Utils;

import java.util.LinkedList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRtcContext {
	
	private static final WebrtcUtils.Logger LOGGER = new WebrtcUtils.Logger(WebRtcContext.class.getSimpleName());
	
	/**
	 * Callbacks for the owner of the call. onError receives messages for failed preconditions and
	 * for failed SDP create or set steps.
	 */
	public interface EventListener {
		void onError(String error);
		void onLocalStreamCreated(MediaStream mediaStream, boolean videoMode);
		
		void onPeerConnectionCreated();
		
		void onSignalingChange(PeerConnection.SignalingState signalingState);
		
		void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState);
		
		void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState);
		
		void onIceCandidate(IceCandidate iceCandidate);
		
		void onRemoteStreamAdded(MediaStream mediaStream);
		
		void onLocalSessionDescriptionSet(SessionDescription sessionDescription);
		
		void onRemoteDescriptionSet();
	}
	
	// STUN & TURN server settings
	
	private static final LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>() {{
		add(new PeerConnection.IceServer("stun:turn.calls.example"));
		add(new PeerConnection.IceServer("turn:turn.calls.example", "TURN_USERNAME", "TURN_PASSWORD"));
	}};
	
	/**
	 * Constraints for the connection itself: it always asks to receive audio and video, and
	 * DTLS-SRTP key agreement is requested as optional.
	 */
	private static final MediaConstraints peerConnectionMediaConstraints = new MediaConstraints() {{
		mandatory.add(new KeyValuePair("OfferToReceiveAudio", "true"));
		mandatory.add(new KeyValuePair("OfferToReceiveVideo", "true"));
		optional.add(new KeyValuePair("DtlsSrtpKeyAgreement", "true"));
	}};
	
	// -- MediaConstraints for SessionDescription generation --
	
	private static final MediaConstraints sdpMediaConstraints = new MediaConstraints() {{
		mandatory.add(new KeyValuePair("OfferToReceiveAudio", "true"));
		mandatory.add(new KeyValuePair("OfferToReceiveVideo", "true"));
	}};
	
	/**
	 * Shared by all instances and used to post work with runOnUiThread. initialize sets it and
	 * terminate clears it.
	 */
	private static Activity activity = null;
	
	/**
	 * One factory for every instance. It is created in initialize and disposed in terminate.
	 */
	private static PeerConnectionFactory peerConnectionFactory = null;
	
	private VideoSource videoSource = null;
	private AudioSource audioSource = null;
	private VideoTrack localVideoTrack = null;
	private AudioTrack localAudioTrack = null;
	/**
	 * Set by stopCameraCapture and cleared by resumeCameraCapture, so that stop and restart
	 * alternate and neither is called twice in a row.
	 */
	private boolean isVideoSourceStopped = false;
	
	private MediaStream localMediaStream = null;
	private MediaStream remoteMediaStream = null;
	
	private PeerConnection peerConnection = null;
	
	private final EventListener eventListener;
	
	/**
	 * Element 0 becomes true on the first dispose, and any later call then skips all cleanup.
	 */
	private final Boolean[] disposeMutex = new Boolean[] {false};
	
	private final PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
		
		@Override
		public void onSignalingChange(PeerConnection.SignalingState signalingState) {
			LOGGER.log("peerConnectionObserver.onSignalingChange(): %s", signalingState);
			
			WebRtcContext.this.eventListener.onSignalingChange(signalingState);
		}
		
		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
			LOGGER.log("peerConnectionObserver.onIceConnectionChange(): %s", iceConnectionState);
			
			WebRtcContext.this.eventListener.onIceConnectionChange(iceConnectionState);
		}
		
		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {}
		
		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
			LOGGER.log("peerConnectionObserver.onIceGatheringChange(): %s", iceGatheringState);
			
			WebRtcContext.this.eventListener.onIceGatheringChange(iceGatheringState);
		}
		
		@Override
		public void onIceCandidate(IceCandidate iceCandidate) {
			LOGGER.log("peerConnectionObserver.onIceCandidate(): %s", iceCandidate.sdp);
			
			WebRtcContext.this.eventListener.onIceCandidate(iceCandidate);
		}
		
		// Keeps the remote stream before notifying the listener.
		@Override
		public void onAddStream(final MediaStream mediaStream) {
			LOGGER.log("peerConnectionObserver.onAddStream(): %s", mediaStream.label());
			
			WebRtcContext.this.remoteMediaStream = mediaStream;
			
			WebRtcContext.this.eventListener.onRemoteStreamAdded(mediaStream);
		}
		
		// On the UI thread, remote rendering is stopped first, which detaches the renderer from
		// the track. Only then is the stream's first video track disposed; this is skipped when
		// the stream has no video.
		@Override
		public void onRemoveStream(final MediaStream mediaStream) {
			LOGGER.log("peerConnectionObserver.onRemoveStream(): %s", mediaStream.label());
			
			WebRtcContext.this.remoteMediaStream = null;
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
					// -- stop remote rendering and dispose the first video track --
					
					if(streamView != null)
						streamView.stopRendering(StreamView.Origin.REMOTE);
					
					if(!mediaStream.videoTracks.isEmpty())
						mediaStream.videoTracks.getFirst().dispose();
				}
			});
		}
		
		@Override
		public void onDataChannel(DataChannel dataChannel) {
			LOGGER.log("peerConnectionObserver.onDataChannel(): %s", dataChannel.label());
		}
		
		@Override
		public void onRenegotiationNeeded() {
			LOGGER.log("peerConnectionObserver.onRenegotiationNeeded()");
		}
	};
	
	private final StreamView streamView;
	
	public WebRtcContext(EventListener eventListener, StreamView streamView) {
		LOGGER.log("-- WebRtcContext()");
		
		Utils.assertArgumentNotNull(eventListener, "eventListener");
		Utils.assertArgumentNotNull(streamView,    "streamView");
		
		this.eventListener  = eventListener;
		this.streamView     = streamView;
	}
	
	// -- one-time PeerConnectionFactory initialization --
	
	public static void initialize(Activity activity) {
		LOGGER.log("-- initialize()");
		WebRtcContext.activity = activity;
		PeerConnectionFactory.initializeAndroidGlobals(
			WebRtcContext.activity,
			true,
			true,
			true,
			VideoRendererGui.getEGLContext());
		peerConnectionFactory = new PeerConnectionFactory();
	}
	
	// -- one-time PeerConnectionFactory termination --
	
	public static void terminate() {
		LOGGER.log("-- terminate()");
		activity = null;
		peerConnectionFactory.dispose();
		peerConnectionFactory = null;
	}
	
	// -- dispose native objects - cleanup --
	
	public void dispose() {
		LOGGER.log("-- dispose()");
		synchronized(disposeMutex[0]) {
			if(!disposeMutex[0]) {
				disposeMutex[0] = true;
				
				if(peerConnection != null) destroyPeerConnection();
				else if(localMediaStream != null) {
					LOGGER.log("localMediaStream.dispose()");
					localMediaStream.dispose();
					LOGGER.log("localMediaStream = null");
					localMediaStream = null;
				}
				
				// The sources are disposed last, after the stream or connection that carries their
				// tracks.
				if(videoSource != null) {
					LOGGER.log("videoSource.dispose()");
					videoSource.dispose();
					LOGGER.log("videoSource = null");
					videoSource = null;
				}
				if(audioSource != null) {
					audioSource.dispose();
					audioSource = null;
				}
			}
		}
	}
	
	/**
	 * An audio track is always added. In video mode, a front-facing camera track is added too. If
	 * no camera is found, onError fires and the method returns before setting localMediaStream, so
	 * createPeerConnection will then report an error. The audio source already created stays in
	 * its field until dispose releases it.
	 */
	public void createLocalStream(boolean videoMode) {
		LOGGER.log("-- createLocalStream(%s)", videoMode);
		
		// -- create AudioTrack --
		
		LOGGER.log("creating audio track");
		
		// -- create MediaStream --
		
		MediaStream mediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
		
		// -- create audio source --
		
		audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
		
		// -- create audio track --
		
		AudioTrack audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
		
		// -- add audio track to MediaStream --
		
		mediaStream.addTrack(audioTrack);
		localAudioTrack = audioTrack;
		
		// -- create VideoTrack --
		
		LOGGER.log("creating video track");
		
		if(videoMode) {
			// -- create video source/capturer --
			
			VideoCapturer videoCapturer = getCameraVideoCapturer("front");
			
			if(videoCapturer == null) {
				LOGGER.log("createLocalStream(): failed to get video capturer");
				
				eventListener.onError("createLocalStream(): failed to get video capturer");
				
				// -- if video capturer is not aciquired --
				
				return;
			}
			
			// -- video constraints --
			
			MediaConstraints videoConstraints = new MediaConstraints();
			
			// The capture is limited to 160–320 pixels wide, 120–240 pixels high, 24–30 fps and an
			// aspect ratio of at most 16:9.
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxAspectRatio", "16:9"));
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", "160"));
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "320"));
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", "120"));
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "240"));
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", "24"));
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "30"));
			
			// -- create video source --
			
			videoSource = peerConnectionFactory.createVideoSource(videoCapturer, videoConstraints);
			
			// -- create video track --
			
			VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
			
			// -- add video track to MediaStream --
			
			mediaStream.addTrack(videoTrack);
			localVideoTrack = videoTrack;
		}
		
		localMediaStream = mediaStream;
		eventListener.onLocalStreamCreated(mediaStream, videoMode);
	}
	
	// -- returns the first camera with the requested facing found by name, or null if none --
	
	private VideoCapturer getCameraVideoCapturer(String facingPreference) {
		LOGGER.log("getCameraVideoCapturer()");
		final int[] numbers = new int[] {0, 1};
		final int[] orientations = new int[] {0, 90, 180, 270};
		
		for(final int i : numbers) {
			for(final int orientation : orientations) {
				final String name = String.format("Camera %s, Facing %s, Orientation %s", i, facingPreference, orientation);
				final VideoCapturer videoCapturer = VideoCapturer.create(name);
				if(videoCapturer != null) {
					LOGGER.log("Got video capturer for '%s'", name);
					return videoCapturer;
				}
			}
		}
		return null;
	}
	
	public MediaStream getLocalMediaStream() {
		LOGGER.log("-- getLocalMediaStream()");
		return localMediaStream;
	}
	
	public boolean hasPeerConnection() {
		return peerConnection != null;
	}
	
	/**
	 * Needs createLocalStream to have succeeded; otherwise it reports onError and leaves no
	 * connection. The local stream is added before the listener is told the connection exists.
	 */
	public void createPeerConnection() {
		LOGGER.log("-- createPeerConnection()");
		
		if(localMediaStream == null) {
			LOGGER.log("createPeerConnection(): localMediaStream is null");
			eventListener.onError("createPeerConnection(): localMediaStream is null");
			return;
		}
		
		peerConnection = peerConnectionFactory.createPeerConnection(iceServers, peerConnectionMediaConstraints, peerConnectionObserver);
		
		// -- add mediaStream to PeerConnection --
		
		peerConnection.addStream(localMediaStream);
		eventListener.onPeerConnectionCreated();
	}
	
	/**
	 * Only the connection is released. The sources stay for dispose to free.
	 */
	public void destroyPeerConnection() {
		LOGGER.log("-- destroyPeerConnection()");
		if(peerConnection != null) {
			LOGGER.log("peerConnection.dispose()");
			peerConnection.dispose();
			LOGGER.log("peerConnection = null");
			peerConnection = null;
		}
	}
	
	/**
	 * Does nothing while no peer connection exists.
	 */
	public void getStats(StatsObserver statsObserver) {
		if(peerConnection != null)
			peerConnection.getStats(statsObserver, null);
	}
	
	// -- create offer --
	
	public void createOffer() {
		LOGGER.log("-- createOffer()");
		
		// -- create offer for PeerConnection --
		
		peerConnection.createOffer(
			
			// -- SdpObserver implementation --
			
			new SdpObserver() {
				// -- save SdpObserver for setLocalDescription() --
				
				private final SdpObserver thisSdpObserver = this;
				
				// -- save SessionDescription from onCreateSuccess() --
				
				private SessionDescription sessionDescription = null;
				
				// -- created offer --
				
				@Override
				public void onCreateSuccess(final SessionDescription sessionDescription) {
					LOGGER.log("createOffer(): onCreateSuccess():\n%s",  sessionDescription.description);
					this.sessionDescription = sessionDescription;
					
					// -- set local description --
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// the call may have been disposed meanwhile
							if (peerConnection != null)
								peerConnection.setLocalDescription(thisSdpObserver, sessionDescription);
						}
					});
				}
				
				@Override
				public void onCreateFailure(String error) {
					LOGGER.log("createOffer(): onCreateFailure(): %s", error);
					eventListener.onError(error);
				}
				
				// -- set local description --
				
				@Override
				public void onSetSuccess() {
					LOGGER.log("createOffer(): onSetSuccess()");
					WebRtcContext.this.eventListener.onLocalSessionDescriptionSet(sessionDescription);
				}
				
				@Override
				public void onSetFailure(String error) {
					LOGGER.log("createOffer(): onSetFailure(): %s", error);
					WebRtcContext.this.eventListener.onError(error);
				}
			},
			
			// -- MediaConstraints --
			
			sdpMediaConstraints
		);
	}
	
	/**
	 * Needs a peer connection. The create callbacks stay empty because this observer is used only
	 * for a set step. Success and failure go to onRemoteDescriptionSet and onError.
	 */
	public void setRemoteDescription(SessionDescription sessionDescription) {
		LOGGER.log("-- setRemoteDescription():\n%s", sessionDescription.description);
		
		// -- set remote description --
		
		peerConnection.setRemoteDescription(
			
			// -- SdpObserver --
			
			new SdpObserver() {
				@Override
				public void onCreateSuccess(SessionDescription sessionDescription) {}
				
				@Override
				public void onCreateFailure(String error) {}
				
				// -- remote description set --
				
				@Override
				public void onSetSuccess() {
					LOGGER.log("setRemoteDescription(): onSetSuccess()");
					eventListener.onRemoteDescriptionSet();
				}
				
				@Override
				public void onSetFailure(String error) {
					LOGGER.log("setRemoteDescription(): onSetFailure(): %s", error);
					eventListener.onError(error);
				}
			},
			
			// -- SessionDescription --
			
			sessionDescription
		);
	}
	
	/**
	 * Works like createOffer. It is meant to follow a remote offer applied through
	 * setRemoteDescription, and it reports the answer through onLocalSessionDescriptionSet once
	 * the answer is set locally.
	 */
	public void createAnswer() {
		LOGGER.log("-- createAnswer()");
		
		// -- create answer for PeerConnection --
		
		peerConnection.createAnswer(
			
			// -- SdpObserver implementation --
			
			new SdpObserver() {
				// -- save SdpObserver for setLocalDescription() --
				
				private final SdpObserver thisSdpObserver = this;
				
				// -- save SessionDescription from onCreateSuccess() --
				
				private SessionDescription sessionDescription = null;
				
				// -- created answer --
				
				@Override
				public void onCreateSuccess(final SessionDescription sessionDescription) {
					LOGGER.log("createAnswer(): onCreateSuccess():\n%s",  sessionDescription.description);
					this.sessionDescription = sessionDescription;
					
					// -- set local description --
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// the call may have been disposed meanwhile
							if (peerConnection != null)
								peerConnection.setLocalDescription(thisSdpObserver, sessionDescription);
						}
					});
				}
				
				@Override
				public void onCreateFailure(String error) {
					LOGGER.log("createAnswer(): onCreateFailure(): %s", error);
					eventListener.onError(error);
				}
				
				// -- local description saved --
				
				@Override
				public void onSetSuccess() {
					LOGGER.log("createAnswer(): onSetSuccess()");
					WebRtcContext.this.eventListener.onLocalSessionDescriptionSet(sessionDescription);
				}
				
				@Override
				public void onSetFailure(String error) {
					LOGGER.log("createAnswer(): onSetFailure(): %s", error);
					WebRtcContext.this.eventListener.onError(error);
				}
			},
			
			// -- MediaConstraints --
			
			sdpMediaConstraints
		);
	}
	
	/**
	 * Needs a peer connection; the candidate is passed straight to it.
	 */
	public void addIceCandidate(IceCandidate iceCandidate) {
		LOGGER.log("-- addIceCandidate(): %s", iceCandidate.sdp);
		peerConnection.addIceCandidate(iceCandidate);
	}
	
	// -- mute video --
	
	public void setVideoEnabled(boolean enabled) {
		LOGGER.log("-- setVideoEnabled()");
		
		if(localVideoTrack != null)
			localVideoTrack.setEnabled(enabled);
	}
	
	/**
	 * Does nothing until createLocalStream has added the audio track.
	 */
	public void setAudioEnabled(boolean audioEnabled) {
		LOGGER.log("-- setAudioEnabled()");
		
		if(localAudioTrack != null)
			localAudioTrack.setEnabled(audioEnabled);
	}
	
	/**
	 * Stops the camera source only if it exists and is running. Audio-only calls have no video
	 * source and are unaffected.
	 */
	public void stopCameraCapture() {
		LOGGER.log("-- stopCameraCapture()");
		
		if(videoSource != null && !isVideoSourceStopped) {
			videoSource.stop();
			isVideoSourceStopped = true;
		}
	}
	
	/**
	 * Restarts the source only after a matching stopCameraCapture.
	 */
	public void resumeCameraCapture() {
		LOGGER.log("-- resumeCameraCapture()");
		
		if(videoSource != null && isVideoSourceStopped) {
			videoSource.restart();
			isVideoSourceStopped = false;
		}
	}
}
