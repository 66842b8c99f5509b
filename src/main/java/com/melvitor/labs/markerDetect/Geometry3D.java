/*
 * Recovers the pose of a planar marker relative to the camera from point pairs matched by index:
 * image points and marker-plane points. It fits a homography from image to plane, then derives
 * rotation and translation from it and the camera intrinsics. Homography, rotation and translation
 * are computed lazily on first request and cached per instance, and calcRT fills both pose fields
 * together. getMarkerProjections reprojects the marker points with the current pose. stabilize
 * blends the pose with the previous call's pose, which is kept in static fields shared by every
 * instance.
 */
package com.melvitor.labs.markerDetect;

public class Geometry3D {
    private CameraParams camParams;

    /**
     * Marker-plane coordinates: only indices 0 and 1 of each row are read and z is taken as 0. Row
     * i pairs with row i of pointsCamera.
     */
    private double[][] pointsWorld;
    private double[][] pointsCamera;
    private double[][] projectedWorld;
    private double[][] rotation;
    private double[] translation;
    /**
     * Maps image points to marker-plane points and is defined only up to scale.
     */
    private double[][] homography;

    // Camera stabilization
    private static double[] oldEulerAngles;
    /**
     * Static, so the pose stored by one instance's stabilize call is what the next instance's call
     * blends against.
     */
    private static double[] oldTranslation;

    public Geometry3D(double[][] pointsWorld, double[][] pointsCamera, CameraParams camParams) {
        this.pointsCamera=pointsCamera;
        this.pointsWorld=pointsWorld;
        this.camParams=camParams;
    }

    public double[][] getHomography() {
        if (homography==null) calcHomography();

        return homography;
    }

    public double[] getTranslation() {
        // calcRT sets both rotation and translation, so whichever getter runs first computes the
        // pair.
        if (translation == null) calcRT();

        return translation;
    }

    public double[][] getRotation() {
        if (rotation == null) calcRT();

        return rotation;
    }

    public double[][] getMarkerProjections() {
        int markerCount = pointsWorld.length;

        // Allocated once and overwritten on every call, so an array returned earlier changes too.
        if (projectedWorld == null) projectedWorld = new double[markerCount][2];

        for (int i = 0; i < markerCount; i++) {
            double[] markerPointM = new double[3];
            markerPointM[2] = 0; // markers are planar
            for (int j = 0; j < 2; j++) {
                markerPointM[j] = pointsWorld[i][j];
            }
            double[] markerPointP = ImageUtils.addVector(
                    ImageUtils.multiplyMatrix(getRotation(),
                            markerPointM),
                    getTranslation());
            // Projects K·(R·X + t), then divides by the third component; homogeneous (200, 100, 2)
            // becomes pixel (100, 50).
            markerPointP = ImageUtils.multiplyMatrix(camParams.getIntrinsicParams(), markerPointP);

            projectedWorld[i][0] = markerPointP[0] / markerPointP[2];
            projectedWorld[i][1] = markerPointP[1] / markerPointP[2];
        }

        return projectedWorld;
    }

    private void calcHomography() {

        // calc coefficient matrix

        double[][] f = new double[pointsCamera.length * 2][9];

        int k = 0;

        // Each pair adds two rows, so f is 2n×9. Four pairs give eight equations, enough to fix
        // the nine entries up to scale.
        for (int i = 0; i < pointsCamera.length; i++) {
            double[] p1 = pointsCamera[i];
            double[] p2 = pointsWorld[i];

            f[k++] = getFirstPointRowForCoeffMatrix(p1[0], p1[1], p2[0], p2[1]);
            f[k++] = getSecondPointRowForCoeffMatrix(p1[0], p1[1], p2[0], p2[1]);
        }

        // solve using SVD

        double[] s = new double[9];
        double[][] vt = new double[9][9];
        // The column of vt at the position of the smallest value in s is used as h, the vector
        // that best satisfies f·h ≈ 0.
        MySVD.svd(f, s, vt);

        double minS = Double.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < 9; i++) {
            if (s[i]<minS) {
                minS=s[i];
                index=i;
            }
        }

        double[][] h = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Entries 0–2 form row 0, matching the coefficient order in the row builders
                // below.
                h[i][j] = vt[i*3+j][index];
            }
        }
        homography=h;
    }

    public void calcRT() {
        // H·K maps normalized camera coordinates to the plane, so its inverse hs maps plane points
        // (x, y, 1) into the camera, up to scale.
        double[][] hs = ImageUtils.inverse3x3Matrix(
                ImageUtils.multiplyMatrix(
                        getHomography(),
                        camParams.getIntrinsicParams())
        );

        double[] w =new double[3];
        double[][] v=new double[3][3];
        // u is a copy, so hs stays intact whatever svd writes into its first argument.
        double[][] u=ImageUtils.copyMatrix(hs);

        MySVD.svd(u, w, v);

        // Puts the singular values in descending order, so w[1] is the middle one.
        sortSVDResults(w, u);

        // Dividing by the middle singular value makes it 1. For w = [4, 2, 1], s = 0.5 and hs gets
        // singular values [2, 1, 0.5].
        double s=1.0/w[1];

        // should be positive - flip sign if not
        if (hs[2][2]*s<0) s=-s;

        hs = ImageUtils.multiplyMatrix(hs,s);

        // h = hsᵀ·hs has the squared singular values of hs, so ws[0] ≥ 1 = ws[1] ≥ ws[2]. The
        // example gives ws = [4, 1, 0.25].
        double[][] h=ImageUtils.multiplyMatrix(
                ImageUtils.transposeMatrix(hs), hs);

        double[] ws =new double[3];
        double[][] vs=new double[3][3];

        MySVD.svd(h, ws, vs);

        sortSVDResults(ws, h);

        // Scaling by the determinant flips every column when it is negative, because det(cA) =
        // c³·det(A). For orthonormal columns this makes the basis right-handed.
        double[][] S=ImageUtils.multiplyMatrix(h, ImageUtils.calc3x3Determinant(h));

        double[] vs1=ImageUtils.extractMatrixColumn(S, 0);
        double[] vs2=ImageUtils.extractMatrixColumn(S, 1);
        double[] vs3=ImageUtils.extractMatrixColumn(S, 2);

        // Mixes the largest and smallest eigenvectors with weights √(1−ws[2]) and √(ws[0]−1),
        // 0.866 and 1.732 for ws = [4, 1, 0.25]. The normalization that follows removes the
        // overall scale.
        double[] u1=ImageUtils.multiplyMatrix(
                ImageUtils.addVector(
                        ImageUtils.multiplyMatrix(vs1,Math.sqrt(1-ws[2])),
                        ImageUtils.multiplyMatrix(vs3,Math.sqrt(
                              ws[0]-1))
                ) ,
                1.0/(ws[0]-ws[2])
        );

        u1=ImageUtils.multiplyMatrix(u1, 1.0/ImageUtils.calcVectorNorm(u1));

        // Same mix with the third vector subtracted, giving the second normal candidate.
        double[] u2=ImageUtils.multiplyMatrix(
                ImageUtils.subtractVector(
                        ImageUtils.multiplyMatrix(vs1,Math.sqrt(1-ws[2])),
                        ImageUtils.multiplyMatrix(vs3,Math.sqrt(
                                ws[0]-1))
                ) ,
                1.0/(ws[0]-ws[2])
        );

        u2=ImageUtils.multiplyMatrix(u2, 1.0/ImageUtils.calcVectorNorm(u2));

        // Orthonormal frame from vs2, u1 and their cross product, taken through the skew-symmetric
        // matrix.
        double[][] v1 = ImageUtils.create3x3Matrix(
                vs2,
                u1,
                          ImageUtils.multiplyMatrix(
                                  ImageUtils.create3x3SkewSymmetric(vs2), u1)
        );

        double[][] v2 = ImageUtils.create3x3Matrix(
                vs2,
                u2,
                ImageUtils.multiplyMatrix(
                        ImageUtils.create3x3SkewSymmetric(vs2), u2)
        );

        // Multiplying by A1 takes the cross product with hs·vs2.
        double[][] A1=ImageUtils.create3x3SkewSymmetric(
                ImageUtils.multiplyMatrix(hs, vs2)
        );

        // The same frame carried through hs. The rotation candidate is this frame times the
        // transpose of v1.
        double[][] B1=ImageUtils.create3x3Matrix(
                ImageUtils.multiplyMatrix(hs, vs2),
                ImageUtils.multiplyMatrix(hs, u1),
                ImageUtils.multiplyMatrix(A1, ImageUtils.multiplyMatrix(hs, u1))
        );

        double[][] B2=ImageUtils.create3x3Matrix(
                ImageUtils.multiplyMatrix(hs, vs2),
                ImageUtils.multiplyMatrix(hs, u2),
                ImageUtils.multiplyMatrix(A1, ImageUtils.multiplyMatrix(hs, u2))
        );

        // solution

        double[][][] r =new double[4][3][3];
        double[][] t  =new double[4][3];

        r[0] = ImageUtils.multiplyMatrix(
                B1,
                ImageUtils.transposeMatrix(
                        v1
                )
        );

        // Unit plane normal n = vs2 × u1; translation is then t = (hs − R)·n.
        double[] nVec=ImageUtils.multiplyMatrix(
                ImageUtils.create3x3SkewSymmetric(vs2),
                u1
        );

        nVec=ImageUtils.multiplyMatrix(nVec,
                        1.0/ImageUtils.calcVectorNorm(nVec));

        t[0] = ImageUtils.multiplyMatrix(
                ImageUtils.subtractMatrix(
                        hs,
                        r[0]
                ),
                nVec
        );

        r[1] = ImageUtils.multiplyMatrix(
                B2,
                ImageUtils.transposeMatrix(
                        v2
                )
        );

        nVec=ImageUtils.multiplyMatrix(
                ImageUtils.create3x3SkewSymmetric(vs2),
                u2
        );

        nVec=ImageUtils.multiplyMatrix(nVec,
                1.0/ImageUtils.calcVectorNorm(nVec));

        t[1] = ImageUtils.multiplyMatrix(
                ImageUtils.subtractMatrix(
                        hs,
                        r[1]
                ),
                nVec
        );

        // The last two candidates reuse the rotations with the normal, and hence t, negated.
        r[2] = r[0];
        t[2] = ImageUtils.multiplyMatrix(
                t[0],
                -1);

        r[3] = r[1];
        t[3] = ImageUtils.multiplyMatrix(
                t[1],
                -1);

        // If no candidate passes the test below, these zero arrays stay as the result.
        this.rotation=new double[3][3];
        this.translation=new double[3];

        double minError=Double.MAX_VALUE;

        for (int i = 0; i < 4; i++) {
            // −R⁻¹·t is the camera centre in marker coordinates. Only candidates with that centre
            // at positive z are scored.
            double[] direction = ImageUtils.multiplyMatrix(
                    ImageUtils.multiplyMatrix(
                            ImageUtils.inverse3x3Matrix(r[i]),
                            t[i]
                    ),
                    -1
            );
            if (direction[2]>0) {

                double currentError = 0;

                for (int j = 0; j < pointsWorld.length; j++) {
                    double[] markerPointM = new double[3];
                    markerPointM[2] = 0; // markers are planar
                    for (int k = 0; k < 2; k++) {
                        markerPointM[k] = pointsWorld[j][k];
                    }
                    double[] markerPointP = ImageUtils.addVector(
                            ImageUtils.multiplyMatrix(
                                    r[i],
                                    markerPointM),
                            t[i]);
                    markerPointP = ImageUtils.multiplyMatrix(camParams.getIntrinsicParams(), markerPointP);

                    markerPointP[0] = markerPointP[0] / markerPointP[2];
                    markerPointP[1] = markerPointP[1] / markerPointP[2];

                    double errX=pointsCamera[j][0]-markerPointP[0];
                    double errY=pointsCamera[j][1]-markerPointP[1];

                    // Sum of squared pixel distances. The lowest sum wins, and on a tie the
                    // earlier candidate is kept.
                    currentError += errX*errX+errY*errY;
                }

                if (currentError<minError) {
                    minError=currentError;
                    // Stores r[i] itself, and r[2] is the same array as r[0].
                    this.rotation=r[i];
                    this.translation=t[i];
                }

            }
        }
    }

    /**
     * Sorts s descending and applies the same swaps to the columns of u. If the largest value is
     * tied, no branch matches and nothing moves.
     */
    private void sortSVDResults(double[] s, double[][] u) {

        if (s[0]>s[1] && s[0]>s[2]) {

            if (s[1]<s[2]) {
                swapColumns(u,1,2);
                swapColumns(s,1,2);
            }
            return;
        }

        if (s[1]>s[0] && s[1]>s[2]) {

            swapColumns(u,0,1);
            swapColumns(s,0,1);

            if (!(s[1]>s[2])) {
                swapColumns(u,1,2);
                swapColumns(s,1,2);
            }
            return;
        }

        if (s[2]>s[0] && s[2]>s[1]) {

            swapColumns(u,0,2);
            swapColumns(s,0,2);

            if (!(s[1]>s[2])) {
                swapColumns(u,1,2);
                swapColumns(s,1,2);
            }
            return;
        }
    }


    private void swapColumns(double[][] matrix, int c1, int c2) {
        double tmp;
        for (int i = 0; i < matrix.length; i++) {
            tmp=matrix[i][c1];
            matrix[i][c1]=matrix[i][c2];
            matrix[i][c2]=tmp;
        }
    }

    private void swapColumns(double[] matrix, int c1, int c2) {
        double tmp;
        tmp=matrix[c1];
        matrix[c1]=matrix[c2];
        matrix[c2]=tmp;
    }

    /**
     * Runs calcRT through the getters if needed. The first call only records the pose, and later
     * calls blend each part toward the stored values when the change is small.
     */
    public void stabilize() {
        double[] t = getTranslation();

        if (oldTranslation != null) {
            double sumOfSquares = 0;
            for (int i = 0; i < 3; i++) {
                sumOfSquares += (oldTranslation[i] - t[i]) * (oldTranslation[i] - t[i]);
            }

            // Blends only when the jump is below a fraction of the old translation's length. If
            // the weight were 0.5, old 10 and new 12 would give 11.
            if (Math.sqrt(sumOfSquares) < ImageUtils.calcVectorNorm(oldTranslation) * Config.CAMERA_STABILIZATION_THRESHOLD_T) {
                for (int i = 0; i < 3; i++) {
                    t[i] = Config.CAMERA_STABILIZATION_WEIGHT_OLD_T * oldTranslation[i] + (1 - Config.CAMERA_STABILIZATION_WEIGHT_OLD_T) * t[i];
                }
            }
            // t is the array returned by getTranslation, so the blend already changed the field in
            // place.
            this.translation = t;
        }

        double[] eulerAngles = ImageUtils.calcEulerAngles(getRotation());

        if (oldEulerAngles != null) {
            for (int i = 0; i < eulerAngles.length; i++) {
                // Each angle is compared and blended on its own.
                if (Math.abs(eulerAngles[i] - oldEulerAngles[i]) < Config.CAMERA_STABILIZATION_THRESHOLD_ANGLES) {
                    eulerAngles[i] = Config.CAMERA_STABILIZATION_WEIGHT_OLD_ANGLES * oldEulerAngles[i] + (1 - Config.CAMERA_STABILIZATION_WEIGHT_OLD_ANGLES) * eulerAngles[i];
                }
            }

            // Rotation is rebuilt only when previous angles exist, with the first angle passed
            // negated.
            this.rotation=ImageUtils.calcRotationFromEulerAngles(-eulerAngles[0],eulerAngles[1],eulerAngles[2]);
        }

        // Keeps a reference to this instance's translation array, not a copy.
        oldTranslation = t;
        oldEulerAngles = eulerAngles;
    }

    /**
     * Encodes h0·x + h1·y + h2 − xM·(h6·x + h7·y + h8) = 0, i.e. xM equals the projected x. The
     * second row does the same with h3–h5 for yM.
     */
    private double[] getFirstPointRowForCoeffMatrix(double x, double y, double xM, double yM) {
        return new double[] {x,y,1,0,0,0,x*(-xM),y*(-xM),-xM};
    }

    private double[] getSecondPointRowForCoeffMatrix(double x, double y, double xM, double yM) {
        return new double[] {0,0,0,x,y,1,x*(-yM),y*(-yM),-yM};
    }

}
