package de.welmetec.reality.augmented.landscapar.android;

import com.melvitor.labs.markerDetect.CameraParams;
import com.melvitor.labs.markerDetect.Geometry3D;
import com.melvitor.labs.markerDetect.OpenGLCalculator;

/**
 * shows OpenGL calculations
 *
 */
public class OpenGLSample {

    /**
     * Uses the same camera matrix and marker corners as Geometry3D_Sample_Main, then derives the
     * OpenGL camera values from that pose.
     */
    public static void main(String[] args) {

        //camera information
        double[][] cameraMatrix = new double[][]{{300f, 0f, 160f}, {0f, 300f, 120f}, {0f, 0f, 1f}};
        double[][] objectInputCorners = new double[][]{
                {-80.0, 80.0},//top left
                {80.0, 80.0},//top right
                {-80.0, -80.0},//bottom left
                {80.0, -80.0}//bottom right
        };
        // 320 x 240 with principal point (160, 120) at the image centre and focal length 300.
        CameraParams cameraParams = new CameraParams(320, 240, cameraMatrix);
        // The same corners seen from 400 units straight above the square's centre.
        double[][] imageInputCorners = new double[][]{{100.0, 60.0}, {220.0, 60.0}, {100.0, 180.0}, {220.0, 180.0}};

        //calculate homography
        Geometry3D geometry3D = new Geometry3D(objectInputCorners, imageInputCorners, cameraParams);

        //projection matrix, homography and rotation, translation
        geometry3D.getHomography();
        double[] translationMatrix = geometry3D.getTranslation();
        double[][] rotationMatrix = geometry3D.getRotation();
        //calculate OpenGL values
        OpenGLCalculator openGLCalculator = new OpenGLCalculator(rotationMatrix, translationMatrix, OpenGLCalculator.WORLD_TO_CAMERA);
        openGLCalculator.getOpenGLCamXYZ();
        openGLCalculator.getOpenGlLookAt();
        openGLCalculator.getOpenGLCamUpVector();

    }

}
