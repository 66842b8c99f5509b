/*
 * Drives the Scan button through a Device and checks the flow states, the levels and heights the
 * tree scanner builds, and how the camera recovers from a failed capture. tapScan is shared with
 * ViewingTest.
 */
package de.welmetec.tub.landscapar.control.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.welmetec.reality.augmented.landscapar.Photos;
import de.welmetec.reality.augmented.landscapar.device.Device;
import de.welmetec.reality.augmented.landscapar.device.DeviceCamera;
import de.welmetec.tub.abstractcamera.AbstractCamera;
import de.welmetec.tub.landscapar.control.visionanalysis.landscape.ExtendedTerrainScanner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Forty frames let the paper be tracked first. The cast holds only while the app's own start
	 * state, a LandscapeCreatorState, is current. The tap at the right edge presses Scan, which
	 * leaves the state scanning and showing "Hold still" until the next frame.
	 */
	static LandscapeCreatorState tapScan(Device device) {
		device.frames(40);
		LandscapeCreatorState state = (LandscapeCreatorState) device.controller().mCurrentState;
		device.tap(device.mActivity.mGLView.mSceneRenderer.mGraphicsTranslator.mRatioX - 0.1f, 0.5f);
		return state;
	}

	@Test
	public void scanningNestedCurvesRaisesAnInnerPeak() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 2));
		LandscapeCreatorState state = tapScan(device);
		assertEquals(LandscapeCreatorState.STATE_SCANNING, state.getFlowState());
		assertTrue(device.mTexts.contains("Hold still"));
		device.frames(1);
		assertEquals(LandscapeCreatorState.STATE_VIEWING, state.getFlowState());

		ExtendedTerrainScanner scanner = (ExtendedTerrainScanner) state.mTerrainScanner;
		// The frame of the warped photo is the root, then the paper, the ring and the inner region.
		int[] labelHeights = scanner.mLabelHeights[scanner.mLabelHeights.length / 2];
		// The samples are taken at the row's start, 1/20, 3/10 and the middle. For a row of 200
		// cells these are cells 0, 10, 60 and 100.
		int lw = labelHeights.length;
		assertEquals(0, labelHeights[0]);
		assertEquals(1, labelHeights[lw / 20]);
		assertEquals(2, labelHeights[lw * 3 / 10]);
		assertEquals(3, labelHeights[lw / 2]);
		float[][] heights = scanner.mTerrainHeights;
		int h = heights.length, w = heights[0].length;
		// The terrain's middle row is sampled at the same fractions, and its height must fall from
		// the centre outward.
		float centre = heights[h / 2][w / 2], between = heights[h / 2][w * 3 / 10], edge = heights[h / 2][w / 20];
		assertTrue(centre > between && between > edge);

		device.frames(40);
		// The tolerance is 0, so the raise must have reached exactly 1 after 40 more frames.
		assertEquals(1f, state.mLandscape.mTerrainRaise, 0f);
	}

	@Test
	public void aPhotoWithoutPaperFailsTheScan() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 2));
		// The Device read its preview photo when it was built, so tracking still sees the paper.
		// Only the captured picture becomes the blank photo.
		DeviceCamera.PHOTO = Photos.photo(0, 0, 0);
		LandscapeCreatorState state = tapScan(device);
		device.frames(1);
		assertTrue(device.mTexts.contains("Scanning failed. Try again."));
		assertEquals(LandscapeCreatorState.STATE_FINDING, state.getFlowState());
	}

	@Test
	public void aCaptureThatFailsDoesNotBlockTheNext() throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, 2));
		device.frames(40);
		AbstractCamera camera = device.controller().mCamera;
		File photo = DeviceCamera.PHOTO;
		// The first capture reads a file that does not exist. The second reads the real photo
		// again and must still yield a picture.
		DeviceCamera.PHOTO = new File(photo.getPath() + ".missing");
		camera.takePicture(true);
		DeviceCamera.PHOTO = photo;
		camera.takePicture(true);
		assertNotNull(camera.picture);
	}
}
