package de.welmetec.tub.abstractcamera;

import de.welmetec.tub.abstractcamera.picture.AbstractPicture;

/** The super methods to access the one camera's {@link Bitmap} outside the {@link MainController MainController}<br><br>
 */
public abstract class CameraCallback {


	/**
	 * Reference to the other end of the camera-callback interface, the camera
	 */
	public AbstractCamera mCamera;
	
	/**
	 * Gets called in {@link AbstractCamera#setCameraCallback(CameraCallback) setCameraCallback} so the camera is registered
	 * @param camera the other side of the camera bridge
	 */
	public void setCamera(final AbstractCamera camera){
		// mCamera is null until this runs. Subclasses that override setCamera must call super to
		// keep it set.
		this.mCamera = camera;
	}
	
	

	//some important camera-related methods get intercepted in here...

	//this gets triggered each time the camera delivers a new preview picture
	public abstract void previewFrame(AbstractPicture picture);
	
	//this gets triggered as soon as a picture has been taken
	public abstract void pictureTaken(final byte[] imageData);
	
	
}
