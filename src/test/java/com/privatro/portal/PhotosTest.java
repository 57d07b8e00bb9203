/*
 * Exercises capturing and importing photos and videos. It covers camera permission, the camera
 * writing into a FileProvider file, the document picker returning a content Uri, the photo inbox
 * queue, assigning to a job, upload, and reopening attachments. Helpers build media (a JPEG with
 * an optional EXIF orientation, a video file of repeated bytes), play the camera and picker sides
 * of their intents, and read back the bytes the viewer gets. Other tests pin
 * NativeMedia.shrinkPhoto's size and rotation rules, the files-share permission, the 40 MiB video
 * upload limit, and recovery of a capture cut short when the app closed.
 */
package com.privatro.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Photos and videos from the camera and the phone, the photo inbox, upload and opening them again. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    @Before public void startSuite() throws Exception {
        Suite.start(); AppDriver.screenLock(true);
    }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    /** A JPEG whose left half is red and right half blue, with this EXIF orientation unless it is 0. */
    static File jpeg(int width, int height, int orientation) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics(); g.setColor(Color.RED); g.fillRect(0, 0, width / 2, height); g.dispose();
        // createTempFile gives each file a unique name, so pick's copy into the documents folder
        // never meets an existing file.
        File file = File.createTempFile("photo", ".jpg"); ImageIO.write(image, "jpg", file);
        // The framework's ExifInterface, the one shrinkPhoto reads.
        if (orientation != 0) { ExifInterface exif = new ExifInterface(file.getPath()); exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation)); exif.saveAttributes(); }
        return file;
    }

    static File video(int size) throws Exception {
        // Every byte is 7 and there is no real video structure; the tests only compare size and
        // exact bytes.
        File file = File.createTempFile("clip", ".mp4"); byte[] clip = new byte[size]; Arrays.fill(clip, (byte) 7); Files.write(file.toPath(), clip); return file;
    }

    /** Plays the camera: writes the file behind the FileProvider output it was given (files-path "captures"), without answering yet. */
    static void cameraWrites(AppDriver app, File file) throws Exception {
        // peek leaves the camera request queued so app.answer can deliver its result later.
        Intent camera = shadowOf(app.activity()).peekNextStartedActivityForResult().intent; Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output must use the app's own FileProvider authority, and its path is resolved under
        // filesDir, matching the captures files-path.
        assertEquals(app.activity().getPackageName() + ".fileprovider", output.getAuthority());
        Files.copy(file.toPath(), new File(app.activity().getFilesDir(), output.getPath()).toPath());
    }

    /** Plays the document picker, which hands back a content Uri that the picker's side serves. */
    static void pick(AppDriver app, File file) throws Exception {
        // The copy goes under cacheDir/documents so FileProvider can serve it. registerInputStream
        // then makes the content resolver return these bytes for the Uri.
        File shared = new File(app.activity().getCacheDir(), "documents/" + file.getName()); shared.getParentFile().mkdirs(); Files.copy(file.toPath(), shared.toPath());
        Uri uri = FileProvider.getUriForFile(app.activity(), app.activity().getPackageName() + ".fileprovider", shared);
        shadowOf(app.activity().getContentResolver()).registerInputStream(uri, new FileInputStream(shared));
        // get, unlike peek, takes the picker request off the queue, and RESULT_OK with the Uri as
        // data answers it.
        shadowOf(app.activity()).receiveResult(shadowOf(app.activity()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri)); app.settle();
    }

    /** Opens the job's first attachment of this type and returns the bytes the viewer reads. */
    static byte[] open(AppDriver app, NativeStore store, String mime) throws Exception {
        // Takes the first attachment record with exactly this mime; get() throws if there is none.
        JSONObject row = store.records("attachment").stream().filter(item -> item.optString("mime").equals(mime)).findFirst().get();
        app.tap(row.optString("filename")); app.tap("Open document");
        Intent view = shadowOf(app.activity()).getNextStartedActivity();
        // back leaves the document screen before the stream is read through the app's content
        // resolver.
        assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals(mime, view.getType()); app.back();
        try (java.io.InputStream in = app.activity().getContentResolver().openInputStream(view.getData())) { return in.readAllBytes(); }
    }

    @Test public void photosAndVideosGoThroughTheInboxToTheJob() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        app.tap("Photo inbox"); app.tap("Take photo");
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(52, shadowOf(app.activity()).getNextStartedActivityForResult().requestCode); // the permission dialog, and no camera
        // Without camera permission no camera activity is queued, and a hint is shown instead.
        assertNull(shadowOf(app.activity()).peekNextStartedActivityForResult()); assertTrue(app.shows("Allow Camera, then start capture again."));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File photo = jpeg(3000, 2000, 0);
        // After the grant, the same tap starts the camera with request code 42.
        app.tap("Take photo"); assertEquals(42, shadowOf(app.activity()).peekNextStartedActivityForResult().requestCode);
        // The file is written before the result is answered, as a real camera would.
        cameraWrites(app, photo); app.answer(true, null);
        // The photo waits in the pending queue because no job is chosen yet.
        assertTrue(app.shows(".jpg · saved on phone")); assertEquals(1, store.pending().length()); // no job yet: it waits
        app.back(); app.tap("Assign saved photo");
        app.tap("Image preview"); assertTrue(app.shows("Close")); app.tap("Close");
        app.tap("Choose job"); app.tap("Whitfield kitchen remodel");
        // Choosing a job assigns the waiting photo and uploads it, emptying the queue.
        assertTrue(app.shows("No pending uploads"));
        // The job is remembered; a video recorded into it is recovered after the app was closed mid-capture.
        app.back(); app.tap("Photo inbox"); assertTrue(app.shows("Saving photos to Dana Whitfield · Whitfield kitchen remodel"));
        app.tap("Also share videos and documents"); app.tap("Record video");
        File clip = video(300_000); cameraWrites(app, clip);
        // The app restarts while the capture is still open. The next launch finds the written
        // file, saves it and clears the capture entry.
        app = app.restart(); store = SignInTest.store(app);
        assertTrue(app.shows("Capture saved on this phone.")); assertFalse(store.state().has("capture"));
        app.tap("Photo inbox"); app.tap("Add photos or videos from phone"); pick(app, jpeg(800, 600, 0));
        // By now both the recovered video and the picked photo have uploaded.
        assertEquals(0, store.pending().length());
        assertTrue(store.records("attachment").stream().anyMatch(row -> row.optString("mime").equals("video/mp4") && row.optBoolean("shared")));
        app.tab("Jobs"); app.tap("Whitfield kitchen remodel"); app.tap("Activity"); app.tap("Photos & files");
        // The uploaded photo is the shrunk copy, so the expected bytes come from shrinkPhoto on
        // the original; the video comes back byte for byte.
        assertArrayEquals(NativeMedia.shrinkPhoto(Files.readAllBytes(photo.toPath())), open(app, store, "image/jpeg"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), open(app, store, "video/mp4"));
    }

    @Test public void shrinkPhotoLimitsTheLongestSideAndTurnsByExif() throws Exception {
        // width, height, EXIF orientation -> width, height (a quarter turn stands the photo up)
        int[][] cases = {{4800, 3200, 0, 2000, 1333}, {1200, 800, 0, 1200, 800}, {600, 400, ExifInterface.ORIENTATION_ROTATE_90, 400, 600}, {3000, 2000, ExifInterface.ORIENTATION_ROTATE_270, 1333, 2000}};
        for (int[] c : cases) {
            byte[] shrunk = NativeMedia.shrinkPhoto(Files.readAllBytes(jpeg(c[0], c[1], c[2]).toPath()));
            Bitmap out = BitmapFactory.decodeByteArray(shrunk, 0, shrunk.length);
            assertEquals(c[3], out.getWidth()); assertEquals(c[4], out.getHeight());
        }
    }

    @Test public void sharingNeedsFilesShare() throws Exception {
        // This technician account lacks files share, so the inbox hides the sharing option.
        AppDriver app = SignInTest.signIn(AppDriver.launch(), "tech@suite.example", "tech-pass-2", true);
        app.tap("Photo inbox"); assertTrue(app.shows("Take photo")); assertFalse(app.shows("Also share videos and documents"));
        // Calling mediaStream directly with shared set to true checks that the store itself
        // refuses, not just that the button is hidden.
        try { SignInTest.store(app).mediaStream(new java.io.ByteArrayInputStream(new byte[]{1}), "a.mp4", "video/mp4", "job_1", "", true, null); throw new AssertionError("queued"); }
        catch (Exception e) { assertEquals("Your account cannot add or share these files.", e.getMessage()); }
    }

    @Test public void aVideoOverTheUploadLimitIsRefusedWithItsMessage() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        app.tab("Jobs"); app.tap("Whitfield kitchen remodel"); app.tap("Add photo");
        app.tap("Add photos or videos from phone"); pick(app, video(40 * 1024 * 1024));
        assertEquals(1, store.records("attachment").stream().filter(row -> row.optString("mime").equals("video/mp4")).count()); // exactly 40 MiB still uploads
        // One byte over 40 MiB, 41,943,041 bytes, is kept on the phone but fails upload, reported
        // through Upload needs attention.
        app.tap("Add photos or videos from phone"); pick(app, video(40 * 1024 * 1024 + 1));
        app.tab("Today"); app.tap("Upload needs attention");
        assertTrue(app.shows("Upload failed"));
        assertTrue(app.shows("This video is retained on this phone but needs a shorter upload copy. Export it from Sync before editing a copy."));
    }

    @Test public void aCaptureStoredBeforeTheAppClosedIsNotQueuedTwice() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        // The file sits where a camera capture would, under filesDir/captures.
        File file = new File(app.activity().getFilesDir(), "captures/c.jpg"); file.getParentFile().mkdirs(); Files.copy(jpeg(400, 300, 0).toPath(), file.toPath());
        // An open capture names the file and its request id, as if the camera had just returned.
        store.beginCapture(new JSONObject().put("storage", "files").put("file", "c.jpg").put("id", "capture-1").put("job_id", "").put("room_id", "").put("mime", "image/jpeg"));
        // The app closed after the photo was stored under the capture's request id, before the capture was cleared.
        store.media(NativeMedia.shrinkPhoto(Files.readAllBytes(file.toPath())), "c.jpg", "image/jpeg", "", "", false, "capture-1");
        app = app.restart(); store = SignInTest.store(app);
        // Recovery on restart finds that id already stored, so there is one pending item, not two.
        // Both the capture entry and its file are removed.
        assertEquals(1, store.pending().length()); assertFalse(store.state().has("capture")); assertFalse(file.exists());
    }
}
