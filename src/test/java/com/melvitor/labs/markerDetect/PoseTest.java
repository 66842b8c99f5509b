package com.melvitor.labs.markerDetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.welmetec.reality.augmented.landscapar.android.Geometry3D_Sample_Main;
import de.welmetec.reality.augmented.landscapar.android.OpenGLSample;
import de.welmetec.tub.landscapar.control.visionanalysis.perspective.Geometry3DStatic;

public class PoseTest {

    static final double[][] K = { { 300, 0, 160 }, { 0, 300, 120 }, { 0, 0, 1 } };
    static final double[][] WORLD = { { -80, 80 }, { 80, 80 }, { -80, -80 }, { 80, -80 } };
    /** Looking down at the paper from above (z flipped), tilted by 0.3 about x and 0.2 about y. */
    static final double[][] R = ImageUtils.multiplyMatrix(ImageUtils.calcRotationFromEulerAngles(0.3, 0.2, 0.1),
            new double[][] { { 1, 0, 0 }, { 0, -1, 0 }, { 0, 0, -1 } });
    static final double[] T = { 10, -5, 400 };

    static double[][] project() {
        double[][] image = new double[4][];
        for (int i = 0; i < 4; i++) {
            double[] p = ImageUtils.multiplyMatrix(K, ImageUtils.addVector(
                    ImageUtils.multiplyMatrix(R, new double[] { WORLD[i][0], WORLD[i][1], 0 }), T));
            image[i] = new double[] { p[0] / p[2], p[1] / p[2] };
        }
        return image;
    }

    /** The recovered pose puts the paper plane at height 1: the translation is T less R's third column. */
    static void assertPose(double[][] rotation, double[] translation) {
        for (int i = 0; i < 3; i++)
            assertArrayEquals(R[i], rotation[i], 1e-6);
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
        double[] centre = ImageUtils.multiplyMatrix(ImageUtils.multiplyMatrix(ImageUtils.transposeMatrix(R), T), -1);
        assertArrayEquals(new double[] { centre[0], centre[2] + 1, -centre[1] }, eye, 1e-6);
    }

    @Test
    public void stabilizeRebuildsTheRotationFromItsEulerAngles() {
        double[] e = ImageUtils.calcEulerAngles(R);
        double[][] back = ImageUtils.calcRotationFromEulerAngles(-e[0], e[1], e[2]);
        for (int i = 0; i < 3; i++)
            assertArrayEquals(R[i], back[i], 1e-12);
        Geometry3D g = new Geometry3D(WORLD, project(), new CameraParams(320, 240, K));
        g.stabilize();
        g.stabilize();
        assertPose(g.getRotation(), g.getTranslation());
    }

    @Test
    public void verticalFieldOfViewComesFromHeightAndFocalLength() {
        assertEquals(90, new CameraParams(2, 2, new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }).getVerticalFOV(), 1e-9);
    }

    @Test
    public void samplesRun() {
        Geometry3D_Sample_Main.main(new String[0]);
        OpenGLSample.main(new String[0]);
    }
}
