package de.welmetec.tub.landscapar.control.visionanalysis;

import com.melvitor.labs.markerDetect.ImageUtils;

import de.welmetec.tub.landscapar.control.visionanalysis.perspective.Geometry3DStatic;

/**
 * Class which transforms a camera pose of the OpenCV system into an
 * OpenGL system, so it can be used in the game engine.
 */
public class OpenGLCalculator {
    public static final int WORLD_TO_CAMERA = 0;
    public static final int CAMERA_TO_WORLD = 1;

    private double[][] rotation;
    private double[] translation;
    private double[][] inverseRotation;

    private int direction;

    /**
     * Up is -y in the OpenCV camera frame, where image y points down.
     */
    private double[] baseUp = new double[]{0.0, -1.0, 0.0};
    private double[] lookAt = new double[]{0.0, 0.0, 200.0};

    /**
     * Results go into these reused buffers, so a caller's array is overwritten by the next call of
     * the same getter.
     */
    private double[] camXYZ = new double[3];
    private double[] up = new double[3];
    private double[] tempVec1 = new double[3];
    private double[] tempVec2 = new double[3];

    public OpenGLCalculator() {

    }

    /**
     * Sets the TrasformationMatrix from the OpenCV in the OpenGL System.
     * If its necessary direction can be determined, so the raw data which is delived by
     * OpenCV can be used.
     * @param rotation Rotation matrix in OpenCV
     * @param translation Translation vector in OpenCV
     * @param direction Can be WORLD_TO_CAMERA OR CAMERA_TO_WORLD
     * @return this calculator
     */
    public OpenGLCalculator set(double[][] rotation, double[] translation, int direction){
        this.rotation = rotation;
        this.translation = translation;
        this.direction = direction;

        // Clears the cached inverse so the next getter recomputes it from the new rotation. The
        // arrays are kept by reference, so changing them without calling set again leaves the
        // cache stale.
        inverseRotation = null;

        return this;
    }

    /* Maps (x, y, z) to (x, z, -y) */
    private void swap(double[] vec){
        double y;
        y = vec[1];

        vec[1] = vec[2];
        // Example: (1, 2, 3) becomes (1, 3, -2).
        vec[2] = -y;
    }

    /**
     * Gets the Position in Game Engine coordinates of the camera.
     */
    public double[] getOpenGLCamXYZ() {
        if (direction == WORLD_TO_CAMERA){
            if (inverseRotation == null){
                inverseRotation = ImageUtils.inverse3x3Matrix(rotation);
            }

            // Camera centre in world coordinates is C = -R⁻¹·t.
            Geometry3DStatic.scaleVector(camXYZ, ImageUtils.multiplyMatrix(inverseRotation, translation), -1.0);
        } else{
            // The clone replaces the camXYZ buffer, so an array returned earlier is not touched
            // here.
            camXYZ = translation.clone();
        }
        swap(camXYZ);
        return camXYZ;
    }

    /**
     * Gets the Up Vector in the Game Engine coordinate system which indicates where up is.
     */
    public double[] getOpenGLCamUpVector() {

        if (direction == WORLD_TO_CAMERA){
            if (inverseRotation == null){
                inverseRotation = ImageUtils.inverse3x3Matrix(rotation);
            }
            Geometry3DStatic.applyMatrix(up, inverseRotation, baseUp);
        } else{
            Geometry3DStatic.applyMatrix(up, rotation, baseUp);
        }
        swap(up);
        return up;
    }

    /**
     * Returns the Point, where direction of the vector camera is looking is pointing.
     * @return Point in game engine.
     */
    public double[] getOpenGlLookAt() {

        // Reset is needed because the previous call overwrote lookAt with the transformed and
        // swapped result.
        lookAt[0] = 0.0;
        lookAt[1] = 0.0;
        lookAt[2] = 200.0;

        if (direction == WORLD_TO_CAMERA){

            if (inverseRotation == null){
                inverseRotation = ImageUtils.inverse3x3Matrix(rotation);
            }

            // Maps the point 200 units ahead on the camera axis into world space: R⁻¹·p - R⁻¹·t.
            Geometry3DStatic.subtractVector(lookAt,
                    Geometry3DStatic.applyMatrix(tempVec1, inverseRotation, lookAt),
                    Geometry3DStatic.applyMatrix(tempVec2, inverseRotation, translation));

        } else{

            Geometry3DStatic.addVector(lookAt,
                    Geometry3DStatic.applyMatrix(tempVec1, rotation, lookAt), translation);
        }

        this.swap(lookAt);
        return lookAt;
    }

}
