/*
 * Opens a single ERPNext start address, passed in the "url" extra, inside an embedded WebView, and
 * finishes at once when validStart rejects it. onCreate builds a vertical layout with a return
 * button above the WebView. It then installs a WebViewClient that sends each main-frame navigation
 * through allowed, which compares it with the host of the destination stored earlier in onCreate.
 * Blocked navigations show a toast and leave the current page in place. Back presses walk the
 * WebView history before leaving.
 */
package com.privatro.portal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ErpNextActivity extends Activity {
    private WebView web;
    private Uri destination;

    /**
     * Accepts only https on the default port (-1 or 443), with a host, no user info, no fragment,
     * exactly the bridge path, and exactly one query parameter, launch, of 40 to 100 letters,
     * digits, underscores or hyphens. For example, launch=abc fails because it has 3 characters.
     */
    static boolean validStart(Uri uri) {
        if (uri == null || !"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443
                || !"/api/method/privatro_workspace.erpnext_bridge.begin".equals(uri.getPath())
                || uri.getFragment() != null || uri.getQueryParameterNames().size() != 1
                || uri.getQueryParameter("launch") == null
                || !uri.getQueryParameter("launch").matches("[A-Za-z0-9_-]{40,100}")) {
            return false;
        }
        return true;
    }

    /**
     * Reads destination, so it relies on onCreate having set it before the WebView loads. A URL on
     * the start host passes with any path; another host passes only if WorkspaceOrigin.trusted
     * accepts it and the path is exactly /api/erpnext/authorize.
     */
    private boolean allowed(Uri uri) {
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443) {
            return false;
        }
        if (destination.getHost().equals(uri.getHost())) {
            return true;
        }
        return WorkspaceOrigin.trusted(uri.toString()) && "/api/erpnext/authorize".equals(uri.getPath());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A missing extra becomes an empty string, which parses to a URI with no scheme and so
        // fails validStart.
        String raw = getIntent().getStringExtra("url") == null ? "" : getIntent().getStringExtra("url");
        destination = Uri.parse(raw);
        // Returning before any view is built leaves web null, which is why onBackPressed and
        // onDestroy check it.
        if (!validStart(destination)) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(this); back.setText("Return to Privatro");
        back.setOnClickListener(view -> finish()); root.addView(back);
        web = new WebView(this); web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(false);
        // With MIXED_CONTENT_NEVER_ALLOW, https pages cannot load http subresources.
        web.getSettings().setAllowContentAccess(false); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Returning true cancels the navigation; subframe loads are never checked here and always
        // proceed.
        web.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            if (r.isForMainFrame() && !allowed(r.getUrl())) { Toast.makeText(ErpNextActivity.this, "Return to Privatro to open another service.", Toast.LENGTH_SHORT).show(); return true; }
            return false;
        }});
        // A height of 0 with weight 1 makes the WebView take all space left below the button.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root); web.loadUrl(destination.toString());
    }
    @Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override public void onDestroy() { if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }
}
