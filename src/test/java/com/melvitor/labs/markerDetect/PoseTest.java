/*
 * Checks the plane-pose solvers against a synthetic camera. The four corners of a 160 by 160
 * square on the z=0 plane are projected with a known K, R and T. Geometry3D and Geometry3DStatic
 * must then recover R and the shifted translation. Further tests cover the Euler-angle round trip,
 * the choice between solutions on a steep view, translation blending under stabilize, the field of
 * view, and running two sample mains.
 */
package com.melvitor.labs.markerDetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.welmetec.reality.augmented.landscapar.android.Geometry3D_Sample_Main;
import de.welmetec.reality.augmented.landscapar.android.OpenGLSample;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.Geometry3DStatic;

public class PoseTest {

    /**
     * The focal length is 300 pixels and the principal point is (160,120), the centre of the 320 x
     * 240 image given to CameraParams.
     */
    static final double[][] K = { { 300, 0, 160 }, { 0, 300, 120 }, { 0, 0, 1 } };
    static final double[][] WORLD = { { -80, 80 }, { 80, 80 }, { -80, -80 }, { 80, -80 } };
    /** Looking down at the paper from above (z flipped), tilted by 0.3 about x and 0.2 about y. */
    static final double[][] R = ImageUtils.multiplyMatrix(ImageUtils.calcRotationFromEulerAngles(0.3, 0.2, 0.1),
            new double[][] { { 1, 0, 0 }, { 0, -1, 0 }, { 0, 0, -1 } });
    /**
     * T places the square 400 units ahead along the camera's z axis.
     */
    static final double[] T = { 10, -5, 400 };

    static double[][] project() {
        return project(WORLD, R, T);
    }

    static double[][] project(double[][] world, double[][] r, double[] t) {
        double[][] image = new double[world.length][];
        for (int i = 0; i < world.length; i++) {
            // This is the pinhole model: K·(r·(x,y,0)+t), divided by depth. For example, if r were
            // the identity and t=T, the corner (-80,80) gives the camera point (-70,75,400), then
            // K gives (43000,70500,400), which maps to pixel (107.5,176.25).
            double[] p = ImageUtils.multiplyMatrix(K, ImageUtils.addVector(
                    ImageUtils.multiplyMatrix(r, new double[] { world[i][0], world[i][1], 0 }), t));
            image[i] = new double[] { p[0] / p[2], p[1] / p[2] };
        }
        return image;
    }

    /** The recovered pose puts the paper plane at height 1: the translation is T less R's third column. */
    static void assertPose(double[][] rotation, double[] translation) {
        for (int i = 0; i < 3; i++)
            assertArrayEquals(R[i], rotation[i], 1e-6);
        // T minus R's third column is the camera-frame position of the world point (0,0,-1).
        assertArrayEquals(ImageUtils.subtractVector(T, ImageUtils.extractMatrixColumn(R, 2)), translation, 1e-6);
    }

    @Test
    public void geometry3DRecoversTheSyntheticPose() {
        Geometry3D g = new Geometry3D(WORLD, project(), new CameraParams(320, 240, K));
        assertPose(g.getRotation(), g.getTranslation());
    }

    @Test
    public void geometry3DStaticAndOpenGLCalculatorGiveTheCameraPosition() {
        Geometry3DStatic g = new Geometry3DStatic().set(WORLD, project(), new CameraParams(320, 240, K));
        assertPose(g.getRotation(), g.getTranslation());
        double[] eye = new de.welmetec.tub.landscapar.control.visionanalysis.OpenGLCalculator()
                .set(g.getRotation(), g.getTranslation(), OpenGLCalculator.WORLD_TO_CAMERA).getOpenGLCamXYZ();
        // The camera centre in world coordinates is -R^T·T.
        double[] centre = ImageUtils.multiplyMatrix(ImageUtils.multiplyMatrix(ImageUtils.transposeMatrix(R), T), -1);
        // The expected eye takes world x as x, world z plus 1 as y, and negated world y as z.
        assertArrayEquals(new double[] { centre[0], centre[2] + 1, -centre[1] }, eye, 1e-6);
    }

    @Test
    public void stabilizeRebuildsTheRotationFromItsEulerAngles() {
        double[] e = ImageUtils.calcEulerAngles(R);
        double[][] back = ImageUtils.calcRotationFromEulerAngles(-e[0], e[1], e[2]);
        for (int i = 0; i < 3; i++)
            assertArrayEquals(R[i], back[i], 1e-12);
        Geometry3D g = new Geometry3D(WORLD, project(), new CameraParams(320, 240, K));
        // Two stabilize calls on an unchanged pose must leave the solved pose as it was.
        g.stabilize();
        g.stabilize();
        assertPose(g.getRotation(), g.getTranslation());
    }

    @Test
    public void geometry3DStaticChoosesTheSolutionThatReprojectsAndTakesAnotherPointCount() {
        // a steep view, for which the back-projection error decides between the solutions
        double[][] r = ImageUtils.multiplyMatrix(ImageUtils.calcRotationFromEulerAngles(-0.846, 0.571, -0.375),
                new double[][] { { 1, 0, 0 }, { 0, -1, 0 }, { 0, 0, -1 } });
        double[] t = { 34, 78, 425 };
        // Only the rotation is compared for this steep pose.
        Geometry3DStatic g = new Geometry3DStatic().set(WORLD, project(WORLD, r, t), new CameraParams(320, 240, K));
        for (int i = 0; i < 3; i++)
            assertArrayEquals(r[i], g.getRotation()[i], 1e-6);

        double[][] five = { { -80, 80 }, { 80, 80 }, { -80, -80 }, { 80, -80 }, { 0, 40 } };
        // A fifth point at (0,40) is added and the same object is reused, so set must accept more
        // than four correspondences.
        g.set(five, project(five, R, T), new CameraParams(320, 240, K));
        assertPose(g.getRotation(), g.getTranslation());
    }

    @Test
    public void geometry3DStaticBlendsASmallStepWithThePreviousTranslation() {
        Geometry3DStatic g = new Geometry3DStatic().set(WORLD, project(), new CameraParams(320, 240, K));
        g.stabilize();
        g.stabilize();
        // before holds the stabilized pose that the next step is blended with.
        double[] before = g.getTranslation().clone();
        // The shift is 8 units against a translation length of about 400. That is near 0.02 of the
        // length, below the 0.1 threshold, so the step is blended.
        double[] t = { T[0] + 8, T[1], T[2] };
        g.set(WORLD, project(WORLD, R, t), new CameraParams(320, 240, K));
        double[] raw = g.getTranslation().clone();
        g.stabilize();
        double weight = Config.CAMERA_STABILIZATION_WEIGHT_OLD_T;
        // With the weight 0.7, the result is 0.7·before plus 0.3·raw.
        assertEquals(weight * before[0] + (1 - weight) * raw[0], g.getTranslation()[0], 1e-6);
    }

    @Test
    public void verticalFieldOfViewComesFromHeightAndFocalLength() {
        // A height of 2 and a focal length of 1 give 2·atan(1), which is 90 degrees.
        assertEquals(90, new CameraParams(2, 2, new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }).getVerticalFOV(), 1e-9);
    }

    @Test
    public void samplesRun() {
        // Each main runs with no arguments, and the test passes if neither throws.
        Geometry3D_Sample_Main.main(new String[0]);
        OpenGLSample.main(new String[0]);
    }
}
