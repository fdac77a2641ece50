package com.zalrevio.plugin.xgpush;

/**
 * Receives the push events: notification clicks (CustomPushClickReceiver) and received
 * notifications, pass-through messages and errors (HandleCustomMsg).
 */
public interface MessageListener {

    void onNotificationClicked(String customContent);

    void onTransparentMessage(String customContent);

    void onReceive(String customContent);

    void onError(String customContent);
}
