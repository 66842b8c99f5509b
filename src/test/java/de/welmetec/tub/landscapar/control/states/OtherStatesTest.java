/*
 * Runs several program states, each in place of the app's usual start state, and checks one
 * visible effect of each. Every test goes through run: it builds a Device showing a generated
 * photo with the given number of curves, draws 40 frames and checks that the state is still
 * current. Each test then taps, draws more frames and reads public fields.
 */
package de.welmetec.tub.landscapar.control.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.welmetec.reality.augmented.landscapar.Photos;
import de.welmetec.reality.augmented.landscapar.device.Device;
import de.welmetec.tub.landscapar.control.ProgramState;
import de.welmetec.tub.landscapar.control.states.windygame.Balloon;
import de.welmetec.tub.landscapar.control.states.windygame.WindyGame;
import yang.graphics.translator.Texture;

/** Each state run as the start state, as MainController.mStartState chooses it. */
@RunWith(RobolectricTestRunner.class)
public class OtherStatesTest {

	/**
	 * Device starts the given state on its fourth frame, so the assertion fails if the controller
	 * left it during the 40 frames.
	 */
	private static Device run(ProgramState state, int curves) throws Exception {
		Device device = new Device(Photos.photo(0.3f, 4.5f, curves), state);
		device.frames(40);
		assertEquals(state, device.controller().mCurrentState);
		return device;
	}

	@Test
	public void marchingStateTracksThePaperAndRestartsAtATouch() throws Exception {
		MarchingState state = new MarchingState();
		Device device = run(state, 0);
		assertTrue(state.mTracker.isFrameOK());
		// On the 800 x 480 Device, (0.4, 0.2) lands on pixel (496, 192). Tracking stops, and the
		// tap's x becomes the new centre in the same screen units.
		device.tap(0.4f, 0.2f);
		assertFalse(state.mTracker.mTracking);
		assertEquals(0.4f, state.mTracker.mCurCenterX, 1e-6f);
	}

	@Test
	public void homographyCubeTestShowsTheCameraPose() throws Exception {
		Device device = run(new HomographyCubeTest(), 0);
		assertTrue(device.mTexts.get(0).startsWith("x="));
		assertTrue(device.mTexts.get(1).startsWith("lX="));
	}

	@Test
	public void demoStateBuildsAndDrawsItsBalloonOnTheScan() throws Exception {
		DemoState state = new DemoState();
		Device device = run(state, 2);
		// This is the same tap near the right edge that ScanTest.tapScan uses for Scan. The 45
		// frames that follow let the state reach viewing.
		device.tap(device.mActivity.mGLView.mSceneRenderer.mGraphicsTranslator.mRatioX - 0.1f, 0.5f);
		device.frames(45);
		assertEquals(LandscapeCreatorState.STATE_VIEWING, state.getFlowState());
		assertTrue(state.mSphereBatch.mDrawCount > 0);
	}

	@Test
	public void windyGameBalloonMovesWithTheMicrophoneLevel() throws Exception {
		WindyGame state = new WindyGame();
		Device device = run(state, 2);
		device.tap(device.mActivity.mGLView.mSceneRenderer.mGraphicsTranslator.mRatioX - 0.1f, 0.5f);
		device.frames(45);
		Balloon balloon = state.mBalloons[0];
		// The balloon should stay put for 5 frames at the default microphone level. A level of
		// 0.01 must then move it by more than 0.001 in x and z together.
		float x = balloon.mPosX, z = balloon.mPosZ;
		device.frames(5);
		assertEquals(x, balloon.mPosX, 1e-6f);
		assertEquals(z, balloon.mPosZ, 1e-6f);
		device.controller().mMicrophoneLevel = 0.01f;
		device.frames(5);
		assertTrue(Math.abs(balloon.mPosX - x) + Math.abs(balloon.mPosZ - z) > 0.001f);
	}

	@Test
	public void takePictureStateLabelsThePhotoTakenOnTouch() throws Exception {
		TakePictureState state = new TakePictureState();
		Device device = run(state, 2);
		// The screen centre is pixel (400, 240). The tap draws one frame, and one more follows
		// before the texture is read.
		device.tap(0, 0);
		device.frames(1);
		assertNotNull(state.myTexture);
		assertTrue(state.myTexture.mWidth > 0);
	}

	@Test
	public void drawTestStatePinsTheCameraAndTurns() throws Exception {
		DrawTestState state = new DrawTestState();
		Device device = run(state, 0);
		assertEquals(0.36f, state.time, 0.005f);
		assertEquals(1f, state.mGraphics3D.mCamera.mEyeX, 1e-6f);
		assertEquals(0.5f, state.mGraphics3D.mCamera.mEyeY, 1e-6f);
		assertEquals(0f, state.mGraphics3D.mCamera.mLookAtX, 1e-6f);
	}

	@Test
	public void createTextureExampleColorsEachMapCell() throws Exception {
		Device device = run(new CreateTextureExample(), 0);
		// The texture is 4 pixels wide, so cell (x, y) is pixel y * 4 + x.
		Texture texture = device.controller().mGraphics.mBoundTextures[0];
		assertEquals(4, texture.mWidth);
		assertEquals(0xff808080, texture.mPixels[1 * 4 + 1]);
		assertEquals(0xffffffff, texture.mPixels[0 * 4 + 2]);
		// the value 3 wraps around the palette of three colors to black
		assertEquals(0xff000000, texture.mPixels[1 * 4 + 2]);
	}
}
