/*
 * Splits a photographed sheet into connected bright and dark regions. evaluate runs the chain:
 * calcHomography builds a paper-to-photo mapping from tracker or edge-marcher corners, warpImage
 * resamples the photo into a target-sized grid of intensities, generateThresMap derives a coarse
 * grid of local thresholds, labelize scans the grid in raster order giving positive labels to
 * pixels above their local threshold and negative labels to the rest, and cleanUp resolves the
 * recorded label equivalences. The steps hand data on through shared fields (the homography
 * coefficients, warpedImage, thresholdMap, stepx and stepy, mResult and the two equivalence
 * tables), so they must run in that order. The result is read from mResult, through
 * createLabelImage or as a saved debug PNG.
 */
package de.welmetec.tub.landscapar.control.visionanalysis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import de.welmetec.tub.abstractcamera.picture.RGBPicture;
import de.welmetec.tub.landscapar.control.Corner;
import de.welmetec.tub.landscapar.control.HomographyCaller;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.EdgeMarcher;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.PerspectiveTracker;
import de.welmetec.tub.landscapar.model.Debug;
import de.welmetec.tub.landscapar.model.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.textures.enums.TextureWrap;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.translator.Texture;
import yang.graphics.util.TextureCreator;

public class Labelizer {
	public static int				VERSION							= 2;
	public static boolean			SAVE_BITMAP						= false;
	public static boolean			DEBUG							= false;
	public static boolean			DEBUG_POINTS					= false;
	/**
	 * When true, window positions outside the grid are clamped to the nearest edge pixel and still
	 * counted; when false they are skipped by the averaging threshold and stored as 0 in the
	 * gradient patch.
	 */
	private static boolean			pixeloutofboundrepetition		= true;
	public static boolean			FULLTHRESHOLDMAP				= false;
	public static boolean			USEHOMOGRAPHY					= true;
	/**
	 * Largest per-channel difference, on the 0..255 scale, for METHOD 4 to treat a pixel as grey:
	 * (200,190,180) has pairwise differences 10, 20 and 10, all below 30, while (200,150,180)
	 * fails on the 50 between red and green.
	 */
	public static int				RGBDIFFERENCE					= 30;

	public static boolean			RAHULSTHRESHOLD					= false;

	public static int				ADAPTION						= 0;														// 0=normal
																															// 1=applying adaptionfactor to intensity
	public static float				ADAPTIONFACTOR					= 0.85f;

	public static int				METHOD							= 6;													// "0": use arithmetic mean
																															// "1": use quadratic mean
																															// "2": use sum of squares
																															// "3": use max(RGB)
																															// 4:RGBDIFFERENCE
																															// "5": use angle to white
																															// "6": use luminance
	public float[][]				warpedImage;
	/**
	 * Filled only for METHOD 4: the raw ARGB samples that labelize checks for greyness.
	 */
	private int[][]					warpedColors;
	private Bitmap					bitmap;
	public float					blackTreshold;
	private float					adaptThres;
	public float					colorangle;
	/**
	 * Compared in degrees with colorangle for METHOD 5.
	 */
	public static float				ANGLETHRESHOLD					= 10;
	private int[]					convImgX;
	private int[]					convImgY;
	private int						currentPixel;
	private int[]					d_image;
	private int[]					d_finalImage;
	public GraphicsTranslator		mGraphics;
	private int[]					gradientX;
	private int[]					gradientY;
	private float					intensity;
	private int						lowest;
	/**
	 * Row-major entries of the homography, copied to floats by calcHomography and read for every
	 * pixel by warpImage.
	 */
	private float					m00;
	private float					m01;
	private float					m02;
	private float					m10;
	private float					m11;
	private float					m12;
	private float					m20;
	private float					m21;
	private float					m22;
	private float					paperX;
	private float					paperXFac;
	private float					paperY;
	private float					paperYFac;
	private int						pictureX;
	private int						pictureY;
	private int						startIdx;
	private double					sumIwt;
	private double					sumWt;
	private double[][]				homoMatrix						= null;
	/**
	 * Chooses between projective sampling and a direct row copy in warpImage.
	 */
	private boolean					homographyOk					= false;
	private int						d_size							= 20;
	private float					progress						= 0f;
	private int						index							= 0;
	private long					time;

	/**
	 * Smoothing weights applied across the derivative direction by both convolutions.
	 */
	private final int[]				krnl							= { 1, 2, 1 };
	private int						threshold;

	private float					xFac;
	private float					yFac;
	private float					transformedW;
	private float					transformedX;
	private float					transformedY;
	private float					averageintensity				= 0;
	private double					wt;
	private int[]					histogram;
	private float					mScaleBiasFactor;
	private int						mTargetWidth;
	private int						mTargetHeight;
	private int						mBitmapHeight;
	private int						mBitmapWidth;
	public EdgeMarcher				mMarcher;
	/**
	 * Label grid padded by one row above and one column on each side: pixel (x, y) lives at [y +
	 * 1][x + 1], so the top-left, top, top-right and left neighbours read by labelize always
	 * exist, and the padding keeps 0, which is neither a white (positive) nor a black (negative)
	 * label.
	 */
	public int[][]					mResult;
	public RGBPicture				mHiResPicture;
	/**
	 * THRESMAPPOINTSY by THRESMAPPOINTSX local thresholds, each covering one stepx by stepy cell
	 * of the target grid.
	 */
	public float[][]				thresholdMap;
	public float					mBitmapRatio;
	public float					mPaperRatio;
	public HomographyCaller			mInversedHomography;
	public float					mPaperCenterX;
	public float					mPaperCenterY;
	private PerspectiveTracker		mTracker;
	private float					mRatio;
	/**
	 * Points at the current warpedImage row inside generateThresMap and labelize.
	 */
	private float[]					writeback;
	/**
	 * Indexed by label modulo its 25 entries; entry 0 is black, so padding and label 0 draw black.
	 */
	private final FloatColor[]		mPalette						= {																			// mPalette
																										// for
																										// VISUALIZATION

			new FloatColor(0, 0, 0), new FloatColor(0, 0, 0.3f), new FloatColor(0, 0.3f, 0),
			new FloatColor(0.3f, 0, 0), new FloatColor(0, 0, 0.4f), new FloatColor(0, 0.4f, 0),
			new FloatColor(0.4f, 0, 0), new FloatColor(0, 0, 0.5f), new FloatColor(0, 0.5f, 0),
			new FloatColor(0.5f, 0, 0), new FloatColor(0, 0, 0.6f), new FloatColor(0, 0.6f, 0),
			new FloatColor(0.6f, 0, 0), new FloatColor(0, 0, 0.7f), new FloatColor(0, 0.7f, 0),
			new FloatColor(0.7f, 0, 0), new FloatColor(0, 0, 0.8f), new FloatColor(0, 0.8f, 0),
			new FloatColor(0.8f, 0, 0), new FloatColor(0, 0, 0.9f), new FloatColor(0, 0.9f, 0),
			new FloatColor(0.9f, 0, 0), new FloatColor(0, 0, 1f), new FloatColor(0, 1f, 0),
			new FloatColor(1f, 0, 0)
	};

	// STORAGE FOR ALL LABELS CORRELATING TO SAME OBJECT
	public int[]					mSameLabels;
	/**
	 * Union-find parents: mSameLabels is indexed by white label, mSameBlackLabels by the negated
	 * black label, and entry 0 of each holds 0.
	 */
	private int[]					mSameBlackLabels;
	private int						SPECIALFACTOR					= 1;
	/**
	 * A 16 by 16 threshold map by default; FULLTHRESHOLDMAP replaces both counts with the target
	 * size in the constructor.
	 */
	private int						THRESMAPPOINTSX					= 16;
	private int						THRESMAPPOINTSY					= 16;
	/**
	 * Factor applied to a window's mean: a window averaging 0.7 gives a threshold of 0.602.
	 */
	private float					THRESHOLD						= 0.86f;
	/**
	 * When true, evaluate sets averageintensity to half the photo's mean luminance, which then
	 * acts as a floor below which pixels are marked -1.
	 */
	private boolean					OVERALLAVERAGE					= false;
	private boolean					pixelisoutofbounds				= false;
	/**
	 * Next white label, counting up from 1; mBlackLabel is the next black label, counting down
	 * from -1.
	 */
	private int						mLabel							= 1;
	private int						mBlackLabel						= -1;
	public int						thresred						= 0;
	public int						thresgreen						= 0;
	public int						thresblue						= 0;
	public static float				THRESHOLDRADIUS					= 1;													// <= 1: factor of the
																															// threshold map step size,
																															// else radius in pixels
	// DEBUG!
	public Point[]					mDebugPoints					= null;
	public int						mPointCount						= 0;
	int[]							tempValues						= new int[4];
	long							getSetLabelTimeGlobal			= 0;

	/**
	 * Cell size set by generateThresMap and read by labelize to find a pixel's threshold cell, so
	 * labelize must run after it.
	 */
	float							stepx, stepy;
	int								startx, starty;

	/**
	 * Records sizes and aspect ratios, wraps the bitmap as an RGBPicture for the edge marcher,
	 * prepares an inverse HomographyCaller for the target's aspect ratio, and allocates the label
	 * tables and the padded result grid. Each label table holds W*H/2+1 entries: for a 640 by 480
	 * target that is 153601.
	 */
	public Labelizer(PerspectiveTracker pTracker, Bitmap pBitmap, GraphicsTranslator translator, boolean pDebug,
			int pTargetWidth, int pTargetHeight, float pScaleBiasFactor) {
		// set targetSize and actionMode
		mScaleBiasFactor = pScaleBiasFactor;
		mTargetWidth = pTargetWidth;
		mTargetHeight = pTargetHeight;

		// get bitmap'W and H
		mBitmapHeight = pBitmap.getHeight();
		mBitmapWidth = pBitmap.getWidth();

		// calculate ratios for future geometrie
		mPaperRatio = (float) mTargetWidth / (float) mTargetHeight;
		mBitmapRatio = (float) mBitmapWidth / (float) mBitmapHeight;

		printDebug("previewRatio is: " + mScaleBiasFactor);

		// =========================================================
		// highres bitmap is a member of labelizer
		bitmap = pBitmap;

		// memorize perspective tracker
		mTracker = pTracker;

		// cast bitmap to highres picture
		mHiResPicture = new RGBPicture(pBitmap, true);

		// get debug mode from settings
		Debug.DEBUG_MODE = pDebug;

		// inverse homography members
		mInversedHomography = new HomographyCaller(mHiResPicture.mRatio);
		mInversedHomography.mInversed = true;
		mInversedHomography.mWorldScale = 80;
		mInversedHomography.setPaperSize(mPaperRatio);

		// edge marcher
		mMarcher = new EdgeMarcher(mHiResPicture.mRatio);

		// get last frames center from tracker
		mPaperCenterX = pTracker.mCurCenterX;
		mPaperCenterY = pTracker.mCurCenterY;

		// save graphics for texture utility
		mGraphics = translator;

		// save the translators real ratio
		mRatio = mGraphics.mRatioX;
		// reset labelcount
		mSameLabels = new int[ (mTargetWidth * mTargetHeight) / 2 + 1];
		// Entry 0 maps to itself, so cleanUp sends padding cells and unused entries to 0.
		mSameLabels[0] = 0;
		mSameBlackLabels = new int[ (mTargetWidth * mTargetHeight) / 2 + 1];
		mSameBlackLabels[0] = 0;

		// One threshold per target pixel, with generateThresMap then using a fixed window radius
		// of 10.
		if (FULLTHRESHOLDMAP) {
			THRESMAPPOINTSX = mTargetWidth;
			THRESMAPPOINTSY = mTargetHeight;
		}

		thresholdMap = new float[THRESMAPPOINTSY][THRESMAPPOINTSX];
		// init result
		mResult = new int[mTargetHeight + 1][mTargetWidth + 2];

		// set progress to zero
		progress = 0;

		// if version 2: writeback to array pixel
		if (VERSION == 2) {
			// Only a placeholder: generateThresMap and labelize reassign it to rows of
			// warpedImage.
			writeback = new float[mTargetWidth];

		}
	}

	/**
	 * Uses the bitmap's own size as target size.
	 */
	public Labelizer(PerspectiveTracker pTracker, Bitmap pBitmap, GraphicsTranslator translator, boolean pDebug, float pScaleBiasFactor) {
		// With target and bitmap the same size, the warp without a homography copies the bitmap
		// one pixel to one cell.
		this(pTracker, pBitmap, translator, pDebug, pBitmap.getWidth(), pBitmap.getHeight(), pScaleBiasFactor);
	}

	/**
	 * Runs the whole chain and reports progress through getProgress: 0.01 to 0.02 around the
	 * homography, 0.4 after warping, 0.45 after the threshold map, labelize raising it from 0.4
	 * toward about 0.9, then 0.95, 0.96 and 1. Returns false only when calcHomography fails;
	 * otherwise the labels are in mResult. For any VERSION other than 2 only cleanUp and the
	 * optional save run.
	 */
	public boolean evaluate() {
		if (VERSION == 2) {
			// CALCULATE HOMOGRAPY MATRIX ==> homographyMatrix
			progress = 0.01f;
			time = System.currentTimeMillis();
			if (!calcHomography())
				return false;

			printDebug("Homography :: " + (System.currentTimeMillis() - time) + " ms");
			progress = 0.02f;

			// Outside debug mode the tracker and inverse homography are dropped after use, so a
			// later calcHomography finds mInversedHomography null and leaves homographyOk false.
			if (!Debug.DEBUG_MODE) {
				// recyle perspective tracker if not in debug mode
				mInversedHomography = null;
				mTracker = null;
			}

			// CALCULATE Y AVERAGE == > AVERAGEINTENSITY
			averageintensity = 0;
			// With the floor at 0 every computed intensity passes the averageintensity tests.
			if (OVERALLAVERAGE) {
				time = System.currentTimeMillis();
				calcYScaling();
				// Halves the mean: a uniformly mid-grey photo (128,128,128) has luminance 126, so
				// 0.494, and the floor becomes 0.247.
				averageintensity *= 0.5f;
				printDebug("averageIntensity :: " + averageintensity + " in " + (System.currentTimeMillis() - time)
						+ " ms");

			}
			// WARP IMAGE ==> warpedImage
			time = System.currentTimeMillis();
			warpImage();
			printDebug("warp Image :: " + (System.currentTimeMillis() - time) + " ms");
			progress = 0.4f;
			// The later steps read only warpedImage, so the photo is released here unless debug
			// mode keeps it for reRun.
			if (!Debug.DEBUG_MODE) {
				// recycle bitmap if not in debug mode
				bitmap.recycle();
			}

			// THRESHOLD
			time = System.currentTimeMillis();
			generateThresMap();
			printDebug("ThresholdMap :: " + (System.currentTimeMillis() - time) + " ms");
			progress = 0.45f;

			// scanning the image and setting labels
			time = System.currentTimeMillis();
			labelize();
			printDebug("labeling :: " + (System.currentTimeMillis() - time) + " ms");
			progress = 0.95f;
			// write backs
			if (!Debug.DEBUG_MODE) {
				// recycle warped image if not in debug mode
				warpedImage = null;
				// Outside debug mode the intermediate grids are released; only mResult and the
				// label tables remain for cleanUp.
				thresholdMap = null;
				writeback = null;
			}

		}
		// Runs for every VERSION, turning recorded equivalences into one label per region.
		cleanUp();
		progress = 0.96f;
		if (SAVE_BITMAP) {
			saveBitmap();
		} // saves the labels in different colors

		progress = 1f;

		return true;
	}

	/**
	 * Reinitializes Labelizer
	 */
	public void initialize() {
		// reset labelcount
		mSameLabels = new int[ (mTargetHeight * mTargetWidth) / 2 + 1];
		mLabel = 1;
		mBlackLabel = -1;
		mSameLabels[0] = 0;
		mSameBlackLabels = new int[ (mTargetHeight * mTargetWidth) / 2 + 1];
		mSameBlackLabels[0] = 0;
		// init result
		mResult = new int[mTargetHeight + 1][mTargetWidth + 2];

		printDebug("Labelizer initialization ran");

	}

	/**
	 * Fills m00..m22 from the inverse homography, plus the factors warpImage uses to convert
	 * between grid, paper and photo coordinates. With USEHOMOGRAPHY false or no inverse
	 * homography, homographyOk stays false and warpImage copies the bitmap directly. Returns false
	 * only when the marcher drops the frame.
	 */
	public boolean calcHomography() {

		homoMatrix = null;
		homographyOk = false;

		printDebug("pic ratio" + mBitmapHeight / (float) mBitmapWidth);
		if (USEHOMOGRAPHY) {

			if (mInversedHomography != null) {
				if (DEBUG_POINTS) {
					mDebugPoints = new Point[2048];
				}

				// In top-view mode the tracker's target corners feed the homography directly.
				if (mTracker.mTopViewMode) {
					// get given corners
					Vector<Corner> targetCorners = mTracker.mTargetCorners;

					mInversedHomography.refreshHomography(targetCorners);
				} else {
					// LANDSCAPE MODE!

					// start marcher evaluation
					mMarcher.mDebug = true;
					// Landscape mode searches the high-resolution picture for the sheet's edges,
					// starting from the last known paper centre.
					mMarcher.evaluate(mHiResPicture, mPaperCenterX, mPaperCenterY);

					if (mMarcher.mDroppedFrame) {
						homographyOk = false;
						return false;
					}

					// ok we have tracker, marcher and inversed homography
					// first, lets correlate the corners
					Vector<Corner> corners = new Vector<Corner>();

					// get last reference corner
					Corner reference = mTracker.getCorners().get(0);

					// evaluate the nearest corner
					float nearest = Float.MAX_VALUE;
					// The marcher corner nearest to the tracker's first corner becomes the
					// starting corner, which keeps the sheet's orientation between frames.
					int cornerIndex = 0;
					int nearestIndex = 0;
					for (Corner corner : mMarcher.getCorners()) {
						float tempnearest = corner.getDistance(reference);
						if (tempnearest < nearest) {
							nearestIndex = cornerIndex;
							nearest = tempnearest;
						}
						cornerIndex++;
					}

					// correlate corners
					for (int y = 0; y < 4; y++) {
						// Rotates the marcher's four corners so the nearest comes first while
						// keeping their cyclic order: with nearestIndex 2 the order is 2, 3, 0, 1.
						// Each corner is copied into a new Corner for the homography caller.
						Corner temp = mMarcher.getCorners().get((y + nearestIndex) % 4);
						Corner temp2 = new Corner(temp);
						corners.add(temp2);
					}

					// refresh homography of inversed homography
					mInversedHomography.refreshHomography(corners);

				}
				// get homography matrix
				homoMatrix = mInversedHomography.mGeometry3D.getHomography();
				// set flag true
				homographyOk = true;
			}

			// set params for transformation
			if (homographyOk) {
				double[] temp = this.homoMatrix[0];
				m00 = (float) temp[0];
				m01 = (float) temp[1];
				m02 = (float) temp[2];

				temp = this.homoMatrix[1];
				m10 = (float) temp[0];
				m11 = (float) temp[1];
				m12 = (float) temp[2];

				temp = this.homoMatrix[2];
				m20 = (float) temp[0];
				m21 = (float) temp[1];
				m22 = (float) temp[2];
			}

			// Maps transformed x in [-mBitmapRatio, mBitmapRatio] to columns 0..W-1: for a 1600 by
			// 1200 photo the ratio is 1.333, xFac is 599.625, and x = 1.333 gives column 1599.
			xFac = 1f / mBitmapRatio / 2f * (mBitmapWidth - 1);

			// Maps transformed y in [-1, 1] to rows 0..H-1: for height 1200, yFac is 599.5.
			yFac = (mBitmapHeight - 1) * 0.5f;


			// Maps grid column 0..W-1 to -1..1 before warpImage scales it by mPaperRatio: for a
			// 101-wide target the factor is 0.02 and column 50 lands on 0.
			paperXFac = 1 / (float) (mTargetWidth - 1) * 2f;

			paperYFac = 1 / (float) (mTargetHeight - 1) * 2f;

		}

		return true;
	}

	/**
	 * Fills warpedImage with one intensity per target cell using the chosen METHOD. With a
	 * homography, each cell is mapped to paper coordinates, through the projective matrix into
	 * photo coordinates, clamped to the bitmap and sampled with getPixel at the nearest pixel.
	 * Without one, row y and column x are read straight from the bitmap, so the target must not be
	 * larger than the bitmap.
	 */
	public void warpImage() {
		// init warpedImage
		warpedImage = new float[mTargetHeight][mTargetWidth];
		if (METHOD == 4)
			warpedColors = new int[mTargetHeight][mTargetWidth];

		int x = 0;
		int y = 0;
		// row buffer for reading the raw bitmap
		int[] temp = new int[mBitmapWidth];
		// now iterate over the picture
		for (y = 0; y < mTargetHeight; y++) {
			// get row of pixels
			if (!homographyOk) {
				bitmap.getPixels(temp, 0, mBitmapWidth, 0,
						(y),
						mBitmapWidth, 1);
			}

			for (x = 0; x < mTargetWidth; x++) {

				if (!homographyOk) {
					// without homography read from the raw picture
					currentPixel = temp[x];
				} else {

					// set current pixels in transformed representation coordinates
					paperX = (x * paperXFac - 1) * mPaperRatio;
					// Flips rows so grid row 0 is paper y = +1 and the last row is -1.
					paperY = (((mTargetHeight - y) - 1) * paperYFac - 1) * 1;

					// calculate current original representation coordinates
					transformedX = m00 * paperX + m01 * paperY + m02;
					transformedY = m10 * paperX + m11 * paperY + m12;
					transformedW = (paperX * m20 + paperY * m21 + m22);

					// scale
					transformedW = 1f / transformedW;
					transformedX = transformedX * transformedW;
					transformedY = transformedY * transformedW;

					// convert to picture coordinates
					pictureX = (int) ((transformedX + mBitmapRatio) * xFac);
					pictureY = (int) ((transformedY + 1) * yFac);

					// clamp p
					if (pictureX < 0) {
						pictureX = 0;
					}
					if (pictureX > bitmap.getWidth() - 1) {
						pictureX = bitmap.getWidth() - 1;
					}
					if (pictureY < 0) {
						pictureY = 0;
					}
					if (pictureY > bitmap.getHeight() - 1) {
						pictureY = bitmap.getHeight() - 1;
					}

					// get the pixel!
					currentPixel = bitmap.getPixel(pictureX, pictureY);
				}

				// calculate greysum and mean out thresholdmap
				if (METHOD == 4)
					warpedColors[y][x] = currentPixel;
				// METHOD 4 keeps the raw colour here and takes METHOD 1's intensity below.
				if (METHOD == 0) {
					// GREY SCALE INTENSITY!
					// (currentPixel >> 16 & 0xFF), (currentPixel >> 8 & 0xFF) and (currentPixel & 0xFF)
					// are the RED, GREEN and BLUE parts of 0xAARRGGBB
					intensity = (float) ((currentPixel >> 16 & 0xFF) + (currentPixel >> 8 & 0xFF)) + (currentPixel & 0xFF);

					/** ORIGINAL NORMALIZATION */
					if (averageintensity < intensity / (3 * 255)) {
						// The channel sum runs 0..765, so dividing by 765 gives 0..1.
						warpedImage[y][x] = intensity / (3 * 255);
					} else
						warpedImage[y][x] = -1f;

				}
				// QUADRATIC MEAN
				if (METHOD == 1 || METHOD == 4) {

					/** NORMALIZED QUADRATIC MEAN */
					intensity = (float) (Math.sqrt(((currentPixel >> 16 & 0xFF) * (currentPixel >> 16 & 0xFF))
							+ ((currentPixel >> 8 & 0xFF) * (currentPixel >> 8 & 0xFF))
							+ ((currentPixel & 0xFF) * (currentPixel & 0xFF))) / 442.0);

					// 442 is just above the length of (255,255,255), sqrt(195075) = 441.7, so
					// white scores 0.999.
					if (averageintensity < intensity) {
						warpedImage[y][x] = intensity;
					} else
						warpedImage[y][x] = -1;

				}

				// sum of squares
				if (METHOD == 2) {

					// Left unnormalized, 0..195075; generateThresMap squares its threshold back
					// onto this scale.
					intensity = ((currentPixel >> 16 & 0xFF) * (currentPixel >> 16 & 0xFF))
							+ ((currentPixel >> 8 & 0xFF) * (currentPixel >> 8 & 0xFF))
							+ ((currentPixel & 0xFF) * (currentPixel & 0xFF));

					if (averageintensity < intensity) {

						warpedImage[y][x] = intensity;
					} else
						warpedImage[y][x] = -1;

				}

				// max(RGB)
				if (METHOD == 3) {
					intensity = Math.max(Math.max(currentPixel >> 16 & 0xFF, currentPixel >> 8 & 0xFF),
							currentPixel & 0xFF);

					// The brightest channel on 0..1; intensity is a float, so the division is not
					// truncated.
					if (averageintensity < intensity / 255) {
						warpedImage[y][x] = intensity / 255;
					} else
						warpedImage[y][x] = -1;

				}

				// angle difference to white
				if (METHOD == 5) {

					// Angle between the colour and the grey axis: the dot product with
					// (255,255,255) over both lengths, 441.7 being the axis length. Dividing by pi
					// gives 0..1, with greys near 0.
					double tempangle = Math.acos(((double) ((currentPixel >> 16 & 0xFF) * 255 + (currentPixel >> 8 & 0xFF) * 255 + (currentPixel & 0xFF) * 255))
							/ (Math.sqrt(
									(currentPixel >> 16 & 0xFF) * (currentPixel >> 16 & 0xFF)
											+ (currentPixel >> 8 & 0xFF) * (currentPixel >> 8 & 0xFF)
											+ (currentPixel & 0xFF) * (currentPixel & 0xFF))
									* 441.7f));

					intensity = (float) (tempangle / Math.PI);
					if (averageintensity < intensity) {
						warpedImage[y][x] = intensity;
					} else {
						warpedImage[y][x] = -1;
					}

				}

				// luminance
				if (METHOD == 6 || RAHULSTHRESHOLD) {
					// Integer luminance from weighted channels: black gives 16 (0.063) and white
					// 235 (0.922). With RAHULSTHRESHOLD set this overwrites whatever METHOD wrote,
					// because the gradient threshold works on luminance.
					intensity = ( ( ( 66 * (currentPixel >> 16 & 0xFF) + 129 * (currentPixel >> 8 & 0xFF) + 25 * (currentPixel & 0xFF) + 128) >> 8) + 16);

					if (averageintensity < intensity / 255f) {
						warpedImage[y][x] = intensity / 255f;
					} else
						warpedImage[y][x] = -1;
				}

			}
		}

	}

	/**
	 * Each map point sits at the centre of a stepx by stepy cell. Its threshold is THRESHOLD times
	 * the mean of the qualifying warped values in a window of 2 searchxpoints by 2 searchypoints
	 * around that centre, or, with RAHULSTHRESHOLD, the gradient-weighted mean from
	 * DetectThreshold. For a 640-wide target and 16 points, stepx is 40 and the first centre is x
	 * = 20; with radius factor 1 its window runs from -20 to 59, and the negative columns are
	 * clamped to 0.
	 */
	public void generateThresMap() {

		stepx = ((float) mTargetWidth) / THRESMAPPOINTSX;
		stepy = ((float) mTargetHeight) / THRESMAPPOINTSY;

		int searchxpoints;
		int searchypoints;

		// THRESHOLDRADIUS <= 1: search range is that factor of the step size
		if (THRESHOLDRADIUS <= 1) {
			if (!FULLTHRESHOLDMAP) {
				searchxpoints = (int) (stepx * THRESHOLDRADIUS);
				searchypoints = (int) (stepy * THRESHOLDRADIUS);
			} else {
				// for fullthresholdmap obviously there should not be an argument to use the entire
				// screen!
				searchxpoints = 10;
				searchypoints = 10;
			}
		} else {
			searchxpoints = (int) THRESHOLDRADIUS;
			searchypoints = (int) THRESHOLDRADIUS;
		}

		// generate thresholdmap according to thres-mappoints
		for (int picY = 0; picY < THRESMAPPOINTSY; picY++) {
			starty = (int) (stepy / 2 + picY * stepy);
			for (int picX = 0; picX < THRESMAPPOINTSX; picX++) {
				blackTreshold = 0;
				startx = (int) (stepx / 2 + picX * stepx);

				// COVOLUTED THRESHOLD-IMAGE
				d_size = Math.min(searchxpoints, searchypoints);

				if (RAHULSTHRESHOLD) {

					// Allocated per map point: the raw patch and the interior values that
					// DetectThreshold weighs.
					d_image = new int[d_size * d_size];
					d_finalImage = new int[(d_size - 2) * (d_size - 2)];

					// GET d_size x d_size IMAGE PART
					int k = 0;
					for (int i = 0; i < d_size; i++) {
						int ii = starty - d_size / 2 + i;
						if (ii < 0) {
							ii = 0;
							pixelisoutofbounds = true;
						}
						if (ii >= mTargetHeight) {
							ii = mTargetHeight - 1;
							pixelisoutofbounds = true;
						}
						for (int j = 0; j < d_size; j++) {
							int jj = startx - d_size / 2 + j;
							if (jj < 0) {
								jj = 0;
								pixelisoutofbounds = true;
							}

							if (jj >= mTargetWidth) {
								jj = mTargetWidth - 1;
								pixelisoutofbounds = true;
							}

							if (pixelisoutofbounds) {
								if (pixeloutofboundrepetition)
									d_image[k] = (int) (warpedImage[ii][jj] * 255) & 0XFF;
								else {
									d_image[k] = 0;
								}
							} else
								d_image[k] = (int) (warpedImage[ii][jj] * 255) & 0XFF;

							k++;
							// Resets the flag for each pixel, so one clamped coordinate does not
							// mark the pixels after it.
							pixelisoutofbounds = false;
						}
					}
					// Reads d_image and d_size as set above and returns a threshold on the 0..255
					// scale.
					threshold = DetectThreshold();

					blackTreshold = threshold / 255f;
				} else {
					// SIMPLE AVERAGING THRESHOLD
					int sum = 0;
					for (int y = starty - searchypoints; y < starty + searchypoints; y++) {
						int yy = y;

						if (yy < 0) {
							yy = 0;
							pixelisoutofbounds = true;
						}
						if (yy >= mTargetHeight) {
							yy = mTargetHeight - 1;
							pixelisoutofbounds = true;
						}
						writeback = warpedImage[yy];
						for (int x = startx - searchxpoints; x < startx + searchxpoints; x++) {
							int xx = x;
							if (x < 0) {
								xx = 0;
								pixelisoutofbounds = true;
							}

							if (x >= mTargetWidth) {
								xx = mTargetWidth - 1;
								pixelisoutofbounds = true;
							}

							// out of bounds pixels only count if they are repeated
							if (!pixelisoutofbounds || pixeloutofboundrepetition){

							if (METHOD == 0) {
								if (averageintensity < writeback[xx]) {

									blackTreshold += writeback[xx];
									sum++;
								}
							}
							// QUADRATIC MEAN
							if (METHOD == 1 || METHOD == 4) {

								if (averageintensity < writeback[xx]) {
									blackTreshold += writeback[xx];
									sum++;
								}
							}

							// sum of squares
							if (METHOD == 2) {

								if (averageintensity < writeback[xx]) {
									// Turns each sum of squares back into a quadratic mean on 0..1
									// so the averaging matches METHOD 1.
									blackTreshold += Math.sqrt(writeback[xx]) / 442;
									sum++;
								}
							}

							// max(RGB)
							if (METHOD == 3) {

								if (averageintensity < writeback[xx]) {
									blackTreshold += writeback[xx];
									sum++;
								}
							}
							// Luminosity
							if (METHOD == 6) {

								if (averageintensity < writeback[xx]) {

									blackTreshold += writeback[xx];
									sum++;
								}
							}
							}
							pixelisoutofbounds = false;
						}
					}
					// Mean of the qualifying values times THRESHOLD. METHOD 5 adds nothing here;
					// labelize tests it by angle instead.
					blackTreshold = blackTreshold * THRESHOLD / sum;
					if (METHOD == 2) {
						// The square of the mean!
						blackTreshold = 442 * 442 * blackTreshold * blackTreshold;
					}
				}

				thresholdMap[picY][picX] = blackTreshold;

			}
		}
	}

	/**
	 * Joins the regions of two white labels: the larger root is pointed at the smaller one, the
	 * order cleanUp depends on.
	 */
	static void joinLabels(int[] sameLabels, int a, int b) {
		while (sameLabels[a] != a) a = sameLabels[a];
		while (sameLabels[b] != b) b = sameLabels[b];
		// Example: roots 3 and 7 give sameLabels[7] = 3. Parents therefore always have smaller
		// indices than their children, so a single ascending pass can resolve every chain.
		if (a < b) sameLabels[b] = a; else sameLabels[a] = b;
	}

	/** The same for black labels, stored at index -label: the root nearer zero stays root. */
	static void joinBlackLabels(int[] sameBlackLabels, int a, int b) {
		while (sameBlackLabels[-a] != a) a = sameBlackLabels[-a];
		while (sameBlackLabels[-b] != b) b = sameBlackLabels[-b];
		// Example: roots -3 and -5 give sameBlackLabels[5] = -3.
		if (a > b) sameBlackLabels[-b] = a; else sameBlackLabels[-a] = b;
	}

	/**
	 * Single raster pass of connected-component labelling. Each pixel looks at its already visited
	 * top-left, top, top-right and left neighbours in mResult, takes a neighbour's label of the
	 * same kind if there is one and joins every other differing neighbour label to it; otherwise
	 * it opens a new label. The equivalences live only in mSameLabels and mSameBlackLabels until
	 * cleanUp rewrites mResult.
	 */
	public void labelize() {
		for (int y = 0; y < mTargetHeight; y++) {
			writeback = warpedImage[y];
			for (int x = 0; x < mTargetWidth; x++) {
				// Picks the pixel's threshold cell: with stepy 30, row 479 gives 15.97, so map row
				// 15.
				if ((int) (y / stepy) != -1 || (int) (x / stepx) != -1) {
					if (ADAPTION == 1) {
						adaptThres = thresholdMap[(int) (y / stepy)][(int) (x / stepx)];
					} else {
						blackTreshold = thresholdMap[(int) (y / stepy)][(int) (x / stepx)];

					}
				}

				// The white test below: with ADAPTION 0 the value must exceed both the cell
				// threshold and averageintensity, so -1 markers never pass; METHOD 4 also needs
				// the raw colour to be grey by RGBDIFFERENCE; METHOD 5 also passes when the angle
				// is under ANGLETHRESHOLD degrees, e.g. an intensity of 0.03 is 5.4 degrees.
				intensity = writeback[x];
				if (METHOD == 4)
					currentPixel = warpedColors[y][x];
				// METHOD 5 keeps the angle to the grey axis as a share of pi
				if (METHOD == 5)
					colorangle = intensity * 180;

				// bright pixels (grey ones for METHOD 4, near-white ones for METHOD 5) get white labels
				if ( ((ADAPTION == 0) && METHOD != 4 && blackTreshold < intensity && averageintensity < intensity
						&& intensity > -1)

						|| ((ADAPTION == 1) && METHOD != 4 && adaptThres < intensity)

						|| ((METHOD == 4 )
						&& (Math.abs((currentPixel >> 16 & 0xFF) - (currentPixel >> 8 & 0xFF)) < RGBDIFFERENCE
								&& Math.abs((currentPixel >> 16 & 0xFF) - (currentPixel & 0xFF)) < RGBDIFFERENCE
								&& Math.abs((currentPixel >> 8 & 0xFF) - (currentPixel & 0xFF)) < RGBDIFFERENCE) && blackTreshold < intensity)

						|| ((METHOD == 4 ) && ADAPTION == 1
						&& (Math.abs((currentPixel >> 16 & 0xFF) - (currentPixel >> 8 & 0xFF)) < RGBDIFFERENCE
								&& Math.abs((currentPixel >> 16 & 0xFF) - (currentPixel & 0xFF)) < RGBDIFFERENCE
								&& Math.abs((currentPixel >> 8 & 0xFF) - (currentPixel & 0xFF)) < RGBDIFFERENCE) && adaptThres < intensity)

						|| (METHOD == 5 && (Math.abs(colorangle) < ANGLETHRESHOLD))) {

					if (ADAPTION == 1) {
						adaptThres = (int)(intensity * ADAPTIONFACTOR);

					}
					// DETERMINATION OF WHITE LABELS
					// TOP LEFT
					tempValues[0] = mResult[y + 1 - 1][x + 1 - 1];
					// TOP
					tempValues[1] = mResult[y + 1 - 1][x + 1];

					// TOP RIGHT
					tempValues[2] = mResult[y + 1 - 1][x + 1 + 1];
					// LEFT
					tempValues[3] = mResult[y + 1][x + 1 - 1];

					// Set current To lowest
					lowest = Integer.MAX_VALUE;

					// FIRST TEST IF THERE ARE TOP LEFT ONES FIRST
					if (tempValues[0] > 0) {
						// Takes the first positive label among top-left, top and left; top-right
						// replaces it only when smaller, so top-left 5 with top-right 2 gives 2.
						lowest = tempValues[0];
					}
					// ELSE TOP
					else if (tempValues[1] > 0) {
						lowest = tempValues[1];
					}
					// ELSE LEFT
					else if (tempValues[3] > 0) {
						lowest = tempValues[3];
					}
					// TOP RIGHT - can be used if it is smaller than current lowest
					if (tempValues[2] > 0) {
						if (tempValues[2] < lowest) {
							lowest = tempValues[2];
						}
					}

					// check if there is any neighbor
					if (lowest != Integer.MAX_VALUE) {
						// The pixel takes the neighbour's representative, not its raw label. The
						// roots of the other labelled neighbours are then joined to it. Smaller
						// white labels were created earlier, so the earliest label becomes the
						// representative.
						mResult[y + 1][x + 1] = mSameLabels[lowest];
						// set every neighbor to lowest
						// if except lowest
						for (int z : tempValues) {
							// Only labelled neighbours that differ from lowest need a join; a
							// neighbour equal to lowest already shares its parent.
							if (z > 0) {
								if (z != lowest) {
									// joins the roots of both labels, the smaller one staying root
									joinLabels(mSameLabels, mSameLabels[lowest], z);
								}
							}
						}

					} else {
						// A new label is its own parent, which makes it a root until a join points
						// it elsewhere.
						mResult[y + 1][x + 1] = mLabel;
						mSameLabels[mLabel] = mLabel;
						mLabel++;
					}
				} else {
					// DETERMINATION OF BLACK LABELS
					tempValues[0] = mResult[y + 1 - 1][x + 1 - 1];
					tempValues[1] = mResult[y + 1 - 1][x + 1];
					tempValues[2] = mResult[y + 1 - 1][x + 1 + 1];
					tempValues[3] = mResult[y + 1][x + 1 - 1];

					// black labels are negative
					lowest = Integer.MIN_VALUE;

					// Mirrors the white choice, with nearer zero counting as smaller: top-left -5
					// and top-right -2 give -2.
					if (tempValues[0] < 0) {
						lowest = tempValues[0];
					} else if (tempValues[1] < 0) {
						lowest = tempValues[1];
					} else if (tempValues[3] < 0) {
						lowest = tempValues[3];
					}
					if (tempValues[2] < 0) {
						if (tempValues[2] > lowest) {
							lowest = tempValues[2];
						}
					}

					if (lowest != Integer.MIN_VALUE) {
						// Takes the parent of lowest, read from the table at the negated label.
						mResult[y + 1][x + 1] = mSameBlackLabels[lowest * -1];
						for (int z : tempValues) {
							if (z < 0) {
								if (z != lowest) {
									// joins the roots of both labels, the one nearer zero staying root
									joinBlackLabels(mSameBlackLabels, mSameBlackLabels[lowest * -1], z);
								}
							}
						}
					} else {
						// A new black label is stored at index -mBlackLabel and is its own root.
						mResult[y + 1][x + 1] = mBlackLabel;
						mSameBlackLabels[mBlackLabel * -1] = mBlackLabel;
						mBlackLabel--;
					}
				}

				// progress update
				progress = ((float) (x * y) / (float) (2 * mTargetWidth * mTargetHeight)) + 0.4f;
			}
		}

	}

	/**
	 * Gradient-weighted threshold over the d_size by d_size patch: each interior value is weighted
	 * by its squared gradient magnitude, so pixels on edges dominate and the result falls between
	 * the bright and dark sides. Across a straight edge from 50 to 200 the result comes out near
	 * 125. ConvolveImageX must run first because it also fills d_finalImage with the interior
	 * values weighed here.
	 */
	public int DetectThreshold() {
		int i;
		threshold = 0;
		this.gradientX = ConvolveImageX(krnl); // get the x-derivative
		this.gradientY = ConvolveImageY(krnl); // get the y-derivative
		sumIwt = 0;
		sumWt = 0;
		for (i = 0; i < gradientX.length; i++) {
			// get the square of magnitude
			wt = (gradientX[i] * gradientX[i] + gradientY[i] * gradientY[i]);
			sumWt = wt + sumWt;
			sumIwt = (wt * d_finalImage[i]) + sumIwt;
		}
		// compute the threshold
		threshold = (int) (sumIwt / sumWt);
		return threshold;
	}

	/**
	 * Vertical difference: the krnl-weighted row above minus the row below, over three columns,
	 * for every interior pixel, so the 3 by 3 window never leaves the patch.
	 */
	private int[] ConvolveImageX(int[] d_krnl) {

		convImgX = new int[ (d_size - 2) * (d_size - 2)];
		index = 0;

		for (int j = 1; j < d_size - 1; j++) {
			for (int k = 1; k < d_size - 1; k++) {

				startIdx = (j - 1) * d_size + k - 1;
				convImgX[index] = d_image[startIdx] * d_krnl[0];
				convImgX[index] += (d_image[startIdx + 1] * d_krnl[1]);
				convImgX[index] += (d_image[startIdx + 2] * d_krnl[2]);
				startIdx = (j + 1) * d_size + k - 1;
				convImgX[index] = convImgX[index] - d_image[startIdx] * d_krnl[0];
				convImgX[index] -= (d_image[startIdx + 1] * d_krnl[1]);
				convImgX[index] -= (d_image[startIdx + 2] * d_krnl[2]);

				// Copies the centre value so d_finalImage lines up index by index with the
				// gradients.
				d_finalImage[index] = d_image[j * d_size + k];
				index++;
			}
		}

		return convImgX;
	}

	/**
	 * Horizontal difference: the krnl-weighted right column minus the left column, over three
	 * rows. The new array starts at zero, so the accumulation below starts from 0.
	 */
	private int[] ConvolveImageY(int[] d_krnl) {
		convImgY = new int[ (d_size - 2) * (d_size - 2)];
		index = 0;
		for (int j = 1; j < d_size - 1; j++) {
			for (int k = 1; k < d_size - 1; k++) {
				startIdx = (j - 1) * d_size + k - 1;
				convImgY[index] = convImgY[index]
						- (d_image[startIdx] * d_krnl[0] + d_image[startIdx + d_size] * d_krnl[1] + d_image[startIdx + d_size * 2]
								* d_krnl[2]);
				startIdx = (j - 1) * d_size + k + 1;
				convImgY[index] = convImgY[index]
						+ (d_image[startIdx] * d_krnl[0] + d_image[startIdx + d_size] * d_krnl[1] + d_image[startIdx + d_size * 2]
								* d_krnl[2]);
				index++;
			}
		}
		return convImgY;
	}

	/**
	 * Computes the photo's mean luminance on 0..1 with one getPixel per pixel, and a 256-bin
	 * histogram with values clamped to 255.
	 */
	private void calcYScaling() {
		histogram = new int[256];
		for (int y = 0; y < mBitmapHeight; y++) {
			for (int x = 0; x < mBitmapWidth; x++) {
				currentPixel = bitmap.getPixel(x, y);

				// luminance of the pixel
				intensity = ( ( ( 66 * (currentPixel >> 16 & 0xFF) + 129 * (currentPixel >> 8 & 0xFF) + 25 * (currentPixel & 0xFF) + 128) >> 8) + 16);
				averageintensity += intensity / 255f;

				if (intensity > 255)
					intensity = 255;
				histogram[(int) intensity]++;
			}
		}
		// Divides by the pixel count, turning the sum into the mean.
		averageintensity /= mBitmapHeight * mBitmapWidth;
	}

	/**
	 * Writes the current bitmap as a quality-100 JPEG into LandscapAR/debug under external
	 * storage, with a timestamp in the name; returns without saving when the folder cannot be
	 * created.
	 */
	public void savePhoto() {

		// save bitmap to file

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

		File debugDirectory = new File(Environment.getExternalStorageDirectory() + "/LandscapAR/debug/");

		if (!debugDirectory.exists())
			if (!debugDirectory.mkdirs())
				return;

		File f = new File(debugDirectory.getAbsolutePath() + "/ARLandscape - Original Photo"
				+ System.currentTimeMillis() + ".png");
		try {
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();
			printDebug("pic saved to: " + debugDirectory.getAbsolutePath()
					+ "/ARLandscape - Original Photo" + System.currentTimeMillis() + ".jpg");

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds an ACTION_GET_CONTENT intent for files, reads its data string and hands that string
	 * to loadPhoto(String).
	 */
	public boolean loadPhoto() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("file/*");

		String path = i.getDataString();

		return loadPhoto(path);
	}

	/**
	 * Repeats warping, the threshold map, labelling and cleanUp on the current bitmap with the
	 * stored homography coefficients, without calling calcHomography. It resets neither the label
	 * counters nor mResult; initialize does. It needs the bitmap and thresholdMap, which evaluate
	 * releases outside debug mode.
	 */
	public void reRun() {
		time = System.currentTimeMillis();
		warpImage();
		printDebug("warp Image :: " + (System.currentTimeMillis() - time) + " ms");
		progress = 0.4f;

		time = System.currentTimeMillis();
		generateThresMap();
		printDebug("ThresholdMap :: " + (System.currentTimeMillis() - time) + " ms");
		progress = 0.45f;

		// scanning the image and setting labels
		time = System.currentTimeMillis();
		labelize();
		printDebug("labeling :: " + (System.currentTimeMillis() - time) + " ms");
		progress = 0.95f;

		cleanUp();
		progress = 1f;
		if (SAVE_BITMAP) {
			saveBitmap();
		}

	}

	/**
	 * Replaces the bitmap with the decoded file and returns false when decoding fails, in which
	 * case bitmap stays null.
	 */
	public boolean loadPhoto(String path) {

		bitmap = null;

		bitmap = BitmapFactory.decodeFile(path);

		if (bitmap == null)
			return false;
		// The sizes and factors that warpImage reads follow the new photo.
		mBitmapHeight = bitmap.getHeight();
		mBitmapWidth = bitmap.getWidth();
		mBitmapRatio = (float) mBitmapWidth / (float) mBitmapHeight;
		xFac = 1f / mBitmapRatio / 2f * (mBitmapWidth - 1);
		yFac = (mBitmapHeight - 1) * 0.5f;

		return true;

	}

	/**
	 * Renders the whole padded mResult as RGBA pixels, one palette colour per label, and saves it
	 * as a PNG under LandscapAR/debug.
	 */
	public void saveBitmap() {

		ByteBuffer buffer = ByteBuffer.allocateDirect(mResult.length * mResult[0].length * 4);

		byte[] bin;
		// Every pixel appends four bytes in R, G, B, A order, the order copyPixelsFromBuffer
		// expects for ARGB_8888.
		buffer.rewind();
		for (int y = 0; y < mResult.length; y++) {
			for (int x = 0; x < mResult[0].length; x++) {
				// get result
				if (mResult[y][x] < 0) {

					// Black labels are offset by mLabel so they take different colours from white
					// labels of the same size: with mLabel 30, label -3 uses entry (3 + 30) % 25 =
					// 8.
					bin = new byte[] {
							(byte) (0xFF * mPalette[ ( ( ((mResult[y][x] * -1) + mLabel) % mPalette.length))].getRed()),
							(byte) (0xFF * mPalette[ ( ( ((mResult[y][x] * -1) + mLabel) % mPalette.length))].getGreen()),
							(byte) (0xFF * mPalette[ ( ( ((mResult[y][x] * -1) + mLabel) % mPalette.length))].getBlue()),
							(byte) 0xFF
					};
					buffer.put(bin);
				} else {
					// White label 27 takes palette entry 27 % 25 = 2.
					bin = new byte[] {
							(byte) (0xFF * mPalette[ ( ( (mResult[y][x]) % mPalette.length))].getRed()),
							(byte) (0xFF * mPalette[ ( ( (mResult[y][x]) % mPalette.length))].getGreen()),
							(byte) (0xFF * mPalette[ ( ( (mResult[y][x]) % mPalette.length))].getBlue()),
							(byte) 0xFF
					};
					buffer.put(bin);
				}
			}
		}
		// Rewinds so the copy reads from the first pixel.
		buffer.rewind();

		// A local Bitmap sized to mResult, padding included; the bitmap field is left untouched.
		Bitmap bitmap = Bitmap.createBitmap(mResult[0].length, mResult.length, Bitmap.Config.ARGB_8888);

		bitmap.copyPixelsFromBuffer(buffer);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

		File debugDirectory = new File(Environment.getExternalStorageDirectory() + "/LandscapAR/debug/");

		if (!debugDirectory.exists())
			if (!debugDirectory.mkdirs())
				return;

		File f = new File(debugDirectory.getAbsolutePath() + "/ARLandscape - Labels"
				+ System.currentTimeMillis() + ".png");
		try {
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();
			printDebug("pic saved to: " + Environment.getExternalStorageDirectory()
					+ "/ARLandscape - Labelizer" + System.currentTimeMillis() + ".png");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void printDebug(Object text) {
		// Only prints while DEBUG is set.
		if (DEBUG)
			System.err.println(text.toString());
	}

	/**
	 * Resolves every label to the root of its region and writes that root into mResult. Because
	 * each parent index is smaller than its child, one ascending pass suffices: with parents [0,
	 * 1, 1, 2, 4] the entries for labels 2 and 3 both become 1, and a pixel labelled 3 ends up as
	 * 1.
	 */
	private void cleanUp() {

		// resolve label equivalences

		for (int y = 0; y < mSameLabels.length; y++) {
			mSameLabels[y] = mSameLabels[mSameLabels[y]];
		}
		for (int y = 0; y < mSameBlackLabels.length; y++) {
			// Black entries hold negative labels, so the parent is found at the negated value;
			// entry 0 reads itself and stays 0.
			mSameBlackLabels[y] = mSameBlackLabels[mSameBlackLabels[y] * -1];
		}

		for (int y = 0; y < mResult.length; y++) {
			for (int x = 0; x < mResult[0].length; x++) {
				int temp = mResult[y][x];
				// Padding and any cell still 0 go to the else branch, where mSameBlackLabels[0] =
				// 0 keeps them 0.
				if (temp > 0) {
					mResult[y][x] = mSameLabels[temp];
				} else {
					mResult[y][x] = mSameBlackLabels[temp * -1];
				}
			}
		}
	}

	/**
	 * Outside debug mode evaluate has already recycled the bitmap, so it is recycled here only in
	 * debug mode.
	 */
	public void reset() {
		currentPixel = 0;
		if (Debug.DEBUG_MODE)
			bitmap.recycle();
		bitmap = null;
		progress = 0;
	}

	@Override
	protected void finalize() throws Throwable {
		currentPixel = 0;
		bitmap = null;
		super.finalize();
	}

	/**
	 * Runs from 0 to 1 as evaluate, labelize and reRun advance it.
	 */
	public float getProgress() {
		return progress;
	}


	/**
	 * Warps to the bitmap's own size rather than the target size, using the DIN A4 constants and
	 * the translator's mRatio in place of the paper and bitmap ratios, and stores luminance on
	 * 0..1 without -1 markers. It reads homoMatrix unconditionally, so a homography must have been
	 * computed first.
	 */
	@Deprecated
	public void generateWarpedImage() {
		warpedImage = new float[mBitmapHeight][mBitmapWidth];

		double[] temp = this.homoMatrix[0];
		float m00 = (float) temp[0];
		float m01 = (float) temp[1];
		float m02 = (float) temp[2];
		temp = this.homoMatrix[1];
		float m10 = (float) temp[0];
		float m11 = (float) temp[1];
		float m12 = (float) temp[2];
		temp = this.homoMatrix[2];
		float m20 = (float) temp[0];
		float m21 = (float) temp[1];
		float m22 = (float) temp[2];

		float x = 0;
		float y = 0;

		float xFac, yFac, paperXFac, paperYFac;
		float paperX, paperY;

		// WARP IMAGE!

		xFac = (1 / mRatio / 2) * (mBitmapWidth - 1);
		yFac = 0.5f * (mBitmapHeight - 1);

		paperXFac = (1 / (float) (mBitmapWidth - 1)) * 2;
		paperYFac = (1 / (float) (mBitmapHeight - 1)) * 2;

		// row buffer for reading the raw bitmap
		int[] temp2 = new int[mBitmapWidth];

		int curX = 0;
		int curY = 0;
		// now iterate over the picture
		for (int curMatY = 0; curMatY < mBitmapHeight; curMatY++) {
			// get row of pixels
			if (!USEHOMOGRAPHY || !homographyOk) {

				bitmap.getPixels(temp2, 0, mBitmapWidth, 0, curMatY, mBitmapWidth, 1);
			}

			for (int curMatX = 0; curMatX < mBitmapWidth; curMatX++) {

				if (USEHOMOGRAPHY && homographyOk) {
					// set current pixels cartesian representation coordinates
					paperX = (curMatX * paperXFac - 1) * HomographyCaller.DIN_A4_X;
					paperY = (((mBitmapHeight - curMatY) - 1) * paperYFac - 1) * HomographyCaller.DIN_A4_Y;

					// calculate current pixels original representation coordinates
					x = m00 * paperX + m01 * paperY + m02;
					y = m10 * paperX + m11 * paperY + m12;
					float w = (paperX * m20 + paperY * m21 + m22);

					// scale
					w = 1 / w;
					x *= w;
					y *= w;

					curX = (int) ((x + mRatio) * xFac);
					curY = (int) ((y + 1) * yFac);

					// clamp p
					if (curX < 0) {
						curX = 0;
					}
					if (curX > mBitmapWidth - 1) {
						curX = mBitmapWidth - 1;
					}
					if (curY < 0) {
						curY = 0;
					}
					if (curY > mBitmapHeight - 1) {
						curY = mBitmapHeight - 1;
					}

					// get the pixel!
					currentPixel = bitmap.getPixel(curX, curY);

				} else {
					// without homography read from the raw picture
					currentPixel = temp2[curMatX];
				}

				// luminance of the pixel
				int intens = ( ( ( 66 * (currentPixel >> 16 & 0xFF) + 129 * (currentPixel >> 8 & 0xFF) + 25 * (currentPixel & 0xFF) + 128) >> 8) + 16);
				intensity = intens;

				warpedImage[curMatY][curMatX] = (float) intens / 255;

			}
		}
	}

	/**
	 * Turns mResult into a texture coloured by mPalette; NEAREST filtering keeps label colours
	 * from blending across region borders, and CLAMP holds the edges.
	 */
	public Texture createLabelImage() {
		return mGraphics.createTexture(TextureCreator.createTextureFromArray(mResult, mPalette, false),
				new TextureProperties(TextureWrap.CLAMP, TextureFilter.NEAREST));
	}

	/**
	 * The same two resolving passes as cleanUp, without rewriting mResult.
	 */
	private void cleanLabels() {
		// resolve label equivalences

		for (int y = 0; y < mSameLabels.length; y++) {
			mSameLabels[y] = mSameLabels[mSameLabels[y]];
		}
		for (int y = 0; y < mSameBlackLabels.length; y++) {
			mSameBlackLabels[y] = mSameBlackLabels[mSameBlackLabels[y] * -1];
		}
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		// The padded width: target width plus 2.
		return mResult[0].length;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		// The padded height: target height plus 1.
		return mResult.length;
	}

}
