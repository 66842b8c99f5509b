/*
 * Robolectric tests of app start. The first test checks the warning dialog and the camera
 * permission request, that no state exists in the first three frames, that the creator state
 * appears in the finding flow on frame four, and that the Scan and Menu labels show after that.
 * The second forces a camera failure and expects the no-camera text instead of the creator screen.
 */
package de.welmetec.reality.augmented.landscapar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.welmetec.reality.augmented.landscapar.device.Device;
import de.welmetec.tub.androidbackend.camera.ARCameraView;
import de.welmetec.tub.landscapar.control.states.LandscapeCreatorState;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void cameraWorksAgain() {
		// SIMULATE_CAMERA_FAIL is static, so it is reset after each test to keep a failure from
		// reaching later tests in the same JVM.
		ARCameraView.SIMULATE_CAMERA_FAIL = false;
	}

	@Test
	public void startsWithWarningPermissionsAndTheCreatorScreen() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 0));
		// The dialog is already shown once the Device constructor returns.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(dialog).getTitle().toString());
		assertEquals(device.mActivity.getString(R.string.warning_message), shadowOf(dialog).getMessage().toString());
		assertTrue(shadowOf(device.mActivity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));
		device.frames(3);
		assertNull(device.controller().mCurrentState);
		// The fourth frame is the first one that has a controller state.
		device.frames(1);
		LandscapeCreatorState state = (LandscapeCreatorState) device.controller().mCurrentState;
		assertEquals(LandscapeCreatorState.STATE_FINDING, state.getFlowState());
		device.frames(1);
		assertTrue(device.mTexts.contains("Scan"));
		assertTrue(device.mTexts.contains("Menu"));
	}

	@Test
	public void showsTheNoCameraScreenWhenTheCameraFails() throws Exception {
		// The flag is set before the Device is built, so it is in force when the camera is opened.
		ARCameraView.SIMULATE_CAMERA_FAIL = true;
		Device device = new Device(Photos.photo(0.3f, 4.5f, 0));
		device.frames(5);
		assertNull(device.controller().mCurrentState);
		assertFalse(device.mTexts.contains("Scan"));
		assertTrue(device.mTexts.contains(device.mActivity.getString(R.string.no_camera)));
	}
}
