package com.privatro.portal;

/** Turns the floor plan on screen so the room's first wall runs left to right. */
final class PlanOrientation {
    private PlanOrientation() {}

    /**
     * The angle that brings the wall from the first corner to the second onto +x. Outlines from
     * RoomOutline.normalize already have it there, so they give 0.
     */
    static double angle(double[][] outline) { return -Math.atan2(outline[1][1] - outline[0][1], outline[1][0] - outline[0][0]); }

    /**
     * The same direction as Canvas.rotate, and rotate(rotate(p, a), -a) gives p back. For
     * example, (1, 0) turned by pi/2 gives (0, 1).
     */
    static double[] rotate(double x, double y, double radians) {
        double cos = Math.cos(radians), sin = Math.sin(radians);
        return new double[] {x * cos - y * sin, x * sin + y * cos};
    }
}
