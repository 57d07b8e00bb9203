// Stand-in for ARCore's ArCoreApk: whether this phone supports ARCore and has it installed, as
// StandIn.availability says.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_NOT_INSTALLED, SUPPORTED_APK_TOO_OLD, SUPPORTED_INSTALLED;
        public boolean isSupported() { return this != UNSUPPORTED_DEVICE_NOT_CAPABLE; }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    public static ArCoreApk getInstance() { return INSTANCE; }

    /** The callback runs on the main thread. */
    public void checkAvailabilityAsync(Context context, Consumer<Availability> callback) {
        Availability availability = StandIn.availability;
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(availability));
    }

    /**
     * A missing or old ARCore is installed when the user asked (INSTALL_REQUESTED; the activity
     * resumes afterwards); otherwise the user declined it.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        Availability availability = StandIn.availability;
        // ARCore throws UnavailableDeviceNotCompatibleException here, not
        // UnsupportedOperationException.
        if (!availability.isSupported()) throw new UnsupportedOperationException("This phone does not support ARCore.");
        if (availability == Availability.SUPPORTED_INSTALLED) return InstallStatus.INSTALLED;
        if (!userRequestedInstall) throw new IllegalStateException("The user declined the ARCore installation.");
        // Marks ARCore installed at once; ARCore instead starts an install flow that the user
        // completes.
        StandIn.availability = Availability.SUPPORTED_INSTALLED;
        return InstallStatus.INSTALL_REQUESTED;
    }
}
