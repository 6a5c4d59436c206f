// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
