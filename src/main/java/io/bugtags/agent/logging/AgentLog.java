package io.bugtags.agent.logging;

/**
 * Logger of the network-log agent. A message is written when the level is at least the level of
 * its method.
 */
public interface AgentLog {
    void warning(String msg);

    int getLevel();

    void setLevel(int level);
}
