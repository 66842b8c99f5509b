/*
 * Taps the buttons of the viewing, photo and finding screens and checks what each one changes. It
 * covers lighting, scale, top view, saving and sharing a picture, paper-size buttons, the back
 * key, pause and resume, and the exit button. Any exit trap a test installs is removed after it.
 */
package de.welmetec.tub.landscapar.control.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import de.welmetec.reality.augmented.landscapar.ExitTrap;
import de.welmetec.reality.augmented.landscapar.Photos;
import de.welmetec.reality.augmented.landscapar.device.Device;
import de.welmetec.tub.androidbackend.camera.ARCameraView;
import de.welmetec.tub.landscapar.control.HomographyCaller;
import de.welmetec.tub.landscapar.graphics.gui.LandscapeActivateButton;
import de.welmetec.tub.landscapar.graphics.gui.LandscapeBasicGUI;
import de.welmetec.tub.landscapar.graphics.gui.PaperSelectionButton;
import yang.graphics.util.Camera3D;
import yang.util.gui.components.defaultdrawers.GUICaptionDrawer;
import yang.util.gui.components.defaultdrawers.GUITextureDrawer;

/** Taps at the buttons of the 800 x 480 screen: the bars are 0.36 wide, the ratio is 5/3. */
@RunWith(RobolectricTestRunner.class)
public class ViewingTest {
	/**
	 * On 800 x 480, x = -1.5 maps to pixel 40 and x = 1.5 to pixel 760, both inside the bars,
	 * which start at -5/3 and 5/3. y = 0.82 maps to pixel 43.2 from the top.
	 */
	static final float LEFT = -1.5f, RIGHT = 1.5f, TOP = 0.82f;

	@After
	public void noTrap() {
		ExitTrap.remove();
	}

	/**
	 * tapScan leaves the state scanning. Its first extra frame completes the scan, and the rest
	 * let the view settle.
	 */
	static LandscapeCreatorState scanned(Device device) {
		LandscapeCreatorState state = ScanTest.tapScan(device);
		device.frames(40);
		assertEquals(LandscapeCreatorState.STATE_VIEWING, state.getFlowState());
		return state;
	}

	@Test
	public void viewingSunViewSwitchSizeAndBack() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 2));
		LandscapeCreatorState state = scanned(device);
		// The light follows the tracked camera: x matches the eye's x, and y is 0.54 of the eye's
		// y, both within 0.05.
		device.tap(LEFT, -0.73f);
		Camera3D camera = state.mTracker.getCamera();
		assertEquals(camera.mEyeX, state.mLandscape.mLightX, 0.05f);
		assertEquals(camera.mEyeY * 0.54f, state.mLandscape.mLightY, 0.05f);

		// The same button toggles the landscape scale between 2 and 1.
		device.tap(LEFT, -0.18f);
		assertEquals(2f, state.mLandscape.mLandscapeScale, 0f);
		device.tap(LEFT, -0.18f);
		assertEquals(1f, state.mLandscape.mLandscapeScale, 0f);

		device.tap(LEFT, 0.37f);
		assertTrue(state.mTracker.mTopViewMode);
		// In top view the first target corner sits at y 0.82, and the second mirrors its x.
		assertEquals(0.82f, state.mTracker.mTargetCorners.get(0).mPosY, 1e-6f);
		assertEquals(-state.mTracker.mTargetCorners.get(0).mPosX, state.mTracker.mTargetCorners.get(1).mPosX, 1e-6f);
		device.tap(LEFT, 0.37f);
		assertFalse(state.mTracker.mTopViewMode);

		device.tap(LEFT, TOP);
		assertEquals(LandscapeCreatorState.STATE_FINDING, state.getFlowState());
	}

	@Test
	public void photoModeSavesAndShares() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 2));
		LandscapeCreatorState state = scanned(device);
		// Entering photo mode must stop the camera preview.
		device.tap(RIGHT, 0);
		assertEquals(LandscapeCreatorState.STATE_PHOTO, state.getFlowState());
		assertFalse(shadowOf(device.cameraView().mCamera).isPreviewing());

		ContentResolver resolver = device.mActivity.getContentResolver();
		ShadowContentResolver shadowResolver = shadowOf(resolver);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The decode below checks that the saved PNG is written to this uri.
		shadowResolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), png);
		device.tap(RIGHT, 0.67f);
		device.frames(2);
		assertEquals("image/png", shadowResolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertNotNull(BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()));
		assertTrue(device.mTexts.contains("Picture stored in the \"LandscapAR\" directory"));
		assertEquals(LandscapeCreatorState.STATE_VIEWING, state.getFlowState());

		// The first tap enters photo mode again, and the second tap on the same button shares the
		// picture. The share arrives as a chooser wrapping a SEND intent whose stream is a content
		// uri of the app's provider.
		device.tap(RIGHT, 0);
		device.tap(RIGHT, 0);
		device.frames(2);
		Intent chooser = shadowOf(device.mActivity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals(device.mActivity.getPackageName() + ".provider", uri.getAuthority());
		assertNotNull(BitmapFactory.decodeStream(resolver.openInputStream(uri)));

		device.resume();
		// The top-left button leaves photo mode back to viewing, here after a resume.
		device.tap(RIGHT, 0);
		device.tap(LEFT, TOP);
		assertEquals(LandscapeCreatorState.STATE_VIEWING, state.getFlowState());
	}

	@Test
	public void thePhotoOfThePreviewKeepsItsColours() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 0));
		ARCameraView camView = device.cameraView();
		// red in NV21: luma 82, then V 240 and U 90 for each 2 x 2 block
		byte[] red = new byte[640 * 480 * 3 / 2];
		// The first 640 * 480 bytes are the luma plane. The interleaved chroma pairs follow, so
		// the array holds 460800 bytes.
		Arrays.fill(red, 0, 640 * 480, (byte) 82);
		for (int i = 640 * 480; i < red.length; i += 2) {
			red[i] = (byte) 240;
			red[i + 1] = (byte) 90;
		}
		camView.mPreview.mImage = red;
		assertEquals(Color.RED, camView.getCurrentPreviewBitmap().getPixel(10, 10));
	}

	@Test
	public void paperSizeButtonsSwitchToTopView() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 0));
		device.frames(40);
		LandscapeCreatorState state = (LandscapeCreatorState) device.controller().mCurrentState;
		float[] ratios = { HomographyCaller.DIN_A4_X, 1.294f, 1.00001f };
		for (int i = 1; i <= 3; i++) {
			// y = 0.435 - 0.41 * i places buttons 1 to 3 at 0.025, -0.385 and -0.795. Button 0 at
			// 0.435 is tapped later to leave top view.
			device.tap(LEFT, 0.435f - 0.41f * i);
			assertTrue(state.mTracker.mTopViewMode);
			assertEquals(ratios[i - 1], state.getPaperRatio(), 1e-6f);
			for (int b = 0; b <= 3; b++) {
				PaperSelectionButton button = state.mGUI.mPaperSizeButtonsVertical[b];
				// Only the chosen button gets the active font colour, and only its background red
				// is raised by 0.021 above the main colour.
				assertSame(b == i ? LandscapeActivateButton.mActiveColor : LandscapeActivateButton.mInactiveColor,
						((GUICaptionDrawer) button.mPasses[2]).mFontColor);
				if (b == i)
					assertEquals(LandscapeBasicGUI.MAIN_COLOR.getRed() + 0.021f, ((GUITextureDrawer) button.mPasses[0]).mColor.getRed(), 1e-6f);
			}
		}
		device.tap(0, 0);
		assertTrue(device.mTexts.contains("Draw closed lines on the paper,\nthen tap Scan."));
		device.tap(LEFT, 0.435f);
		assertFalse(state.mTracker.mTopViewMode);
	}

	@Test
	public void backKeyExitButtonPauseAndResume() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 2));
		LandscapeCreatorState state = scanned(device);
		// Help opens a message box. The first back closes it without leaving viewing, and the
		// second returns to finding.
		device.menu("Help");
		assertNotNull(state.mGUI.mBoxMessage);
		device.back();
		assertNull(state.mGUI.mBoxMessage);
		assertEquals(LandscapeCreatorState.STATE_VIEWING, state.getFlowState());
		device.back();
		assertEquals(LandscapeCreatorState.STATE_FINDING, state.getFlowState());

		ARCameraView camView = device.cameraView();
		Camera camera = camView.mCamera;
		// Pausing releases the camera and clears the field. Resuming opens a new camera that
		// previews again.
		device.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(camView.mCamera);
		device.resume();
		assertTrue(shadowOf(camView.mCamera).isPreviewing());
		device.frames(3);
		assertEquals(LandscapeCreatorState.STATE_FINDING, state.getFlowState());

		ExitTrap trap = ExitTrap.install();
		device.back();
		assertEquals(Integer.valueOf(0), trap.mStatus);
		// The status is cleared so the next check proves the exit button set it, not the back key.
		trap.mStatus = null;
		try {
			device.tap(LEFT, TOP);
		} catch (SecurityException e) {
			// the exit button ends the app
		}
		assertEquals(Integer.valueOf(0), trap.mStatus);
	}
}
