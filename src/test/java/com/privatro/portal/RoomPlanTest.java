/*
 * Tests the room plan editor and camera measuring through the app, plus the pure outline,
 * hidden-corner and orientation rules beneath them. UI tests find the drawn PlanCanvas and send
 * touches mapped through its scale, rotation and origin. Camera tests launch RoomCaptureActivity
 * from the intent the app started. They feed frames whose hits come from the static StandIn
 * fields, then hand the activity's result back to the app. Because those StandIn fields are
 * static, every test relies on @After restoring them.
 */
package com.privatro.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.StandIn;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The room plan editor and camera measuring, and the outline rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RoomPlanTest {
    /**
     * Set by capture and read by returnResult, so a capture must be opened before its result is
     * returned.
     */
    private ShadowActivity.IntentForResult started;

    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception {
        Suite.stop();
        // The StandIn fields are static and outlive a test, so they are reset here to one floor
        // plane through the origin facing up, a target 2 m ahead and tracking on.
        StandIn.availability = ArCoreApk.Availability.SUPPORTED_INSTALLED; StandIn.tracking = true;
        // Each plane row is a point followed by a normal, as the wall rows in the camera test
        // show.
        StandIn.target = new float[]{0, 0, -2}; StandIn.aimY = 0.5f; StandIn.planes = new float[][]{{0, 0, 0, 0, 1, 0}};
    }

    private static AppDriver newRoom() throws Exception {
        AppDriver app = WorkspaceTest.owner();
        // Opens a new room on a job's fieldwork, the starting point of the editor and camera
        // tests.
        app.tab("Jobs"); app.tap("Whitfield kitchen remodel"); app.tap("Fieldwork"); app.tap("Add room");
        return app;
    }

    /** The plan on screen, drawn once as the phone draws it. */
    private static NativeRoomEditor.PlanCanvas plan(View view) {
        // Draws the plan once into an offscreen bitmap of the view's size, as the phone would,
        // before touch reads its scale, rotation and origin.
        if (view instanceof NativeRoomEditor.PlanCanvas) { view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))); return (NativeRoomEditor.PlanCanvas) view; }
        // Depth-first search over child views in order, returning the first PlanCanvas found, or
        // null when the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) { NativeRoomEditor.PlanCanvas found = plan(((ViewGroup) view).getChildAt(i)); if (found != null) return found; }
        return null;
    }

    /** A finger on the screen where the plan point (x, y) is drawn: down, moved there or lifted. */
    private static void touch(AppDriver app, NativeRoomEditor.PlanCanvas plan, int action, double x, double y) throws Exception {
        // Maps plan feet to screen pixels the way the canvas draws them: scale, then turn by
        // plan.rotation (the mapping checked in planTurnsTheWayTheCanvasDrawsIt), then offset by
        // ox and oy.
        double[] turned = PlanOrientation.rotate(x * plan.scale, y * plan.scale, plan.rotation);
        // Each event is dispatched straight to the canvas with zero times and no modifier keys,
        // and the app is settled before the next one.
        plan.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) (plan.ox + turned[0]), (float) (plan.oy + turned[1]), 0)); app.settle();
    }

    @Test public void roomPlanEditedSavedAndKeptAsADraft() throws Exception {
        AppDriver app = newRoom();
        app.tap("Room name, level & height"); app.type("Room name", "Laundry"); app.type("Ceiling height (ft)", "9"); app.back();
        NativeRoomEditor.PlanCanvas plan = plan(app.activity().getWindow().getDecorView());
        touch(app, plan, MotionEvent.ACTION_DOWN, 6, 0); touch(app, plan, MotionEvent.ACTION_UP, 6, 0); // a tap on wall 1
        // Sets corner 2 to (8, 6), so wall 1 runs from (0, 0) at a slant.
        app.tap("Numeric measurements"); app.type("Corner 2 across (ft)", "8"); app.type("Corner 2 down (ft)", "6"); app.back();
        plan = plan(app.activity().getWindow().getDecorView());
        // Turning by −atan2(6, 8), about −0.6435 rad or −36.87°, lays the (8, 6) wall flat along
        // the x axis.
        assertEquals(-Math.atan2(6, 8), plan.rotation, 1e-9); // turned so that wall 1 runs across the screen
        // Dragging corner 3 from (12, 10) to (11, 9) is what the wall lengths below confirm.
        touch(app, plan, MotionEvent.ACTION_DOWN, 12, 10); touch(app, plan, MotionEvent.ACTION_MOVE, 11, 9); touch(app, plan, MotionEvent.ACTION_UP, 11, 9);
        app.tap("Enter corners & wall measurements");
        // Wall 2 from (8, 6) to (11, 9) is √18 ≈ 4.24 ft, and wall 3 from (11, 9) to (0, 10) is
        // √122 ≈ 11.05 ft.
        assertTrue(app.shows("Wall 2: 4.24 ft")); assertTrue(app.shows("Wall 3: 11.05 ft")); app.back(); // corner 3 went where the finger left it
        app.tap("Openings"); app.tap("Add door or window"); app.tap("Wall 2"); app.tap("Save"); assertTrue(app.shows("Door · wall 2"));
        app.tap("Fixtures"); app.tap("Add cabinet, fixture or furniture"); app.tap("Base cabinet"); app.tap("Save"); assertTrue(app.shows("Remove Base cabinet"));
        app.tap("Notes"); app.tap("Add wall work instructions"); app.tap("Wall 1"); app.type("Work to do on this wall", "Paint this wall"); app.tap("Save");
        app = app.restart(); // the draft, its open tab and its history survive
        assertTrue(app.shows("Laundry")); assertTrue(app.shows("Wall 1: Paint this wall"));
        // Undo removes the last change, the wall 1 instruction, and Redo brings it back, showing
        // the history survived the restart.
        app.tap("Undo room edit"); assertFalse(app.shows("Wall 1: Paint this wall"));
        app.tap("Redo room edit"); assertTrue(app.shows("Wall 1: Paint this wall"));
        app.back(); app.tab("Today"); app.tap("Laundry"); // offered under Continue working
        app.tap("Measure"); app.tap("Enter corners & wall measurements"); app.type("Down (ft)", "12"); app.back();
        app.tap("Save room on phone"); app.tap("Save floor plan");
        // The 12 ft value makes the outline cross itself, so the save is refused until Undo
        // reverts that edit.
        assertTrue(app.shows("The outline crosses itself.")); app.tap("OK");
        app.tap("Undo room edit"); app.tap("Save room on phone"); app.tap("Save floor plan");
        assertTrue(app.shows("Floor plan saved on this phone."));
        NativeStore store = SignInTest.store(app); JSONObject room = SignInTest.row(store, "room", "name", "Laundry");
        assertTrue(room.getString("id").startsWith("room_")); assertEquals(0, store.pending().length()); // the suite has it
        // Corner 3 is stored where the drag left it, (11, 9).
        assertEquals(4, room.getJSONArray("points").length()); assertArrayEquals(new double[]{11, 9}, NativeRoomEditor.points(room)[2], 1e-3);
        assertEquals("9", room.optString("height")); assertEquals(1, room.getJSONArray("openings").length()); assertEquals(1, room.getJSONArray("fixtures").length());
        // Saving clears the draft, so none remains under drafts.
        assertTrue(store.state().optJSONObject("drafts") == null || store.state().getJSONObject("drafts").length() == 0);
    }

    @Test public void aCorrectedRejectedRoomReplacesItsRequestAfterAnUndo() throws Exception {
        AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        // org.json parses this lenient text with single quotes and bare keys. The name is a single
        // space, so the suite refuses the queued room.
        store.queue("room", "room.save", new JSONObject("{job_id:'job_1',name:' ',height:8,points:[[0,0],[10,0],[10,8],[0,8]]}")); app.settle();
        app.tab("More"); app.tap("Sync & saved work"); assertTrue(app.shows("Room name is required."));
        app.tap("Correct saved room");
        app.tap("Room name, level & height"); app.type("Room name", "Pantry"); app.back();
        app.tap("Room name, level & height"); app.type("Ceiling height (ft)", "9"); app.back();
        // Undo reverts only the later height edit, so the room keeps the name Pantry and the
        // queued height 8.
        app.tap("Undo room edit"); app.tap("Save room on phone"); app.tap("Save floor plan");
        assertTrue(app.shows("Floor plan saved on this phone.")); app.settle();
        // An empty queue shows the corrected room took the refused request's place rather than
        // adding a second one.
        assertEquals(0, store.pending().length()); assertEquals("8", SignInTest.row(store, "room", "name", "Pantry").optString("height"));
    }

    @Test public void areasOfAPlanAreNamedApartWhenSaved() throws Exception {
        AppDriver app = WorkspaceTest.owner(); app.tab("More"); app.tap("Floor plans"); app.tap("Hall bathroom");
        app.tap("Save room on phone"); assertTrue(app.shows("Vanity")); assertTrue(app.shows("Shower"));
        // Room 2 is named "vanity" while another area shows "Vanity", and the save is refused.
        app.type("Room 2 name", "vanity"); app.tap("Save floor plan");
        assertTrue(app.shows("Name your rooms")); // the same name twice is refused
        app.type("Room 2 name", "Walk-in shower"); app.tap("Save floor plan");
        assertTrue(app.shows("Floor plan saved on this phone."));
        JSONObject room = NativeJobStart.find(SignInTest.store(app), "room", "room_2");
        // The saved plan raises room_2 to version 2 and stores the new name on its second area.
        assertEquals("Walk-in shower", room.getJSONArray("areas").getJSONObject(1).getString("name")); assertEquals(2, room.getInt("version"));
    }

    /** Opens the camera capture as Android does for request 43, its surface ready. */
    private AppDriver capture(AppDriver app) throws Exception {
        app.tap("Mark corners with camera");
        // The app must start the capture for request code 43, and its intent is kept so the result
        // can be routed back.
        started = shadowOf(app.activity()).getNextStartedActivityForResult(); assertEquals(43, started.requestCode);
        AppDriver camera = new AppDriver(); camera.controller = Robolectric.buildActivity(RoomCaptureActivity.class, started.intent).setup();
        // No GL surface exists under Robolectric, so the surface callbacks are called directly
        // with null and a 720×1480 size.
        RoomCaptureActivity screen = (RoomCaptureActivity) camera.activity(); screen.onSurfaceCreated(null, null); screen.onSurfaceChanged(null, 720, 1480); camera.settle();
        return camera;
    }

    /** Hands the finished capture's result back to the app. */
    private void returnResult(AppDriver app, AppDriver camera) throws Exception {
        // The capture must already be finishing, and its result code and intent are passed back
        // against the intent it was started with.
        ShadowActivity shadow = shadowOf(camera.activity()); assertTrue(camera.activity().isFinishing());
        shadowOf(app.activity()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent()); app.settle();
    }

    /** The next camera frame, a moment later, with the phone aimed so that the target is under the crosshair. */
    private static void frame(AppDriver camera) throws Exception {
        Field crosshair = RoomCaptureActivity.class.getDeclaredField("aimY"); crosshair.setAccessible(true); StandIn.aimY = crosshair.getFloat(camera.activity());
        // Advances the main looper clock 200 ms before drawing the frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((RoomCaptureActivity) camera.activity()).onDrawFrame(null); camera.settle();
    }

    private static void aimAndTap(AppDriver camera, String button, float x, float y, float z) throws Exception {
        // One frame before the tap puts the target under the crosshair, and one after lets the
        // tap's mark show.
        StandIn.target = new float[]{x, y, z}; frame(camera); camera.tap(button); frame(camera);
    }

    @Test public void cameraCornersAndAHiddenCornerReturnAsThePlanOutline() throws Exception {
        AppDriver app = newRoom();
        // Without the camera permission, the first tap only shows this message and starts nothing.
        app.tap("Mark corners with camera"); assertTrue(app.shows("Allow Camera, then start capture again."));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StandIn.availability = ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        // On an unsupported device the capture finishes at once, and the app shows that measuring
        // could not start.
        returnResult(app, capture(app));
        assertTrue(app.shows("Camera measurement could not start.")); app.tap("OK");
        StandIn.availability = ArCoreApk.Availability.SUPPORTED_INSTALLED;
        AppDriver camera = capture(app);
        // A floor, the wall at x = 2 and the wall at z = -4; the phone stands at (0, 1.4, 0).
        StandIn.planes = new float[][]{{0, 0, 0, 0, 1, 0}, {2, 0, 0, -1, 0, 0}, {0, 0, -4, 0, 0, 1}};
        frame(camera); assertTrue(camera.shows("Floor found."));
        // Marks corners (−2, −1) and (2, −1) on the floor in x and z.
        aimAndTap(camera, "Mark first corner", -2, 0, -1);
        aimAndTap(camera, "Add corner 2", 2, 0, -1);
        camera.tap("Corner hidden by cabinets?"); frame(camera);
        // The two wall taps land on the planes x = 2 and z = −4, which meet at the hidden corner
        // (2, 0, −4).
        aimAndTap(camera, "Mark first wall", 2, 1.2f, -2.5f);
        aimAndTap(camera, "Mark second wall", 0.5f, 1.2f, -4);
        // Corners (−2, −1), (2, −1) and (2, −4) give sides 4, 3 and a closing 5, so 12 m, or about
        // 39.4 ft.
        assertTrue(camera.shows("3 corners · 39.4 ft around the room"));
        StandIn.tracking = false; frame(camera);
        assertTrue(camera.shows("Move slowly and point at a well-lit floor to restore tracking."));
        StandIn.tracking = true;
        // A corner is still accepted once tracking returns after the loss.
        aimAndTap(camera, "Add corner 4", -2, 0, -4);
        camera.tap("Finish room"); frame(camera);
        assertEquals(Activity.RESULT_OK, shadowOf(camera.activity()).getResultCode());
        // "[2]" marks the third corner, the one found from two walls, as hidden.
        assertEquals("[2]", shadowOf(camera.activity()).getResultIntent().getStringExtra("hidden_corners"));
        returnResult(app, camera);
        assertTrue(app.shows("Camera-assisted · unverified"));
        app.tap("Enter corners & wall measurements");
        // The 4 m by 3 m rectangle reads as 13.12 ft and 9.84 ft walls (4 / 0.3048 and 3 /
        // 0.3048).
        for (String wall : new String[]{"Wall 1: 13.12 ft", "Wall 2: 9.84 ft", "Wall 3: 13.12 ft", "Wall 4: 9.84 ft"}) assertTrue(wall, app.shows(wall));
    }

    /**
     * Runs the rule, requires an IllegalArgumentException and returns its message for comparison.
     */
    private static String refusal(ThrowingRunnable rule) { return assertThrows(IllegalArgumentException.class, rule).getMessage(); }

    @Test public void capturedCornersAreTurnedOntoTheFirstWallAndBadOutlinesRefused() {
        // Uses x and z of each point on the floor: (1, 1), (4, 5), (0, 8), (−3, 4) has sides of 5,
        // so it becomes a 5-unit square starting at the origin with wall 1 along x. The 0.05
        // height difference is tolerated.
        double[][] outline = RoomOutline.normalize(new float[][]{{1, 0, 1}, {4, 0.05f, 5}, {0, 0, 8}, {-3, 0, 4}});
        double[][] square = {{0, 0}, {5, 0}, {5, 5}, {0, 5}};
        for (int i = 0; i < 4; i++) assertArrayEquals(square[i], outline[i], 1e-5);
        assertEquals(0, PlanOrientation.angle(outline), 1e-9);
        assertEquals("Mark at least three floor corners.", refusal(() -> RoomOutline.normalize(new float[][]{{0, 0, 0}, {2, 0, 0}})));
        // Corners 0.02 apart are refused.
        assertEquals("Move farther from the previous corner.", refusal(() -> RoomOutline.normalize(new float[][]{{0, 0, 0}, {0.02f, 0, 0}, {0, 0, 2}})));
        // A height difference of 0.2 is refused, though 0.05 passed above.
        assertEquals("Keep every corner on the same floor.", refusal(() -> RoomOutline.normalize(new float[][]{{0, 0, 0}, {2, 0, 0}, {2, 0.2f, 2}})));
        assertEquals("The camera lost a corner. Undo it and try again.", refusal(() -> RoomOutline.validate(new double[][]{{0, 0}, {2, 0}, {Double.NaN, 2}})));
        assertEquals("Two corners are too close. Undo the last corner.", refusal(() -> RoomOutline.validate(new double[][]{{0, 0}, {2, 0}, {2, 0.01}, {0, 2}})));
        // The third corner lies back between the first two, on the same line.
        assertEquals("The outline doubles back. Mark corners around the room in order.", refusal(() -> RoomOutline.validate(new double[][]{{0, 0}, {4, 0}, {2, 0}})));
        assertEquals("The outline crosses itself. Undo corners and work around the room in order.", refusal(() -> RoomOutline.validate(new double[][]{{0, 0}, {2, 2}, {2, 0}, {0, 2}})));
        // The triangle's area is only 0.5 × 3 × 0.01 = 0.015.
        assertEquals("The room is too small or flat. Mark its floor corners.", refusal(() -> RoomOutline.validate(new double[][]{{0, 0}, {3, 0}, {1.5, 0.01}})));
        RoomOutline.validate(new double[][]{{0, 0}, {2, 0}, {4, 0}, {4, 3}}); // corners straight on along one wall pass
    }

    @Test public void hiddenCornerMeetsTwoWallsAndRefusesParallelOrFarWalls() {
        float[] camera = {0, 1.4f, 0};
        // Each wall is given as a point and a normal. Here x = 2 and z = 3 (the normal need not be
        // unit length), so they meet at (2, 3), with y taken from the 0.05 floor height.
        assertArrayEquals(new float[]{2, 0.05f, 3}, HiddenCorner.intersect(new float[]{2, 1, 0}, new float[]{1, 0, 0}, new float[]{0, 1, 3}, new float[]{0, 0, 2}, 0.05f, camera), 1e-5f);
        String different = "Choose two different walls that meet at the hidden corner.", far = "The wall intersection is too far away. Move closer and scan again.";
        // Parallel walls x = 2 and x = −2 have no corner, and are refused with the same message as
        // two picks of one wall.
        assertEquals(different, refusal(() -> HiddenCorner.intersect(new float[]{2, 1, 0}, new float[]{1, 0, 0}, new float[]{-2, 1, 0}, new float[]{-1, 0, 0}, 0, camera)));
        double tilt = Math.toRadians(10); // walls 10 degrees apart still count as one wall
        assertEquals(different, refusal(() -> HiddenCorner.intersect(new float[]{2, 1, 0}, new float[]{1, 0, 0}, new float[]{2, 1, 1}, new float[]{(float) Math.cos(tilt), 0, (float) Math.sin(tilt)}, 0, camera)));
        assertEquals(far, refusal(() -> HiddenCorner.intersect(new float[]{8, 1, 2}, new float[]{1, 0, 0}, new float[]{3, 1, 7}, new float[]{0, 0, 1}, 0, camera))); // 10.6 m from the phone
        assertEquals(far, refusal(() -> HiddenCorner.intersect(new float[]{2, 1, -6}, new float[]{1, 0, 0}, new float[]{0, 1, 3}, new float[]{0, 0, 1}, 0, camera))); // 9 m from a scanned point
        // A normal of (0.7, 0.7, 0) leans 45°, so that plane is not a vertical wall.
        assertEquals("Choose vertical walls above the cabinets.", refusal(() -> HiddenCorner.intersect(new float[]{2, 1, 0}, new float[]{0.7f, 0.7f, 0}, new float[]{0, 1, 3}, new float[]{0, 0, 1}, 0, camera)));
    }

    @Test public void planTurnsTheWayTheCanvasDrawsIt() {
        double[][] outline = {{0, 0}, {8, 6}, {12, 10}, {0, 10}};
        double angle = PlanOrientation.angle(outline); float scale = 20, origin = 35;
        // setRotate takes degrees and turns about (origin, origin), where the scaled plan is
        // placed.
        Matrix canvas = new Matrix(); canvas.setRotate((float) Math.toDegrees(angle), origin, origin); // PlanCanvas.onDraw turns about the plan origin
        float[][] drawn = new float[4][];
        for (int i = 0; i < 4; i++) {
            drawn[i] = new float[]{(float) outline[i][0] * scale + origin, (float) outline[i][1] * scale + origin}; canvas.mapPoints(drawn[i]);
            double[] turned = PlanOrientation.rotate(outline[i][0] * scale, outline[i][1] * scale, angle);
            // PlanOrientation.rotate must agree with the canvas matrix to 1e-3 px for every
            // corner, or touch would aim at the wrong spot.
            assertEquals(origin + turned[0], drawn[i][0], 1e-3); assertEquals(origin + turned[1], drawn[i][1], 1e-3);
        }
        assertEquals(drawn[0][1], drawn[1][1], 1e-3); assertTrue(drawn[1][0] > drawn[0][0]); // wall 1 runs left to right
    }
}
