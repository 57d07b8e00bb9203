// Not part of ARCore: the settings of the ARCore stand-in in this package, which a run changes to
// model the phone's AR support and what its camera sees. World metres, y up, the floor at y = 0.
package com.google.ar.core;

public final class StandIn {
    private StandIn() {}

    /** What ArCoreApk reports. requestInstall on a supported phone installs ARCore at once. */
    public static volatile ArCoreApk.Availability availability = ArCoreApk.Availability.SUPPORTED_INSTALLED;
    /** Whether the camera (and so every anchor and plane) is tracking, read at each Session.update. */
    public static volatile boolean tracking = true;
    /** Where the phone's camera is. */
    public static volatile float[] camera = {0f, 1.4f, 0f};
    /**
     * The world point seen at the view point (aimX · width, aimY · height): the camera turns, without
     * roll, so that this point lies there. Set aimY to the capture screen's crosshair height.
     */
    public static volatile float[] target = {0f, 0f, -2f};
    public static volatile float aimX = 0.5f, aimY = 0.5f;
    /** The camera's vertical field of view in degrees. */
    public static volatile float fovY = 60f;
    /**
     * The detected planes, unbounded, each {x, y, z, nx, ny, nz}: a point on it and its normal,
     * facing the room. A normal mostly up is a floor or table, mostly down a ceiling, else a wall.
     */
    public static volatile float[][] planes = {{0f, 0f, 0f, 0f, 1f, 0f}};
}
