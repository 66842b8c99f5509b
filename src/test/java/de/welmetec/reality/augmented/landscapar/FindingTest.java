/*
 * Drives the app under Robolectric through a Device fed with synthetic photos. The tests check
 * that the paper corners and pose are found and that the scan button is enabled. They also cover
 * the "Too far" and "No paper found" messages, a tap that moves the tracker's search centre, and
 * the choice of preview size. Each test casts the controller's current state to the creator state
 * to read the tracker and the GUI.
 */
package de.welmetec.reality.augmented.landscapar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.welmetec.reality.augmented.landscapar.device.Device;
import de.welmetec.tub.androidbackend.camera.ARCameraView;
import de.welmetec.tub.landscapar.control.Corner;
import de.welmetec.tub.landscapar.control.states.LandscapeCreatorState;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveTracker;

@RunWith(RobolectricTestRunner.class)
public class FindingTest {

	private static LandscapeCreatorState creator(Device device) {
		return (LandscapeCreatorState) device.controller().mCurrentState;
	}

	@Test
	public void findsThePaperCornersAndPoseAndEnablesScan() throws Exception {
		// The photo has a tilt of 0.3, a distance of 4.5 and no curves.
		Device device = new Device(Photos.photo(0.3f, 4.5f, 0));
		device.frames(34);
		assertFalse("the splash logo still shows", creator(device).mGUI.mScanButton.mEnabled);
		device.frames(6);
		PerspectiveTracker tracker = creator(device).mTracker;
		// The corners are listed in the order Photos.photo draws them.
		float[][] paper = { { Photos.PAPER_X, 1 }, { -Photos.PAPER_X, 1 }, { -Photos.PAPER_X, -1 }, { Photos.PAPER_X, -1 } };
		for (int i = 0; i < 4; i++) {
			float[] expected = Photos.screen(paper[i][0], paper[i][1], 0.3f, 4.5f);
			Corner corner = tracker.mTargetCorners.get(i);
			// The tolerance is 0.02 screen units, where the screen height spans 2.
			assertEquals(expected[0], corner.mPosX, 0.02f);
			assertEquals(expected[1], corner.mPosY, 0.02f);
		}
		// The reprojected points must lie within 0.03 of the smoothed corners.
		assertTrue(tracker.calcError(tracker.mReprojectedPoints, tracker.mSmoothCorners) < 0.03f);
		assertTrue(creator(device).mGUI.mScanButton.mEnabled);
		assertFalse(device.mTexts.contains("No paper found"));
	}

	@Test
	public void farPaperShowsTooFarAndNoPaperShowsNoPaperFound() throws Exception {
		// At distance 7 a corner's x is about 0.54 on screen, against about 0.86 at distance 4.5.
		Device device = new Device(Photos.photo(0.3f, 7f, 0));
		device.frames(45);
		assertTrue(device.mTexts.contains("Too far"));
		assertFalse(creator(device).mGUI.mScanButton.mEnabled);

		// A distance of 0 draws the empty table with no paper.
		device = new Device(Photos.photo(0, 0, 0));
		device.frames(85);
		// The message is missing after 85 frames and present after 15 more, which pins the time it
		// appears to that window.
		assertFalse(device.mTexts.contains("No paper found"));
		device.frames(15);
		assertTrue(device.mTexts.contains("No paper found"));
		assertFalse(creator(device).mGUI.mScanButton.mEnabled);
	}

	@Test
	public void aTapBetweenTheBarsRestartsTrackingThere() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 0));
		device.frames(40);
		PerspectiveTracker tracker = creator(device).mTracker;
		device.tap(-1.6f, 0.5f);
		assertTrue(tracker.mTracking);
		// The first tap, at x = -1.6, leaves tracking on. This one stops tracking and moves the
		// search centre to the tap.
		device.tap(0.2f, -0.3f);
		assertFalse(tracker.mTracking);
		assertEquals(0.2f, tracker.mCurCenterX, 1e-6f);
		assertEquals(-0.3f, tracker.mCurCenterY, 1e-6f);
		device.frames(3);
		assertTrue(tracker.mTracking);
	}

	@Test
	public void thePreviewTakesTheSizeNearestThePhotoRatio() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 0));
		ARCameraView camView = device.cameraView();
		// 800x400 has a ratio of 2 and 640x480 a ratio of 4/3, which matches the 640 x 480 photo.
		camView.mCamera.getParameters().set("preview-size-values", "800x400,640x480");
		camView.restartPreview();
		Camera.Size size = camView.mCamera.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
	}
}
