/*
 * Checks LandscapeCreatorState.debugButtonPressed after a real scan of a photo with two nested
 * curves. Each command is pressed and two frames are run before its effect is read. The tests
 * cover the texture views, the weather, water, environment, lightmap, mip-map, corner,
 * reprojection, setting and debug-output switches, the camera torch and focus, saving labels, and
 * reset. Statics changed by the commands are restored after each test.
 */
package de.welmetec.tub.landscapar.control.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.welmetec.reality.augmented.landscapar.Photos;
import de.welmetec.reality.augmented.landscapar.device.Device;
import de.welmetec.tub.landscapar.graphics.landscape.LandscapeViewer;
import de.welmetec.tub.landscapar.model.Debug;
import yang.model.DebugYang;

/** LandscapeCreatorState.debugButtonPressed after a scan. */
@RunWith(RobolectricTestRunner.class)
public class DebugCommandsTest {

	private LandscapeCreatorState mState;
	private Device mDevice;

	@After
	public void restoreStatics() {
		// These statics are changed by the commands and put back here so later tests start from
		// their defaults.
		LandscapeCreatorState.USE_LIGHTMAP = true;
		LandscapeCreatorState.DRAW_REPROJECTED_POINTS = false;
		DebugYang.DEBUG_LEVEL = 0;
	}

	/** The debug commands belong to debug mode, in which the labelizer keeps its images. */
	private void scanned() throws Exception {
		Debug.DEBUG_MODE = true;
		// Two curves give nested regions for the scanner to label.
		mDevice = new Device(Photos.photo(0.3f, 4.5f, 2));
		mState = ViewingTest.scanned(mDevice);
	}

	private void press(String key) {
		mState.debugButtonPressed(key);
		// Two frames run after each press before its effect is read.
		mDevice.frames(2);
	}

	@Test
	public void textureViewsMakeTheTexturesTheyShow() throws Exception {
		scanned();
		press("Labels");
		// Labels sets code 1, Heights sets 2 and ThresMap sets 6, and each also creates its
		// texture.
		assertEquals(1, mState.mDrawTexture);
		assertNotNull(mState.mLabelTexture);
		press("Heights");
		assertEquals(2, mState.mDrawTexture);
		// The height texture is as wide as the scanner's label-height rows.
		assertEquals(mState.mTerrainScanner.mLabelHeights[0].length, mState.mHeightTexture.mWidth);
		press("ThresMap");
		assertEquals(6, mState.mDrawTexture);
		assertNotNull(mState.mThresMapTexture);
		for (String key : new String[] { "Depth", "Lighttexture", "Coast", "WarpedImg" }) {
			press(key);
			assertTrue(key, mState.mDrawTexture > 0);
		}
		press("WarpedImg");
		// A second press of WarpedImg sets mDrawTexture back to 0.
		assertEquals(0, mState.mDrawTexture);
	}

	@Test
	public void switchesWeatherAndSettings() throws Exception {
		scanned();
		// Weather steps the snow particle count through 128, then 256, then 0.
		int[] counts = { 128, 256, 0 };
		for (int count : counts) {
			press("Weather");
			assertEquals(count, mState.mLandscape.mSnowWeather.getParticleCount());
		}
		boolean water = mState.mLandscape.mUseWater, environment = mState.mLandscape.mEnvironmentMapping;
		press("Water on/off");
		press("Environment");
		assertEquals(!water, mState.mLandscape.mUseWater);
		assertEquals(!environment, mState.mLandscape.mEnvironmentMapping);
		// the environment pass leaves the world transform reset, whether the terrain is raised or not
		LandscapeViewer landscape = mState.mLandscape;
		// Both flags are forced on so that drawEnvironmentMap runs its pass.
		landscape.mEnvironmentMapping = landscape.mHighQualityWater = true;
		landscape.drawEnvironmentMap(false);
		float[] reset = mState.mGraphics3D.mWorldTransform.mValues.clone();
		landscape.mTerrainRaise = 0.5f;
		landscape.drawEnvironmentMap(false);
		// The transform after the pass must match exactly, with raise 0 and with raise 0.5.
		assertArrayEquals(reset, mState.mGraphics3D.mWorldTransform.mValues, 0f);
		press("Lightmap on/off");
		assertFalse(LandscapeCreatorState.USE_LIGHTMAP);
		int mipMaps = mState.mLandscape.mLightmapHelper.mMipMapCount;
		press("Mip maps");
		assertTrue(mState.mLandscape.mLightmapHelper.mMipMapCount > mipMaps);
		boolean corners = mState.mDrawEdgeDebug;
		press("Corners");
		assertEquals(!corners, mState.mDrawEdgeDebug);
		press("Reprojected points");
		assertTrue(LandscapeCreatorState.DRAW_REPROJECTED_POINTS);
		// Setting steps the terrain type through 1, 2 and 0.
		for (int type : new int[] { 1, 2, 0 }) {
			press("Setting");
			assertEquals(type, mState.mLandscape.mTerrainType);
		}
		press("Debug SySo");
		assertEquals(10, DebugYang.DEBUG_LEVEL);
	}

	@Test
	public void cameraCommandsSaveLabelsAndReset() throws Exception {
		scanned();
		Camera camera = mDevice.cameraView().mCamera;
		press("Torchmode");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		press("Torchmode");
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFocusModes("continuous-video", "auto", "macro");
		// The mode is set as a fresh String object rather than the interned literal.
		parameters.setFocusMode(new String("continuous-video"));
		// Focus steps through the supported modes after the current one, in list order, wrapping
		// around.
		for (String mode : new String[] { "auto", "macro", "continuous-video" }) {
			press("Focus");
			assertEquals(mode, camera.getParameters().getFocusMode());
		}
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		press("Save labels");
		// Save labels writes one non-empty file under LandscapAR/debug on external storage.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "LandscapAR/debug").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);

		press("Reset");
		assertEquals(LandscapeCreatorState.STATE_FINDING, mState.getFlowState());
		// Reset returns to the finding flow and clears the terrain raise.
		assertEquals(0f, mState.mLandscape.mTerrainRaise, 0f);
	}
}
