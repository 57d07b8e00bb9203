// Stand-in for ARCore's Plane: one of StandIn.planes, unbounded.
package com.google.ar.core;

public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Session session;
    final float[] point, normal;
    private final Type type;

    /** plane is {x, y, z, nx, ny, nz} as in StandIn.planes. */
    Plane(Session session, float[] plane) {
        this.session = session;
        point = new float[] {plane[0], plane[1], plane[2]};
        float length = (float) Math.sqrt(plane[3] * plane[3] + plane[4] * plane[4] + plane[5] * plane[5]);
        normal = new float[] {plane[3] / length, plane[4] / length, plane[5] / length};
        type = normal[1] > 0.5f ? Type.HORIZONTAL_UPWARD_FACING : normal[1] < -0.5f ? Type.HORIZONTAL_DOWNWARD_FACING : Type.VERTICAL;
    }

    public TrackingState getTrackingState() { return session.state; }
    public Type getType() { return type; }

    /** The plane has no edge, so every pose projected onto it lies inside its polygon. */
    public boolean isPoseInPolygon(Pose pose) { return true; }
}
