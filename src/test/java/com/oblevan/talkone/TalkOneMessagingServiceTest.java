/*
 * Tests how TalkOneMessagingService handles FCM data messages. Messages flagged talkone_dismiss
 * cancel tray notifications, either by conversation tag or all of them, and send nothing to the
 * web app. Other messages reach the PushNotifications listener as an event that carries the
 * message id and data.
 */
package com.oblevan.talkone;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TalkOneMessagingServiceTest {
    private final TalkOneMessagingService service = Robolectric.setupService(TalkOneMessagingService.class);
    /**
     * The notification manager of the same application the service runs in, so the tests see its
     * tray.
     */
    private final NotificationManager tray = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    private MainActivity startListening() throws Exception {
        MainActivity a = Launch.start(new Intent(Intent.ACTION_MAIN)).get();
        Launch.call(a, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        return a;
    }

    private void receive(MainActivity a, String... data) throws Exception {
        RemoteMessage.Builder b = new RemoteMessage.Builder("talkone@fcm").setMessageId("m1");
        // Arguments are key and value pairs, so the helper expects an even count.
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        service.onMessageReceived(b.build());
        // Lets any event the service forwarded reach the WebView before the caller checks it.
        Launch.settle(a);
    }

    private List<String> tags() {
        List<String> tags = new ArrayList<>();
        // A notification posted without a tag has a null tag, which stays in the list.
        for (StatusBarNotification n : tray.getActiveNotifications()) tags.add(n.getTag());
        return tags;
    }

    @Test
    public void dismissClearsTheConversationOrAllAndReachesNoListener() throws Exception {
        MainActivity a = startListening();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(a.getPackageName());
        assertEquals(TalkOneMessagingService.class.getName(), a.getPackageManager().resolveService(event, 0).serviceInfo.name);
        Notification n = new Notification.Builder(service, "talk").setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        tray.notify("room1", 1, n);
        tray.notify("room1", 2, n);
        tray.notify("room2", 1, n);
        tray.notify(3, n);
        // The last script before any dismiss message; the final assert shows the dismissals added
        // none.
        String before = Launch.settle(a);

        // A talkone_dismiss with neither conv_key nor scope cancels nothing, so all four remain.
        receive(a, "talkone_dismiss", "1");
        assertEquals(4, tags().size());
        // Both room1 notifications go, whatever their ids, while room2 and the untagged one
        // remain.
        receive(a, "talkone_dismiss", "1", "conv_key", "room1");
        assertEquals(Arrays.asList("room2", null), tags());
        // scope all also clears the untagged notification.
        receive(a, "talkone_dismiss", "1", "scope", "all");
        assertEquals(0, tags().size());
        assertEquals(before, Launch.settle(a));
    }

    @Test
    public void otherMessageReachesTheWebApp() throws Exception {
        MainActivity a = startListening();
        receive(a, "conv_key", "room1", "body", "hello");

        // The event answers the addListener call by its callbackId, with the message id m1 and its
        // data pairs as the payload.
        assertEquals("window.Capacitor.fromNative({\"save\":true,\"callbackId\":\"addListener\",\"pluginId\":\"PushNotifications\","
                + "\"methodName\":\"addListener\",\"success\":true,\"data\":{\"id\":\"m1\",\"data\":{\"conv_key\":\"room1\",\"body\":\"hello\"}}})",
                Launch.settle(a));
    }
}
