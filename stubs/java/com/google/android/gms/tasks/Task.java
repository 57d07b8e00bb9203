// Stand-in for Play services' Task: here always already finished with its result.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) { this.result = result; }

    /**
     * Always true; a Play services Task returns false when it failed.
     */
    public boolean isSuccessful() { return true; }
    public TResult getResult() { return result; }

    /** Listeners run on the main thread, as Play services calls them. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
