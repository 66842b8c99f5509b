/*
 * Dense linear algebra on plain double arrays for the 3D pose code: element-wise vector sums and
 * differences, scaling, matrix-vector and matrix-matrix products, transposes, deep copies, norms,
 * a closed-form 3x3 determinant and inverse, and conversion between a rotation matrix and three
 * Euler angles. The methods keep no state and do not write into their arguments. calcEulerAngles
 * and calcRotationFromEulerAngles work as a pair, with the first angle negated on the way out and
 * negated back on the way in.
 */
package com.melvitor.labs.markerDetect;

/** Vector and matrix helpers on double arrays. Every method returns a new array. */
public class ImageUtils {

    /**
     * The length comes from a, so b must be at least as long; any extra entries of b are ignored.
     */
    public static double[] addVector(double[] a, double[] b) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = a[i] + b[i];
        return r;
    }

    public static double[] subtractVector(double[] a, double[] b) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = a[i] - b[i];
        return r;
    }

    public static double[][] subtractMatrix(double[][] a, double[][] b) {
        // Each row is subtracted on its own, with row count and row lengths taken from a.
        double[][] r = new double[a.length][a[0].length];
        for (int i = 0; i < a.length; i++)
            r[i] = subtractVector(a[i], b[i]);
        return r;
    }

    public static double[] multiplyMatrix(double[] v, double s) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++)
            r[i] = v[i] * s;
        return r;
    }

    /**
     * Rows are scaled one at a time on their own lengths, so ragged rows keep their shapes.
     */
    public static double[][] multiplyMatrix(double[][] m, double s) {
        double[][] r = new double[m.length][];
        for (int i = 0; i < m.length; i++)
            r[i] = multiplyMatrix(m[i], s);
        return r;
    }

    public static double[] multiplyMatrix(double[][] m, double[] v) {
        // The entries of r start at Java's default of zero and collect the row sums. Each row of m
        // needs at least v.length entries. For example, {{1,2},{3,4}} times {1,1} gives {3,7}.
        double[] r = new double[m.length];
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < v.length; j++)
                r[i] += m[i][j] * v[j];
        return r;
    }

    public static double[][] multiplyMatrix(double[][] a, double[][] b) {
        // The inner index k runs over the rows of b, so a's column count must equal b's row count.
        double[][] r = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < b[0].length; j++)
                for (int k = 0; k < b.length; k++)
                    r[i][j] += a[i][k] * b[k][j];
        return r;
    }

    public static double[][] transposeMatrix(double[][] m) {
        // The shape is read from the first row, so m must be rectangular.
        double[][] r = new double[m[0].length][m.length];
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < m[0].length; j++)
                r[j][i] = m[i][j];
        return r;
    }

    public static double[][] copyMatrix(double[][] m) {
        // Each row is cloned, so writes to the copy's rows do not reach m.
        double[][] r = new double[m.length][];
        for (int i = 0; i < m.length; i++)
            r[i] = m[i].clone();
        return r;
    }

    /**
     * This is the Euclidean length. An empty vector gives 0.
     */
    public static double calcVectorNorm(double[] v) {
        double sum = 0;
        for (double x : v)
            sum += x * x;
        return Math.sqrt(sum);
    }

    public static double calc3x3Determinant(double[][] m) {
        // This is the cofactor expansion along the first row. The identity gives 1.
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    /** The inverse as adjugate over determinant; a singular matrix gives infinities or NaN. */
    public static double[][] inverse3x3Matrix(double[][] m) {
        double d = calc3x3Determinant(m);
        double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The cyclic row and column indices give each cofactor its sign without a
                // (-1)^(i+j) factor. Using rows other than j and columns other than i writes the
                // cofactor of m[j][i] into r[i][j], which is the transposed adjugate. For example,
                // i=0 and j=1 use rows 2 and 0 and columns 1 and 2, which is the cofactor of
                // m[1][0].
                int r1 = (j + 1) % 3, r2 = (j + 2) % 3, c1 = (i + 1) % 3, c2 = (i + 2) % 3;
                r[i][j] = (m[r1][c1] * m[r2][c2] - m[r1][c2] * m[r2][c1]) / d;
            }
        }
        return r;
    }

    /** The matrix with the three vectors as its columns. */
    public static double[][] create3x3Matrix(double[] c0, double[] c1, double[] c2) {
        // The vectors are placed as rows and then transposed into columns.
        return transposeMatrix(new double[][] { c0, c1, c2 });
    }

    /** The matrix [v]x, so that [v]x·u is the cross product v x u. */
    public static double[][] create3x3SkewSymmetric(double[] v) {
        // For example, v=(1,0,0) applied to u=(0,1,0) gives (0,0,1), which is x cross y.
        return new double[][] { { 0, -v[2], v[1] }, { v[2], 0, -v[0] }, { -v[1], v[0], 0 } };
    }

    public static double[] extractMatrixColumn(double[][] m, int column) {
        double[] r = new double[m.length];
        for (int i = 0; i < m.length; i++)
            r[i] = m[i][column];
        return r;
    }

    /**
     * Reads R = Rz(c)·Ry(b)·Rx(a) and returns {-a, b, c}: the first angle comes negated, so
     * calcRotationFromEulerAngles(-e[0], e[1], e[2]) rebuilds R.
     */
    public static double[] calcEulerAngles(double[][] r) {
        // R[2][1] and R[2][2] are cos(b)·sin(a) and cos(b)·cos(a), so the ratio gives a while
        // cos(b) is positive. When cos(b) is 0 both are 0 and the angles are not unique.
        double a = Math.atan2(r[2][1], r[2][2]);
        // Clamping stops rounding just past ±1 from making asin return NaN. b lies in [-π/2, π/2].
        double b = Math.asin(Math.max(-1, Math.min(1, -r[2][0])));
        // R[1][0] and R[0][0] are sin(c)·cos(b) and cos(c)·cos(b).
        double c = Math.atan2(r[1][0], r[0][0]);
        return new double[] { -a, b, c };
    }

    /** Rz(c)·Ry(b)·Rx(a). */
    public static double[][] calcRotationFromEulerAngles(double a, double b, double c) {
        double[][] rx = { { 1, 0, 0 }, { 0, Math.cos(a), -Math.sin(a) }, { 0, Math.sin(a), Math.cos(a) } };
        double[][] ry = { { Math.cos(b), 0, Math.sin(b) }, { 0, 1, 0 }, { -Math.sin(b), 0, Math.cos(b) } };
        double[][] rz = { { Math.cos(c), -Math.sin(c), 0 }, { Math.sin(c), Math.cos(c), 0 }, { 0, 0, 1 } };
        // The order of the product means Rx acts first, then Ry, then Rz.
        return multiplyMatrix(rz, multiplyMatrix(ry, rx));
    }
}
