/*
 * Drives the legacy android.hardware.Camera, reached through an ARCameraView, for the abstract
 * camera layer. It takes pictures (optionally after an autofocus pass), cycles focus modes,
 * toggles the torch, and merges a rendered frame with the camera preview into a PNG that is shared
 * or written to the gallery. A capture runs takePicture, then the JPG callback, then pictureTaken;
 * step then counts frames down to a preview restart. The static takingPicture flag and
 * mTakePictureOK together let only one capture run at a time. setCamView must be called first,
 * since nearly every method dereferences mCamView.
 */
package de.welmetec.tub.androidbackend.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import de.welmetec.reality.augmented.landscapar.android.SingleMediaScanner;
import de.welmetec.tub.abstractcamera.AbstractCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

import yang.model.DebugYang;

/**
 * This class handles the camera stuff for android.
 */

@SuppressWarnings("deprecation")
public class AndroidCamera extends AbstractCamera {

	/**
	 * When true, both sharePicture and savePicture draw the watermark, whatever their toFacebook
	 * argument says.
	 */
	public static boolean DRAW_WATERMARK = true;
	/**
	 * Null until setCamView; all camera access goes through its mCamera field.
	 */
	public ARCameraView mCamView;
	/**
	 * These five counters only number log messages; each is incremented where it is logged.
	 */
	private int shutter = 0;
	private int raw = 0;
	private int jpg = 0;
	private int takepic = 0;
	private int autofocus = 0;
	/**
	 * Static, so it is shared by all instances. It is set just before the camera's takePicture and
	 * cleared in pictureTaken or when that call throws; while it is true, new capture requests
	 * return early.
	 */
	static boolean takingPicture = false;
	static int pictures = 0;
	/**
	 * -1 means idle. pictureTaken sets it to 2 and step counts it down: 2 becomes 1, 1 becomes 0,
	 * and the third step after the JPEG restarts the preview and resets it to -1.
	 */
	public int mRestartAtNextFrame = -1;
	Context mContext;
	Activity mActivity;

	/**
	 * The application context is kept for assets and the content resolver; the activity is kept to
	 * start share and view intents.
	 */
	public AndroidCamera(Activity activity) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		try {
			// Holds the field's value and is only logged. It stays null if the lookup throws.
			continuousString = (String) Camera.Parameters.class.getDeclaredField(
					"FOCUS_MODE_CONTINUOUS_VIDEO").get(null);
		} catch (Exception e) {
			DebugYang.printerr("NO continuous video");
		}
		DebugYang.println("continuous is: " + continuousString);
	}

	public void setCamView(ARCameraView cv) {
		mCamView = cv;
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public void step(float deltaTime) {
		// When AUTO_RESTART_PREVIEW is false the countdown never advances, so the preview is not
		// restarted from here.
		if (AUTO_RESTART_PREVIEW) {
			if (mRestartAtNextFrame >= 0) {
				if (mRestartAtNextFrame == 0) {
					mRestartAtNextFrame = -1;
					mCamView.restartPreview();
				} else {
					--mRestartAtNextFrame;
				}
			}
		}
	}

	/**
	 * Only logs; the image bytes are handled by the JPG callback.
	 */
	Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			DebugYang.println("Raw picture taken! " + raw++);
		}

	};

	Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
			DebugYang.println("on shutter.. " + shutter++);
		}

	};

	Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {
			DebugYang.println("got jpg picture.. " + jpg++);
			// Hands the JPEG bytes on to pictureTaken, which ends the capture.
			pictureTaken(data, camera);
		}
	};

	/**
	 * Decodes the JPEG into picture and then notifies mCameraCallback with the raw bytes.
	 * takingPicture is still true while that callback runs, so a takePicture call made from inside
	 * it returns early.
	 */
	protected void pictureTaken(byte[] data, Camera camera) {
		picture = BitmapFactory.decodeByteArray(data, 0, data.length);

		mCameraCallback.pictureTaken(data);
		takingPicture = false;
		mRestartAtNextFrame = 2;
	}

	private boolean mTakePictureOK = false;

	/**
	 * Takes a picture, autofocusing first if requested and the camera
	 * supports auto focus. Does nothing while a picture is already being
	 * taken.
	 */
	@Override
	public synchronized void takePicture(boolean doAutoFocus) {

		// Cleared so that a caller reading picture sees null until the new JPEG has been decoded.
		picture = null;
		DebugYang.println("takepicture called" + takepic++);
		// Marks one pending request. The autofocus callback can fire more than once, and this flag
		// together with takingPicture lets only the first call start a capture.
		mTakePictureOK = true;

		List<String> focusModes = mCamView.mCamera.getParameters()
				.getSupportedFocusModes();
		// The autofocus path runs only when FOCUS_MODE_AUTO is listed and doAutoFocus is true;
		// otherwise the capture starts at once.
		if (focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
				&& doAutoFocus) {
			try {
				mCamView.mCamera.autoFocus((new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						try {
							DebugYang.println("onAutoFocus called: "
									+ (autofocus++));

							if (takingPicture || !mTakePictureOK)
								return;

							// Focus is cancelled and queued preview buffers are dropped before the
							// shot is started.
							mCamView.mCamera.cancelAutoFocus();
							mCamView.clearPreviewBufferQueue();
							takingPicture = true;
							mTakePictureOK = false;

							DebugYang.println("camID"
									+ mCamView.mCamera.getParameters(), 5);

							mCamView.mCamera.takePicture(myShutterCallback,
									myPictureCallback_RAW, myPictureCallback_JPG);

						} catch (Exception e) {
							// Errors inside the focus callback are logged, not thrown; resetting
							// the flag lets the next takePicture call go ahead.
							takingPicture = false;
							DebugYang.println("exception while taking picture: "
									+ e.toString());
						}
					}
				}));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Same guard as in the focus callback. Here a failure resets the flag and is rethrown
			// to the caller.
			if (takingPicture || !mTakePictureOK)
				return;
			mCamView.clearPreviewBufferQueue();
			takingPicture = true;
			mTakePictureOK = false;
			try {
				mCamView.mCamera.takePicture(myShutterCallback,
						myPictureCallback_RAW, myPictureCallback_JPG);
			} catch (RuntimeException e) {
				takingPicture = false;
				throw e;
			}
		}

	}

	@Override
	public void toggleTorch() {
		// mTorchOn flips before the hardware call. The flash mode changes only when the camera
		// lists it as supported, and failures are only logged.
		if (mTorchOn) {
			mTorchOn = false;

			try {
				Camera.Parameters p = mCamView.mCamera.getParameters();

				if (p.getSupportedFlashModes() != null
						&& p.getSupportedFlashModes().contains(
								android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

					mCamView.mCamera.setParameters(p);
				}
			} catch (Exception ex) {
				DebugYang.printerr("exception when turning off torch: "
						+ ex.toString());
			}

		} else {
			mTorchOn = true;
			try {
				Camera.Parameters p = mCamView.mCamera.getParameters();
				if (p.getSupportedFlashModes() != null
						&& p.getSupportedFlashModes().contains(
								android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCamView.mCamera.setParameters(p);
				}
			} catch (Exception ex) {
				DebugYang.printerr("exception when turning on torch: "
						+ ex.toString());
			}
		}

	}

	@Override
	public void changeFocus() {
		// A mode is only set when the camera lists it as supported; one call moves one step along
		// continuous, auto, macro. The parameters are applied once, then one focus pass runs.
		Camera.Parameters p = mCamView.mCamera.getParameters();
		// Example: continuous-video with auto supported becomes auto. A current mode outside the
		// cycle, such as infinity, matches no branch, and the parameters are applied unchanged.
		if (p.getSupportedFocusModes() != null
				&& p.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_AUTO)
				&& Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(p.getFocusMode())) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		else if (p.getSupportedFocusModes() != null
				&& p.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_MACRO)
				&& Camera.Parameters.FOCUS_MODE_AUTO.equals(p.getFocusMode())) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
		}
		else if (p.getSupportedFocusModes() != null
				&& p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
				&& Camera.Parameters.FOCUS_MODE_MACRO.equals(p.getFocusMode())) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}

		mCamView.mCamera.setParameters(p);
		mCamView.mCamera.autoFocus(new Camera.AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				DebugYang.println("now focused");
			}
		});
	}

	private String continuousString;

	/**
	 * Stops the preview and leaves restarting it to the callers. byteBuffer must hold width*height
	 * ints of the rendered frame.
	 */
	private Bitmap createSavePicture(ByteBuffer byteBuffer, final int width,
			final int height, boolean withCameraPicture, boolean drawWatermark) {
		// stop preview and read preview buffer
		mCamView.stopPreview();

		Camera.Size cSize = mCamView.mCamera.getParameters().getPreviewSize();
		int w = cSize.width;
		int h = cSize.height;
		// Example: a 2160x1080 frame over a 1280x720 preview gives scale 1.5 and off_x
		// (2160-1920)/2 = 120, so 120 columns are cropped from each side.
		float scale = (float) height / (float) h;
		int off_x = (int) (((float) width - ((float) w * scale)) / 2);
		byteBuffer.rewind();
		int[] pixelsBuffer = new int[width * height];
		IntBuffer ib = byteBuffer.asIntBuffer().asReadOnlyBuffer();
		// convert RGBA to ARGB and flip vertically
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int pix = ib.get(i * width + j);
				// Moves the low byte to the top: 0x11223344 becomes 0x00112233 | 0x44000000 =
				// 0x44112233, so RGBA turns into ARGB.
				int pb = (pix >>> 8);
				int pr = (pix << 24);
				int pix1 = pr | pb;
				// Source row 0 lands in the last row, which flips the image vertically.
				pixelsBuffer[((height - i - 1) * width) + j] = pix1;
			}
		}

		Bitmap newbm;
		// The background is either the current camera frame or a blank ARGB bitmap of the preview
		// size.
		if (withCameraPicture) {
			newbm = mCamView.getCurrentPreviewBitmap();
		} else {
			newbm = Bitmap.createBitmap(mCamView.mPreview.mWidth,
					mCamView.mPreview.mHeight, Bitmap.Config.ARGB_8888);
		}
		Canvas newbmcanvas = new Canvas(newbm);
		Paint bitmapPaint = new Paint();

		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		Bitmap preview = Bitmap.createBitmap(pixelsBuffer, width, height,
				Bitmap.Config.ARGB_8888);
		// draw the cropped rendered image scaled to the preview size
		newbmcanvas.drawBitmap(preview, new Rect(off_x, 0, width - off_x,
				height), new Rect(0, 0, w, h), bitmapPaint);
		preview.recycle();

		AssetManager assetManager = mContext.getAssets();

		InputStream is = null;
		try {
			is = assetManager.open("textures/watermark.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Bitmap watermarkOrig = BitmapFactory.decodeStream(is);
		// The watermark is loaded and scaled even when drawWatermark is false. s makes the scaled
		// height h/7 and keeps the aspect ratio; for h = 720 that is about 102 px.
		float s = (float) watermarkOrig.getHeight() / (float) h;
		s *= 7;
		Bitmap watermark = Bitmap.createScaledBitmap(watermarkOrig,
				(int) ((float) watermarkOrig.getWidth() / s),
				(int) ((float) watermarkOrig.getHeight() / s), true);
		watermarkOrig.recycle();

		try {
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (drawWatermark) {
			// Leaves a right margin and a bottom margin of half the watermark's height: the
			// top-left corner sits one width plus half a height from the right edge and 1.5
			// heights above the bottom.
			newbmcanvas.drawBitmap(watermark, w
					- (watermark.getWidth() + watermark.getHeight() / 2), h
					- 3f * (float) watermark.getHeight() / 2f, null);
		}
		return newbm;
	}

	/**
	 * Writes the PNG to the app's external files directory and has it media-scanned before
	 * sharing. Every failure path restarts the preview and returns "error".
	 */
	@Override
	public String sharePicture(ByteBuffer byteBuffer, final int width,
			final int height, boolean withCameraPicture, boolean toFacebook) {
		// The watermark follows DRAW_WATERMARK. toFacebook only chooses between the share sheet and
		// opening the Facebook page.
		Bitmap bmap = createSavePicture(byteBuffer, width, height, withCameraPicture,
				DRAW_WATERMARK);

		FileOutputStream fos = null;

		File file = new File(mContext.getExternalFilesDir(null), "LandscapAR_"
				+ System.currentTimeMillis() + ".png");
		try {
			fos = new FileOutputStream(file);
			bmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			DebugYang.printerr("Could not write to filesystem");
			mCamView.restartPreview();
			return "error";
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					DebugYang.printerr("Could not write to filesystem");
					mCamView.restartPreview();
					return "error";
				}
		}
		try {
			DebugYang.println("pic saved to: " + file.getAbsoluteFile());

			new SingleMediaScanner(mActivity, file);
			// sharing
			if (!toFacebook) {

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/png");
				// getUriForFile throws if no FileProvider with this authority covers the path; the
				// outer catch then returns "error".
				Uri bmpFileURI = FileProvider.getUriForFile(
						mActivity.getApplicationContext(),
						mActivity.getApplicationContext().getPackageName()
								+ ".provider", file);
				share.putExtra(Intent.EXTRA_STREAM, bmpFileURI);
				share.putExtra(
						Intent.EXTRA_SUBJECT,
						"Check out this fantastic island I just created!");
				share.putExtra(
						Intent.EXTRA_TEXT,
						"Created with LandscapAR: https://play.google.com/store/apps/details?id=com.example.app");
				// Lets the receiving app read the content URI without storage permission.
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mActivity.startActivity(Intent.createChooser(share,
						"Share with"));
			} else {
				// getPackageInfo throws when the Facebook app is not installed, which falls
				// through to the web page.
				try {
					mActivity
							.getApplicationContext()
							.getPackageManager()
							.getPackageInfo(
									"com.facebook.katana",
									0 /* no flags */);
					mActivity
							.startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("fb://profile/000000000000000")));
				} catch (Exception ex) {
					try {
						mActivity.startActivity(new Intent(
								Intent.ACTION_VIEW, Uri
										.parse("https://www.facebook.com/examplepage")));
					} catch (Exception e) {
						e.printStackTrace();
						mCamView.restartPreview();
						return "error";
					}
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			mCamView.restartPreview();
			return "error";
		}

		try {
			// The file is only scheduled for deletion at VM exit, so the share target can still
			// read it in the meantime.
			file.deleteOnExit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mCamView.restartPreview();

		return "/LandscapAR.share/" + file.getName();
	}

	@Override
	public String savePicture(ByteBuffer byteBuffer, final int width,
			final int height, boolean withCameraPicture) {
		// Inserts a MediaStore row under Pictures/LandscapAR and streams the PNG into it,
		// returning "success" or "error".
		Bitmap bmap = createSavePicture(byteBuffer, width, height, withCameraPicture,
				DRAW_WATERMARK);
		try {
			final String filename = "LandscapAR_" + System.currentTimeMillis()
					+ ".png";
			ContentValues vals = new ContentValues();
			vals.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
			vals.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
			vals.put(MediaStore.MediaColumns.RELATIVE_PATH,
					Environment.DIRECTORY_PICTURES + "/LandscapAR");
			ContentResolver contentResolver = mContext.getContentResolver();
			Uri uri = contentResolver.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, vals);
			// A null URI means no row was created; it is turned into an exception so that the
			// error path runs.
			if (uri == null)
				throw new IOException("no gallery entry for " + filename);
			// try-with-resources closes the gallery stream even when compress fails.
			try (OutputStream stream = contentResolver
					.openOutputStream(uri)) {
				bmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			mCamView.restartPreview();
			bmap.recycle();
			mCamView.mCamera.startPreview();
			return "success";
		} catch (Exception ex) {
			ex.printStackTrace();
			mCamView.mCamera.startPreview();
			return "error";
		}
	}

	@Override
	public float getPreviewRatio() {
		return mCamView.mCameraRatio;
	}

	@Override
	public float getBarWidth() {
		return mCamView.mBarWidth;
	}

	@Override
	public float getRatioRelation() {
		return mCamView.mRatioRelation;
	}

	@Override
	public void focus() {
		// Runs one focus pass with no callback, so its result is ignored.
		mCamView.mCamera.autoFocus(null);

	}

	@Override
	public void restartPreview() {
		mCamView.restartPreview();
	}

	@Override
	public void stopPreview() {
		mCamView.stopPreview();
	}

	@Override
	public boolean isCameraOK() {
		return mCamView.mCameraOK;
	}

	@Override
	public boolean checkPreviewUpdate() {
		// Always false, so callers never see a preview update reported.
		return false;
	}

}
