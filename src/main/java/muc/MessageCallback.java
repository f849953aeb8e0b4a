package muc;

import sgt.o8app.message.ChatMessage;

/**
 * What a chat screen hears from its session or room: a new row, a row whose body changed (an
 * upload that finished, a voice that was played), or a history to read again.
 */
public interface MessageCallback {
    void onMessageReceived(ChatMessage message);

    void onMessageUpdated(String from, String style, String originalBody, String newBody);

    void onHistoryReloaded();
}
