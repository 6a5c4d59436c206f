// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable;

public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
