package de.welmetec.tub.landscapar.control;

import com.melvitor.labs.markerDetect.CameraParams;

import de.welmetec.tub.landscapar.control.visionanalysis.OpenGLCalculator;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.Geometry3DStatic;

import java.util.List;

import yang.graphics.defaults.Default3DGraphics;
import yang.graphics.util.Camera3D;
import yang.math.Geometry;
import yang.math.objects.matrix.YangMatrix;

public class HomographyCaller {

	// ================================== values ================================== 
	
	/** The ratio of the document paper. */
	public static float DEFAULT_PAPER_RATIO = 1.4f;
	public static float DEFAULT_K = 2.8f;
	public static float DIN_A4_X = 1.4142f;
	public static float DIN_A4_Y = 1;
	/** The perspective factor. */
	public float mKPersp = DEFAULT_K;
	/** The corner positions in camera coordinates. */
	public double[][] mPointsCamera = new double[4][2];
	/** The points of the world. */
	public double[][] mPointsWorld;
	/** The ordered points of the world. */
	public double[][] mOrderedPointsWorld = new double[4][2];
	/** The order of the points. */
	public int[] mOrder = {0,1,2,3};
	/** Whether the points given will be inversed. */
	public boolean mInversed = false;
	/** Graphics. */
	public Default3DGraphics mGraphics3D;
	/** Camera position. */
	public double[] mCamXYZ;
	/** Calculation look at point. */
	public double[] mLookAt;
	/** Calculation up vector. */
	public double[] mUp;
	/** The ratio of the device. */
	public float mStretch;

	public float mCameraRatio;

	public float mRatioRelation;

	public CameraParams camParams;

	public float mWorldScale;

	public OpenGLCalculator mOpenGLCalc;

	public Geometry3DStatic mGeometry3D;

	public Camera3D mCamera = new Camera3D();
	
	// ===============================================================================
	

	// ================================== constructor ================================== 

	public HomographyCaller(){
		// Rectangle corners in order (+x,+y), (-x,+y), (-x,-y), (+x,-y), with half-size 1.4142 by
		// 1, a width-to-height ratio of about √2.
		mPointsWorld = new double[4][];
		mPointsWorld[0] = new double[]{DIN_A4_X,DIN_A4_Y};
		mPointsWorld[1] = new double[]{-DIN_A4_X,DIN_A4_Y};
		mPointsWorld[2] = new double[]{-DIN_A4_X,-DIN_A4_Y};
		mPointsWorld[3] = new double[]{DIN_A4_X,-DIN_A4_Y};	
		mGraphics3D = null;
		mWorldScale = 1;
		mOpenGLCalc = new OpenGLCalculator();
		mGeometry3D = new Geometry3DStatic();
		// setK writes into this same array rather than replacing it.
		mK =  new double[][]{ new double[]{mKPersp, 0.0, 0.0},
							new double[]{0.0, mKPersp, 0.0},
						    new double[]{0.0, 0.0, 1.0} };	
	}
	
	public HomographyCaller(Default3DGraphics graphics3D) {
		this();
		mGraphics3D = graphics3D;
	}

	public HomographyCaller(float ratio) {
		this();
		mCameraRatio = ratio;
	}
	
	// ===============================================================================
	
	
	
	// ================================== setter ================================== 
	
	public HomographyCaller setRatio(float ratio) {
		mCameraRatio = ratio;
		// The screen spans 2*ratio by 2 units, e.g. ratio 1.5 gives 3 by 2. These fields are
		// static, so they are shared by all instances. camParams stays null until this is called.
		RES_X = 2 * ratio;
		RES_Y = 2;
	    
		camParams = new CameraParams(RES_X, RES_Y, mK);
		return this;
	}
	
	// ===============================================================================

	public static float RES_X;
	public static float RES_Y;
	private double[][] mK;
	
	public void setK(float newK) {
		mKPersp = newK;
		mK[0][0] = mKPersp;
		mK[1][1] = mKPersp;		
	}

	public void init() {
		// nothing to do here
	}
	
	/** Resets papersize. */
	public void setPaperSize(float size) {
		// Only x changes; y stays at ±1, so size is the width-to-height ratio that getPaperRatio
		// reads back.
		mPointsWorld[0][0] = size;
		mPointsWorld[1][0] = -size;
		mPointsWorld[2][0] = -size;
		mPointsWorld[3][0] = size;
	}
	
	public float getPaperRatio() {
		return (float) mPointsWorld[0][0];
	}
	
	/** Refreshes the homography according to the given corners, 
	 * matched to the world points in the order given by mOrder. */
	public void refreshHomography(List<Corner> corners) {
		// corners needs at least four entries. mOrder picks the world point matched to each
		// corner. The world arrays are shared by reference, so a later setPaperSize also changes
		// mOrderedPointsWorld.
		for(int ii = 0; ii < 4; ii++) {
			mOrderedPointsWorld[ii] = mPointsWorld[mOrder[ii]];
			Corner corner = corners.get(ii);
			mPointsCamera[ii][0] = corner.mPosX;
			// The camera y is negated before the homography is computed.
			mPointsCamera[ii][1] = -corner.mPosY;
		}
		if(mInversed) {
			// Swaps which point set is the source and which is the target.
			mGeometry3D.set(mPointsCamera, mOrderedPointsWorld, camParams);
		} else {
			mGeometry3D.set(mOrderedPointsWorld, mPointsCamera, camParams);
		}
	}

	/** Refreshes camera view and homography according to the corners handed.
	 * Returns false if the corners are not valid.*/
	public boolean refreshCameraView(List<Corner> corners) {	
		
		// Any two distinct corners at the exact same position are rejected. Identity is compared
		// so that a corner is not matched against itself.
		for(Corner corner : corners) {
			for(Corner oCorner : corners) {
				if(corner != oCorner && corner.mPosX == oCorner.mPosX && corner.mPosY == oCorner.mPosY) {
					return false;
				}
			}
		}
		
		refreshHomography(corners);
		
		try {
			mOpenGLCalc.set(mGeometry3D.getRotation(), mGeometry3D.getTranslation(), OpenGLCalculator.WORLD_TO_CAMERA);
		} catch(RuntimeException e) {
			// The original exception is replaced by one whose message lists the corners.
			throw new RuntimeException("SVD fail. Corners: " + corners);
		}
		
		try {
			mCamXYZ = mOpenGLCalc.getOpenGLCamXYZ();	
			mLookAt = mOpenGLCalc.getOpenGlLookAt();	
			mUp = mOpenGLCalc.getOpenGLCamUpVector();

		} catch (Exception e) {
			// On failure the previous vectors are kept, or stay null on the first call, and true
			// is still returned.
			System.err.println("Perspective calculation failed");	
		}
		
		return true;
	}

	/** Sets the previously calculated homography as perspective. */
	public void setPerspective() {
		// Converts degrees to radians and halves the result, e.g. 60° gives 0.5236.
		float perspGLFOV = (float)(camParams.getVerticalFOV()/180.0*Math.PI)/2;
		mGraphics3D.setPerspectiveProjection( perspGLFOV, 0.2f, 60 * mWorldScale, 1/mStretch);
	}
	
	/** Sets the previously calculated homography as camera view.
	 * @param keyingMode if true, the view is flipped vertically and shifted by twice backShift. */
	public void setCameraByCorners(boolean keyingMode, float backShift) {
		// In keying mode, the y of position and look-at is mirrored and shifted by 2*backShift,
		// and the up vector's x and z are negated.
		int down = keyingMode ? -1 : 1;
		float backShift2 = keyingMode ? backShift * 2 : 0;

		mCamera.set(
				    (float)mCamXYZ[0],down * (float)mCamXYZ[1] + backShift2, (float)mCamXYZ[2], 
				    (float)mLookAt[0], down * (float)mLookAt[1] + backShift2, (float)mLookAt[2], 
				    down * (float)mUp[0], (float)mUp[1], down * (float)mUp[2]
				    );
		mGraphics3D.setCamera(mCamera);
	}


	public float getCameraDistance() {
		// Distance of the camera from the origin.
		return Geometry.getDistance((float)mCamXYZ[0], (float)mCamXYZ[1], (float)mCamXYZ[2]);
	}

	public double[][] getProjections() {
		return mGeometry3D.getMarkerProjections();
	}

	public void reproject(float[][] drawPositions, float downFront) {
		YangMatrix m = mGraphics3D.mCameraProjectionMatrix;
		for(int ii=0; ii<4; ii++) {
			float[] drawPos = drawPositions[ii];
			double[] pointWorld = mPointsWorld[ii];
			// drawPositions needs four arrays. World y becomes -z, and downFront is used as the
			// height.
			m.apply3DNormalized((float)pointWorld[0],downFront,-(float)pointWorld[1], drawPos, 0);
			drawPos[0] *= mGraphics3D.mTranslator.mRatioX;
			drawPos[1] *= mGraphics3D.mTranslator.mRatioY;
		}
	}

}
