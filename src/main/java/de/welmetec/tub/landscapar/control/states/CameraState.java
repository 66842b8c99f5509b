package de.welmetec.tub.landscapar.control.states;

import de.welmetec.tub.abstractcamera.picture.AbstractPicture;
import de.welmetec.tub.landscapar.control.ProgramState;

import yang.model.DebugYang;

/**
 * Program state that receives camera preview updates
 */
public abstract class CameraState extends ProgramState {
	protected boolean mCamPreviewPaused = false;
	
	/**
	 * Passes the preview picture to derivedCameraPreviewUpdate
	 * if the last frame has been drawn
	 * @param picture
	 */
	public void cameraPreviewUpdate(final AbstractPicture picture){
		DebugYang.println("Drawn: "+mDrawn, 5);
		// Frames arriving before the last one was drawn are dropped, so evaluation runs at most
		// once per drawn frame.
		if(!mDrawn) return;
		derivedCameraPreviewUpdate(picture);
		
		// Further previews are skipped until mDrawn is set true again.
		mDrawn = false;
	}
	
	/**
	 * Hook for derived class method
	 * @param picture
	 */
	protected void derivedCameraPreviewUpdate(final AbstractPicture picture){
		
	}
	
	public void setCameraPreviewPaused(boolean pause){
		mCamPreviewPaused = pause;
		if(mCamPreviewPaused){
			mCamera.stopPreview();
		}
		else{
			mCamera.restartPreview();
		}
	}

}
