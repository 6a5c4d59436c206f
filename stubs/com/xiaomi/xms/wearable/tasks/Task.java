// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * A call to the band: its work runs later on the main looper, as an answer over the link would
 * come. A listener added after the task ended is called at once.
 */
public class Task<T> {
    private boolean done;
    private T result;
    private Exception error;
    private OnSuccessListener<T> successListener;
    private OnFailureListener failureListener;

    public static <T> Task<T> call(final Callable<T> work) {
        final Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                task.result = work.call();
            } catch (Exception e) {
                task.error = e;
            }
            task.done = true;
            if (task.error == null && task.successListener != null) {
                task.successListener.onSuccess(task.result);
            } else if (task.error != null && task.failureListener != null) {
                task.failureListener.onFailure(task.error);
            }
        });
        return task;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        successListener = listener;
        if (done && error == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        failureListener = listener;
        if (done && error != null) {
            listener.onFailure(error);
        }
        return this;
    }
}
