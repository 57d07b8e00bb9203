package com.privatro.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.privatro.standin.AndroidKeyStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a hand does on the phone: launch, tap, type, Back, answer a started activity. */
final class AppDriver {
    ActivityController<? extends Activity> controller;
    private int toastMark;

    /** Installs the device's key store and opens the app from the manifest's launcher entry. */
    static AppDriver launch() throws Exception { return launch(null); }

    /** The same, with this state already saved in the vault, as an earlier run leaves it. */
    static AppDriver launch(JSONObject saved) throws Exception {
        AndroidKeyStore.install();
        Field instance = NativeStore.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
        // FileProvider keeps the roots it read first in a static map, while each test has its own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache"); roots.setAccessible(true); ((java.util.Map<?, ?>) roots.get(null)).clear();
        android.content.Context context = RuntimeEnvironment.getApplication();
        if (saved != null) new NativeVault(context).save(saved);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        AppDriver driver = new AppDriver(); driver.toastMark = ShadowToast.shownToastCount(); // a toast from before a restart is gone
        driver.controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        driver.settle();
        return driver;
    }

    Activity activity() { return controller.get(); }

    /** Closes the app and opens it again from the launcher; saved state stays on the phone. */
    AppDriver restart() throws Exception { controller.pause().stop().destroy(); return launch(); }

    /** Sets whether the phone has a secure screen lock, which the device credential needs. */
    static void screenLock(boolean set) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(set);
    }

    /** Lets the app's background work and the main thread's due messages run until both are idle. */
    void settle() throws Exception {
        for (int round = 0; round < 6; round++) {
            for (ExecutorService executor : new ExecutorService[]{NativeStore.io, NativeStore.network, NativeStore.analysis}) executor.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts on the screen, in order: hints of empty fields in brackets. */
    List<String> texts() {
        List<String> out = new ArrayList<>(); for (View root : roots()) collect(root, out);
        if (ShadowToast.shownToastCount() > toastMark) out.add("(toast) " + ShadowToast.getTextOfLatestToast());
        return out;
    }

    /** A showing dialog first, then the screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>(); Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity().getWindow().getDecorView()); return roots;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) { EditText field = (EditText) view; out.add(field.getText().length() > 0 ? field.getText().toString() : "[" + field.getHint() + "]"); }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    boolean shows(String text) { return texts().stream().anyMatch(shown -> shown.contains(text)); }

    /** The first view showing the text (or, with prefix, a text that begins with it), or the field with that hint. */
    private View find(View view, String text, boolean hint, boolean prefix) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (hint && view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))) return view;
        String shown = view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText().toString() : "";
        if (!hint && (prefix ? shown.startsWith(text) : shown.equals(text) || text.equals(String.valueOf(view.getContentDescription())))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), text, hint, prefix); if (found != null) return found; }
        return null;
    }

    private View find(String text) {
        for (boolean prefix : new boolean[]{false, true}) for (View root : roots()) { View found = find(root, text, false, prefix); if (found != null) return found; }
        return null;
    }

    /** Taps the view that shows the text, or the nearest tappable view around it. */
    void tap(String text) throws Exception { press(text); settle(); }

    /** The same tap, waiting only for the main thread's due work, not for the app's background work. */
    void press(String text) {
        View view = find(text);
        if (view == null) throw new IllegalStateException("Nothing shows \"" + text + "\" on " + texts());
        toastMark = ShadowToast.shownToastCount();
        // A row of a dialog's list is picked through its list.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) { AdapterView<?> list = (AdapterView<?>) view.getParent(); int position = list.getPositionForView(view); list.performItemClick(view, position, list.getItemIdAtPosition(position)); }
        else view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a tab of the tab bar, which other rows may share a label with. */
    void tab(String label) throws Exception {
        View bar = activity().getWindow().getDecorView().findViewWithTag("workspace_navigation");
        View view = find(bar, label, false, false); while (!view.isClickable()) view = (View) view.getParent();
        view.performClick(); settle();
    }

    /** Types into the field with this hint. */
    void type(String hint, String value) throws Exception {
        View view = null; for (View root : roots()) if (view == null) view = find(root, hint, true, false);
        if (view == null) throw new IllegalStateException("No field \"" + hint + "\" on " + texts());
        ((EditText) view).setText(value); settle();
    }

    void back() throws Exception { activity().onBackPressed(); settle(); }

    /**
     * Answers the activity last started for a result, as the lock screen, the camera or the document
     * picker would: a camera writes the file to the output it was given, a picker returns the file
     * (one to open as the phone's documents app serves it, one to save as its file).
     */
    void answer(boolean ok, File file) throws Exception {
        ShadowActivity shadow = shadowOf(activity());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) throw new IllegalStateException("No activity waits for a result");
        Intent data = null;
        if (ok && file != null) {
            Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = activity().getContentResolver().openOutputStream(output)) { in.transferTo(out); }
            else data = new Intent().setData(Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction()) ? Uri.fromFile(file) : Documents.uri(file));
        }
        toastMark = ShadowToast.shownToastCount();
        shadow.receiveResult(started.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data); settle();
    }

    /** Answers the permission dialog the app showed last as it does: allow grants the permissions, deny refuses them, and the activity gets the result. */
    void permission(boolean allow) throws Exception {
        ShadowActivity shadow = shadowOf(activity()); ShadowActivity.IntentForResult dialog = shadow.peekNextStartedActivityForResult();
        if (dialog == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) throw new IllegalStateException("No permission dialog shows");
        shadow.getNextStartedActivityForResult(); String[] asked = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES); int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked); else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        toastMark = ShadowToast.shownToastCount(); // through the activity's result, which ends its request and calls onRequestPermissionsResult
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)); settle();
    }

    /** The phone's documents app, as the picker's answer reaches the app: a content:// address of a file, with its type and name. */
    public static final class Documents extends ContentProvider {
        static Uri uri(File file) { Robolectric.setupContentProvider(Documents.class, "documents.standin"); return new Uri.Builder().scheme("content").authority("documents.standin").path(file.getAbsolutePath()).build(); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY); }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { MatrixCursor row = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME}); row.addRow(new Object[]{uri.getLastPathSegment()}); return row; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Writes the screen as a PNG. */
    void png(File file) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
