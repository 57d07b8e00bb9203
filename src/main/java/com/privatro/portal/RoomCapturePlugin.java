/*
 * Exposes a Capacitor plugin named RoomCapture with two web calls: availability reports ARCore
 * support, and capture gets camera permission, opens RoomCaptureActivity and turns its result into
 * a JSON outline. Each call first checks the WebView URL with WorkspaceOrigin.bridge and rejects
 * if it fails. The busy flag is shared by capture, cameraPermission, launch and captureResult so
 * that one capture runs at a time, and every path that ends a capture clears it.
 */
package com.privatro.portal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.ar.core.ArCoreApk;

@CapacitorPlugin(name = "RoomCapture", permissions = @Permission(alias = "camera", strings = Manifest.permission.CAMERA))
public class RoomCapturePlugin extends Plugin {
    /**
     * Set when a capture starts, and cleared on permission denial, a failed launch or origin
     * check, or any activity result.
     */
    private boolean busy;

    private boolean trusted(PluginCall call) {
        boolean allowed = WorkspaceOrigin.bridge(Uri.parse(getBridge().getWebView().getUrl()).toString());
        if (!allowed) call.reject("Open room capture from your signed-in Workspace.");
        return allowed;
    }

    @PluginMethod
    public void availability(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;
            // The answer arrives asynchronously; supported is true whether or not ARCore is
            // installed yet, while installed is true only for SUPPORTED_INSTALLED.
            ArCoreApk.getInstance().checkAvailabilityAsync(getContext(), availability -> call.resolve(new JSObject()
                .put("supported", availability.isSupported())
                .put("installed", availability == ArCoreApk.Availability.SUPPORTED_INSTALLED)
                .put("message", availability.isSupported()
                    ? "Camera capture is available."
                    : "This phone does not currently support camera measurement. You can still take room photos and enter dimensions.")));
        });
    }

    @PluginMethod
    public void capture(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;
            if (busy) {
                call.reject("Finish the current room capture first.");
                return;
            }
            // Set before the permission request, so a second capture made while the system dialog
            // is open is rejected.
            busy = true;
            // The string names the PermissionCallback method below, which Capacitor calls once the
            // user answers.
            if (getPermissionState("camera") != PermissionState.GRANTED) requestPermissionForAlias("camera", call, "cameraPermission");
            else launch(call);
        });
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            busy = false;
            call.reject("Allow Camera in Android Settings to capture this room. Manual measurements are still available.");
            return;
        }
        launch(call);
    }

    private void launch(PluginCall call) {
        // The URL is checked again because the page can change while the permission dialog is
        // open.
        if (!trusted(call)) {
            busy = false;
            return;
        }
        try {
            startActivityForResult(call, new Intent(getContext(), RoomCaptureActivity.class), "captureResult");
        } catch (RuntimeException error) {
            busy = false;
            call.reject("Room capture could not open. Enter measurements or try again.");
        }
    }

    @ActivityCallback
    private void captureResult(PluginCall call, ActivityResult result) {
        // Cleared before the null check, so a result that arrives without a saved call still frees
        // the next capture.
        busy = false;
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK) {
            // A non-OK result with an error extra rejects; any other non-OK result, such as
            // backing out, resolves with cancelled.
            if (data != null && data.hasExtra("error")) call.reject(data.getStringExtra("error"));
            else call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        // A missing data intent or a points extra that JSArray cannot parse ends in the catch and
        // rejects; hidden_corners defaults to an empty array.
        try {
            call.resolve(new JSObject()
                .put("points", new JSArray(data.getStringExtra("points")))
                .put("hidden_corners", new JSArray(data.getStringExtra("hidden_corners") == null ? "[]" : data.getStringExtra("hidden_corners")))
                .put("units", "m").put("source", "camera_estimate").put("verified", false));
        } catch (Exception error) {
            call.reject("The room outline could not be read. Please capture it again.");
        }
    }
}
