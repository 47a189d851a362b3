/*
 * Test helper that launches MainActivity with a given intent and posts plugin calls into its
 * bridge as JSON messages. It then waits for the plugin thread and the main looper, so callers can
 * read the JavaScript the bridge sent back.
 */
package com.oblevan.talkone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity under Robolectric and talks to its bridge the way the web app's JavaScript does. */
final class Launch {
    private Launch() {
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // Sets a current WebView package before setup so the bridge finds one while the activity
        // is created.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives the activity through create, start and resume, so the bridge and its
        // plugins are loaded when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Posts a plugin call as the WebView's bridge does and returns the JavaScript the bridge answers with. */
    static String call(MainActivity a, String plugin, String method, String options) throws InterruptedException {
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + method + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return settle(a);
    }

    /** Waits for the plugin thread, then runs what it posted to the main thread. */
    static String settle(MainActivity a) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // Tasks on the bridge's plugin thread run in order, so this one counts down only after the
        // posted call has been handled.
        a.getBridge().execute(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
        // Runs what the plugin posted to the main thread, where the answer JavaScript is
        // evaluated; only the last evaluated script is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
    }
}
