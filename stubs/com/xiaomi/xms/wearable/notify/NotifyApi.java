// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable.notify;

import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.Wearable;
import com.xiaomi.xms.wearable.tasks.Task;

public class NotifyApi {
    public Task<Status> sendNotify(String nodeId, String title, String message) {
        return Task.call(() -> {
            Wearable.band.checkConnected(nodeId);
            return new Status(true);
        });
    }
}
