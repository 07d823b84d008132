package io.bugtags.agent.network;

import io.bugtags.agent.Agent;
import io.bugtags.boost.CircularQueue;
import io.bugtags.boost.JsonStream;
import io.bugtags.boost.KLog;
import io.bugtags.platform.harvest.log.ILogCollector;
import io.bugtags.platform.harvest.log.ILogDispatcher;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Eager singleton that stores transactions and hands each one to the dispatcher as it arrives.
 */
public class TransactionQueue implements ILogCollector {
    private static TransactionQueue ourInstance = new TransactionQueue();
    private ILogDispatcher logDispatcher;

    public static TransactionQueue getInstance() {
        return ourInstance;
    }

    // 注册对外分发日志
    public void setLogDispatcher(ILogDispatcher logDispatcher) {
        this.logDispatcher = logDispatcher;
    }

    private TransactionQueue() {
    }

    /**
     * The capacity is read from Agent once, when the singleton is constructed.
     */
    private CircularQueue<Transaction> transactions = new CircularQueue<>(Agent.transactionLimit());
    private String trackingNetworkURLFilter;

    public void setTrackingNetworkURLFilter(String networkURLFilter) {
        this.trackingNetworkURLFilter = networkURLFilter;
    }

    public void enqueue(Transaction transaction) {
        String url = transaction.getUrl();
        KLog.i("url:", url);
        // matches() needs the whole URL to match, so the .* on either side lets the domain appear
        // anywhere. This drops the agent's own traffic.
        if (url != null && url.matches(".*bugtags[.](com|io).*")) {
            return;
        }

        if (url != null && trackingNetworkURLFilter != null &&
          !url.matches(trackingNetworkURLFilter)) {
            return;
        }

        transactions.add(transaction);
        dispatchOne(transaction);
    }

    @Override
    public int type() {
        return BTGLogTypeNetworkLog;
    }

    @Override
    public void clear() {
        transactions.clear();
    }

    @Override
    public String get() {
        // Transactions whose json is null are left out of the array.
        StringWriter sw = new StringWriter();
        JsonStream stream = new JsonStream(sw);
        try {
            stream.beginArray();
            for (Transaction t : transactions) {
                if (t.jsonString() != null) {
                    stream.value(t.jsonString());
                }
            }
            stream.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    @Override
    public void dispatchAll() {
        //分发在enqueue
    }

    /**
     * Without a dispatcher the transaction is only stored. Dispatcher exceptions are caught so
     * enqueue always returns normally.
     */
    public void dispatchOne(Transaction transaction) {
        if (logDispatcher != null) {
            try {
                logDispatcher.onLogDispatch(this, transaction.jsonString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
