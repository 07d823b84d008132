package io.bugtags.agent;

/**
 * Options of the network-log agent.
 */
public class AgentConfiguration {
    /**
     * A regular expression the whole URL must match to be logged. Null logs every URL.
     */
    private String trackingNetworkURLFilter;

    public AgentConfiguration() {
    }

    public String getTrackingNetworkURLFilter() {
        return trackingNetworkURLFilter;
    }

    public void setTrackingNetworkURLFilter(String trackingNetworkURLFilter) {
        this.trackingNetworkURLFilter = trackingNetworkURLFilter;
    }
}
