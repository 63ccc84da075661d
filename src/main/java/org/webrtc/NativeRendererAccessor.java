/*
 * Sits in the org.webrtc package so its one static method can return the renderer's
 * package-private field to callers outside it.
 */
package org.webrtc;

/**
 * App helper, not part of libjingle: it lives in org.webrtc to read the package-private native
 * handle of a VideoRenderer, which the VoxImplant renderer hands to its native code.
 */
public class NativeRendererAccessor {
	public static long getNativeRenderer(VideoRenderer renderer) {
		return renderer.nativeVideoRenderer;
	}
}
