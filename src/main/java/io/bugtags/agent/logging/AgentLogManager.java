package io.bugtags.agent.logging;

/**
 * Holds the agent's logger. It is an AndroidAgentLog from class load on, so static initialisers
 * can take it.
 */
public class AgentLogManager {
    private static AgentLog instance = new AndroidAgentLog();

    public static AgentLog getAgentLog() {
        return instance;
    }

    /**
     * Classes that already took the logger in a static field keep the old one.
     */
    public static void setAgentLog(AgentLog agentLog) {
        instance = agentLog;
    }
}
