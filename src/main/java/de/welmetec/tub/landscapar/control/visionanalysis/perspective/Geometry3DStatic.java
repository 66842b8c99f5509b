/*
 * Estimates the pose of a camera relative to a planar target (world z = 0) from pairs of image and
 * world points. set() stores the inputs and clears the cached homography and pose. getHomography
 * solves a linear system by SVD for the homography from image to world coordinates. getRotation
 * and getTranslation lazily run calcRT, which combines that homography with the intrinsic matrix,
 * splits it into four candidate poses and keeps the one with the camera above the plane and the
 * smallest reprojection error. getMarkerProjections and stabilize use that pose, and stabilize
 * blends it with the pose kept from the previous call. Results live in reused instance buffers,
 * and the public static helpers write linear-algebra results into arrays the caller supplies.
 */
package de.welmetec.tub.landscapar.control.visionanalysis.perspective;

import com.melvitor.labs.markerDetect.CameraParams;
import com.melvitor.labs.markerDetect.Config;
import com.melvitor.labs.markerDetect.ImageUtils;
import com.melvitor.labs.markerDetect.MySVD;

/** This class implements the different methods for doing the pose estimation.
 *
 */
public class Geometry3DStatic {

	/**
	 * World-plane coordinates per point; only indices 0 and 1 are read, and the plane is taken as
	 * z = 0.
	 */
	private double[][] pointsWorld;
	/**
	 * Image coordinates, paired with pointsWorld by index; its length sets how many
	 * correspondences calcHomography uses.
	 */
	private double[][] pointsCamera;

	/**
	 * Output buffer of getMarkerProjections, allocated on first use and overwritten by each later
	 * call; set() does not clear it.
	 */
	private  double[][] projectedWorld;
	// result objects
	private  double[][] rotation;
	private  double[] translation;
	private  double[][] homography;
	private  CameraParams camParams;

	// buffers for the homography calculation
	private double[][] tempA;
	/**
	 * This array is the homography that getHomography returns, so a recomputation overwrites an
	 * array callers may still hold.
	 */
	private double[][] H = new double[3][3];
	/**
	 * Nine singular values and right singular vectors, one per unknown entry of the homography.
	 */
	private double[] w = new double[9];
	private double[][] V = new double[9][9];

	/**
	 * Stores the inputs by reference and drops the cached homography and pose so the next getter
	 * recomputes them; returns this for chaining.
	 */
	public Geometry3DStatic set(double[][] pointsWorld, double[][] pointsCamera, CameraParams camParams) {
		this.pointsCamera = pointsCamera;
		this.pointsWorld = pointsWorld;

		this.camParams = camParams;

		homography = null;
		translation = null;
		rotation = null;

		return this;
	}

	public double[][] getHomography() {
		if (homography == null)
			calcHomography();
		return homography;
	}

	/**
	 * If no candidate in calcRT passes its checks, translation stays null and every call reruns
	 * calcRT.
	 */
	public double[] getTranslation() {
		if (translation == null)
			calcRT();
		return translation;
	}

	public double[][] getRotation() {
		if (rotation == null)
			calcRT();
		return rotation;
	}

	/**
	 * Writes matrix·in into out, taking the column count from in.length and the row count from
	 * matrix.length; out must differ from in, because entries of in are read after earlier entries
	 * of out are written.
	 */
	public static double[] applyMatrix(double[] out, double[][] matrix, double[] in) {

		int i, j;
		double sum;
		int cols = in.length;
		int rows = matrix.length;

		for (i = 0; i < rows; i++) {
			double[] row = matrix[i];
			sum = 0;
			for (j = 0; j < cols; j++)
				sum += row[j] * in[j];
			out[i] = sum;
		}
		return out;
	}

	/**
	 * Computes C = A·B for an m×n A and an n×n B, with n taken from B's row count; C must be a
	 * separate array from A and B, since each C[i][j] is written while row i of A and B's columns
	 * are still being read.
	 */
	public static final void multiplyMatrices(double[][] C, double[][] A, double[][] B) {
		int n = B.length;
		int m = A.length;

		for (int i = 0; i < m; i++) {
			double[] a =  A[i];
			for (int j = 0; j < n; j++) {
				double sum = 0;
				for (int k = 0; k < n; k++)
					sum += a[k] * B[k][j];
				C[i][j] = sum;
			}
		}
	}

	public static void extractMatrixColumn(double[] out, double[][] matrix, int j) {
		for (int i = 0; i < out.length; i++) {
			out[i] = matrix[i][j];
		}
	}

	public static void setMatrixColumn(double[][] out, double[] in, int j) {
		for (int i = 0; i < out.length; i++) {
			out[i][j] = in[i];
		}
	}

	public static void create3x3MatrixByColumns(double[][] ret, double[] v0, double[] v1, double[] v2) {
		int i;
		double[] retI;
		for (i = 0; i < ret.length; i++) {
			retI = ret[i];
			retI[0] = v0[i];
			retI[1] = v1[i];
			retI[2] = v2[i];
		}
	}

	public static void zeroVec(double[] v) {
		for (int i = 0; i < v.length; i++) {
			v[i] = 0;
		}
	}

	public static void zeroMat(double[][] mat) {
		int i, j;
		double[] matI;

		for (i = 0; i < mat.length; i++) {
			matI = mat[i];
			for (j = 0; j < matI.length; j++)
				matI[j] = 0;
		}
	}

	/**
	 * Works element by element, so ret may be the same array as v1 or v2, as calcRT does when
	 * adding the translation.
	 */
	public static void addVector(double[] ret, double[] v1, double[] v2) {
		for (int i = 0; i < ret.length; i++)
			ret[i] = v1[i] + v2[i];
	}

	public static void subtractVector(double[] ret, double[] v1, double[] v2) {
		for (int i = 0; i < ret.length; i++)
			ret[i] = v1[i] - v2[i];
	}

	public static void copyMat(double[][] out, double[][] in) {
		int i, j;
		double[] inI;
		double[] outI;

		for (i = 0; i < out.length; i++) {
			inI = in[i];
			outI = out[i];
			for (j = 0; j < outI.length; j++)
				outI[j] = inI[j];
		}
	}

	public static void multiplyMatrix(double[][] out, double[][] in, double alpha) {
		int i, j;
		double[] inI;
		double[] outI;

		for (i = 0; i < out.length; i++) {
			inI = in[i];
			outI = out[i];
			for (j = 0; j < outI.length; j++)
				outI[j] = inI[j] * alpha;
		}
	}

	public static void multiplyMatrix(double[][] in, double alpha) {
		int i, j;
		double[] inI;

		for (i = 0; i < in.length; i++) {
			inI = in[i];
			for (j = 0; j < inI.length; j++)
				inI[j] *= alpha;
		}
	}

	public static double[][] addMatrix(double[][] ret, double[][] m1, double[][] m2) {
		int i, j;
		double[] m1I, m2I, retI;

		for (i = 0; i < ret.length; i++) {
			m1I = m1[i];
			m2I = m2[i];
			retI = ret[i];
			for (j = 0; j < retI.length; j++)
				retI[j] = m1I[j] + m2I[j];
		}

		return ret;
	}

	public static double[][] subtractMatrix(double[][] ret, double[][] m1, double[][] m2) {
		int i, j;
		double[] m1I, m2I, retI;

		for (i = 0; i < ret.length; i++) {
			m1I = m1[i];
			m2I = m2[i];
			retI = ret[i];
			for (j = 0; j < retI.length; j++)
				retI[j] = m1I[j] - m2I[j];
		}

		return ret;
	}

	/**
	 * ret must be a different array from in, or entries are read after being overwritten.
	 */
	public static double[][] transposeMatrix(double[][] ret, double[][] in) {
		int i, j;
		double[] retI;

		for (i = 0; i < ret.length; i++) {
			retI = ret[i];
			for (j = 0; j < retI.length; j++)
				retI[j] = in[j][i];
		}

		return ret;
	}

	public static void scaleVector(double[] vec, double alpha) {
		for (int i = 0; i < vec.length; i++)
			vec[i] *= alpha;
	}

	/**
	 * The loop length comes from vec, so ret needs at least that many entries.
	 */
	public static void scaleVector(double[] ret, double[] vec, double alpha) {
		for (int i = 0; i < vec.length; i++)
			ret[i] = vec[i] * alpha;
	}

	/**
	 * Projects the world points (lying in the plane z = 0) into the image using the current pose
	 * and the intrinsic camera parameters.
	 *
	 * @return the image coordinates of the projected world points
	 */
	public double[][] getMarkerProjections() {
		int n = pointsWorld.length;

		if(projectedWorld == null)
			projectedWorld = new double[n][2];

		for (int i = 0; i < n; i++) {
			double[] worldPoint = new double[3];
			worldPoint[2] = 0;

			for(int j = 0; j < 2; j++) {
				worldPoint[j] = pointsWorld[i][j];
			}

			// Maps the z = 0 world point through R·X + t into camera space, then through the
			// intrinsic matrix into homogeneous pixel coordinates.
			double[] rotated = ImageUtils.multiplyMatrix(getRotation(), worldPoint);
			double[] cameraPoint = ImageUtils.addVector(rotated, getTranslation());
			double[] imagePoint = ImageUtils.multiplyMatrix(camParams.getIntrinsicParams(), cameraPoint);

			// Perspective divide. A point with imagePoint[2] == 0 gives infinite coordinates.
			projectedWorld[i][0] = imagePoint[0] / imagePoint[2];
			projectedWorld[i][1] = imagePoint[1] / imagePoint[2];
		}
		return projectedWorld;
	}

	private void calcHomography() {

		// Two equations per correspondence; the buffer is reallocated only when the point count
		// changes.
		int arraySize = 2 * pointsCamera.length;
		if (tempA == null || tempA.length != arraySize)
			tempA = new double[arraySize][9];


		// preparation of equation system Ax=0
		int counter = 0;
		// Each pair yields two rows of H·(x, y, 1) ∝ (X, Y, 1), mapping image to world
		// coordinates; for example x = 2, y = 3, X = 5 gives the first row (2, 3, 1, 0, 0, 0, -10,
		// -15, -5).
		for (int i = 0; i < pointsCamera.length; i++) {
			double[] imagePoint = pointsCamera[i];
			double[] worldPoint = pointsWorld[i];
			getFirstPointRowForCoeffMatrix(tempA[counter++], imagePoint[0], imagePoint[1], worldPoint[0], worldPoint[1]);
			getSecondPointRowForCoeffMatrix(tempA[counter++], imagePoint[0], imagePoint[1], worldPoint[0], worldPoint[1]);
		}

		//Solving the equation system
		MySVD.svd(tempA, w, V);

		//Choose eigenvector corresponding to smallest eigenvalue
		double minValue = Double.MAX_VALUE;
		int minPos = 0;
		// The right singular vector of the smallest singular value minimizes |A·h| over unit
		// vectors h, giving the least-squares homography up to scale and sign.
		for (int i = 0; i < w.length; i++) {
			if (w[i] < minValue) {
				minValue = w[i];
				minPos = i;
			}
		}

		//Reshape to 3x3
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				H[i][j] = V[i * 3 + j][minPos];
			}
		}

		this.homography = H;
	}

	/**
	 * fill the first row of the coefficient matrix that corresponds to one point correspondence
	 *
	 * @param row
	 *            one row of the coefficient matrix
	 * @param imagePlaneX
	 *            the x-position of a point in the image plane
	 * @param imagePlaneY
	 *            the y-position of a point in the image plane
	 * @param worldPlaneX
	 *            the x-position of a point in the world plane
	 * @param worldPlaneY
	 *            the y-position of a point in the world plane
	 */
	private void getFirstPointRowForCoeffMatrix(double[] row, double imagePlaneX, double imagePlaneY, double worldPlaneX, double worldPlaneY) {
		// With h1 to h9 as the homography entries, row·h = 0 encodes X·(h7·x + h8·y + h9) = h1·x +
		// h2·y + h3, the cross-multiplied world X equation.
		row[0] = imagePlaneX;
		row[1] = imagePlaneY;
		row[2] = 1;
		row[3] = 0;
		row[4] = 0;
		row[5] = 0;
		row[6] = -worldPlaneX * imagePlaneX;
		row[7] = -worldPlaneX * imagePlaneY;
		row[8] = -worldPlaneX;
	}

	/**
	 * fill the second row of the coefficient matrix that corresponds to one point correspondence
	 *
	 * @param row
	 *            one row of the coefficient matrix
	 * @param imagePlaneX
	 *            the x-position of a point in the image plane
	 * @param imagePlaneY
	 *            the y-position of a point in the image plane
	 * @param worldPlaneX
	 *            the x-position of a point in the world plane
	 * @param worldPlaneY
	 *            the y-position of a point in the world plane
	 */
	private void getSecondPointRowForCoeffMatrix(double[] row, double imagePlaneX, double imagePlaneY, double worldPlaneX, double worldPlaneY) {
		// Same form for world Y, using h4 to h6 in place of h1 to h3.
		row[0] = 0;
		row[1] = 0;
		row[2] = 0;
		row[3] = imagePlaneX;
		row[4] = imagePlaneY;
		row[5] = 1;
		row[6] = -worldPlaneY * imagePlaneX;
		row[7] = -worldPlaneY * imagePlaneY;
		row[8] = -worldPlaneY;
	}


	/**
	 * Scratch arrays reused by every calcRT call; the pose returned by the getters points into Rs
	 * and Ts, so the next calcRT overwrites it.
	 */
	private double[][] HK = new double[3][3];
	private double[] s = new double[3];
	private double[][] vt = new double[3][3];
	private double[][] v = new double[3][3];
	private double[][] hth = new double[3][3];
	private double[] v1 = new double[3];
	private double[] v2 = new double[3];
	private double[] v3 = new double[3];
	private double[] u1 = new double[3];
	private double[] u2 = new double[3];
	private double[][] U1 = new double[3][3], U2 = new double[3][3];
	private double[][] W1 = new double[3][3], W2 = new double[3][3];
	private double[] N1 = new double[3], N2 = new double[3];
	private double[] tempVec = new double[3];
	private double[] tempVec1 = new double[3];
	private double[] tempVec2 = new double[3];
	private double[] tempVec3 = new double[3];
	private double[] tempVec4 = new double[3];
	private double[][] tempMat = new double[3][3];
	private double[] camXYZ = new double[3];
	/**
	 * Four candidate poses: two decompositions, each also taken with its translation negated.
	 */
	private double[][][] Rs = new double[4][3][3];
	private double[][] Ts = new double[4][3];

	/**
	 * Decomposes the homography into rotation and translation and keeps the solution
	 * with the smallest back-projection error.
	 */
	public void calcRT() {

		// The homography maps pixels to the world plane, so multiplying by K on the right maps
		// normalized camera rays to the plane, and its inverse maps the plane into camera
		// coordinates up to scale.
		multiplyMatrices(HK, getHomography(), camParams.getIntrinsicParams());

		double[][] H = ImageUtils.inverse3x3Matrix(HK);

		copyMat(v, H);

		MySVD.svd(v, s, vt);
		sortSVDResults(s, v);
		// Dividing by the middle singular value fixes the projective scale so that H has the form
		// R + t·nᵀ; the sign is then chosen so that H[2][2] is not negative.
		double l = 1 / s[1];

		l = l * ((H[2][2] * l < 0) ? -1 : 1);

		multiplyMatrix(H, l);

		// The decomposition works on HᵀH, whose sorted values s[0] ≥ s[1] ≥ s[2] and singular
		// vectors define the two candidate plane normals.
		multiplyMatrices(hth, transposeMatrix(tempMat, H), H);

		// Clears what the first SVD left in s and vt before they are reused.
		zeroVec(s);
		zeroMat(vt);

		MySVD.svd(hth, s, vt);
		sortSVDResults(s, hth);

		// Scaling by the determinant, which is ±1 for an orthonormal basis, turns a left-handed
		// basis right-handed.
		multiplyMatrix(hth, ImageUtils.calc3x3Determinant(hth));

		extractMatrixColumn(v1, hth, 0);
		extractMatrixColumn(v2, hth, 1);
		extractMatrixColumn(v3, hth, 2);

		// These square roots need s[2] ≤ 1 ≤ s[0]; outside that range they yield NaN.
		scaleVector(v1, Math.sqrt(1 - s[2]));
		scaleVector(v3, Math.sqrt(s[0] - 1));

		addVector(u1, v1, v3);
		// Dividing by s[0] − s[2] only changes the length, which the next normalization removes;
		// when s[0] equals s[2] it divides by zero.
		scaleVector(u1, 1 / (s[0] - s[2]));
		scaleVector(u1, 1 / ImageUtils.calcVectorNorm(u1));

		subtractVector(u2, v1, v3);
		scaleVector(u2, 1 / (s[0] - s[2]));
		scaleVector(u2, 1 / ImageUtils.calcVectorNorm(u2));

		// The skew-symmetric matrix of v2 turns applyMatrix into the cross product v2 × u, so U1
		// and U2 are the frames [v2, u, v2 × u].
		double[][] temp3x3 = ImageUtils.create3x3SkewSymmetric(v2);
		create3x3MatrixByColumns(U1, v2, u1, applyMatrix(tempVec, temp3x3, u1));
		create3x3MatrixByColumns(U2, v2, u2, applyMatrix(tempVec, temp3x3, u2));

		// W1 and W2 are the matching frames after mapping by H, [H·v2, H·u, (H·v2) × (H·u)]; R =
		// W·Uᵀ then rotates each U onto its W.
		temp3x3 = ImageUtils.create3x3SkewSymmetric(applyMatrix(tempVec1, H, v2));
		create3x3MatrixByColumns(W1,
				applyMatrix(tempVec1, H, v2),
				applyMatrix(tempVec2, H, u1),
				applyMatrix(tempVec3, temp3x3,
						applyMatrix(tempVec4, H, u1)));
		create3x3MatrixByColumns(W2,
				applyMatrix(tempVec1, H, v2),
				applyMatrix(tempVec2, H, u2),
				applyMatrix(tempVec3, temp3x3,
						applyMatrix(tempVec4, H, u2)));

		// first solution
		multiplyMatrices(Rs[0], W1, transposeMatrix(tempMat, U1));
		// The plane normal is the unit vector v2 × u, and since H = R + t·nᵀ, the translation is
		// (H − R)·n.
		applyMatrix(N1, ImageUtils.create3x3SkewSymmetric(v2), u1);
		scaleVector(N1, 1 / ImageUtils.calcVectorNorm(N1));
		applyMatrix(Ts[0], subtractMatrix(tempMat, H, Rs[0]), N1);

		// second solution
		multiplyMatrices(Rs[1], W2, transposeMatrix(tempMat, U2));
		applyMatrix(N2, ImageUtils.create3x3SkewSymmetric(v2), u2);
		scaleVector(N2, 1 / ImageUtils.calcVectorNorm(N2));
		applyMatrix(Ts[1], subtractMatrix(tempMat, H, Rs[1]), N2);

		// The mirrored candidates share the rotation arrays themselves, not copies, and only
		// negate the translation.
		Rs[2] = Rs[0];
		scaleVector(Ts[2], Ts[0], -1);
		Rs[3] = Rs[1];
		scaleVector(Ts[3], Ts[1], -1);

		double currErr;
		double minErr = Double.MAX_VALUE;

		for (int sol = 0; sol < 4; sol++) {

			// deal with wrong solutions
			double[][] Rinv = ImageUtils.inverse3x3Matrix(Rs[sol]);
			// The camera centre in world coordinates is −R⁻¹·t; a candidate whose centre is not
			// above the plane (z ≤ 0 or NaN) is skipped.
			scaleVector(camXYZ, applyMatrix(tempVec1, Rinv, Ts[sol]), -1);
			if (!(camXYZ[2] > 0))
				continue;

			// calc backprojected error
			currErr = 0;
			// Reprojects every world point with this candidate and sums the squared pixel
			// distances to the observed points.
			for (int j = 0; j < pointsWorld.length; j++) {

				for(int k = 0; k < 2; k++) {
					tempVec1[k] = pointsWorld[j][k];
				}
				tempVec1[2] = 0;

				applyMatrix(tempVec2, Rs[sol], tempVec1);
				addVector(tempVec2, tempVec2, Ts[sol]);
				applyMatrix(tempVec, camParams.getIntrinsicParams(), tempVec2);

				tempVec[0] /= tempVec[2];
				tempVec[1] /= tempVec[2];

				double vectorX = pointsCamera[j][0] - tempVec[0];
				double vectorY = pointsCamera[j][1] - tempVec[1];
				currErr += vectorX * vectorX + vectorY * vectorY;

			}
			// set best solution
			if (currErr < minErr) {
				// Keeps references into Rs and Ts; the strict comparison keeps the earlier
				// candidate on a tie.
				rotation = Rs[sol];
				translation = Ts[sol];
				minErr = currErr;
			}
		}
	}

	/**
	 * Reorders s in descending order and moves v's columns in step: the largest value goes to
	 * index 0, then indices 1 and 2 swap if needed; for example (2, 5, 3) becomes (5, 2, 3), then
	 * (5, 3, 2). When the largest value occurs twice, no strict branch fires and nothing moves.
	 */
	private void sortSVDResults(double[] s, double[][] v) {

		if (s[0] > s[1] && s[0] > s[2]) {
			if (s[1] < s[2]) {
				swapColumns(v, 1, 2);
				swapColumns(s, 1, 2);
			}
		} else if (s[1] > s[0] && s[1] > s[2]) {
			swapColumns(v, 0, 1);
			swapColumns(s, 0, 1);

			if (!(s[1] > s[2])) {
				swapColumns(v, 1, 2);
				swapColumns(s, 1, 2);
			}
		} else if (s[2] > s[0] && s[2] > s[1]) {
			swapColumns(v, 0, 2);
			swapColumns(s, 0, 2);

			if (!(s[1] > s[2])) {
				swapColumns(v, 1, 2);
				swapColumns(s, 1, 2);
			}
		}
	}

	private void swapColumns(double[][] mat, int j, int k) {

		double a;
		for (int i = 0; i < mat.length; i++) {
			a = mat[i][j];
			mat[i][j] = mat[i][k];
			mat[i][k] = a;
		}
	}

	private void swapColumns(double[] vec, int j, int k) {

		double a = vec[j];
		vec[j] = vec[k];
		vec[k] = a;
	}

	private static double[] oldTranslation;
	private static double[] oldEulerAngles;

	/**
	 * Blends the current pose with the one kept by the previous call in static fields shared by
	 * every instance, changing the getter arrays in place; with a weight of 0.7, an old x of 10
	 * and a new x of 12 within the threshold give 0.7·10 + 0.3·12 = 10.6.
	 */
	public void stabilize() {

		// translation stabilization
		double[] t = getTranslation();
		if (oldTranslation != null) {

			double distT = 0;
			for (int i = 0; i < 3; i++)
				distT += (oldTranslation[i] - t[i]) * (oldTranslation[i] - t[i]);
			// Only small moves are blended: the step must be shorter than the old translation's
			// length times the threshold ratio, and a larger jump is kept unchanged.
			if (Math.sqrt(distT) < ImageUtils.calcVectorNorm(oldTranslation) * Config.CAMERA_STABILIZATION_THRESHOLD_T)
				for (int i = 0; i < 3; i++)
					t[i] = Config.CAMERA_STABILIZATION_WEIGHT_OLD_T * oldTranslation[i]
							+ (1 - Config.CAMERA_STABILIZATION_WEIGHT_OLD_T) * t[i];
			translation = t;
		}
		// rotation stabilization
		double[] eulerAngles = ImageUtils.calcEulerAngles(getRotation());
		// Each Euler angle is blended on its own, only when it differs from the old one by less
		// than the threshold, and the rotation is then rebuilt from the angles.
		if (oldEulerAngles != null) {
			for (int i = 0; i < eulerAngles.length; i++)
				if (Math.abs(eulerAngles[i] - oldEulerAngles[i]) < Config.CAMERA_STABILIZATION_THRESHOLD_ANGLES)
					eulerAngles[i] = Config.CAMERA_STABILIZATION_WEIGHT_OLD_ANGLES * oldEulerAngles[i]
							+ (1 - Config.CAMERA_STABILIZATION_WEIGHT_OLD_ANGLES) * eulerAngles[i];
			// TODO: check why we have go with minus for first param!!!
			double[][] r = ImageUtils.calcRotationFromEulerAngles(-eulerAngles[0], eulerAngles[1], eulerAngles[2]);
			rotation = r;
		}

		// The translation is cloned because t points into the pose buffers that calcRT overwrites;
		// the first call only records these values.
		oldTranslation = t.clone();
		oldEulerAngles = eulerAngles;
	}
}
