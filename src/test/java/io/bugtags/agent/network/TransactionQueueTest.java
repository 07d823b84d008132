/*
 * Tests the singleton queue of network transactions. Enqueue drops the SDK's own hosts, an
 * optional regex filter must match a whole URL, and past 100 entries the oldest go first. Each
 * test clears the queue first because the singleton keeps state between tests. get() returns a
 * JSON array of transaction strings, which urls parses.
 */
package io.bugtags.agent.network;

import io.bugtags.boost.JsonData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The network log's URL rules (the SDK's own backend, the user's filter) and its capacity. */
public class TransactionQueueTest {

    private static void enqueue(String... urls) {
        for (String url : urls) {
            // Only the URL varies; every transaction is a GET with status 200 and empty header
            // maps.
            TransactionQueue.getInstance().enqueue(new Transaction(url, "GET", 200, 0, 0, null, null, null, 0, "0", "0",
                    new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>()));
        }
    }

    private static List<String> urls() {
        JsonData all = JsonData.create(TransactionQueue.getInstance().get());
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < all.length(); i++) {
            // Each element is a string holding one transaction's JSON, so it is parsed again to
            // read its url.
            urls.add(JsonData.create(all.optString(i)).optString("url"));
        }
        return urls;
    }

    @Test
    public void ownBackendIsDroppedAndTheFilterMustMatchTheWholeUrl() {
        TransactionQueue queue = TransactionQueue.getInstance();
        queue.clear();
        queue.setTrackingNetworkURLFilter(null);
        // Only the example.com URL stays; both bugtags hosts, including subdomains, are dropped.
        enqueue("http://example.com/a", "https://api.bugtags.com/api/stat/init", "https://x.bugtags.io/y?z");
        assertEquals("[http://example.com/a]", urls().toString());

        queue.setTrackingNetworkURLFilter(".*/keep/.*");
        enqueue("http://example.com/keep/1", "http://example.com/other/keep", "https://bugtags.com/keep/2");
        assertEquals("[http://example.com/a, http://example.com/keep/1]", urls().toString());

        queue.clear();
        assertEquals("[]", queue.get());
        // Clears the filter so that later tests enqueue unfiltered.
        queue.setTrackingNetworkURLFilter(null);
    }

    @Test
    public void theOldestTransactionsGiveWayPastTheLimit() {
        TransactionQueue queue = TransactionQueue.getInstance();
        queue.clear();
        // i from 0 to 100 inclusive adds 101 URLs; /0 gives way, leaving /1 first and /100 last.
        for (int i = 0; i <= 100; i++) {
            enqueue("http://example.com/" + i);
        }
        List<String> urls = urls();
        assertEquals(100, urls.size());
        assertEquals("http://example.com/1", urls.get(0));
        assertEquals("http://example.com/100", urls.get(99));
        queue.clear();
    }
}
