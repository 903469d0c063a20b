package com.ixvirio.hotspot;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * First-in first-out message queue between the threads that receive the service's intents and the
 * thread that handles them.
 */
public class HotspotMQueue {

    /**
     * A queued message: what is the message type, arg1 and obj carry its data (for
     * HotspotService, a start id and an Intent).
     */
    public static class HotspotMQueueMsg {
        public int what;
        public int arg1;
        public Object obj;

        @Override
        public String toString() {
            return "HotspotMQueueMsg(what=" + what + ", arg1=" + arg1 + ", obj=" + obj + ")";
        }
    }

    private final LinkedBlockingQueue<HotspotMQueueMsg> mQueue = new LinkedBlockingQueue<HotspotMQueueMsg>();

    public void enqueue(HotspotMQueueMsg msg) {
        mQueue.add(msg);
    }

    /**
     * Takes the oldest message. A negative timeout waits until one arrives; otherwise this waits at
     * most timeoutMs. Returns null when the wait times out or the thread is interrupted.
     */
    public HotspotMQueueMsg dequeue(int timeoutMs) {
        try {
            if (timeoutMs < 0) return mQueue.take();
            return mQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }
}
