// Stand-in for ARCore's Pose: a position and an orientation in world metres (y up).
package com.google.ar.core;

public class Pose {
    final float[] t;
    /** World directions of the pose's x, y and z axes. */
    final float[][] axes;

    Pose(float[] translation, float[][] axes) { t = translation.clone(); this.axes = axes; }

    public static Pose makeTranslation(float[] translation) {
        return new Pose(translation, new float[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}});
    }

    public float tx() { return t[0]; }
    public float ty() { return t[1]; }
    public float tz() { return t[2]; }
    public float[] getTranslation() { return t.clone(); }

    /** The world direction of local axis 0 (x), 1 (y) or 2 (z), times scale. */
    public float[] getTransformedAxis(int axis, float scale) {
        float[] a = axes[axis];
        return new float[] {a[0] * scale, a[1] * scale, a[2] * scale};
    }
}
