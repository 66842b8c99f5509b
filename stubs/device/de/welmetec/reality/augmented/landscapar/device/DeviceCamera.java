// Stand-in for the device's camera hardware (Robolectric shadow): it has a torch, focus answers at
// once, and a picture hands the JPEG of the photo file to the JPEG callback.
package de.welmetec.reality.augmented.landscapar.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	/** The image the camera sees. */
	public static File PHOTO;

	@RealObject
	private Camera mCamera;

	public static Bitmap photoBitmap() {
		return BitmapFactory.decodeFile(PHOTO.getAbsolutePath());
	}

	/** The camera's parameters, with a torch. */
	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (!parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))
			((ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		return parameters;
	}

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		callback.onAutoFocus(true, mCamera);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		takePicture(shutter, raw, null, jpeg);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
		if (shutter != null)
			shutter.onShutter();
		if (raw != null)
			raw.onPictureTaken(null, mCamera);
		if (jpeg != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			photoBitmap().compress(Bitmap.CompressFormat.JPEG, 95, out);
			jpeg.onPictureTaken(out.toByteArray(), mCamera);
		}
	}
}
