package com.oblevan.talkone;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM 메시지 수신 서비스.
 *
 * data 에 talkone_dismiss=1 이 실리면 시스템 트레이의 알림을 지운다. tag(conv_key)로 대상
 * 대화방만, scope=all 이면 모든 알림을 함께 지운다.
 *
 * 그 외 메시지는 여기서 처리하지 않고 super(Capacitor MessagingService) 로 넘긴다.
 */
public class TalkOneMessagingService extends MessagingService {
    private static final String TAG = "TalkOnePush";
    private static final String DISMISS_FLAG = "talkone_dismiss";
    private static final String SCOPE_ALL = "all";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Only the exact string "1" triggers dismissal.
        if (data != null && "1".equals(data.get(DISMISS_FLAG))) {
            dismiss(SCOPE_ALL.equals(data.get("scope")), data.get("conv_key"));
            // Returning skips super, so a dismiss message never posts a notification itself.
            return; // dismiss 전용 — 알림 표시 없음
        }
        // 그 외 메시지는 Capacitor MessagingService 에 넘긴다.
        super.onMessageReceived(message);
    }

    /** 시스템 트레이 알림을 지운다. all 이면 전체, 아니면 convKey 와 같은 tag 의 알림만 삭제. */
    private void dismiss(boolean all, String convKey) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (all) {
            nm.cancelAll();
            return;
        }
        // Without a key nothing is cleared, rather than falling back to clearing everything.
        if (convKey == null || convKey.isEmpty()) return;
        // 같은 tag(=conv_key) 의 활성 알림만 지운다.
        try {
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                // Notifications posted without a tag never match.
                if (convKey.equals(sbn.getTag())) {
                    nm.cancel(sbn.getTag(), sbn.getId());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "notification dismiss failed", e);
        }
    }
}
