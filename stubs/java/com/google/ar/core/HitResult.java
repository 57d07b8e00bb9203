// Stand-in for ARCore's HitResult: where a ray from the camera met a plane.
package com.google.ar.core;

public class HitResult {
    private final Session session;
    private final Trackable trackable;
    private final Pose pose;

    HitResult(Session session, Trackable trackable, Pose pose) { this.session = session; this.trackable = trackable; this.pose = pose; }

    public Pose getHitPose() { return pose; }
    public Trackable getTrackable() { return trackable; }
    public Anchor createAnchor() { return session.createAnchor(pose); }
}
