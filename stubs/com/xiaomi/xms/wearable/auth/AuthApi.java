// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable.auth;

import com.xiaomi.xms.wearable.SimulatedBand;
import com.xiaomi.xms.wearable.Wearable;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.Arrays;

public class AuthApi {
    /** One answer a permission, in the order asked. */
    public Task<boolean[]> checkPermissions(String nodeId, Permission[] permissions) {
        return Task.call(() -> {
            SimulatedBand band = Wearable.band;
            band.checkConnected(nodeId);
            boolean[] granted = new boolean[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                granted[i] = band.grantedPermissions.contains(permissions[i]);
            }
            return granted;
        });
    }

    /** The permissions granted, or a failure when the user refuses. */
    public Task<Permission[]> requestPermission(String nodeId, Permission[] permissions) {
        return Task.call(() -> {
            SimulatedBand band = Wearable.band;
            band.checkConnected(nodeId);
            if (!band.userAllowsRequest) {
                throw new SecurityException("permission refused");
            }
            band.grantedPermissions.addAll(Arrays.asList(permissions));
            return permissions;
        });
    }
}
