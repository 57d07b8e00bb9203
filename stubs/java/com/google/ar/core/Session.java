// Stand-in for ARCore's Session: each update reads StandIn for tracking and the camera's pose.
package com.google.ar.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class Session {
    private final Context context;
    private volatile boolean resumed;
    private volatile int width = 1, height = 1;
    /** The tracking state of the camera, the planes and the anchors since the last update. */
    volatile TrackingState state = TrackingState.PAUSED;

    public Session(Context context) {
        if (StandIn.availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) throw new IllegalStateException("ARCore is not installed.");
        this.context = context;
    }

    public void configure(Config config) {}

    public void resume() {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Camera permission is not granted.");
        resumed = true;
    }

    public void pause() { resumed = false; state = TrackingState.PAUSED; }
    public void close() { resumed = false; state = TrackingState.STOPPED; }

    /** The view's size in pixels; the rotation is taken as portrait. */
    public void setDisplayGeometry(int rotation, int width, int height) { this.width = width; this.height = height; }

    /** There is no camera image here, so the texture stays empty. */
    public void setCameraTextureName(int texture) {}

    public Frame update() {
        if (!resumed) throw new IllegalStateException("The session is paused.");
        state = StandIn.tracking ? TrackingState.TRACKING : TrackingState.PAUSED;
        return new Frame(this, new Camera(state, width, height));
    }

    public Anchor createAnchor(Pose pose) { return new Anchor(this, pose); }
}
