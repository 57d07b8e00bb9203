/*
 * Sends JSON and multipart requests to one fixed base URL and returns the parsed replies. Both
 * request and upload go through send, which accepts only /api/ paths and attaches the stored
 * session cookie and CSRF token. send also records any new fm_session cookie from the response and
 * turns each non-2xx reply into a Failure. action builds on request by polling a proposal endpoint
 * every two seconds while the reply names a pending analysis. A Transport set on the instance
 * replaces the network path, and cancel disconnects whichever connection send has marked active.
 */
package com.privatro.portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Thin HTTPS client for the web suite. */
final class NativeAPI {
    /**
     * When assigned, send hands each call on an /api/ path to this with the same arguments and
     * returns its bytes, skipping headers, cookies, timeouts and status handling.
     */
    interface Transport { byte[] send(String p, String m, byte[] b, String ct, String r) throws Exception; }
    /** Non-2xx response carrying the server's message and error code. */
    static class Failure extends IOException {
        /**
         * status is the HTTP code; code is the server's "code" field, or empty when it is absent
         * or the body was not JSON.
         */
        final int status; final String code;
        Failure(int status, String msg){ this(status, msg, ""); }
        Failure(int status, String msg, String code){ super(msg); this.status=status; this.code=code; }
    }
    static final String BASE = "https://suite.example";
    /**
     * Value of the fm_session cookie; while empty no Cookie header is sent. send overwrites it
     * from Set-Cookie responses.
     */
    volatile String cookie = "";
    /**
     * Sent as X-CSRF-Token only when non-empty; this class never assigns it.
     */
    volatile String csrf = "";
    Transport transport;
    /**
     * Connection currently inside send, read by cancel on another thread; send clears it in
     * finally only if it still holds the same connection, so an overlapping later request stays
     * cancellable.
     */
    private volatile HttpURLConnection active;

    /** Disconnects the in-flight request from a separate thread. */
    void cancel(){ HttpURLConnection c = active; if(c != null) new Thread(c::disconnect,"cancel-upload").start(); }

    /**
     * A null body means a GET with no payload; otherwise the JSON is posted as UTF-8. A reply that
     * is not a JSON object makes the constructor throw.
     */
    JSONObject request(String path, JSONObject body) throws Exception {
        String method = body == null ? "GET" : "POST";
        byte[] b = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject(new String(send(path, method, b, "application/json", null), StandardCharsets.UTF_8));
    }

    /** Submits an action and polls while the server reports pending analysis. */
    JSONObject action(String name, JSONObject payload) throws Exception {
        JSONObject body = NativeData.obj("action", name, "payload", payload);
        // ai.propose adds background: true to the envelope beside action and payload.
        if(name.equals("ai.propose")) NativeData.put(body, "background", true);
        JSONObject result = request("/api/action", body);
        // The 20-minute limit (1,200,000 ms) counts from the first reply, not from the latest
        // poll.
        long deadline = System.currentTimeMillis() + 20 * 60_000L;
        // Each poll reply replaces result, so the id polled next always comes from the newest
        // reply; an empty or null pending_analysis ends the loop.
        while(!NativeData.text(result, "pending_analysis").isEmpty()){
            if(System.currentTimeMillis() > deadline) throw new IOException("The local model is taking too long. Your estimate is unchanged.");
            Thread.sleep(2000);
            result = request("/api/ai/proposal", NativeData.obj("id", NativeData.text(result, "pending_analysis")));
        }
        return result;
    }

    byte[] send(String p, String m, byte[] b, String ct, String requestId) throws Exception {
        // The prefix check runs before the Transport branch, so a substitute transport also sees
        // only /api/ paths.
        if (!p.startsWith("/api/")) throw new IOException("Invalid suite address.");
        Transport t = transport;
        if (t != null) return t.send(p, m, b, ct, requestId);
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + p).openConnection();
        // Redirects are not followed, so a 3xx reply reaches the non-2xx branch and becomes a
        // Failure.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000);
        // Bodies over 1,000,000 bytes get 60 s, others 20 s; a 2 MB upload waits up to 60 s.
        c.setReadTimeout(b != null && b.length > 1_000_000 ? 60000 : 20000);
        c.setRequestMethod(m);
        // The action body is parsed again to read its name; a body that is not JSON throws here.
        if (p.equals("/api/action") && b != null) {
            String operation = NativeData.text(new JSONObject(new String(b, StandardCharsets.UTF_8)), "action");
            // Any ai.* action or one of the four listed names replaces the size-based read timeout
            // with 170 s.
            if (operation.startsWith("ai.") || Arrays.asList("growth.agent", "marketing.generate", "room.suggest_fixtures", "media.analyze").contains(operation)) {
                c.setReadTimeout(170000); // AI-backed actions get a longer read timeout
            }
        }
        c.setRequestProperty("Origin", BASE);
        c.setRequestProperty("Accept", "application/json");
        if (!cookie.isEmpty()) c.setRequestProperty("Cookie", "fm_session=" + cookie);
        if (!csrf.isEmpty()) c.setRequestProperty("X-CSRF-Token", csrf);
        if (requestId != null) c.setRequestProperty("X-Field-Request-ID", requestId);
        // Marked active before the body is written, so cancel can interrupt an upload still in
        // progress.
        active = c;
        try {
            // Fixed-length streaming declares Content-Length up front and streams the bytes
            // without buffering them again.
            if (b != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", ct); c.setFixedLengthStreamingMode(b.length); try (OutputStream os = c.getOutputStream()) { os.write(b); } }
        int s = c.getResponseCode();
        // Header names are compared case-insensitively; one Set-Cookie value may hold several
        // cookies, and the last fm_session seen wins.
        for (Map.Entry<String,List<String>> h : c.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
            for (String v : h.getValue()) for (HttpCookie hc : HttpCookie.parse(v)) {
                if ("fm_session".equals(hc.getName())) cookie = hc.getValue();
            }
        // Non-2xx replies are read from the error stream, which can be null; that case yields an
        // empty body.
        try (InputStream in = s >= 200 && s < 300 ? c.getInputStream() : c.getErrorStream()) {
            // Responses are capped at 80 MiB, which is 83,886,080 bytes.
            byte[] out = in == null ? new byte[0] : read(in, 80*1024*1024);
            if (s < 200 || s >= 300) {
                String msg = "The suite could not complete this request (" + s + "). Saved work is retained.";
                String code = "";
                // The server's error text, else its detail, replaces the default; a body that is
                // not JSON keeps the default message with the status number and an empty code.
                try { JSONObject o = new JSONObject(new String(out, StandardCharsets.UTF_8)); msg = o.optString("error", o.optString("detail", msg)); code = o.optString("code", ""); } catch(JSONException ignored){}
                throw new Failure(s, msg, code);
            }
            return out;
        }
        } finally { if (active == c) active = null; c.disconnect(); }
    }

    /**
     * Copies in 32 KiB chunks and throws once the running total would pass max: with max 100, 90
     * bytes held and a 20-byte chunk, 110 exceeds it. Exactly max bytes is accepted.
     */
    static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(); byte[] buf = new byte[32768]; int n;
        while ((n = in.read(buf)) != -1) { if (os.size()+n > max) throw new IOException("This file is too large. The original has been retained."); os.write(buf,0,n); }
        return os.toByteArray();
    }

    /**
     * Assembles a multipart/form-data body in memory and posts it to /api/upload, sending
     * payload's id as X-Field-Request-ID.
     */
    JSONObject upload(JSONObject payload, byte[] data) throws Exception {
        // Reject oversized files before building the multipart body.
        if (data.length > 40 * 1024 * 1024) throw new IOException("This video exceeds the upload limit. Export it from Sync to keep the original, then shorten a copy.");
        // A random UUID boundary makes it unlikely that the file bytes contain the delimiter.
        String boundary = "Portal-" + NativeData.id();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        JSONObject fields = NativeData.object(payload, "payload");
        for (String field : new String[]{"job_id","room_id","category","shared","purpose"}) {
            // All five parts are always written; missing fields default to category "job", shared
            // "false", others an empty string.
            String value = fields.optString(field, field.equals("category") ? "job" : field.equals("shared") ? "false" : "");
            os.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+field+"\"\r\n\r\n"+value+"\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores:
        // "my photo(1).jpg" becomes "my_photo_1_.jpg".
        String filename = fields.optString("filename","photo.jpg").replaceAll("[^A-Za-z0-9._-]","_"), mime = fields.optString("mime","image/jpeg");
        os.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\"file\"; filename=\""+filename+"\"\r\nContent-Type: "+mime+"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The trailing "--" after the boundary marks the end of the multipart body.
        os.write(data); os.write(("\r\n--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] out = send("/api/upload","POST",os.toByteArray(),"multipart/form-data; boundary="+boundary,NativeData.text(payload,"id"));
        return new JSONObject(new String(out, StandardCharsets.UTF_8));
    }
}
