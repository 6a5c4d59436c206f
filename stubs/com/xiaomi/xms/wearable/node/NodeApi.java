// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable.node;

import com.xiaomi.xms.wearable.SimulatedBand;
import com.xiaomi.xms.wearable.Wearable;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {
    public Task<List<Node>> getConnectedNodes() {
        return Task.call(() -> new ArrayList<>(Wearable.band.connectedNodes));
    }

    public Task<Boolean> isWearAppInstalled(String nodeId) {
        return Task.call(() -> {
            Wearable.band.checkConnected(nodeId);
            return Wearable.band.wearAppInstalled;
        });
    }

    public Task<Void> launchWearApp(String nodeId, String pagePath) {
        return Task.call(() -> {
            SimulatedBand band = Wearable.band;
            band.checkConnected(nodeId);
            if (!band.wearAppInstalled) {
                throw new IllegalStateException("quick app not installed");
            }
            band.openPage = pagePath;
            return null;
        });
    }
}
