package com.privatro.portal;

/** Intersects two vertical wall planes at a given height. */
final class HiddenCorner {
    private HiddenCorner() {}

    /**
     * Vectors are x, y, z with y vertical; normals need not be unit length. The result is the
     * point at height floorHeight on the line where both wall planes meet.
     */
    static float[] intersect(float[] firstPoint, float[] firstNormal, float[] secondPoint,
                             float[] secondNormal, float floorHeight, float[] cameraPoint) {
        float[][] vectors = {firstPoint, firstNormal, secondPoint, secondNormal, cameraPoint};
        for (float[] vector : vectors) {
            if (vector == null || vector.length != 3) throw new IllegalArgumentException("Scan both wall surfaces again.");
            for (float component : vector) {
                if (!Float.isFinite(component)) throw new IllegalArgumentException("Tracking is not stable. Scan the walls again.");
            }
        }
        if (!Float.isFinite(floorHeight) || Math.abs(firstNormal[1]) > 0.2
                || Math.abs(secondNormal[1]) > 0.2) {
            throw new IllegalArgumentException("Choose vertical walls above the cabinets.");
        }
        double horizontal = Math.hypot(firstNormal[0], firstNormal[2]);
        double secondHorizontal = Math.hypot(secondNormal[0], secondNormal[2]);
        // The horizontal cross product divided by both horizontal lengths is the sine of the angle
        // between the walls. Below 0.25, about 14.5 degrees, they count as parallel.
        double determinant = firstNormal[0] * secondNormal[2] - firstNormal[2] * secondNormal[0];
        if (horizontal < 0.8 || secondHorizontal < 0.8
                || Math.abs(determinant) / (horizontal * secondHorizontal) < 0.25) {
            throw new IllegalArgumentException("Choose two different walls that meet at the hidden corner.");
        }
        // Each plane n·X = n·P is evaluated at y = floorHeight, leaving n0·x + n2·z = offset.
        double firstOffset = firstNormal[0] * firstPoint[0]
                + firstNormal[1] * (firstPoint[1] - floorHeight)
                + firstNormal[2] * firstPoint[2];
        double secondOffset = secondNormal[0] * secondPoint[0]
                + secondNormal[1] * (secondPoint[1] - floorHeight)
                + secondNormal[2] * secondPoint[2];
        // Cramer's rule. For normals (1,0,0) and (0,0,1) through (2,0,0) and (0,0,3), the
        // determinant is 1 and the offsets are 2 and 3, giving x = 2 and z = 3.
        double x = (secondNormal[2] * firstOffset - firstNormal[2] * secondOffset) / determinant;
        double z = (firstNormal[0] * secondOffset - secondNormal[0] * firstOffset) / determinant;
        // Horizontal distance limits: 10 from the camera and 8 from each scanned point.
        if (Math.hypot(x - cameraPoint[0], z - cameraPoint[2]) > 10.0
                || Math.hypot(x - firstPoint[0], z - firstPoint[2]) > 8.0
                || Math.hypot(x - secondPoint[0], z - secondPoint[2]) > 8.0) {
            throw new IllegalArgumentException("The wall intersection is too far away. Move closer and scan again.");
        }
        return new float[] {(float) x, floorHeight, (float) z};
    }
}
