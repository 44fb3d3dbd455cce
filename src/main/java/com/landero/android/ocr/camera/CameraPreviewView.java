package com.landero.android.ocr.camera;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * This class provides interface for displaying the preview of camera.
 * 
 * CameraPreviewView adds itself as holder callback so it can be informed 
 * when surface is created.
 */
public final class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {

	private CameraManager mCameraManager;
	
	public CameraPreviewView(Context context, CameraManager cameraManager) {		
		super(context);
		
		this.mCameraManager = cameraManager;
		
		SurfaceHolder holder = getHolder();
		// This callback is how CameraManager gets the surface holder. startPreview does nothing
		// without one.
		holder.addCallback(this);
		
		// Before API 11, camera preview surfaces need push buffers. Later versions set this
		// automatically.
		if( Build.VERSION.SDK_INT < 11 ) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);        
		}
	}
	
	/**
	 * Implementation of SurfaceHolder.Callback interface 
	 */

	/**
	 * Method called immediately after the surface is first created. Use it to 
	 * inform CameraManager of the surface holder reference.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// Adding of surface holder reference to CameraManager instance
		mCameraManager.setPreviewSurfaceHolder(holder);
	}

	/**
	 * Method called after any structural change (format or size) of the 
	 * surface. Restarts the camera and its preview on the changed surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int weight, int height) {
		
		// Preview surface changes such as orientation or size : (1) stop preview
		mCameraManager.stopPreview(); 
		
		// (2) release camera
		mCameraManager.releaseCamera();
		 
		// (3) reset surface
		mCameraManager.setPreviewSurfaceHolder(holder);
		 
		// (4) restart camera
		mCameraManager.startCamera();
		
		// (5) start preview
		mCameraManager.startPreview();	
	}

	/**
	 * Method called immediately before a surface is being destroyed. After 
	 * returning from this call, the Surface of the surface will be destroyed.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		// The camera is released before the surface goes away. startCamera must run again before
		// the next preview.
		mCameraManager.stopPreview();

		mCameraManager.releaseCamera();
		
		// Detach this view from the surface holder.
		holder.removeCallback(this);
	}
}
