// Stand-in for the band maker's wear SDK (no registry serves it): runs the app against one simulated band.
package com.xiaomi.xms.wearable.node;

public class Node {
    public String id;
    public String name;

    public Node(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
