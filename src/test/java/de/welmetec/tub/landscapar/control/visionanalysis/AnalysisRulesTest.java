/*
 * Checks the rules the scan rests on, using tiny bitmaps drawn from character rows and hand-made
 * label maps. It covers the labelizers, the row and tree terrain scanners, StraightLine cut
 * factors, ThresholdDetector, and the RGB and YUV picture classes. The label arrays carry a
 * one-cell border, so picture cell (x, y) is result[y + 1][x + 1].
 */
package de.welmetec.tub.landscapar.control.visionanalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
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
import de.welmetec.tub.landscapar.model.Debug;
import de.welmetec.tub.landscapar.model.TerrainKernel;
import yang.graphics.defaults.Default3DGraphics;
import yang.graphics.defaults.kernels.CosineKernel;
import yang.graphics.translator.GraphicsTranslator;

/** The rules the scan rests on, from small label maps and patches. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisRulesTest {

	/**
	 * Resets every static switch the tests change, so each test starts from the same settings
	 * whatever ran before it.
	 */
	@After
	public void restoreLabelizers() {
		Labelizer.USEHOMOGRAPHY = true;
		Labelizer.FULLTHRESHOLDMAP = false;
		Labelizer.METHOD = LabelizerI.METHOD = 6;
		LabelizerI.RAHULSTHRESHOLD = false;
		LabelizerOtsu.USEHOMOGRAPHY = LabelizerRahul.USEHOMOGRAPHY = true;
		LabelizerOtsu.ADAPTION = 0;
		Debug.DEBUG_MODE = false;
	}

	private static Labelizer labelizer(Bitmap picture, int width, int height) {
		GraphicsTranslator translator = new GraphicsTranslator(RuntimeEnvironment.getApplication().getAssets());
		// The tracker runs on an EdgeMarcher and its own graphics, with null as its third
		// argument.
		PerspectiveTracker tracker = new PerspectiveTracker(new EdgeMarcher(), new Default3DGraphics(translator), null);
		return new Labelizer(tracker, picture, translator, true, width, height, 1);
	}

	private static Labelizer labels(int[][] result) {
		// The 8 x 8 bitmap only serves to build the labelizer. The result map is then replaced by
		// the given one, with a sixteen-entry label table.
		Labelizer labelizer = labelizer(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 8, 8);
		labelizer.mResult = result;
		labelizer.mSameLabels = new int[16];
		return labelizer;
	}

	/** W white, r reddish, any other character dark; the rest of the picture is white. */
	private static Bitmap picture(int width, int height, String... rows) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		// Rows shorter than the bitmap leave white margins. For example, picture(14, 10, BRANCHES)
		// draws the 7 x 5 pattern in the top-left corner.
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++) {
				char c = rows[y].charAt(x);
				bitmap.setPixel(x, y, c == 'W' ? Color.WHITE : c == 'r' ? Color.rgb(255, 120, 120) : Color.rgb(30, 30, 30));
			}
		return bitmap;
	}

	/** White and dark branches that meet only after their labels were joined with others. */
	private static final String[] BRANCHES = { "W....W.", "WW.W.W.", "WWWWWW.", "W.W....", "...WW.W" };

	/** White cells have positive labels, and 8-neighbours of one kind share theirs. */
	private static void assertRegions(int[][] result, String[] rows) {
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++) {
				assertEquals(rows[y].charAt(x) == 'W', result[y + 1][x + 1] > 0);
				// Only right, down-left, down and down-right are checked, which visits each
				// 8-neighbour pair once. Non-white cells must have non-positive labels.
				for (int[] d : new int[][] { { 0, 1 }, { 1, -1 }, { 1, 0 }, { 1, 1 } }) {
					int ny = y + d[0], nx = x + d[1];
					if (ny < rows.length && nx >= 0 && nx < rows[y].length() && rows[ny].charAt(nx) == rows[y].charAt(x))
						assertEquals(result[y + 1][x + 1], result[ny + 1][nx + 1]);
				}
			}
	}

	@Test
	public void labelizerJoinsTheBranchesOfARegionAndStartsAnewOnALoadedPhoto() throws Exception {
		Labelizer.USEHOMOGRAPHY = false;
		Labelizer.FULLTHRESHOLDMAP = true;
		Labelizer labelizer = labelizer(picture(14, 10, BRANCHES), 7, 5);
		assertTrue(labelizer.evaluate());
		assertRegions(labelizer.mResult, BRANCHES);
		// The top-left white cell gets label 1, and after reRun on the loaded photo it gets 1
		// again, so numbering restarts.
		assertEquals(1, labelizer.mResult[1][1]);

		File file = File.createTempFile("branches", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture(7, 5, BRANCHES).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(labelizer.loadPhoto(file.getPath()));
		labelizer.initialize();
		labelizer.reRun();
		assertRegions(labelizer.mResult, BRANCHES);
		assertEquals(1, labelizer.mResult[1][1]);
	}

	@Test
	public void labelizerIWithoutTrackerLabelsTheWholePictureAgainAndAgain() {
		GraphicsTranslator translator = new GraphicsTranslator(RuntimeEnvironment.getApplication().getAssets());
		LabelizerI labelizer = new LabelizerI(null, picture(7, 5, BRANCHES), translator, false, 1);
		labelizer.evaluate();
		assertRegions(labelizer.mResult, BRANCHES);
		labelizer.initialize();
		labelizer.evaluate();
		assertRegions(labelizer.mResult, BRANCHES);
		assertEquals(1, labelizer.mResult[1][1]);

		// a texture of 4 x 2 samples the columns 0, 2, 5 and 7 of the 10 x 4 picture
		labelizer = new LabelizerI(null, picture(10, 4, "WWWWW.....", "WWWWW....."), translator, false, 4, 2, 1);
		labelizer.evaluate();
		// result[1][2] is sample x 1, which is picture column 2 and white. result[1][3] is sample
		// x 2, which is column 5 and dark.
		assertTrue(labelizer.mResult[1][2] > 0);
		assertTrue(labelizer.mResult[1][3] < 0);

		LabelizerI.RAHULSTHRESHOLD = true;
		// With Rahul's threshold on, the test only checks that evaluation runs without throwing.
		new LabelizerI(null, picture(7, 5, BRANCHES), translator, false, 1).evaluate();
	}

	@Test
	public void otsuAndRahulWithoutTrackerJoinTheBranchesOfARegion() {
		GraphicsTranslator translator = new GraphicsTranslator(RuntimeEnvironment.getApplication().getAssets());
		for (boolean homography : new boolean[] { true, false }) {
			LabelizerOtsu.USEHOMOGRAPHY = LabelizerRahul.USEHOMOGRAPHY = homography;
			LabelizerOtsu otsu = new LabelizerOtsu(null, picture(7, 5, BRANCHES), translator, false);
			otsu.evaluate();
			assertRegions(otsu.mResult, BRANCHES);
			LabelizerRahul rahul = new LabelizerRahul(null, picture(7, 5, BRANCHES), translator, true);
			rahul.seqLabeling();
			assertRegions(rahul.mResult, BRANCHES);
		}
		// the adaptive threshold starts each row at the block's threshold, so a dark row start stays dark
		LabelizerOtsu.ADAPTION = 1;
		// On this picture the dark cell (0, 0) stays negative and the white cell (3, 0) is
		// positive.
		LabelizerOtsu otsu = new LabelizerOtsu(null, picture(6, 4, "..WWWW", "..WWWW", "WWWWWW", "WWWWWW"), translator, false);
		otsu.evaluate();
		assertTrue(otsu.mResult[1][1] < 0);
		assertTrue(otsu.mResult[1][4] > 0);
	}

	@Test
	public void labelizersTellPaperFromDarkLinesAndColour() {
		// white paper, dark lines and a reddish patch at the end of the picture
		String[] rows = { "WWWWWW", "W..WWW", "W..Wrr", "WWWWrr" };
		Labelizer.USEHOMOGRAPHY = false;
		Labelizer.FULLTHRESHOLDMAP = true;
		// result[2][2] is a dark line cell, and result[4][6] is cell (5, 3) of the reddish patch.
		// Method 2 is not checked on colour.
		for (int method : new int[] { 2, 4, 5 }) {
			Labelizer.METHOD = method;
			Labelizer labelizer = labelizer(picture(6, 4, rows), 6, 4);
			labelizer.evaluate();
			int[][] result = labelizer.mResult;
			assertTrue("paper, method " + method, result[1][1] > 0);
			// grey lines are paper to the angle of method 5
			assertEquals("line, method " + method, method == 5, result[2][2] > 0);
			if (method != 2)
				assertTrue("colour, method " + method, result[4][6] < 0);
		}
		LabelizerI.METHOD = 4;
		// LabelizerI with method 4 rejects both the dark line and the colour. It borrows graphics
		// from a throwaway labelizer.
		LabelizerI labelizerI = new LabelizerI(null, picture(6, 4, rows), labelizer(picture(6, 4), 6, 4).mGraphics, false, 1);
		labelizerI.evaluate();
		assertTrue(labelizerI.mResult[1][1] > 0);
		assertTrue(labelizerI.mResult[2][2] < 0);
		assertTrue(labelizerI.mResult[4][6] < 0);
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
		// A line cell takes the level of the region before it in the row. In 5, -1, 7, -1, 5 the
		// first -1 follows 5 and gets 0, and the second follows the enclosed 7 and gets 1.
		scanner.evaluate(labels(new int[][] { { 5, -1, 7, -1, 5 } }));
		assertArrayEquals(new int[] { 0, 0, 1, 1, 0 }, scanner.mLabelHeights[0]);
	}

	@Test
	public void treeScannerGivesEachRegionItsDepth() {
		ExtendedTerrainScanner scanner = new ExtendedTerrainScanner();
		scanner.evaluate(labels(NESTED));
		// The middle row of NESTED is 1, -1, 2, -4, 3, -4, 2, -1, 1, so region 3 gets depth 2.
		// Each line cell repeats the depth of the region before it.
		assertArrayEquals(new int[] { 0, 0, 1, 1, 2, 2, 1, 1, 0 }, scanner.mLabelHeights[4]);
		assertEquals(0, scanner.mTree.mRoot.mHeight);
	}

	@Test
	public void terrainHeightsFollowTheLevelsFlippedAndSmoothingKeepsFlatGroundFlat() {
		ExtendedTerrainScanner scanner = new ExtendedTerrainScanner();
		scanner.evaluate(labels(NESTED));
		scanner.createTerrainHeights(1, 2, -0.025f);
		// The 9-cell map gains 2 cells on each side. Map row r lands on terrain row 2 + 8 - r, and
		// column c on 2 + c. So region 2 at (2, 2) is read at [8][4], and region 3 at (4, 4) at
		// [6][6].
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
		// A uniform 0.3 field must keep 0.3 at its centre through both smoothing kernels.
		assertEquals(0.3f, scanner.mTerrainHeights[10][10], 1e-5f);
	}

	@Test
	public void cutFactorOfCrossingAndParallelLines() {
		StraightLine line = new StraightLine(), source = new StraightLine();
		line.mDirX = 2;
		source.mLocX = 1;
		source.mLocY = -1;
		source.mDirY = 2;
		// The line runs from the origin along (2, 0), and the source runs from (1, -1) along (0,
		// 2). They cross at (1, 0), half of the line's direction.
		assertEquals(0.5f, line.getCutFactor(source), 1e-6f);
		source.mDirX = 4;
		source.mDirY = 0.000001f;
		line.mDirY = 0.0000005f;
		// The directions (2, 5e-7) and (4, 1e-6) are parallel, so no cut exists.
		assertEquals(Float.MAX_VALUE, line.getCutFactor(source), 0f);
	}

	@Test
	public void thresholdDetectorWeightsGreyLevelsByTheirGradient() {
		byte[] image = new byte[20 * 20];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i % 20 < 10 ? 50 : 200);
		int threshold = new ThresholdDetector(image, 20, 20, 10, 10, 6).DetectThreshold();
		assertTrue(threshold > 50 && threshold < 200);
		// The left half is 50 and the right half 200, and the detector centred on the edge returns
		// their midpoint, 125. An all-zero image gives 0.
		assertEquals(125, threshold);
		assertEquals(0, new ThresholdDetector(new byte[400], 20, 20, 3, 3, 6).DetectThreshold());
		// an odd kernel at the bottom right corner stays inside the image
		assertEquals(0, new ThresholdDetector(image, 20, 20, 19, 19, 3).DetectThreshold());
	}

	@Test
	public void picturesCheckEachChromaAgainstItsOwnOffsetAndCountRowsUpward() {
		Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		// pure blue has U 112 and V -18 about the centre
		assertTrue(new RGBPicture(blue, false).checkSaturation(0f, 0f, 112 / 128f, -18 / 128f, 0.05f));
		YUVPicture picture = new YUVPicture(640, 480);
		// Rows count upward: row 0 maps to 1 and row 480 to -1.
		assertEquals(1f, picture.getNormY(0), 0f);
		assertEquals(-1f, picture.getNormY(480), 0f);
	}
}
