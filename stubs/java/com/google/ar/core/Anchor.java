// Stand-in for ARCore's Anchor: a fixed world pose, tracked while its session tracks.
package com.google.ar.core;

public class Anchor {
    private final Session session;
    private final Pose pose;
    private volatile boolean detached;

    Anchor(Session session, Pose pose) { this.session = session; this.pose = pose; }

    public TrackingState getTrackingState() { return detached ? TrackingState.STOPPED : session.state; }
    /**
     * Fixed; ARCore may update an anchor's pose as tracking improves.
     */
    public Pose getPose() { return pose; }
    public void detach() { detached = true; }
}
