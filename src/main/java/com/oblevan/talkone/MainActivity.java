/*
 * Hosts the web app in a Capacitor bridge with SharePlugin registered, and routes shares that
 * reach the already running activity to SharePlugin.consumeIntent.
 */
package com.oblevan.talkone;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge with its plugins.
        registerPlugin(SharePlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * A share that reaches the running app (singleTask) comes here instead of a new launch. BridgeActivity.load()
     * passes the launch intent here too: that one is SharePlugin.load()'s.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Compared by identity, so the launch intent, which the plugin's load already reads, is
        // not consumed a second time.
        if (intent != getIntent()) SharePlugin.consumeIntent(this, intent);
    }
}
