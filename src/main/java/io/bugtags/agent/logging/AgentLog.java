package io.bugtags.agent.logging;

/**
 * Logger of the network-log agent. A message is written when the level is at least the level of
 * its method.
 */
public interface AgentLog {
    int ERROR = 0;
    int WARNING = 1;
    int INFO = 2;
    int DEBUG = 3;
    int VERBOSE = 4;

    void verbose(String msg);

    void debug(String msg);

    void info(String msg);

    void warning(String msg);

    void error(String msg);

    void error(String msg, Throwable throwable);

    int getLevel();

    void setLevel(int level);
}
