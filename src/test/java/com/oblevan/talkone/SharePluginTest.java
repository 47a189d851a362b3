/*
 * Tests SharePlugin's handling of share intents end to end. A fake provider serves temp files
 * under content URIs, and intents carry them either into MainActivity or straight into
 * consumeIntent. The results are read back by calling getPendingShare or by listening for
 * shareReceived through the bridge. The checks cover text joined with a subject, copying into the
 * cache's shared_inbox, file naming, size and count limits, removal of old inbox folders, and
 * shares that must be ignored.
 */
package com.oblevan.talkone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    /** A sharing app's provider: the URI holds the file's path, its display name and its MIME type. */
    public static class Sender extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // One row holding the name query parameter; when file() got a null name the parameter
            // is absent and the row holds null.
            c.addRow(new Object[] {uri.getQueryParameter("name")});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the mime query parameter, which is the type the plugin sees for the
            // URI.
            return uri.getQueryParameter("mime");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI path is the temp file's absolute path, so the shared bytes are the ones
            // file() wrote.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registers Sender under the authority that file() puts in its URIs.
        Robolectric.setupContentProvider(Sender.class, "sender");
    }

    private static Uri file(String name, String mime, String body) throws Exception {
        // Created in the app's own files dir; the last check of shareRules relies on this.
        File f = File.createTempFile("sent", null, RuntimeEnvironment.getApplication().getFilesDir());
        Files.writeString(f.toPath(), body);
        Uri.Builder b = new Uri.Builder().scheme("content").authority("sender").path(f.getPath());
        if (name != null) b.appendQueryParameter("name", name);
        return b.appendQueryParameter("mime", mime).build();
    }

    private static Intent sendMultiple(Uri... uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(uris)));
    }

    /** The data of the bridge's answer to the web app: window.Capacitor.fromNative({..., "data": {...}}). */
    private static JSONObject data(String js) throws Exception {
        // Takes the text between the first '(' and the last ')', which is the single JSON argument
        // of fromNative.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("data");
    }

    /** The pending share as getPendingShare resolves it to the web app (null when there is none). */
    private static JSONObject pending(MainActivity a) throws Exception {
        return data(Launch.call(a, "TalkOneShare", "getPendingShare", "{}")).optJSONObject("share");
    }

    @Test
    public void textShareThatLaunchesTheAppIsPendingOnce() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see you at 7")
                .putExtra(Intent.EXTRA_SUBJECT, "Dinner");
        MainActivity a = Launch.start(send).get();

        // The share launch still loads the web app normally.
        assertEquals("https://localhost", shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        // A second share launch, into a new activity, does not replace the share still waiting.
        Launch.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "later"));
        // Subject and text are joined with a newline, and a text share has an empty files array.
        assertEquals("{\"text\":\"Dinner\\nsee you at 7\",\"files\":[]}", pending(a).toString());
        // Taking the share clears it, so a second call resolves no share.
        assertNull(pending(a));
    }

    @Test
    public void filesSharedToTheRunningAppReachTheListener() throws Exception {
        MainActivity a = Launch.start(new Intent(Intent.ACTION_MAIN)).get();
        Launch.call(a, "TalkOneShare", "addListener", "{\"eventName\":\"shareReceived\"}");

        Intent intent = sendMultiple(file("photo.jpg", "image/jpeg", "jpeg bytes"), file("notes.txt", "text/plain", "hi"));
        assertEquals(MainActivity.class.getName(), a.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        a.onNewIntent(intent);
        JSONArray files = data(Launch.settle(a)).getJSONArray("files");

        assertEquals(2, files.length());
        File photo = new File(files.getJSONObject(0).getString("path"));
        // Each copy lands in a folder one level below shared_inbox in the cache dir.
        assertEquals(new File(a.getCacheDir(), "shared_inbox"), photo.getParentFile().getParentFile());
        assertEquals("jpeg bytes", Files.readString(photo.toPath()));
        assertEquals("notes.txt", files.getJSONObject(1).getString("name"));
        pending(a); // the share stays pending (static) until taken
    }

    @Test
    public void shareRules() throws Exception {
        MainActivity a = Launch.start(new Intent(Intent.ACTION_MAIN)).get();
        File old = new File(a.getCacheDir(), "shared_inbox/old");
        File fresh = new File(a.getCacheDir(), "shared_inbox/fresh");
        assertTrue(old.mkdirs() && fresh.mkdirs());
        // 25 hours old, past the age at which the test expects the plugin to delete an inbox
        // folder; fresh, made just now, must survive.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        Uri big = file("big.bin", "application/octet-stream", "");
        try (RandomAccessFile f = new RandomAccessFile(big.getPath(), "rw")) {
            // 600 MiB plus one byte, that is 629145601 bytes, which the test expects to be skipped
            // as oversize.
            f.setLength(600L * 1024 * 1024 + 1);
        }
        // Eight URIs: the big one is skipped as oversize, six of the remaining seven are kept, and
        // f7, the last, is counted as overcount.
        Intent intent = sendMultiple(file("../../etc/a.txt", "text/plain", "a"), file("a.txt", "text/plain", "a"),
                file(null, "image/png", "png"), big, file("f4", "text/plain", "f"), file("f5", "text/plain", "f"),
                file("f6", "text/plain", "f"), file("f7", "text/plain", "f"));
        SharePlugin.consumeIntent(a, intent);
        JSONObject share = pending(a);

        JSONArray files = share.getJSONArray("files");
        assertEquals(6, files.length());
        assertEquals(1, share.getInt("skipped_oversize"));
        assertEquals(1, share.getInt("skipped_overcount"));
        // The path part of '../../etc/a.txt' is dropped, leaving a.txt; the next a.txt clashes
        // with it and gets a '1-' prefix.
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));
        assertEquals("1-a.txt", files.getJSONObject(1).getString("name"));
        // With no display name, the name is built from 'shared-', digits and the png extension
        // that matches image/png.
        assertTrue(files.getJSONObject(2).getString("name").matches("shared-\\d+\\.png"));
        assertEquals("f6", files.getJSONObject(5).getString("name"));
        assertFalse(old.exists());
        assertTrue(fresh.exists());

        // The same intent again adds no pending share, and neither does a send with no text or
        // stream.
        SharePlugin.consumeIntent(a, intent);
        assertNull(pending(a));
        SharePlugin.consumeIntent(a, new Intent(Intent.ACTION_SEND));
        assertNull(pending(a));
        SharePlugin.consumeIntent(a, sendMultiple(Uri.fromFile(new File(file("key", "text/plain", "k").getPath()))));
        assertNull(pending(a)); // a file:// URI into the app's own data is not copied
    }
}
