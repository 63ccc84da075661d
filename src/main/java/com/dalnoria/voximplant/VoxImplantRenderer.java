/*
 * Draws WebRTC video into one shared GLSurfaceView via VideoRendererGui: a full-view remote image
 * and a small mirrored local preview. The first non-null view given to setLocalPreview or
 * setRemoteView is registered; until VideoRendererGui reports it ready, create and remove requests
 * queue in pendingCommands and are replayed in order on the main thread. Each renderer is kept in
 * renderers under its native handle and handed to native code, which is passed 0 on removal;
 * internalRemoveRenderer then drops and disposes the entry. Removing the last renderer blocks
 * until that map is empty, after which the view state is reset.
 */
package com.dalnoria.voximplant;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.NativeRendererAccessor;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class VoxImplantRenderer {

	/**
	 * Local preview rectangle, in percent of the view as VideoRendererGui.create takes it:
	 * starting at 72,72 with size 25x25, it spans 72 to 97 on each axis, an inset at the bottom
	 * right.
	 */
	private static final int LOCAL_X_CONNECTED = 72;
	private static final int LOCAL_Y_CONNECTED = 72;
	private static final int LOCAL_WIDTH_CONNECTED = 25;
	private static final int LOCAL_HEIGHT_CONNECTED = 25;

	/**
	 * The remote rectangle covers the whole view, 0 to 100 percent on both axes, so the local
	 * inset lies inside it.
	 */
	private static final int REMOTE_X = 0;
	private static final int REMOTE_Y = 0;
	private static final int REMOTE_WIDTH = 100;
	private static final int REMOTE_HEIGHT = 100;
	
	/**
	 * Set on the main thread once VideoRendererGui has the view ready and the EGL context has gone
	 * to native code; cleared when the last renderer is removed. While it is false, requests are
	 * queued instead of run.
	 */
	private static boolean viewEstablished = false;
	
	/**
	 * The one view all renderers draw into. Only the first non-null view is used, until
	 * internalRemoveRenderer clears this back to null.
	 */
	private static GLSurfaceView videoView = null;
	
	private static VideoRendererGui.ScalingType scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
	
	/**
	 * Keyed by the native renderer handle from NativeRendererAccessor, so internalRemoveRenderer
	 * can find the Java renderer to dispose from the handle alone.
	 */
	private static Map<Long, VoxImplantRendererInfo> renderers = new HashMap<Long, VoxImplantRendererInfo>();
	
	/**
	 * renderersLock guards the map. renderersCondLock exists only for the allRenderersRemoved
	 * condition, on which waitForRenderersRemoved waits for the map to become empty.
	 */
	private static final Lock renderersCondLock = new ReentrantLock();	
	private static Object renderersLock = new Object();
	private static final Condition allRenderersRemoved = renderersCondLock.newCondition();
	
	/**
	 * Track whether a local or remote renderer has been requested, so a remove call can tell
	 * whether it is dropping the last one.
	 */
	private static boolean hasLocalRenderer = false;
	private static boolean hasRemoteRenderer = false;

	enum Commands {		
		CREATE_LOCAL_RENDERER,
		CREATE_REMOTE_RENDERER,
		REMOVE_LOCAL_RENDERER,
		REMOVE_REMOTE_RENDERER,
	}
	
	/**
	 * Bound to the main looper, so a posted runnable always runs later on the UI thread, even when
	 * it is posted from that thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());	

	/**
	 * First-in, first-out list of requests made before the view was ready; the setRenderersView
	 * callback drains it.
	 */
	private static List<Commands> pendingCommands = new ArrayList<Commands>();
	
	public static void runOnUiThread(Runnable runnable)
	{
		handler.post(runnable);
	}
		
	/**
	 * A non-null view requests a local renderer and null requests its removal. Example: called
	 * with a view before the view is ready, it registers that view and queues
	 * CREATE_LOCAL_RENDERER. A later setRemoteView with another view only queues
	 * CREATE_REMOTE_RENDERER, because videoView is already set.
	 */
	public static void setLocalPreview(GLSurfaceView view)
	{				
		if ((view != null) && (videoView == null))
		{
			videoView = view;			
			setRenderersView(videoView);
		}

		if (viewEstablished)
		{
			if (view != null)
				internalCreateLocalRenderer();
			else
				internalRemoveLocalRenderer();
		}
		else
			pendingCommands.add(view != null ? Commands.CREATE_LOCAL_RENDERER : Commands.REMOVE_LOCAL_RENDERER);
	}
	
	/**
	 * Same flow as setLocalPreview, applied to the remote renderer.
	 */
	public static void setRemoteView(GLSurfaceView view)
	{
		if ((view != null) && (videoView == null))
		{
			videoView = view;			
			setRenderersView(videoView);		
		}

		if (viewEstablished)
		{
			if (view != null)
				internalCreateRemoteRenderer();
			else
				internalRemoveRemoteRenderer();
		}
		else
			pendingCommands.add(view != null ? Commands.CREATE_REMOTE_RENDERER : Commands.REMOVE_REMOTE_RENDERER);
	}
	
	public static void updateVideoView()
	{
	}
	
	private static void setRenderersView(GLSurfaceView view)
	{
		// VideoRendererGui calls this runnable once the view's GL setup is done; only then is its
		// EGL context available.
		VideoRendererGui.setView(view, new Runnable(){

			@Override
			public void run() {
					// Called on an arbitrary thread so we need to dispatch it on the UI thread
					runOnUiThread(new Runnable()
					{						
						@Override
						public void run()
						{
							// The EGL context goes to native code before any queued renderer is
							// created. Setting viewEstablished makes later requests run directly
							// instead of queuing.
							nativeSetEGLContext(VideoRendererGui.getEGLContext());						
							viewEstablished = true;

							while (!pendingCommands.isEmpty())
							{
								// Each command stays at the head of the list while it runs and is
								// removed only afterwards, which keeps the requests in order.
								Commands cmd = pendingCommands.get(0);
								
								switch (cmd)
								{								
									case CREATE_LOCAL_RENDERER:
										internalCreateLocalRenderer();
										break;
									case CREATE_REMOTE_RENDERER:
										internalCreateRemoteRenderer();
										break;
									case REMOVE_LOCAL_RENDERER:
										internalRemoveLocalRenderer();
										break;
									case REMOVE_REMOTE_RENDERER:
										internalRemoveRemoteRenderer();
										break;
									default:
										break;
								}
								
								pendingCommands.remove(0);
							}
						}						
					});
				}
			}
		);
	}
	
	private static void internalCreateLocalRenderer()
	{		
		hasLocalRenderer = true;
		// The final argument true mirrors the local preview.
		VideoRenderer.Callbacks yuvImage = VideoRendererGui.create(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType, true); 		
		VoxImplantRendererInfo info = new VoxImplantRendererInfo(true, new VideoRenderer(yuvImage));				    
	    synchronized (renderersLock) 
	    {	    	
			renderers.put(NativeRendererAccessor.getNativeRenderer(info.renderer), info);
		}
		// Native code is told of the renderer only after it is in the map, so a later
		// internalRemoveRenderer call with this handle can find it.
		nativeSetLocalRenderer(NativeRendererAccessor.getNativeRenderer(info.renderer));
	}

	private static void internalCreateRemoteRenderer()
	{
		hasRemoteRenderer = true;
		VideoRenderer.Callbacks yuvImage = VideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false); 
		VoxImplantRendererInfo info = new VoxImplantRendererInfo(false, new VideoRenderer(yuvImage));		
	    synchronized (renderersLock) 
	    {	    	
			renderers.put(NativeRendererAccessor.getNativeRenderer(info.renderer), info);
		}
		// Same registration order as the local renderer, with the handle passed to
		// nativeSetRemoveRenderer.
		nativeSetRemoveRenderer(NativeRendererAccessor.getNativeRenderer(info.renderer));
	}

	private static void internalRemoveLocalRenderer()
	{
		boolean wasHasLocal = hasLocalRenderer;
		hasLocalRenderer = false;
		
		// Handle 0 tells native code to detach the local renderer. The Java renderer stays in the
		// map until internalRemoveRenderer is called with its handle.
		nativeSetLocalRenderer(0);

		// If we just disabled the local one and left no remote, we have to wait for the
		// VoxImplantLib to release the native renderer.
		if (wasHasLocal && !hasRemoteRenderer)
			waitForRenderersRemoved();						
	}

	private static void internalRemoveRemoteRenderer()
	{		
		boolean wasHasRemote = hasRemoteRenderer;		
		hasRemoteRenderer = false;		
		
		nativeSetRemoveRenderer(0);

		// If we just disabled the remote one and left no local, we have to wait for the
		// VoxImplantLib to release the native renderer.
		if (wasHasRemote && !hasLocalRenderer)
			waitForRenderersRemoved();						
	}

	/**
	 * Drops the entry for a native handle and disposes its Java renderer. When the map becomes
	 * empty, it clears the shared view so the next setLocalPreview or setRemoteView registers a
	 * view again. It also detaches the EGL context from native code and wakes a thread blocked in
	 * waitForRenderersRemoved.
	 */
	public static void internalRemoveRenderer(long nativeRenderer)
	{			
		boolean noMoreRenderers = false;
		VoxImplantRendererInfo info;
		synchronized (renderersLock)
		{
			info = renderers.get(nativeRenderer);
			renderers.remove(nativeRenderer);
			noMoreRenderers = renderers.isEmpty();
			
			if (noMoreRenderers)
			{
				videoView = null;
				viewEstablished = false;
			}	    	
		}	    
		if (noMoreRenderers)
		{
			nativeSetEGLContext(null);    			
			// The signal is sent while holding renderersCondLock. A waiter holds that lock from
			// its empty check until await releases it, so the signal cannot fall between the two.
			renderersCondLock.lock();
			try
			{
				allRenderersRemoved.signal();			
			}
				finally
			{		
				renderersCondLock.unlock();
			}        		        
		}
		info.renderer.dispose();	
	}
	
	/**
	 * Blocks the caller until internalRemoveRenderer has removed the last renderer, which may
	 * already have happened. An interrupt ends the wait with only a stack trace.
	 */
	private static void waitForRenderersRemoved()
	{		
		renderersCondLock.lock();
		try
		{
			// Emptiness is rechecked after every wake-up, and an already empty map ends the wait
			// at once without awaiting.
			for (;;)
			{
				synchronized (renderersLock)
				{
					if (renderers.isEmpty())
						break;
				}
				allRenderersRemoved.await();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
			finally
		{		
			renderersCondLock.unlock();
		}		
	}
	
	/**
	 * Native entry points; nativeSetEGLContext gets null once no renderers remain.
	 */
	private static native void nativeSetEGLContext(Object context);
	private static native void nativeSetLocalRenderer(long nativeRenderer);
	private static native void nativeSetRemoveRenderer(long nativeRenderer);
}
