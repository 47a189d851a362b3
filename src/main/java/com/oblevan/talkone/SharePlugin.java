/*
 * Receives Android share intents (one item or several), copies the shared text and up to six
 * streamed files into a fresh per-share folder under the app cache, and keeps the result in a
 * static pending slot. consumeIntent builds the payload, calling copyToCache for each URI, which
 * uses queryDisplayName for the file name. It then stores the payload and, once a plugin instance
 * with a bridge exists, emits it as a 'shareReceived' event. getPendingShare hands the same
 * payload to JavaScript once. cleanupOldCache runs before each share and removes inbox folders
 * older than a day.
 */
package com.oblevan.talkone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@CapacitorPlugin(name = "TalkOneShare")
public class SharePlugin extends Plugin {
    private static final long CACHE_TTL_MS = 24L * 60 * 60 * 1000;
    private static final int MAX_FILES = 6;

    // 단일 파일 최대 크기(600MB).
    private static final long MAX_FILE_BYTES = 600L * 1024 * 1024;
    private static SharePlugin instance;
    private static JSObject pending;

    @Override
    public void load() {
        // The static instance lets the static consumeIntent reach this plugin's listeners.
        instance = this;
        Activity a = getActivity();
        // Only reads the launch intent when no share is already waiting, so a pending payload is
        // not replaced.
        if (a != null && pending == null) consumeIntent(a, a.getIntent());
    }

    /**
     * 외부 공유 인텐트면 콘텐츠를 캐시로 복사해 pending 에 싣고 'shareReceived' 를 발행.
     * 같은 인텐트는 한 번만 소비 ("talkone.share.consumed" 플래그).
     */
    public static void consumeIntent(Activity a, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        boolean single = Intent.ACTION_SEND.equals(action);
        boolean multi = Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (!single && !multi) return;
        if (intent.getBooleanExtra("talkone.share.consumed", false)) return;
        // Marking the Intent object itself means a later call with the same intent, such as
        // another load() reading getIntent(), returns at the flag check instead of copying again.
        intent.putExtra("talkone.share.consumed", true);
        try {
            cleanupOldCache(a);
            JSObject payload = new JSObject();

            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
            String body = text != null ? text.toString() : "";
            // The subject is put in front only when the text does not already contain it; subject
            // "Hi" with text "link" gives "Hi\nlink".
            if (subject != null && subject.length() > 0 && !body.contains(subject)) {
                body = body.isEmpty() ? subject.toString() : subject + "\n" + body;
            }
            if (!body.isEmpty()) payload.put("text", body);

            List<Uri> uris = new ArrayList<>();
            if (single) {
                Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (u != null) uris.add(u);
            } else {
                ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) uris.addAll(list);
            }

            JSArray files = new JSArray();
            int oversize = 0;
            // Each share gets its own UUID folder, so files from different shares never collide
            // and cleanup can drop whole shares by folder age.
            File inbox = new File(a.getCacheDir(), "shared_inbox/" + UUID.randomUUID());
            int tried = 0;
            for (Uri uri : uris) {
                // The cap counts accepted files, not attempts, so URIs that fail or are too large
                // do not use up any of the six slots.
                if (files.length() >= MAX_FILES) break;
                tried++;
                JSObject f = copyToCache(a, uri, inbox);
                if (f == null) continue;
                // 단일 파일 600MB 초과 — 한 개가 전체를 막지 않도록 그 파일만 제외(개수는 skipped_oversize 로 전달).
                if (f.optLong("size", 0L) > MAX_FILE_BYTES) {
                    new File(f.optString("path", "")).delete();
                    oversize++;
                    continue;
                }
                files.put(f);
            }
            payload.put("files", files);
            if (oversize > 0) payload.put("skipped_oversize", oversize);
            // The URIs left untried once the cap was reached. For example, 9 URIs of which 3 fail give 0.
            if (uris.size() > tried) payload.put("skipped_overcount", uris.size() - tried);
            // A share with neither text nor files leaves any earlier pending payload in place and
            // sends no event.
            if (!payload.has("text") && files.length() == 0) return;

            pending = payload;
            if (instance != null && instance.getBridge() != null) {
                // Passing true asks Capacitor to keep the event for a listener that registers
                // later.
                instance.notifyListeners("shareReceived", payload, true);
            }
        } catch (Exception ignored) {
        }
    }

    /** content:// → 내부 캐시 .../shared_inbox/<uuid>/<name>. file 메타를 반환 (복사 실패 시 null). */
    private static JSObject copyToCache(Activity a, Uri uri, File inbox) {
        try {
            // A file:// URI into this app's own data directory is refused, so no private file is shared.
            if ("file".equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath()
                    .startsWith(new File(a.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) return null;
            String name = queryDisplayName(a, uri);
            // 표시 이름의 경로 구분자로 inbox 밖에 쓰지 않도록 마지막 구성 요소만 쓴다.
            if (name != null) name = new File(name).getName();
            String mime = a.getContentResolver().getType(uri);
            if (mime == null) mime = "application/octet-stream";
            if (name == null) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                name = "shared-" + System.currentTimeMillis() + (ext != null ? "." + ext : "");
            }
            // The folder is made lazily here, so a share whose URIs all fail before this point
            // creates no folder.
            if (!inbox.exists() && !inbox.mkdirs()) return null;
            File out = new File(inbox, name);
            int i = 1;
            while (out.exists()) out = new File(inbox, i++ + "-" + name);

            long size = 0;
            try (InputStream in = a.getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(out)) {
                if (in == null) return null;
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    size += n;
                    // Copying stops once the running total passes the limit, and the chunk that
                    // crossed it is not written. The size returned is still above the limit, so
                    // consumeIntent deletes the partial file and counts it in skipped_oversize.
                    if (size > MAX_FILE_BYTES) break;
                    fos.write(buf, 0, n);
                }
            }
            JSObject f = new JSObject();
            f.put("path", out.getAbsolutePath());
            f.put("name", out.getName());
            f.put("mime", mime);
            f.put("size", size);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    private static String queryDisplayName(Activity a, Uri uri) {
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return c.getString(idx);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** 만료된(24h) 고아 inbox 정리. */
    private static void cleanupOldCache(Activity a) {
        try {
            File inbox = new File(a.getCacheDir(), "shared_inbox");
            File[] shares = inbox.listFiles();
            if (shares == null) return;
            // Anything last modified more than 24 hours before now is removed, whether or not
            // JavaScript ever read it.
            long cutoff = System.currentTimeMillis() - CACHE_TTL_MS;
            for (File d : shares) {
                if (d.lastModified() < cutoff) deleteRecursive(d);
            }
        } catch (Exception ignored) {
        }
    }

    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursive(c);
        // Children are deleted first because File.delete fails on a non-empty directory.
        f.delete();
    }

    /** 보류 중인 공유를 1회 반환하고 비운다. */
    @PluginMethod
    public void getPendingShare(PluginCall call) {
        JSObject res = new JSObject();
        res.put("share", pending);
        // Clearing the slot makes the payload one-shot, so a second call does not see the same
        // share again.
        pending = null;
        call.resolve(res);
    }
}
