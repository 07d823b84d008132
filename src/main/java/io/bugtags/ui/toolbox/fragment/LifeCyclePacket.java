package io.bugtags.ui.toolbox.fragment;

import android.os.Bundle;

/**
 * What travels between two fragments of the stack: given to the covered fragment on a push
 * (onCovered) and to the new top on a pop (onUnveiled).
 */
public class LifeCyclePacket {
    /**
     * The fragment that sends the packet: the covered one on a push, the popped one on a pop.
     */
    public KFragment from;
    public Bundle data;
    public int requestCode;
    /**
     * Set by the sender; 0 unless it says otherwise.
     */
    public int resultCode;

    public static LifeCyclePacket create(KFragment from, KFragment to, Bundle data, int requestCode, boolean flag) {
        LifeCyclePacket packet = new LifeCyclePacket();
        packet.from = from;
        packet.data = data;
        packet.requestCode = requestCode;
        return packet;
    }
}
