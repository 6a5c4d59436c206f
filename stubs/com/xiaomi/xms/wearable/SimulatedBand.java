// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;
import com.xiaomi.xms.wearable.node.Node;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The band and its quick app. Its state is plain fields that a test may set; the quick app
 * answers the book-push protocol: "start" -> ready, each data pack "d" + 8-digit index + text ->
 * its acknowledgement, "end" -> the book is complete, "error" -> the transfer is dropped.
 */
public class SimulatedBand {
    public List<Node> connectedNodes = new ArrayList<>(List.of(new Node("band-1", "Smart Band 8")));
    public Set<Permission> grantedPermissions = EnumSet.noneOf(Permission.class);
    /** Whether the user allows a permission request on the phone. */
    public boolean userAllowsRequest = true;
    public boolean wearAppInstalled = true;
    public String openPage;
    /** Every message the quick app received, in order. */
    public final List<String> received = new ArrayList<>();
    /** The name and text of the last book that arrived whole. */
    public String bookName;
    public String book;

    private final Map<String, OnMessageReceivedListener> listeners = new HashMap<>();
    private TreeMap<Integer, String> packs;
    private String incomingName;

    /** Fails the calling task unless the node is connected. */
    public void checkConnected(String nodeId) {
        for (Node node : connectedNodes) {
            if (node.id.equals(nodeId)) {
                return;
            }
        }
        throw new IllegalStateException("node not connected: " + nodeId);
    }

    /** Answers for the node go to this listener; null removes it. */
    public void listen(String nodeId, OnMessageReceivedListener listener) {
        if (listener == null) {
            listeners.remove(nodeId);
        } else {
            listeners.put(nodeId, listener);
        }
    }

    public void receive(String nodeId, String message) {
        received.add(message);
        if (message.startsWith("d")) {
            if (packs != null) {
                int index = Integer.parseInt(message.substring(1, 9));
                packs.put(index, message.substring(9));
                answer(nodeId, "{\"c\":\"d\",\"n\":" + index + "}");
            }
            return;
        }
        JSONObject json = JSON.parseObject(message);
        String command = json.getString("c");
        if ("start".equals(command)) {
            packs = new TreeMap<>();
            incomingName = json.getString("f");
            answer(nodeId, "{\"c\":\"ready\"}");
        } else if ("end".equals(command) && packs != null) {
            bookName = incomingName;
            book = String.join("", packs.values());
            packs = null;
        } else if ("error".equals(command)) {
            packs = null;
        }
    }

    private void answer(final String nodeId, String message) {
        final OnMessageReceivedListener listener = listeners.get(nodeId);
        final byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onMessageReceived(nodeId, bytes));
        }
    }
}
