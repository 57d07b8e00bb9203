/*
 * Drives the estimate screens through AppDriver taps and typing against a running suite, then
 * reads what lands in the phone's NativeStore queue and the office's reply. The UI tests follow
 * the list, PDF, draft-save, AI-build and PDF-import paths end to end. The pricing, discount and
 * draft-status tests instead build NativeEstimateEditor, NativeDiscount and NativeEstimateDrafts
 * inputs directly and check exact cent values. Each test starts with a fresh suite; stopping it
 * mid-test is what makes saves queue as pending requests until a restart signs in again.
 */
package com.privatro.portal;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Estimates, the editor and its AI help; then the editor's pricing and draft rules. */
@RunWith(RobolectricTestRunner.class)
public class EstimatesTest {
    @Before public void startSuite() throws Exception { Suite.start(); AppDriver.screenLock(true); }
    @After public void stopSuite() throws Exception { Suite.stop(); }

    /**
     * Opens a blank estimate editor already tied to the Dana Whitfield customer and job, the
     * starting point for the UI tests that build estimates.
     */
    static void newEstimateForWhitfield(AppDriver app) throws Exception {
        app.tab("Estimates"); app.tap("Create estimate"); app.tap("Choose customer & job"); app.tap("Dana Whitfield");
    }

    @Test public void estimatesListDetailOfficePdfAndADraftTheOfficeAcknowledges() throws Exception {
        AppDriver app = WorkspaceTest.owner(); app.tab("Estimates");
        assertTrue(app.shows("2 estimates")); assertTrue(app.shows("Total · $1952.75")); assertTrue(app.shows("Issued · Saved to office"));
        app.type("Search estimates, customers or addresses", "harbor way");
        assertTrue(app.shows("1 estimate")); assertFalse(app.shows("Dana Whitfield · EST-1"));
        app.tap("Marcus Lee · EST-2");
        assertTrue(app.shows("50 sqft × $12.50\nItem total · $625.00"));
        // Seeded EST-2 figures: $127.75 is 7 % of $1825.00, and the deposit is half of $1952.75
        // (976.375) rounded half up.
        assertTrue(app.shows("Subtotal · $1825.00\nTax · $127.75\nTotal · $1952.75\nRequested deposit · $976.38"));
        app.tap("Open saved office PDF");
        Intent view = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals("application/pdf", view.getType());
        assertEquals("content://com.privatro.portal.fileprovider/documents/EST-2.pdf", String.valueOf(view.getData()));
        String pdf = Files.readString(new File(app.activity().getCacheDir(), "documents/EST-2.pdf").toPath(), ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-")); assertTrue(pdf.contains("Vanity replacement"));

        // Clearing the search first matters: the "harbor way" filter would otherwise hide the
        // customer picker's context and the new estimate in the list.
        app.back(); app.type("Search estimates, customers or addresses", ""); app.tap("Create estimate");
        app.tap("Choose customer & job"); app.tap("Dana Whitfield");
        app.tap("Add product / service"); app.tap("Porcelain floor tile");
        assertTrue(app.shows("140 sqft · $12.50 per unit\nTotal $1750.00")); // 120 sq ft and 10 % allowance, in packs of 10
        app.tap("Add custom item"); app.type("Item name", "Haul-away"); app.type("Price per unit", "350"); app.type("Quantity / count", "2"); app.tap("Save");
        app.tap("Porcelain tile, supplied and set."); app.tap("Room, walls, discount & ordering"); app.tap("Item discount");
        app.tap("Discount type (percent or dollar amount): none"); app.tap("Percent");
        app.type("Discount value (% or dollars off entire item)", "10"); app.tap("Save"); app.back(); app.back();
        // Worked total: tile $1750 less 10 % is $1575, haul-away 2 × $350 is $700, subtotal $2275;
        // the $129.94 tax equals 8.25 % of the discounted tile alone, and 25 % of $2404.94 is
        // 601.235, rounded to $601.24.
        rates(app, "8.25", "25");
        assertTrue(app.shows("Draft total · $2404.94\nRequested deposit (25%) · $601.24"));
        app.tap("Scope"); app.tap("Advanced references & presentation"); app.tap("Document sections, photos & S500 references");
        app.type("Cover overview", "New tile floor and haul-away."); app.tap("Add detail section");
        app.type("Detail heading", "Floor"); app.type("Customer-facing details", "Tile set on the prepared subfloor."); app.back(); app.back(); app.tap("Items");

        // With the suite stopped, each Save draft only queues a request, so its action and id can
        // be read from the store's pending list.
        Suite.stop(); NativeStore store = SignInTest.store(app);
        app.tap("Save draft"); assertEquals("estimate.create", store.pending().getJSONObject(0).getString("action"));
        // Raising the deposit and saving again queues an estimate.update that points back at the
        // still-unsent create through previous_request_id, so the office can apply them in order.
        rates(app, "8.25", "30"); app.tap("Save draft"); JSONObject update = store.pending().getJSONObject(1);
        assertEquals("estimate.update", update.getString("action"));
        assertEquals(store.pending().getJSONObject(0).getString("id"), update.getString("previous_request_id"));

        // Signing in again with the suite running drains the queue; an empty pending list means
        // both requests were accepted.
        Suite.start(); app = SignInTest.signIn(app.restart(), "owner@suite.example", "owner-pass-1", true);
        store = SignInTest.store(app); assertEquals(0, store.pending().length());
        // The editor comes back; its status line, checked every 750 ms, shows the office's acknowledgement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750)); app.settle(); assertTrue(app.shows("Saved to office"));
        app.back(); assertTrue(app.shows("Dana Whitfield · EST-3")); assertTrue(app.shows("Total · $2404.94"));
        app.tap("Dana Whitfield · EST-3");
        assertTrue(app.shows("Draft · Saved to office")); assertTrue(app.shows("140 sqft × $12.50\nItem total · $1575.00"));
        // The 30 % deposit from the second save survives: 30 % of $2404.94 is 721.482, shown as
        // $721.48.
        assertTrue(app.shows("Requested deposit · $721.48")); assertTrue(app.shows("New tile floor and haul-away.")); assertTrue(app.shows("Tile set on the prepared subfloor."));
    }

    @Test public void aiBuildsAnEstimateAnswersQuestionsImportsRoomsAndProposesChanges() throws Exception {
        AppDriver app = WorkspaceTest.owner(); newEstimateForWhitfield(app);
        app.tap("Scope"); app.tap("Room instructions & AI");
        app.type("Work needed in Kitchen", "Paint the walls and replace the window");
        app.tap("Preview prepared AI instructions");
        assertTrue(app.shows("Work in Kitchen: Paint the walls and replace the window"));
        // The brief, then ai.propose: answered with pending_analysis and polled through /api/ai/proposal.
        app.tap("Build estimate with these instructions");
        // The AI build is asynchronous: the tap returns before the proposal, which appears once
        // the polled answer arrives and the driver settles.
        assertTrue(app.shows("Kitchen · $1181.70")); // 44 ft of wall × 9 ft less the window and the door, at $3.25
        // An item with no catalog price stops the proposal with a question; answering it with a
        // price per unit fills the line in before the list can be used.
        assertTrue(app.shows("No catalog price matches \"Replace the window (1 each)\""));
        app.type("Price per unit ($)", "650"); app.tap("Continue with these answers");
        assertTrue(app.shows("Price: $650.00")); assertTrue(app.shows("Kitchen · $650.00"));
        // $1181.70 of painting plus the $650 window gives the $1831.70 draft total.
        app.tap("Use proposed item list"); assertTrue(app.shows("Draft total · $1831.70"));

        // A minimal one-page PDF whose only content is two text lines, a level name and a room
        // label with dimensions, so the import has exactly one outline to find.
        File plan = File.createTempFile("plan", ".pdf");
        Files.writeString(plan.toPath(), "%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj 2 0 obj <</Type/Pages/Kids[3 0 R]/Count 1>> endobj 3 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]"
                + "/Contents 4 0 R/Resources<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>>> endobj 4 0 obj <<>>\nstream\nBT /F1 12 Tf 20 150 Td (Ground level) Tj 0 -20 Td (Living room 15' x 12') Tj ET\nendstream\nendobj\ntrailer <</Root 1 0 R>>\n%%EOF\n", ISO_8859_1);
        // answer(true, plan) stands in for the system file picker returning this file; the PDF is
        // then copied into the app's own storage.
        app.tap("Import PDF or ask AI for changes"); app.tap("Add PDF from phone"); app.answer(true, plan);
        assertTrue(app.shows("PDF saved on this phone."));
        app.tap("Choose saved PDF"); app.tap(plan.getName()); // the name the documents app reports
        app.tap("Ask AI to read editable room outlines"); app.tap("Extract PDF floor plan");
        assertTrue(app.shows("Dimension labels: 15' x 12'"));
        app.tap("Open original drawing on page 1"); assertEquals("image/jpeg", shadowOf(app.activity()).getNextStartedActivity().getType());
        // The extracted page must decode as a real image, not just carry a .jpg name.
        assertNotNull(ImageIO.read(new File(app.activity().getCacheDir(), "documents/Floor-plan-page-1.jpg"))); // the page drawn as a JPEG
        app.tap("Review outline: Living room"); app.type("Room name", "Family room"); app.type("Actual ceiling height (ft)", "8.5"); app.tap("Save");
        app.tap("Import reviewed rooms"); assertTrue(app.shows("Imported 1 room into Whitfield kitchen remodel: Family room."));
        JSONObject room = SignInTest.row(SignInTest.store(app), "room", "name", "Family room");
        // The level comes from the drawing's first text line and the four corners from the 15' ×
        // 12' label, starting at the origin.
        assertEquals(8.5, room.getDouble("height"), 0); assertEquals("Ground level", room.getString("level"));
        assertEquals("[[0,0],[15,0],[15,12],[0,12]]", room.getJSONArray("points").toString());
        app.tap("Check current AI request"); assertTrue(app.shows("Family room · page 1 · 4 corners · reviewed for import"));

        app.type("Describe changes to this draft", "remove the window, add 2 days of dumpster"); app.tap("Propose changes");
        assertTrue(app.shows("Removed Replace the window (1 each)."));
        // Removing the $650 window leaves $1181.70, and 2 days of dumpster at $95 add $190, giving
        // $1371.70.
        app.tap("Apply to editable draft"); assertTrue(app.shows("Draft total · $1371.70"));
    }

    /**
     * Builds an editor without the UI: a job_1 draft holding the given specs, a 2 × 2 closet room
     * snapshot for size-based pricing, and tax and deposit kept as the raw typed strings the
     * editor parses itself.
     */
    static NativeEstimateEditor editor(AppDriver app, String tax, String deposit, JSONObject... specs) throws Exception {
        JSONObject closet = new JSONObject("{id:'closet',job_id:'job_1',name:'Closet',points:[[0,0],[2,0],[2,2],[0,2]]}");
        JSONObject draft = new JSONObject().put("job_id", "job_1").put("specs", new JSONArray(specs)).put("rooms_snapshot", new JSONArray().put(closet))
                .put("_tax_input", tax).put("_deposit_input", deposit);
        return new NativeEstimateEditor((MainActivity) app.activity(), draft);
    }

    /**
     * Count is an Object so callers can pass a number or a string; rate_cents is in cents, so -199
     * is a $1.99 credit per unit.
     */
    static JSONObject custom(double rate, Object count, boolean taxable) throws Exception {
        return new JSONObject().put("kind", "custom").put("rate_cents", rate).put("taxable", taxable).put("params", new JSONObject().put("count", count));
    }

    @Test public void editorTotalsDiscountsAndTaxRounding() throws Exception {
        AppDriver app = WorkspaceTest.owner();
        // The entered item is not taxable but carries a fixed $5 tax_override_cents, which totals
        // adds as entered instead of computing a rate.
        JSONObject credit = custom(-199, 12.5, true), taxed = custom(12345, 1, true), entered = custom(10000, 1, false).put("tax_override_cents", 500);
        JSONObject tile = new JSONObject("{item_id:'catalog_2',room_id:'room_1',params:{count:'1'},discount:{type:'percent',value:'10'}}");
        JSONObject smallTile = new JSONObject("{item_id:'catalog_2',room_id:'closet',params:{count:'1'}}");
        JSONObject dumpster = new JSONObject("{item_id:'catalog_3',room_id:null,params:{count:'2',days:'3'},discount:{type:'amount',value:'50'}}");
        NativeEstimateEditor e = editor(app, "8.25", "25", new JSONObject("{kind:'header',title:'Kitchen'}"), credit, taxed, entered, tile, smallTile, dumpster);
        assertEquals(-2488, e.amount(credit), 0);       // 12.5 × -199 = -2487.5, half up away from zero
        assertEquals(157500, e.amount(tile), 0);        // 140 sq ft × $12.50 less 10 %
        assertEquals(25000, e.amount(smallTile), 0);    // 4 sq ft → 10 sq ft at $12.50 = $125, raised to the $250 minimum
        assertEquals(52000, e.amount(dumpster), 0);     // 2 × 3 days × $95 less $50
        // A purchase-priced product the office saved with no allowance and no minimum: neither applies.
        String bare = RecordChangesTest.office().request("/api/mobile/action", NativeData.obj("request_id", "bare-product", "action", "catalog.save", "payload",
                NativeData.obj("name", "Grout bag", "unit", "each", "rate_cents", 900, "rule", "count", "pricing_basis", "purchase"))).getString("id");
        SignInTest.store(app).refresh();
        // 3 × 900 cents is 2700 with no rounding-up or minimum, unlike the catalog tile in the
        // small closet.
        assertEquals(2700, e.amount(new JSONObject().put("item_id", bare).put("params", new JSONObject().put("count", "3"))), 0);
        double[] t = NativeEstimateFlow.totals(e);
        // Tax per taxable item, half up: -205.26 → -205, 1018.46 → 1018, 12993.75 → 12994, 2062.5 → 2063; the entered tax 500.
        assertEquals(254357, t[0], 0); assertEquals(16370, t[1], 0); assertEquals(270727, t[2], 0);
        // t[3] is the deposit in cents; t[4] is 1 while every item has a valid amount.
        assertEquals(67682, t[3], 0); assertEquals(1, t[4], 0); // 25 % of 270727 = 67681.75

        // Spec index 6 is the dumpster, counting the header at 0; a discount larger than the item
        // makes its amount NaN.
        dumpster = NativeData.array(e.draft, "specs").getJSONObject(6).put("discount", new JSONObject("{type:'amount',value:'600'}")); // $600 off a $570 item
        assertTrue(Double.isNaN(e.amount(dumpster))); assertEquals(0, NativeEstimateFlow.totals(e)[4], 0);
        // The NaN item is left out of the subtotal, so 254357 drops by its 52000 to 202357, while
        // t[4] turns 0 to flag the draft.
        assertEquals(202357, NativeEstimateFlow.totals(e)[0], 0);
        // A zero percent discount leaves a negative amount unchanged, but any real percent on a
        // credit line yields NaN.
        assertEquals(-2488, NativeDiscount.amount(new JSONObject("{discount:{type:'percent',value:'0'}}"), -2488), 0);
        assertTrue(Double.isNaN(NativeDiscount.amount(new JSONObject("{discount:{type:'percent',value:'5'}}"), -2488)));
        // Trailing zeros are accepted as long as the value is whole cents; "1.005" fails because
        // it has a fraction of a cent.
        assertFalse(rejected("amount", "1.500"));
        assertEquals("100", NativeDiscount.normalized("percent", "100").getString("value"));
        // Rejected: over 100 %, sub-cent amounts, negative amounts, amounts over 100000000, and
        // any type other than percent or amount.
        for (String[] bad : new String[][]{{"percent", "100.01"}, {"amount", "1.005"}, {"amount", "-1"}, {"amount", "100000000.01"}, {"fixed", "1"}})
            assertTrue(bad[0] + " " + bad[1], rejected(bad[0], bad[1]));
    }

    /**
     * Counts any exception from normalized as a rejection, so the test does not depend on the
     * exception type.
     */
    static boolean rejected(String type, String value) { try { NativeDiscount.normalized(type, value); return false; } catch (Exception e) { return true; } }

    static String signature(JSONObject draft) { return NativeEstimateDrafts.signature(draft); }

    @Test public void draftSignaturesAndTheOfficeAcknowledgement() throws Exception {
        NativeStore store = SignInTest.store(WorkspaceTest.owner());
        JSONObject sent = new JSONObject("{id:'estimate_1',version:2,job_id:'job_1',scope:'Tile',specs:[{item_id:'catalog_2',params:{days:'1',count:'1'}}],save_as_draft:true}");
        JSONObject same = new JSONObject("{specs:[{params:{count:'1',days:'1'},item_id:'catalog_2'}],scope:'Tile',job_id:'job_1',id:'off_1',version:7,status:'Draft',_ui_section:2}");
        // sent and same differ in key order, id, version, save_as_draft versus status, and the
        // underscore field, yet sign alike.
        assertEquals(signature(sent), signature(same)); // key order, id, version and local fields aside
        same.put("scope", "Tile floor"); assertFalse(signature(sent).equals(signature(same)));
        // A _submitted_signature stored in the legacy format still counts as matching, so such
        // drafts are not reported as changed.
        assertFalse(NativeEstimateDrafts.changed(same.put("_submitted_signature", NativeEstimateDrafts.legacySignature(same))));

        // The office accepts a save that waited while the draft was edited: only what was sent is acknowledged.
        JSONObject draft = NativeData.copy(sent).put("_draft_key", "estimate_k").put("_submitted_signature", signature(sent)).put("scope", "Tile and trim");
        JSONObject state = new JSONObject().put("drafts", new JSONObject().put("estimate_k", draft));
        // acknowledged takes the state, the queued request keyed by draft_key with its sent
        // payload, and the office reply; it copies the new version and records the sent payload's
        // signature, not the current draft's.
        NativeEstimateDrafts.acknowledged(state, new JSONObject().put("draft_key", "estimate_k").put("id", "request_1").put("payload", sent), new JSONObject().put("id", "estimate_1").put("version", 3));
        assertEquals(3, draft.getInt("version")); assertEquals(signature(sent), draft.getString("_acknowledged_signature"));
        assertEquals("Changes on this phone: tap Save draft", NativeEstimateDrafts.status(store, "estimate_k", draft));
        // Putting the scope back to what was sent makes the content match the acknowledged
        // signature again.
        assertEquals("Saved to office", NativeEstimateDrafts.status(store, "estimate_k", draft.put("scope", "Tile")));

        // Unacknowledged: saved only when the office copy has the same content.
        JSONObject office = NativeData.copy(NativeJobStart.find(store, "estimate", "estimate_1"));
        // With no draft key the status falls back to comparing with the office record of the same
        // id.
        assertEquals("Saved to office", NativeEstimateDrafts.status(store, "", office.put("_submitted_signature", signature(office))));
        office.put("scope", "Only on the phone").put("_submitted_signature", signature(office));
        assertEquals("Upload not confirmed: tap Save draft", NativeEstimateDrafts.status(store, "", office));
        // An off_ id has no office record to compare with, so the draft counts as only on the
        // phone.
        assertEquals("Saved on this phone only", NativeEstimateDrafts.status(store, "", office.put("id", "off_2")));
    }

    /**
     * Sets tax and deposit percentages on the editor's rates screen and returns to the editor.
     */
    static void rates(AppDriver app, String tax, String deposit) throws Exception {
        app.tap("Tax & requested deposit"); app.type("Tax (%)", tax); app.type("Deposit (%)", deposit); app.back();
    }

    @Test public void taxAndDepositRangesGuardTheSaveAndTheAi() throws Exception {
        AppDriver app = WorkspaceTest.owner(); newEstimateForWhitfield(app);
        app.tap("Add custom item"); app.type("Item name", "Survey"); app.type("Price per unit", "100");
        app.tap("Apply estimate tax if no entered tax"); app.tap("Save");
        for (String[] outside : new String[][]{{"30.01", "0"}, {"-1", "0"}, {"0", "100.5"}, {"0", "-0.5"}}) {
            // Out-of-range rates make the total provisional at $0.00 instead of computing with
            // them.
            rates(app, outside[0], outside[1]); assertTrue(app.shows("Provisional total · $0.00"));
            app.tap("Save draft"); assertTrue(app.shows("Enter tax from 0 to 30% and deposit from 0 to 100%.")); app.tap("OK");
        }
        // None of the refused saves queued anything, and the office still lists only the two
        // seeded estimates.
        assertEquals(0, SignInTest.store(app).pending().length()); assertEquals(2, SignInTest.store(app).records("estimate").size());
        // 30 % tax on the $100 survey gives $130, and a 100 % deposit asks for all of it, both
        // range limits being inclusive.
        rates(app, "30", "100"); assertTrue(app.shows("Draft total · $130.00\nRequested deposit (100%) · $130.00"));
        app.tap("Save draft"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750)); app.settle(); assertTrue(app.shows("Saved to office")); // the status refreshes every 750 ms
        // 31 % is just over the limit; the AI build checks the tax before sending anything.
        rates(app, "31", "0"); app.tap("Scope"); app.tap("Room instructions & AI");
        app.type("Work needed in Kitchen", "Paint the walls"); app.tap("Build estimate with AI");
        assertTrue(app.shows("Enter a tax percentage between 0 and 30 first."));
    }
}
