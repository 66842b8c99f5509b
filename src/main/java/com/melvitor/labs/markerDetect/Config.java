package com.melvitor.labs.markerDetect;

/** Settings of the pose stabilization in Geometry3D and Geometry3DStatic. */
public class Config {
    /** A translation jump below this fraction of the old translation's length is blended. */
    public static double CAMERA_STABILIZATION_THRESHOLD_T = 0.1;
    /** Weight of the old translation when blending. */
    public static double CAMERA_STABILIZATION_WEIGHT_OLD_T = 0.7;
    /** An Euler angle that moved less than this (radians) is blended. */
    public static double CAMERA_STABILIZATION_THRESHOLD_ANGLES = 0.1;
    /** Weight of the old angle when blending. */
    public static double CAMERA_STABILIZATION_WEIGHT_OLD_ANGLES = 0.7;
}
