/*
 * Captures a still on touch, runs a Labelizer over it and shows the resulting label image.
 * pointerDown clears the old texture and the camera picture and sets a flag. The next derivedDraw
 * requests the picture and marks it unprocessed. A later draw, once the camera's picture is
 * non-null, labels it once and keeps the texture. Until then an untextured rectangle is drawn.
 */
package de.welmetec.tub.landscapar.control.states;

import android.graphics.Bitmap;

import de.welmetec.tub.abstractcamera.picture.AbstractPicture;
import de.welmetec.tub.landscapar.control.visionanalysis.Labelizer;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.EdgeMarcher;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveTracker;

import yang.events.eventtypes.YangPointerEvent;
import yang.graphics.translator.Texture;

/**
 * Takes a picture on touch and displays its label image
 */
public class TakePictureState extends CameraState {

	private static int MAXWIDTH=800;
	private static int MAXHEIGHT=480;
	
	public Bitmap photo;
	Texture myTexture = null;
	private boolean takePicture = false; //if the screen was touched
	int stepCounter = 0;
	
	byte[] tmpBuf;

	private boolean pictureprocessed=true;

	
	public TakePictureState() {

	}

	/**
	 * Preview frames are ignored; only captured stills are processed.
	 */
	@Override
	protected void derivedCameraPreviewUpdate(final AbstractPicture picture){
		
	}

	@Override
	protected void derivedDraw() {
		mGraphics2D.activate();
		mGraphics2D.setCamera(0.0f, 0.0f, 1f);
		mGraphics2D.setColorFactor(1.0f, 1.0f, 1.0f);
		mGraphics2D.switchGameCoordinates(false);
		stepCounter++;
		if (takePicture) {
			mStateSystem.mCamera.takePicture(true);
			takePicture = false;
			pictureprocessed=false;
			photo=mStateSystem.mCamera.picture;
		}


		// Labels a capture only once: pictureprocessed becomes true afterwards, so later frames
		// reuse myTexture. The aspect ratio passed is width/height, for example 800×480 gives
		// about 1.667.
		if(mStateSystem.mCamera.picture != null && !pictureprocessed){
				photo=mStateSystem.mCamera.picture;
				Labelizer labelizer = new Labelizer(new PerspectiveTracker(new EdgeMarcher(), mGraphics3D, mStateSystem), photo,mGraphics,false,(float)photo.getWidth()/photo.getHeight());
				labelizer.evaluate();
				myTexture=labelizer.createLabelImage();
				pictureprocessed=true;
				// The reference is dropped once the label texture exists.
				photo = null;
		}


		if (myTexture != null) {
			mGraphics2D.setColor(1, 1, 1);

			mGraphics.bindTexture(myTexture);
		} else {
			mGraphics.bindTexture(null);
		}

		mGraphics2D.drawRectCentered(0.0f, 0.0f, 1.5f);
	}

	/**
	 * If the user touches the screen,
	 * the takePicture variable will be set true and 
	 * the preview image will be replaced by the captured photo.
	 */
	@Override
	public void pointerDown(float x, float y, YangPointerEvent event) {
		takePicture = true;
		myTexture = null;
		// Clearing the camera picture makes the check before labeling wait for the new capture
		// instead of reusing the previous one.
		mStateSystem.mCamera.picture=null;
	}

}
