package com.melvitor.labs.markerDetect;

/** The size of the camera image and its intrinsic matrix K. */
public class CameraParams {
    private double width;
    private double height;
    private double[][] intrinsicParams;

    /** K is kept by reference, so later changes to it are seen here. */
    public CameraParams(double width, double height, double[][] intrinsicParams) {
        this.width = width;
        this.height = height;
        this.intrinsicParams = intrinsicParams;
    }

    public double[][] getIntrinsicParams() {
        return intrinsicParams;
    }

    /** The full vertical field of view in degrees, from the image height and the focal length K[1][1]. */
    public double getVerticalFOV() {
        return Math.toDegrees(2 * Math.atan(height / 2 / intrinsicParams[1][1]));
    }
}
