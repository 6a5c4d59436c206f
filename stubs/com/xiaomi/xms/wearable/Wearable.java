// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable;

import android.content.Context;

import com.xiaomi.xms.wearable.auth.AuthApi;
import com.xiaomi.xms.wearable.message.MessageApi;
import com.xiaomi.xms.wearable.node.NodeApi;
import com.xiaomi.xms.wearable.notify.NotifyApi;

public class Wearable {
    /** The one band the phone is paired with; a test may put a new one in place. */
    public static SimulatedBand band = new SimulatedBand();

    public static NodeApi getNodeApi(Context context) {
        return new NodeApi();
    }

    public static AuthApi getAuthApi(Context context) {
        return new AuthApi();
    }

    public static MessageApi getMessageApi(Context context) {
        return new MessageApi();
    }

    public static NotifyApi getNotifyApi(Context context) {
        return new NotifyApi();
    }
}
