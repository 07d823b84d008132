package io.bugtags.agent;

import io.bugtags.agent.logging.AgentLogManager;
import io.bugtags.agent.network.TransactionQueue;
import io.bugtags.platform.IComponent;
import io.bugtags.platform.PlatformConfiguration;

/**
 * The network-log agent. It passes the URL filter to the transaction queue and holds the limits
 * the OkHttp instrumentation applies.
 */
public class Agent implements IComponent {
    /**
     * Content types whose bodies are kept. They are matched with find(), so "application/json;
     * charset=utf-8" and "text/html" both match.
     */
    private static final String RESPONSE_MIME_REGX = "(?i)json|xml|text|x-www-form-urlencoded|javascript";
    private static final int RESPONSE_BODY_LIMIT = 1024 * 64;
    private static final int TRANSACTION_LIMIT = 100;

    private final AgentConfiguration agentConfiguration;

    public Agent(AgentConfiguration agentConfiguration) {
        this.agentConfiguration = agentConfiguration;
    }

    /**
     * A null filter lets every URL through (except the SDK's own traffic, which the queue always
     * drops). The agent log follows the platform log level (0 error .. 4 verbose).
     */
    @Override
    public void onStart(PlatformConfiguration configuration) {
        TransactionQueue.getInstance().setTrackingNetworkURLFilter(agentConfiguration.getTrackingNetworkURLFilter());
        AgentLogManager.getAgentLog().setLevel(configuration.getLogLevel());
    }

    @Override
    public void onStop() {
    }

    public static String responseMimeRegx() {
        return RESPONSE_MIME_REGX;
    }

    /**
     * The maximum number of response-body bytes kept per transaction.
     */
    public static int getResponseBodyLimit() {
        return RESPONSE_BODY_LIMIT;
    }

    /**
     * The capacity of the network log; older transactions are dropped first.
     */
    public static int transactionLimit() {
        return TRANSACTION_LIMIT;
    }
}
