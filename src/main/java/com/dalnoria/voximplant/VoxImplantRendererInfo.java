/*
 * Pairs a VideoRenderer with a flag marking it as the local preview, as stored by native handle in
 * VoxImplantRenderer.
 */
package com.dalnoria.voximplant;

import org.webrtc.VideoRenderer;

public class VoxImplantRendererInfo {

	public boolean localRenderer;
	public VideoRenderer renderer;

	public VoxImplantRendererInfo(boolean localRenderer, VideoRenderer renderer) {		
		this.localRenderer = localRenderer;
		this.renderer = renderer;
	}
}
