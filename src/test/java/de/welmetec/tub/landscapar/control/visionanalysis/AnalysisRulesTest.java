package de.welmetec.tub.landscapar.control.visionanalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.welmetec.tub.abstractcamera.picture.RGBPicture;
import de.welmetec.tub.abstractcamera.picture.YUVPicture;
import de.welmetec.tub.landscapar.control.visionanalysis.landscape.ExtendedTerrainScanner;
import de.welmetec.tub.landscapar.control.visionanalysis.landscape.TerrainScanner;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.EdgeMarcher;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveTracker;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.StraightLine;
import de.welmetec.tub.landscapar.model.TerrainKernel;
import yang.graphics.defaults.Default3DGraphics;
import yang.graphics.defaults.kernels.CosineKernel;
import yang.graphics.translator.GraphicsTranslator;

/** The rules the scan rests on, from small label maps and patches. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisRulesTest {

	private static Labelizer labels(int[][] result) {
		GraphicsTranslator translator = new GraphicsTranslator(RuntimeEnvironment.getApplication().getAssets());
		PerspectiveTracker tracker = new PerspectiveTracker(new EdgeMarcher(), new Default3DGraphics(translator), null);
		Labelizer labelizer = new Labelizer(tracker, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), translator, false, 8, 8, 1);
		labelizer.mResult = result;
		labelizer.mSameLabels = new int[16];
		return labelizer;
	}

	/** A frame region 1 around a ring region 2 around an inner region 3, lines between them. */
	private static final int[][] NESTED = {
			{ 1, 1, 1, 1, 1, 1, 1, 1, 1 },
			{ 1, -1, -1, -1, -1, -1, -1, -1, 1 },
			{ 1, -1, 2, 2, 2, 2, 2, -1, 1 },
			{ 1, -1, 2, -4, -4, -4, 2, -1, 1 },
			{ 1, -1, 2, -4, 3, -4, 2, -1, 1 },
			{ 1, -1, 2, -4, -4, -4, 2, -1, 1 },
			{ 1, -1, 2, 2, 2, 2, 2, -1, 1 },
			{ 1, -1, -1, -1, -1, -1, -1, -1, 1 },
			{ 1, 1, 1, 1, 1, 1, 1, 1, 1 } };

	@Test
	public void rowScannerCountsNestingPerRow() {
		TerrainScanner scanner = new TerrainScanner();
		scanner.evaluate(labels(new int[][] { { 5, -1, 7, -1, 5 } }));
		assertArrayEquals(new int[] { 0, 0, 1, 1, 0 }, scanner.mLabelHeights[0]);
	}

	@Test
	public void treeScannerGivesEachRegionItsDepth() {
		ExtendedTerrainScanner scanner = new ExtendedTerrainScanner();
		scanner.evaluate(labels(NESTED));
		assertArrayEquals(new int[] { 0, 0, 1, 1, 2, 2, 1, 1, 0 }, scanner.mLabelHeights[4]);
		assertEquals(0, scanner.mTree.mRoot.mHeight);
	}

	@Test
	public void terrainHeightsFollowTheLevelsFlippedAndSmoothingKeepsFlatGroundFlat() {
		ExtendedTerrainScanner scanner = new ExtendedTerrainScanner();
		scanner.evaluate(labels(NESTED));
		scanner.createTerrainHeights(1, 2, -0.025f);
		assertEquals(13, scanner.mTerrainWidth);
		// level 1 keeps the default height; level 2 reads table entry 1; rows are flipped
		assertEquals(-0.025f, scanner.mTerrainHeights[2 + 8 - 2][2 + 2], 0f);
		float peak = -0.025f + TerrainScanner.HEIGHT_FACTOR * scanner.mHeightValues.mValues[1];
		assertEquals(peak, scanner.mTerrainHeights[2 + 8 - 4][2 + 4], 1e-6f);

		scanner.mTerrainHeights = new float[20][20];
		for (float[] row : scanner.mTerrainHeights)
			java.util.Arrays.fill(row, 0.3f);
		scanner.mTerrainWidth = scanner.mTerrainHeight = 20;
		scanner.smoothTerrain(new TerrainKernel(5.4f).init(5), new CosineKernel().init(3));
		assertEquals(0.3f, scanner.mTerrainHeights[10][10], 1e-5f);
	}

	@Test
	public void cutFactorOfCrossingAndParallelLines() {
		StraightLine line = new StraightLine(), source = new StraightLine();
		line.mDirX = 2;
		source.mLocX = 1;
		source.mLocY = -1;
		source.mDirY = 2;
		assertEquals(0.5f, line.getCutFactor(source), 1e-6f);
		source.mDirX = 4;
		source.mDirY = 0.000001f;
		line.mDirY = 0.0000005f;
		assertEquals(Float.MAX_VALUE, line.getCutFactor(source), 0f);
	}

	@Test
	public void thresholdDetectorWeightsGreyLevelsByTheirGradient() {
		byte[] image = new byte[20 * 20];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i % 20 < 10 ? 50 : 200);
		int threshold = new ThresholdDetector(image, 20, 20, 10, 10, 6).DetectThreshold();
		assertTrue(threshold > 50 && threshold < 200);
		assertEquals(125, threshold);
		assertEquals(0, new ThresholdDetector(new byte[400], 20, 20, 3, 3, 6).DetectThreshold());
	}

	@Test
	public void picturesCheckEachChromaAgainstItsOwnOffsetAndCountRowsUpward() {
		Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		// pure blue has U 112 and V -18 about the centre
		assertTrue(new RGBPicture(blue, false).checkSaturation(0f, 0f, 112 / 128f, -18 / 128f, 0.05f));
		YUVPicture picture = new YUVPicture(640, 480);
		assertEquals(1f, picture.getNormY(0), 0f);
		assertEquals(-1f, picture.getNormY(480), 0f);
	}
}
