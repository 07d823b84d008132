package io.bugtags.khttp.toolbox;

import io.bugtags.khttp.RequestQueue;

/**
 * Helper class that is used to provide references to initialized RequestQueues.
 */
public class KHttp {
    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     */
    public static RequestQueue newRequestQueue() {
        // The queue is started before it is returned, with a BasicNetwork as its transport.
        BasicNetwork network = new BasicNetwork();
        RequestQueue queue = new RequestQueue(network);
        queue.start();
        return queue;
    }
}
