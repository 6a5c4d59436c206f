// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable.auth;

public enum Permission {
    DEVICE_MANAGER,
    NOTIFY
}
