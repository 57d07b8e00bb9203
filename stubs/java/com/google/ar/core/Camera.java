// Stand-in for ARCore's Camera: a pinhole camera at StandIn.camera, turned (without roll) so
// that StandIn.target appears at the view point (aimX, aimY).
package com.google.ar.core;

public class Camera {
    private final TrackingState state;
    private final int width, height;
    /** tan of half the vertical field of view, and width / height. */
    private final double tan, aspect;
    final Pose pose;

    /**
     * Pose and field of view come from StandIn fields, not from tracking as in ARCore.
     */
    Camera(TrackingState state, int width, int height) {
        this.state = state; this.width = width; this.height = height;
        tan = Math.tan(Math.toRadians(StandIn.fovY) / 2);
        aspect = (double) width / height;
        float[] eye = StandIn.camera, target = StandIn.target;
        double dx = target[0] - eye[0], dy = target[1] - eye[1], dz = target[2] - eye[2];
        // The aim point's view direction in camera space (x right, y up, looking along -z) is
        // (a, b, -1). Pitch lifts it to the target's elevation, then yaw turns it to its bearing.
        double a = (2 * StandIn.aimX - 1) * aspect * tan, b = (1 - 2 * StandIn.aimY) * tan;
        double rise = dy / Math.sqrt(dx * dx + dy * dy + dz * dz) * Math.sqrt(a * a + b * b + 1) / Math.sqrt(1 + b * b);
        double pitch = Math.asin(Math.max(-1, Math.min(1, rise))) - Math.atan(b);
        double yaw = Math.atan2(dx, dz) - Math.atan2(a, b * Math.sin(pitch) - Math.cos(pitch));
        pose = new Pose(eye, new float[][] {turn(1, 0, 0, pitch, yaw), turn(0, 1, 0, pitch, yaw), turn(0, 0, 1, pitch, yaw)});
    }

    /** Rotates (x, y, z) by pitch about x, then by yaw about the vertical. */
    private static float[] turn(double x, double y, double z, double pitch, double yaw) {
        double y1 = y * Math.cos(pitch) - z * Math.sin(pitch), z1 = y * Math.sin(pitch) + z * Math.cos(pitch);
        return new float[] {(float) (x * Math.cos(yaw) + z1 * Math.sin(yaw)), (float) y1, (float) (-x * Math.sin(yaw) + z1 * Math.cos(yaw))};
    }

    /** The world direction of the ray through view pixel (x, y). */
    float[] ray(float x, float y) {
        double cx = (2.0 * x / width - 1) * aspect * tan, cy = (1 - 2.0 * y / height) * tan;
        float[][] m = pose.axes;
        float[] d = new float[3];
        for (int i = 0; i < 3; i++) d[i] = (float) (m[0][i] * cx + m[1][i] * cy - m[2][i]);
        return d;
    }

    public TrackingState getTrackingState() { return state; }
    public Pose getPose() { return pose; }

    /** The inverse of the camera pose, column-major as android.opengl.Matrix uses. */
    public void getViewMatrix(float[] out, int offset) {
        float[][] m = pose.axes;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) out[offset + c * 4 + r] = m[r][c];
            out[offset + 12 + r] = -(m[r][0] * pose.t[0] + m[r][1] * pose.t[1] + m[r][2] * pose.t[2]);
            out[offset + r * 4 + 3] = 0;
        }
        out[offset + 15] = 1;
    }

    /** A perspective projection with the stand-in's field of view and the view's aspect ratio. */
    public void getProjectionMatrix(float[] out, int offset, float near, float far) {
        java.util.Arrays.fill(out, offset, offset + 16, 0f);
        // A centred frustum from one fixed field of view; ARCore derives its projection from the
        // camera's calibrated intrinsics.
        out[offset] = (float) (1 / (tan * aspect));
        out[offset + 5] = (float) (1 / tan);
        out[offset + 10] = (far + near) / (near - far);
        out[offset + 11] = -1;
        out[offset + 14] = 2 * far * near / (near - far);
    }
}
