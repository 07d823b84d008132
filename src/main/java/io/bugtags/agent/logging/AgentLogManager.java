package io.bugtags.agent.logging;

/**
 * Holds the agent's logger. It is an AndroidAgentLog from class load on, so static initialisers
 * can take it.
 */
public class AgentLogManager {
    private static final AgentLog instance = new AndroidAgentLog();

    public static AgentLog getAgentLog() {
        return instance;
    }
}
