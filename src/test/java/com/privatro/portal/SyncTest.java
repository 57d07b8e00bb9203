package com.privatro.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Sync page and the background sync job, and the queue rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    /**
     * Linear scan of pending by request id; null means no waiting entry has that id, which the
     * tests read as sent or cancelled.
     */
    static JSONObject entry(NativeStore store, String id) throws Exception {
        for (JSONObject row : NativeData.rows(store.pending())) if (row.getString("id").equals(id)) return row;
        return null;
    }

    /**
     * Request id of the newest entry, so call it right after a queue call; on an empty queue
     * getJSONObject(-1) throws.
     */
    static String last(NativeStore store) throws Exception { JSONArray pending = store.pending(); return pending.getJSONObject(pending.length() - 1).getString("id"); }

    @Test public void theSyncPageListsStatesAndRetriesCancelsExportsAndRemovesCopies() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        // The suite refuses a customer without a name, its property waits for it, a photo waits for a job, an edit of an old version conflicts.
        String customer = store.queue("customer", "customer.save", NativeData.obj("name", "")).getString("id"); String refused = last(store);
        store.queue("property", "property.save", NativeData.obj("customer_id", customer, "address", "9 Birch Lane"));
        store.media("photo".getBytes(), "site.jpg", "image/jpeg", "", "", false, null);
        store.queue("customer", "customer.save", NativeData.obj("id", "customer_2", "version", 1, "name", "Marcus Lee")); app.settle();
        app.tab("More"); app.tap("Sync & saved work");
        assertTrue(app.shows("4 changes waiting")); assertTrue(app.shows("Upload failed")); assertTrue(app.shows("Customer name is required."));
        assertEquals(2, app.texts().stream().filter("Waiting to upload"::equals).count()); assertTrue(app.shows("Needs review")); assertTrue(app.shows("Choose job"));
        app.tap("Retry connection and uploads");
        // Retry resolves none of the four, so the count stays 4 and the page asks for attention.
        assertTrue(app.shows("Some saved work needs attention.")); assertTrue(app.shows("4 changes waiting"));
        // Export the refused customer: request 44 writes its saved copy where the picker points.
        File exported = File.createTempFile("saved", ".json");
        app.tap("Export saved copy"); app.answer(true, exported);
        assertEquals(refused, new JSONObject(Files.readString(exported.toPath())).getString("id"));
        assertTrue(app.shows("Backup exported."));
        app.tap("Select all uploads"); app.tap("Cancel selected uploads"); assertTrue(app.shows("Cancel 4 uploads?")); app.tap("Cancel uploads");
        // Cancelling does not discard the work: each of the four cancelled entries becomes a
        // reviewed backup, shown as a retained copy.
        assertTrue(app.shows("0 changes waiting")); assertTrue(app.shows("Retained copies · not uploading")); assertEquals(4, NativeData.array(store.state(), "reviewed_backups").length());
        app.tap("Remove retained copy"); app.tap("Remove copy");
        assertEquals(3, NativeData.array(store.state(), "reviewed_backups").length());
        // A local estimate draft can be continued, or deleted into a retained copy.
        app.tab("Estimates"); app.tap("Create estimate"); app.tap("Choose customer & job"); app.tap("Dana Whitfield"); app.back();
        app.tab("More"); app.tap("Continue Untitled"); assertTrue(app.shows("Save draft")); app.back();
        app.tap("Delete local estimate draft"); app.tap("Delete draft");
        assertFalse(app.shows("Continue Untitled")); assertEquals(0, NativeData.object(store.state(), "drafts").length());
        // Deleting the draft empties drafts and adds one retained copy, taking the backups from 3
        // back to 4.
        assertEquals(4, NativeData.array(store.state(), "reviewed_backups").length());
    }

    @Test public void theBackgroundJobIsScheduledAndUploadsWithTheKeptSession() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        // Looks up, by its fixed id, the job the app registered with the Robolectric JobScheduler.
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(27031);
        assertEquals(NativeSyncService.class.getName(), job.getService().getClassName());
        // 15 * 60 * 1000 = 900000 ms, a 15-minute period; persisted jobs survive a device reboot.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis()); assertTrue(job.isPersisted());
        // The connection drops while a customer is saved, and the app is closed.
        store.api.transport = (path, method, body, type, request) -> { throw new ConnectException("No connection"); };
        store.queue("customer", "customer.save", NativeData.obj("name", "Night shift customer")); app.settle();
        assertEquals(1, store.pending().length());
        app.controller.pause().stop().destroy();
        // Clearing NativeStore's private static instance makes the next NativeStore.open build a
        // new store, as a fresh process would.
        Field instance = NativeStore.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
        // The scheduler runs the job in a new process.
        NativeSyncService service = Robolectric.buildService(NativeSyncService.class).create().get();
        // onStartJob returning true means the job keeps working after it returns; the empty task
        // on NativeStore.io is awaited before the result is checked.
        assertTrue(service.onStartJob(null)); NativeStore.io.submit(() -> {}).get();
        // Finished without asking for a reschedule: the upload went through.
        assertTrue(shadowOf(service).getIsJobFinished()); assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // The new store, using the session kept from sign-in, has nothing left to send and holds
        // the uploaded customer.
        assertEquals(0, NativeStore.open(service).pending().length());
        assertTrue(NativeStore.open(service).records("customer").toString().contains("Night shift customer"));
    }

    @Test public void anEntryWaitsForItsPredecessorAndForTheRecordsItReferences() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        // The suite refuses an empty name, so this create fails with 422 and everything that
        // relies on it waits.
        String customer = store.queue("customer", "customer.save", NativeData.obj("name", "")).getString("id"); String create = last(store);
        String property = store.queue("property", "property.save", NativeData.obj("customer_id", customer, "address", "9 Birch Lane")).getString("id"); String site = last(store);
        String job = store.queue("job", "job.save", NativeData.obj("customer_id", customer, "property_id", property, "name", "Porch", "status", "Planning")).getString("id"); String work = last(store);
        // Edits the customer while it exists only offline; this entry is chained to the create
        // through previous_request_id.
        store.queue("customer", "customer.save", NativeData.obj("id", customer, "name", "Rosa Diaz", "phone", "555-0110")); String edit = last(store);
        store.media("photo".getBytes(), "porch.jpg", "image/jpeg", job, "", false, "photo-1"); app.settle();
        // Only the refused create was sent; everything else waits for it.
        assertEquals(422, entry(store, create).getInt("status"));
        for (String waiting : new String[]{site, work, edit, "photo-1"}) assertFalse(entry(store, waiting).has("status"));
        assertEquals(create, entry(store, edit).getString("previous_request_id"));
        // dependencies gives direct waits only. The edit waits for its predecessor, and the job
        // waits for the entries that create the customer and property it references. The photo
        // waits only for the job's entry.
        assertEquals(Set.of(create), NativeSyncControls.dependencies(store, entry(store, edit)));
        assertEquals(Set.of(create, site), NativeSyncControls.dependencies(store, entry(store, work)));
        assertEquals(Set.of(work), NativeSyncControls.dependencies(store, entry(store, "photo-1")));
        // required follows the waits transitively for a job, the job included; with false,
        // photo-1, the job's media, is left out.
        assertEquals(Set.of(create, site, work, edit, "photo-1"), NativeSyncControls.required(store, job));
        assertEquals(Set.of(create, site, work, edit), NativeSyncControls.required(store, job, false));
        // cancellation pulls in what waits on the property directly or not (the job, then the
        // photo). It leaves out the create that the property waits for and the unrelated edit.
        assertEquals(Set.of(site, work, "photo-1"), NativeSyncControls.cancellation(store, Set.of(site)));
        // Corrected, the create goes first and the rest follow, their offline ids mapped to the suite's.
        store.replaceRejected(create, NativeData.obj("name", "Rosa Diaz")); store.sync();
        assertEquals(0, store.pending().length());
        JSONObject porch = NativeJobStart.find(store, "job", job), photo = SignInTest.row(store, "attachment", "filename", "porch.jpg");
        // resolve maps an offline id to the suite's id; the job's references were rewritten to
        // those ids when it was uploaded.
        assertEquals(store.resolve(customer), porch.getString("customer_id")); assertEquals(store.resolve(property), porch.getString("property_id"));
        assertEquals(porch.getString("id"), photo.getString("job_id"));
        assertEquals("555-0110", NativeJobStart.find(store, "customer", customer).getString("phone"));
    }

    @Test public void aRefusedEntryIsSkippedWhileALostConnectionOrSessionEndsTheRun() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        // The suite is down while these are queued, so the first send meets no server and ends the
        // run.
        Suite.stop();
        store.queue("customer", "customer.save", NativeData.obj("name", "")); String refused = last(store);
        store.queue("customer", "customer.save", NativeData.obj("name", "Kim Park")); String kept = last(store);
        // Two edits of one record, both from the version the form saw: the second is chained to the first and follows it.
        store.queue("customer", "customer.save", NativeData.obj("id", "customer_2", "version", 2, "name", "Marcus Lee", "phone", "555-0142"));
        store.queue("customer", "customer.save", NativeData.obj("id", "customer_2", "version", 2, "name", "Marcus Lee", "email", "marcus@new.example")); String chained = last(store); app.settle();
        // Status 0 marks a send that got no response; the run stopped there, so kept got no error.
        assertEquals(0, entry(store, refused).getInt("status")); assertFalse(entry(store, kept).has("error"));
        Suite.start(); // a fresh suite knows no session: 401 ends the run and locks the workspace
        // A 401 from sync is thrown as NativeAPI.Failure rather than recorded on an entry.
        try { store.sync(); fail(); } catch (NativeAPI.Failure expected) { assertEquals(401, expected.status); }
        // kept still has no error, and available() false is the locked workspace.
        assertFalse(entry(store, kept).has("error")); assertFalse(store.available());
        // Signing in again restores the session. The sync that follows gets 422 for the empty name
        // and skips that entry, then sends kept and the chained edit.
        app = app.restart(); SignInTest.signIn(app, "owner@suite.example", "owner-pass-1", true); store = SignInTest.store(app);
        assertEquals(422, entry(store, refused).getInt("status")); assertEquals(null, entry(store, kept)); assertEquals(null, entry(store, chained));
        assertTrue(store.records("customer").toString().contains("Kim Park"));
    }

    @Test public void anUploadCancelledInFlightKeepsItsFileUntilTheCopyIsRemoved() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app); MainActivity main = (MainActivity) app.activity();
        byte[] photo = "porch photo".getBytes();
        CountDownLatch sending = new CountDownLatch(1), release = new CountDownLatch(1);
        // Wraps the real send: each request goes through a new NativeAPI carrying the store's
        // cookie and CSRF token. The upload call blocks until release, so the test can act
        // mid-upload.
        store.api.transport = (path, method, body, type, request) -> {
            NativeAPI direct = new NativeAPI(); direct.cookie = store.api.cookie; direct.csrf = store.api.csrf;
            if (path.equals("/api/upload")) { sending.countDown(); release.await(); }
            return direct.send(path, method, body, type, request);
        };
        // Waits up to 60 s for the upload to reach the transport.
        store.media(photo, "porch.jpg", "image/jpeg", "job_1", "", false, "photo-1"); assertTrue(sending.await(60, TimeUnit.SECONDS));
        String file = entry(store, "photo-1").getString("file_id");
        // While the upload is in flight the user opens Sync and cancels it (no waiting on background work here).
        main.syncPage(); assertTrue(app.shows("Uploading"));
        app.press("Cancel upload"); app.press("Cancel uploads");
        // release lets the held upload complete; the empty task on NativeStore.network is awaited
        // before the transport is cleared and the app settles.
        release.countDown(); NativeStore.network.submit(() -> {}).get(); store.api.transport = null; app.settle();
        assertEquals(0, store.pending().length());
        assertTrue(store.records("attachment").toString().contains("porch.jpg")); // the suite had received it
        assertArrayEquals(photo, store.vault.read(file)); // still used by the retained copy
        File exported = File.createTempFile("porch", ".jpg");
        main.syncPage(); app.tap("Export retained porch.jpg"); app.answer(true, exported);
        assertArrayEquals(photo, Files.readAllBytes(exported.toPath()));
        app.tap("Remove retained copy"); app.tap("Remove copy");
        // Removing the copy deletes its file from the vault, so read now throws.
        try { store.vault.read(file); fail(); } catch (Exception expected) {}
    }
}
