package com.melvitor.labs.markerDetect;

/** Singular value decomposition by one-sided Jacobi rotations. */
public class MySVD {

    /**
     * Decomposes the m x n matrix a (m may be smaller than n) as U·diag(w)·V^T. a is replaced by U
     * (m x n, a column of zeros for a zero singular value), w gets the n singular values in no
     * particular order and v (n x n) the right singular vectors as columns.
     */
    public static void svd(double[][] a, double[] w, double[][] v) {
        int m = a.length;
        int n = a[0].length;
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                v[i][j] = i == j ? 1 : 0;

        boolean rotated = true;
        for (int sweep = 0; sweep < 100 && rotated; sweep++) {
            rotated = false;
            for (int p = 0; p < n - 1; p++) {
                for (int q = p + 1; q < n; q++) {
                    double alpha = 0, beta = 0, gamma = 0;
                    for (int i = 0; i < m; i++) {
                        alpha += a[i][p] * a[i][p];
                        beta += a[i][q] * a[i][q];
                        gamma += a[i][p] * a[i][q];
                    }
                    if (Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta))
                        continue;
                    rotated = true;
                    double zeta = (beta - alpha) / (2 * gamma);
                    double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
                    if (zeta == 0)
                        t = 1;
                    double c = 1 / Math.sqrt(1 + t * t);
                    double s = c * t;
                    rotate(a, m, p, q, c, s);
                    rotate(v, n, p, q, c, s);
                }
            }
        }

        for (int j = 0; j < n; j++) {
            double norm = 0;
            for (int i = 0; i < m; i++)
                norm += a[i][j] * a[i][j];
            w[j] = Math.sqrt(norm);
            for (int i = 0; i < m; i++)
                a[i][j] = w[j] > 0 ? a[i][j] / w[j] : 0;
        }
    }

    private static void rotate(double[][] x, int rows, int p, int q, double c, double s) {
        for (int i = 0; i < rows; i++) {
            double xp = x[i][p];
            double xq = x[i][q];
            x[i][p] = c * xp - s * xq;
            x[i][q] = s * xp + c * xq;
        }
    }
}
