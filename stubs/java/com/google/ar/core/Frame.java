// Stand-in for ARCore's Frame: the camera at one update, and hit tests that cast a ray from it
// through a view pixel onto StandIn.planes.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.List;

public class Frame {
    private final Session session;
    private final Camera camera;

    Frame(Session session, Camera camera) { this.session = session; this.camera = camera; }

    public Camera getCamera() { return camera; }

    /**
     * Hits on the front of the detected planes, nearest first; none while tracking is lost.
     * Planes are opaque: only those the ray meets within 1 cm of the first one it meets count,
     * so at a seam (a wall's foot) both the floor and the wall are hit.
     */
    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        if (camera.getTrackingState() != TrackingState.TRACKING) return hits;
        float[] o = camera.pose.t, d = camera.ray(x, y);
        double unit = Math.sqrt(dot(d, d));
        List<Plane> planes = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (float[] values : StandIn.planes) {
            Plane plane = new Plane(session, values);
            float[] n = plane.normal, p = plane.point;
            double facing = dot(d, n), t = ((p[0] - o[0]) * n[0] + (p[1] - o[1]) * n[1] + (p[2] - o[2]) * n[2]) / facing;
            if (facing >= 0 || t <= 0) continue;
            int i = 0;
            while (i < distances.size() && distances.get(i) < t) i++;
            planes.add(i, plane); distances.add(i, t);
        }
        // ARCore lists every trackable the ray hits, nearest first; here planes more than 1 cm
        // beyond the nearest hit are dropped, so a plane behind another never appears.
        for (int i = 0; i < planes.size() && (distances.get(i) - distances.get(0)) * unit <= 0.01; i++) {
            Plane plane = planes.get(i);
            float[] n = plane.normal, point = new float[3];
            for (int k = 0; k < 3; k++) point[k] = (float) (o[k] + distances.get(i) * d[k]);
            // As in ARCore, the hit pose's y axis is the plane normal, x lies in the plane across
            // the ray, and z points back toward the phone.
            float[] across = cross(d, n);
            if (dot(across, across) < 1e-12) across = camera.pose.axes[0];
            float length = (float) Math.sqrt(dot(across, across));
            across = new float[] {across[0] / length, across[1] / length, across[2] / length};
            hits.add(new HitResult(session, plane, new Pose(point, new float[][] {across, n.clone(), cross(across, n)})));
        }
        return hits;
    }

    private static double dot(float[] a, float[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

    private static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
