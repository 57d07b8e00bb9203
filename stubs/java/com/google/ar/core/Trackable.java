// Stand-in for ARCore's Trackable: something ARCore tracks in the world.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
