/*
 * Turns 3D floor-corner positions into a flat 2D room outline and rejects outlines that cannot be
 * used. normalize checks the corner count, the first wall's length and the corner heights, then
 * projects each corner into a plane frame. It hands the result to validate, which checks spacing,
 * reversals, self-crossings and area using the cross, onSegment and intersects helpers.
 */
package com.privatro.portal;

final class RoomOutline {
    private RoomOutline() {}

    static double[][] normalize(float[][] corners) {
        // Each corner is an [x, y, z] triple; y is only used for the height check, and x and z
        // form the outline.
        if (corners.length < 3 || corners.length > 100) throw new IllegalArgumentException("Mark at least three floor corners.");
        double dx = corners[1][0] - corners[0][0], dz = corners[1][2] - corners[0][2];
        double length = Math.hypot(dx, dz);
        if (length < .03) throw new IllegalArgumentException("Move farther from the previous corner.");
        double[][] result = new double[corners.length][2];
        // Project onto the floor plane, with the first wall as the x axis and the first corner as origin.
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][1] - corners[0][1]) > .12) throw new IllegalArgumentException("Keep every corner on the same floor.");
            double px = corners[i][0] - corners[0][0], pz = corners[i][2] - corners[0][2];
            // Example: corners[0] at (0,0,0) and corners[1] at (3,0,4) give a length of 5, and
            // corner 1 maps to (25/5, 0/5) = (5, 0), so the second corner always lies on the
            // positive x axis.
            result[i][0] = (px * dx + pz * dz) / length;
            result[i][1] = (-px * dz + pz * dx) / length;
        }
        validate(result);
        return result;
    }

    static void validate(double[][] points) {
        double area = 0;
        for (int i = 0; i < points.length; i++) {
            double[] a = points[i], b = points[(i + 1) % points.length];
            if (!Double.isFinite(a[0]) || !Double.isFinite(a[1])) throw new IllegalArgumentException("The camera lost a corner. Undo it and try again.");
            // Edges wrap around, so the last corner is also measured against the first.
            if (Math.hypot(a[0] - b[0], a[1] - b[1]) < .03) throw new IllegalArgumentException("Two corners are too close. Undo the last corner.");
            area += a[0] * b[1] - b[0] * a[1];
            double[] before = points[(points.length + i - 1) % points.length];
            // Rejects a corner with no turn where the next edge runs back along the previous one,
            // which shows as a positive dot product of the two edge vectors from a.
            if (Math.abs(cross(before, a, b)) < 1e-8 && ((before[0] - a[0]) * (b[0] - a[0]) + (before[1] - a[1]) * (b[1] - a[1])) > 0)
                throw new IllegalArgumentException("The outline doubles back. Mark corners around the room in order.");
            // Compare against every edge that does not share a corner with this one.
            for (int j = i + 1; j < points.length; j++) {
                if (j == i + 1 || (i == 0 && j == points.length - 1)) continue;
                if (intersects(a, b, points[j], points[(j + 1) % points.length])) throw new IllegalArgumentException("The outline crosses itself. Undo corners and work around the room in order.");
            }
        }
        // Shoelace area, taken absolute so winding direction does not matter; a 0.1 by 0.1 square
        // has area 0.01 and is rejected.
        if (Math.abs(area) / 2 < .02) throw new IllegalArgumentException("The room is too small or flat. Mark its floor corners.");
    }

    private static double cross(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    private static boolean onSegment(double[] a, double[] b, double[] c) {
        return Math.abs(cross(a, b, c)) < 1e-8 && c[0] >= Math.min(a[0], b[0]) - 1e-8 && c[0] <= Math.max(a[0], b[0]) + 1e-8 && c[1] >= Math.min(a[1], b[1]) - 1e-8 && c[1] <= Math.max(a[1], b[1]) + 1e-8;
    }

    private static boolean intersects(double[] a, double[] b, double[] c, double[] d) {
        // True for a strict crossing, where each segment's ends lie on opposite sides of the
        // other, or when any endpoint lies on the other segment within 1e-8.
        return cross(a, b, c) * cross(a, b, d) < 0 && cross(c, d, a) * cross(c, d, b) < 0 || onSegment(a, b, c) || onSegment(a, b, d) || onSegment(c, d, a) || onSegment(c, d, b);
    }
}
