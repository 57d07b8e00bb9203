package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** ERP records through the suite and the ERPNext bridge page; their rules. */
@RunWith(RobolectricTestRunner.class)
public class ErpTest {
    static final String BEGIN = "https://erp.example/api/method/privatro_workspace.erpnext_bridge.begin?launch=";
    static final String LAUNCH = "Ab3_-Ab3_-Ab3_-Ab3_-Ab3_-Ab3_-Ab3_-Ab3_-"; // 40 characters

    @After public void stopSuite() throws Exception { Suite.stop(); }

    @Test public void erpDocTypesListsRecordEditSubmitCancelAndOffline() throws Exception {
        Suite.start(); AppDriver app = WorkspaceTest.owner(); NativeStore store = SignInTest.store(app);
        app.tab("More"); app.tap("ERPNext records"); app.tap("Item · Stock");
        assertTrue(app.shows("Refine search to find more records.")); assertTrue(app.shows("Porcelain tile · TILE-P")); assertFalse(app.shows("Vanity, 36 in"));
        app.type("Search Item", "vanity"); app.tap("Search");
        assertTrue(app.shows("Vanity, 36 in · VAN-36")); assertFalse(app.shows("Refine search"));
        app.back(); app.tap("Sales Invoice · Accounts"); app.tap("CUST-0002 · 2025-04-08");
        assertTrue(app.shows("Remarks: Balance EST-2")); assertFalse(app.shows("Cancel document"));
        app.tap("Edit"); app.tap("Customer: CUST-0002"); app.type("Search Customer", "dana"); app.tap("Search"); app.tap("Dana Whitfield");
        app.type("Remarks", "Balance, revised"); app.tap("Save");
        assertTrue(app.shows("Customer: CUST-0001")); assertTrue(app.shows("Remarks: Balance, revised"));
        // Someone changes it in ERPNext meanwhile: the suite's 409 message is shown.
        JSONObject name = new JSONObject().put("doctype", "Sales Invoice").put("name", "SINV-0002");
        JSONObject record = store.erp(new JSONObject(name.toString()).put("operation", "get")).getJSONObject("record");
        store.erp(new JSONObject(name.toString()).put("operation", "save").put("modified", record.get("modified")).put("values", new JSONObject().put("remarks", "Office note")));
        app.tap("Submit document"); app.tap("Confirm");
        assertTrue(app.shows("This document was changed in ERPNext after you opened it.")); app.tap("OK");
        app.back(); app.tap("CUST-0001 · 2025-04-08"); app.tap("Submit document"); app.tap("Confirm");
        assertTrue(app.shows("Docstatus: 1")); app.tap("Cancel document"); app.tap("Confirm");
        assertTrue(app.shows("Status: Cancelled")); assertFalse(app.shows("Edit"));
        // Offline, the pages read before come from the phone.
        Suite.stop(); assertThrows(IOException.class, store::refresh);
        app.back(); assertTrue(app.shows("CUST-0001 · 2025-04-08"));
        app.tap("CUST-0001 · 2025-04-08"); assertTrue(app.shows("Status: Cancelled"));
        app.back(); app.type("Search Sales Invoice", "SINV"); app.tap("Search");
        assertTrue(app.shows("Open this ERP page once while connected to save it on this phone."));
    }

    @Test public void bridgePageOpensAValidBeginAddressKeepsToItsHostAndWalksBack() {
        ErpNextActivity page = bridge(BEGIN + LAUNCH); WebView web = webView(page); ShadowWebView shadow = shadowOf(web);
        assertFalse(page.isFinishing()); assertEquals(BEGIN + LAUNCH, shadow.getLastLoadedUrl());
        assertTrue(navigate(web, "https://elsewhere.example/login", true));
        assertEquals("Return to Privatro to open another service.", ShadowToast.getTextOfLatestToast());
        assertFalse(navigate(web, "https://app.example/api/erpnext/authorize?client=erp", true));
        shadow.pushEntryToHistory(BEGIN + LAUNCH); shadow.pushEntryToHistory("https://erp.example/app/sales-invoice");
        page.onBackPressed(); assertEquals(1, shadow.getGoBackInvocations()); assertFalse(page.isFinishing());
        page.onBackPressed(); assertTrue(page.isFinishing());
        page = bridge(BEGIN + LAUNCH); TextView back = (TextView) ((ViewGroup) webView(page).getParent()).getChildAt(0);
        assertEquals("Return to Privatro", back.getText().toString()); back.performClick(); assertTrue(page.isFinishing());
        assertTrue(bridge(BEGIN + "short").isFinishing());
    }

    @Test public void bridgeAcceptsOnlyTheBeginAddressAndNavigatesOnlyToItsHostOrTheAuthorizePath() {
        assertTrue(ErpNextActivity.validStart(Uri.parse(BEGIN + LAUNCH)));
        assertTrue(ErpNextActivity.validStart(Uri.parse((BEGIN + LAUNCH + LAUNCH + "0123456789abcdefghij").replace("erp.example", "erp.example:443"))));
        for (String bad : new String[]{BEGIN + LAUNCH.substring(1), BEGIN + LAUNCH + LAUNCH + "0123456789abcdefghijk", BEGIN + LAUNCH.replace('_', '.'),
                BEGIN.replace("https", "http") + LAUNCH, BEGIN.replace("erp.example", "erp.example:8443") + LAUNCH, BEGIN.replace("erp.example", "me@erp.example") + LAUNCH,
                BEGIN.replace(".begin", ".begin/") + LAUNCH, BEGIN + LAUNCH + "#top", BEGIN + LAUNCH + "&next=x", ""})
            assertFalse(bad, ErpNextActivity.validStart(Uri.parse(bad)));
        assertFalse(ErpNextActivity.validStart(null));
        WebView web = webView(bridge(BEGIN + LAUNCH));
        for (String allowed : new String[]{"https://erp.example/app", "https://erp.example:443/desk", "https://app.example/api/erpnext/authorize", "https://app.example:443/api/erpnext/authorize?state=1"})
            assertFalse(allowed, navigate(web, allowed, true));
        for (String refused : new String[]{"http://erp.example/app", "https://erp.example:8443/app", "https://me@erp.example/app", "https://app.example/api/erpnext/authorize/",
                "https://app.example/api/other", "https://app.example:8443/api/erpnext/authorize", "http://app.example/api/erpnext/authorize", "https://other.example/api/erpnext/authorize"})
            assertTrue(refused, navigate(web, refused, true));
        assertFalse(navigate(web, "https://ads.example/frame", false)); // subframes are not checked
    }

    @Test public void workspaceOriginTrustsOnlyItsHttpsHostsAndTheCalendarHandoffPaths() {
        assertTrue(WorkspaceOrigin.trusted("https://app.example/portal")); assertTrue(WorkspaceOrigin.trusted("https://app.example:443/"));
        for (String bad : new String[]{"http://app.example/", "https://app.example:8443/", "https://app.example@evil.example/", "https://evil.example/", "https://app.example.evil.example/", "not a url", ""})
            assertFalse(bad, WorkspaceOrigin.trusted(bad));
        assertTrue(WorkspaceOrigin.bridge("https://localhost/app")); assertTrue(WorkspaceOrigin.bridge("https://app.example/"));
        assertFalse(WorkspaceOrigin.bridge("http://localhost/")); assertFalse(WorkspaceOrigin.bridge("https://localhost:8100/"));
        assertTrue(WorkspaceOrigin.calendarHandoff("https://app.example/api/calendar/google/mobile?state=x1"));
        assertTrue(WorkspaceOrigin.calendarHandoff("https://site.example:443/portal/workspace/api/calendar/google/mobile"));
        for (String bad : new String[]{"https://site.example/api/calendar/google/mobile", "https://app.example/portal/workspace/api/calendar/google/mobile", "https://app.example/api/calendar/google/mobile/",
                "http://app.example/api/calendar/google/mobile", "https://app.example:8443/api/calendar/google/mobile", "https://evil.example/api/calendar/google/mobile", "https://u@app.example/api/calendar/google/mobile"})
            assertFalse(bad, WorkspaceOrigin.calendarHandoff(bad));
    }

    @Test public void erpReadsAreCachedAndServedOnlyWhenTheSuiteCannotAnswer() throws Exception {
        JSONObject snapshot = new JSONObject().put("user", new JSONObject().put("id", "user_1").put("role", "staff").put("permissions", new org.json.JSONArray()))
                .put("offline_expires_at", System.currentTimeMillis() / 1000 + 3600);
        AppDriver app = AppDriver.launch(new JSONObject().put("user_id", "user_1").put("snapshot", snapshot));
        NativeStore store = SignInTest.store(app); List<String> sent = new ArrayList<>();
        JSONObject types = new JSONObject().put("operation", "types"), list = new JSONObject().put("operation", "list").put("doctype", "Item").put("search", "");
        JSONObject save = new JSONObject().put("operation", "save").put("doctype", "Item").put("name", "").put("values", new JSONObject());
        assertEquals("Your account cannot access ERPNext.", assertThrows(Exception.class, () -> store.erp(types)).getMessage());
        JSONObject state = store.state(); state.getJSONObject("snapshot").getJSONObject("user").getJSONArray("permissions").put("erpnext.access"); store.commit(state);
        store.api.transport = (path, method, body, type, id) -> { sent.add(new String(body, StandardCharsets.UTF_8)); return "{\"types\":[{\"id\":\"Item\"}]}".getBytes(StandardCharsets.UTF_8); };
        assertEquals("Open this ERP page once while connected to save it on this phone.", assertThrows(Exception.class, () -> store.erp(types)).getMessage());
        store.authenticated = true; store.erp(types); store.erp(save);
        assertEquals(2, sent.size()); assertEquals(1, store.snapshot().getJSONObject("erp_cache").length()); // writes are not cached
        store.authenticated = false;
        assertEquals("Item", store.erp(types).getJSONArray("types").getJSONObject(0).getString("id"));
        assertThrows(Exception.class, () -> store.erp(list)); assertThrows(Exception.class, () -> store.erp(save)); assertEquals(2, sent.size());
        store.authenticated = true;
        for (IOException down : new IOException[]{new IOException("No route to host"), new NativeAPI.Failure(503, "ERPNext is busy.")}) {
            store.api.transport = (path, method, body, type, id) -> { throw down; };
            assertEquals("Item", store.erp(types).getJSONArray("types").getJSONObject(0).getString("id"));
            assertThrows(IOException.class, () -> store.erp(list));
        }
        store.api.transport = (path, method, body, type, id) -> { throw new NativeAPI.Failure(403, "ERPNext refused this account."); };
        assertEquals("ERPNext refused this account.", assertThrows(IOException.class, () -> store.erp(types)).getMessage());
    }

    static ErpNextActivity bridge(String url) {
        return Robolectric.buildActivity(ErpNextActivity.class, new Intent(RuntimeEnvironment.getApplication(), ErpNextActivity.class).putExtra("url", url)).setup().get();
    }

    static WebView webView(ErpNextActivity page) { return (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1); }

    /** Asks the page's WebViewClient about a navigation; true means refused. */
    static boolean navigate(WebView web, String url, boolean mainFrame) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }
}
