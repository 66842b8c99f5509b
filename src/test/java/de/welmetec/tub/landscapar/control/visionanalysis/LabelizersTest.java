/*
 * Checks that LabelizerI, LabelizerOtsu and LabelizerRahul each split a photo of two nested curves
 * into three distinct regions. trackedPhoto first runs a Device for 40 frames and keeps the
 * creator state in mState, so each labelizer gets that state's tracker and graphics. Each test
 * must call trackedPhoto before reading mState.
 */
package de.welmetec.tub.landscapar.control.visionanalysis;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.welmetec.reality.augmented.landscapar.Photos;
import de.welmetec.reality.augmented.landscapar.device.Device;
import de.welmetec.tub.landscapar.control.states.LandscapeCreatorState;

/** The other labelizers on a photo of a paper with two nested curves, tracked by the creator state. */
@RunWith(RobolectricTestRunner.class)
public class LabelizersTest {

	private LandscapeCreatorState mState;

	/** Tracks the paper, then gives the photo with grain, as a camera takes it. */
	private Bitmap trackedPhoto() throws Exception {
		File file = Photos.photo(0.3f, 4.5f, 2);
		Device device = new Device(file);
		device.frames(40);
		mState = (LandscapeCreatorState) device.controller().mCurrentState;
		// The decoded photo is copied into a mutable bitmap so its pixels can be rewritten.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath()).copy(Bitmap.Config.ARGB_8888, true);
		int[] pixels = new int[640 * 480];
		bitmap.getPixels(pixels, 0, 640, 0, 0, 640, 480);
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			// The blue channel serves as grey. nextInt(17) - 8 adds grain from -8 to 8, clamped to
			// 0..255, and the fixed seed makes the grain repeat on every run.
			int v = Math.max(0, Math.min(255, (pixels[i] & 255) + random.nextInt(17) - 8));
			pixels[i] = 0xff000000 | v << 16 | v << 8 | v;
		}
		bitmap.setPixels(pixels, 0, 640, 0, 0, 640, 480);
		return bitmap;
	}

	private static int majority(int[] row, int from, int to) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		int best = 0;
		for (int x = from; x < to; x++)
			if (row[x] > 0 && counts.merge(row[x], 1, Integer::sum) > counts.getOrDefault(best, 0))
				best = row[x];
		return best;
	}

	/** The paper around the curves, the ring between them and the inside are three regions. */
	private static void assertNested(int[][] result) {
		int[] row = result[result.length / 2];
		// Three column ranges of the middle row: the paper, the ring and the inside. Each must
		// have a positive majority label that differs from the others.
		int paper = majority(row, 8, 32), ring = majority(row, 60, 140), inside = majority(row, 250, 390);
		assertTrue(paper > 0 && ring > 0 && inside > 0);
		assertNotEquals(paper, ring);
		assertNotEquals(ring, inside);
		assertNotEquals(paper, inside);
	}

	@Test
	public void labelizerI() throws Exception {
		Bitmap photo = trackedPhoto();
		LabelizerI labelizer = new LabelizerI(mState.mTracker, photo, mState.mGraphics, false, 1.6666f);
		labelizer.evaluate();
		assertNested(labelizer.mResult);
	}

	@Test
	public void labelizerOtsu() throws Exception {
		Bitmap photo = trackedPhoto();
		LabelizerOtsu labelizer = new LabelizerOtsu(mState.mTracker, photo, mState.mGraphics, false);
		labelizer.evaluate();
		assertNested(labelizer.mResult);
	}

	@Test
	public void labelizerRahul() throws Exception {
		Bitmap photo = trackedPhoto();
		LabelizerRahul labelizer = new LabelizerRahul(mState.mTracker, photo, mState.mGraphics, true);
		// Rahul's labelizer is run through seqLabeling, as in AnalysisRulesTest.
		labelizer.seqLabeling();
		assertNested(labelizer.mResult);
	}
}
