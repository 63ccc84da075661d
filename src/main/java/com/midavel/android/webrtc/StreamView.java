/*
 * Shows a local and a remote WebRTC video track on one GL surface. Each origin keeps a holder with
 * its track, its renderer callbacks and its renderer. A renderer is built only by
 * rebuildRenderers, which restartRendering and every size change call, and only when the view has
 * a non-zero size and a track is set. The remote track fills the view, and the local track is
 * drawn as a 25-by-25 inset at position 70, 5 in VideoRendererGui's coordinates.
 */
package com.midavel.android.webrtc;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.EnumMap;

import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

public class StreamView extends GLSurfaceView {
	
	private final WebrtcUtils.Logger logger = new WebrtcUtils.Logger(getClass().getSimpleName());
	
	public enum Origin {LOCAL, REMOTE}
	
	/**
	 * The constructor fills both origins, so get() on this map never returns null.
	 */
	private final EnumMap<Origin, VideoTrackRenderer> videoTrackRenderers = new EnumMap<Origin, VideoTrackRenderer> (Origin.class);
	
	public StreamView(Context context,  AttributeSet attrs) {
		super(context, attrs);
		
		videoTrackRenderers.put(Origin.LOCAL, new VideoTrackRenderer());
		videoTrackRenderers.put(Origin.REMOTE, new VideoTrackRenderer());
	}
	
	/**
	 * The old renderer is detached before the track is replaced, because removeRenderer needs the
	 * previous track to find it. No renderer is attached to the new track until restartRendering
	 * or a size change runs.
	 */
	public void setVideoTrack(Origin origin, VideoTrack videoTrack) {
		logger.log("-- setVideoTrack(): %s, %s", origin, videoTrack.id());
		removeRenderer(origin);
		setTrack(origin, videoTrack);
	}
	
	public void restartRendering() {
		logger.log("-- startRendering()");
		rebuildRenderers();
	}
	
	public void stopRendering() {
		logger.log("-- stopRendering()");
		
		for(Origin origin : videoTrackRenderers.keySet())
			removeRenderer(origin);
	}
	
	public void stopRendering(Origin origin) {
		logger.log("-- stopRendering(): %s", origin);
		removeRenderer(origin);
	}
	
	/**
	 * Only the track references are cleared here. removeRenderer acts only while a track is set,
	 * so call stopRendering before this if renderers should be detached.
	 */
	public void removeTracks() {
		logger.log("-- removeTracks()");
		
		for(Origin origin : videoTrackRenderers.keySet())
			setTrack(origin, null);
	}
	
	/**
	 * Both renderers are removed, then REMOTE is added before LOCAL, so the full-size renderer is
	 * created first and the inset second.
	 */
	private void rebuildRenderers() {
		logger.log("rebuildRenderers()");
		removeRenderer(Origin.LOCAL);
		removeRenderer(Origin.REMOTE);
		addRenderer(Origin.REMOTE);
		addRenderer(Origin.LOCAL);
	}
	
	private void setTrack(Origin origin, VideoTrack videoTrack) {
		logger.log("setTrack(): %s, %s", origin, videoTrack != null ? videoTrack.id() : "null");
		videoTrackRenderers.get(origin).track = videoTrack;
	}
	
	/**
	 * While the view has not been measured, this returns and renders nothing. onSizeChanged
	 * rebuilds the renderers once the size is known.
	 */
	private void addRenderer(Origin origin) {
		logger.log("addRenderer(): %s", origin);
		
		// -- if width or height is not known yet - do nothing --
		
		if(getWidth() == 0 || getHeight() == 0) return;
		
		VideoTrackRenderer videoTrackRenderer = videoTrackRenderers.get(origin);
		
		// -- if track is not set -- do nothing --
		
		if(videoTrackRenderer.track != null) {
			
			// -- create callbacks for renderer --
			
			if(origin == Origin.LOCAL)
				videoTrackRenderer.rendererCallbacks = VideoRendererGui.create(70, 5, 25, 25, VideoRendererGui.ScalingType.SCALE_ASPECT_FIT, false);
			else
				videoTrackRenderer.rendererCallbacks = VideoRendererGui.create(0, 0, 100, 100, VideoRendererGui.ScalingType.SCALE_ASPECT_FIT, false);
			
			// -- create renderer --
			
			videoTrackRenderer.renderer = new VideoRenderer(videoTrackRenderer.rendererCallbacks);
			
			// -- add renderer to track --
			
			videoTrackRenderer.track.addRenderer(videoTrackRenderer.renderer);
		}
	}
	
	private void removeRenderer(Origin origin) {
		logger.log("removeRenderer(): %s", origin);
		VideoTrackRenderer videoTrackRenderer = videoTrackRenderers.get(origin);
		
		if(videoTrackRenderer.track != null && videoTrackRenderer.renderer != null) {
			videoTrackRenderer.track.removeRenderer(videoTrackRenderer.renderer);
			VideoRendererGui.remove(videoTrackRenderer.rendererCallbacks);
			videoTrackRenderer.rendererCallbacks = null;
			videoTrackRenderer.renderer = null;
		}
	}
	
	/**
	 * Rebuilds both renderers so that they are created against the new surface size.
	 */
	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		rebuildRenderers();
	}
	
	private class VideoTrackRenderer {
		public VideoTrack track;
		public VideoRenderer.Callbacks rendererCallbacks;
		public VideoRenderer renderer;
	}
}
