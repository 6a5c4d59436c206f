// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable.message;

import com.xiaomi.xms.wearable.Wearable;
import com.xiaomi.xms.wearable.tasks.Task;

import java.nio.charset.StandardCharsets;

public class MessageApi {
    /** One listener a node: the newest replaces the one before. */
    public Task<Void> addListener(String nodeId, OnMessageReceivedListener listener) {
        return Task.call(() -> {
            Wearable.band.checkConnected(nodeId);
            Wearable.band.listen(nodeId, listener);
            return null;
        });
    }

    public Task<Void> removeListener(String nodeId) {
        return Task.call(() -> {
            Wearable.band.listen(nodeId, null);
            return null;
        });
    }

    public Task<Void> sendMessage(String nodeId, byte[] message) {
        return Task.call(() -> {
            Wearable.band.checkConnected(nodeId);
            Wearable.band.receive(nodeId, new String(message, StandardCharsets.UTF_8));
            return null;
        });
    }
}
