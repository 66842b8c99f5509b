// Stand-in for the device (camera, GL render thread, touch screen, keys, menu key) around the app
// in Robolectric: it starts LandscapARActivity, creates the camera view's surface, calls the
// renderer's callbacks itself, feeds a preview frame from the photo before each frame, and turns
// commands into touches, key presses and menu choices.
package de.welmetec.reality.augmented.landscapar.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.welmetec.reality.augmented.landscapar.LandscapARActivity;
import de.welmetec.tub.androidbackend.camera.ARCameraView;
import de.welmetec.tub.androidbackend.camera.AndroidCamera;
import de.welmetec.tub.landscapar.control.MainController;
import de.welmetec.tub.landscapar.control.ProgramState;
import de.welmetec.tub.landscapar.control.states.LandscapeCreatorState;
import yang.android.graphics.YangSceneRenderer;
import yang.graphics.font.DrawableString;

public class Device {
	public static final int WIDTH = 800;
	public static final int HEIGHT = 480;

	public ActivityController<LandscapARActivity> mController;
	public LandscapARActivity mActivity;
	public YangSceneRenderer mRenderer;
	public List<String> mTexts = new ArrayList<String>();
	private Bitmap mPhoto;
	private AlertDialog mShownDialog;

	public Device(File photo) {
		this(photo, null);
	}

	/**
	 * A back camera that sees the photo; the activity up to its first frame callbacks. A start
	 * state, when given, replaces the one the app chose; the app starts it on the fourth frame.
	 */
	public Device(File photo, ProgramState startState) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		DeviceCamera.PHOTO = photo;
		mPhoto = DeviceCamera.photoBitmap();
		mController = Robolectric.buildActivity(LandscapARActivity.class).setup();
		mActivity = mController.get();
		mRenderer = mActivity.mGLView.mSceneRenderer;
		if (startState != null)
			controller().mStartState = startState;
		createSurfaces();
	}

	private void createSurfaces() {
		ARCameraView camView = cameraView();
		SurfaceHolder holder = camView.getHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(camView).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, WIDTH, HEIGHT);
		}
		mRenderer.onSurfaceCreated(null, null);
		mRenderer.onSurfaceChanged(null, WIDTH, HEIGHT);
	}

	public ARCameraView cameraView() {
		return ((AndroidCamera) controller().mCamera).mCamView;
	}

	public MainController controller() {
		return (MainController) mRenderer.mSurface;
	}

	/** Draws n frames, each after a preview frame of the photo. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			ARCameraView camView = cameraView();
			if (camView.mCamera != null && shadowOf(camView.mCamera).isPreviewing())
				shadowOf(camView.mCamera).invokePreviewCallback(nv21(camView.mCamera.getParameters().getPreviewSize()));
			mRenderer.onDrawFrame(null);
			mTexts = new ArrayList<String>(DrawableString.DRAWN_TEXTS);
			ShadowLooper.idleMainLooper();
		}
	}

	private byte[] nv21(Camera.Size size) {
		int w = size.width, h = size.height;
		int[] argb = new int[w * h];
		Bitmap.createScaledBitmap(mPhoto, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
				yuv[y * w + x] = (byte) Math.max(0, Math.min(255, (66 * r + 129 * g + 25 * b + 128 >> 8) + 16));
				if (y % 2 == 0 && x % 2 == 0) {
					int uv = w * h + y / 2 * w + x;
					yuv[uv] = (byte) Math.max(0, Math.min(255, (112 * r - 94 * g - 18 * b + 128 >> 8) + 128));
					yuv[uv + 1] = (byte) Math.max(0, Math.min(255, (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128));
				}
			}
		return yuv;
	}

	/** A touch down and up at screen coordinates: x from -ratio to ratio, y from -1 (bottom) to 1 (top). */
	public void tap(float x, float y) {
		int w = mActivity.mGLView.getWidth(), h = mActivity.mGLView.getHeight();
		float px = (x * h / w + 1) / 2 * w, py = (1 - y) / 2 * h;
		long now = SystemClock.uptimeMillis();
		mActivity.mGLView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
		mActivity.mGLView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px, py, 0));
		frames(1);
	}

	public void back() {
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frames(1);
	}

	private RoboMenu optionsMenu() {
		RoboMenu menu = new RoboMenu(mActivity);
		mActivity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Chooses the options-menu item with that title, as the menu key and a touch on it would. */
	public boolean menu(String title) {
		RoboMenu menu = optionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				menuPanel().mOptionsMenuOpen = false;
				mActivity.onOptionsItemSelected(item);
				frames(1);
				return true;
			}
		}
		return false;
	}

	public DeviceActivity menuPanel() {
		return (DeviceActivity) Shadow.extract(mActivity);
	}

	public void pause() {
		mController.pause();
	}

	/** Resumes the activity; the GL context comes back new, as after a real pause. */
	public void resume() {
		mController.resume();
		mRenderer.onSurfaceCreated(null, null);
		mRenderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		frames(1);
	}

	/** The state, its flow state, the texts of the last frame and any new toast, dialog or started intent. */
	public String report() {
		StringBuilder s = new StringBuilder();
		Object state = controller().mCurrentState;
		s.append("state: ").append(state == null ? "none" : state.getClass().getSimpleName());
		if (state instanceof LandscapeCreatorState) {
			LandscapeCreatorState creator = (LandscapeCreatorState) state;
			s.append(", flow state ").append(creator.getFlowState());
			s.append(creator.mTracker.mTopViewMode ? ", top view" : ", camera view");
			s.append(creator.mGUI.mScanButton.mEnabled ? ", Scan enabled" : ", Scan disabled");
		}
		s.append('\n');
		for (String text : mTexts)
			s.append("text: ").append(text.replace("\n", " / ")).append('\n');
		if (ShadowToast.getTextOfLatestToast() != null) {
			s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			ShadowToast.reset();
		}
		if (menuPanel().mOptionsMenuOpen) {
			s.append("options menu:");
			RoboMenu menu = optionsMenu();
			for (int i = 0; i < menu.size(); i++)
				s.append(i == 0 ? " " : ", ").append(menu.getItem(i).getTitle());
			s.append('\n');
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != mShownDialog) {
			mShownDialog = dialog;
			s.append("dialog: ").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage()).append('\n');
		}
		Intent intent;
		while ((intent = shadowOf(mActivity.getApplication()).getNextStartedActivity()) != null)
			s.append("intent: ").append(intent).append(intent.getExtras() == null ? "" : " " + intent.getExtras()).append('\n');
		return s.toString();
	}
}
