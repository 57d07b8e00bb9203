// Stand-in for ARCore's Config: its settings change nothing that the stand-in does.
package com.google.ar.core;

public class Config {
    public enum PlaneFindingMode { HORIZONTAL_AND_VERTICAL }
    public enum FocusMode { AUTO }
    public enum UpdateMode { LATEST_CAMERA_IMAGE }

    public Config(Session session) {}

    /**
     * Drops the mode; ARCore's Config keeps and applies it.
     */
    public Config setPlaneFindingMode(PlaneFindingMode mode) { return this; }
    public Config setFocusMode(FocusMode mode) { return this; }
    public Config setUpdateMode(UpdateMode mode) { return this; }
}
