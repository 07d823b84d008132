package io.bugtags.platform;

import io.bugtags.boost.KLog;

import java.io.IOException;

/**
 * Helper for initializing and referencing the agent.
 */
public class AgentImpl {
    public static final IAgent NULL_AGENT_IMPL = new NullAgentImpl();
    private final static Object implLock = new Object();
    private static IAgent impl = NULL_AGENT_IMPL;

    /**
     * Passing null resets the slot to the do-nothing agent rather than storing null.
     */
    public static void setImpl(IAgent aImpl) {
        synchronized (implLock) {
            if (aImpl == null) {
                impl = NULL_AGENT_IMPL;
            } else {
                impl = aImpl;
            }
        }
    }

    public static IAgent getImpl() {
        synchronized (implLock) {
            // Only logs a warning; the do-nothing agent is still returned by the final line.
            if (impl instanceof NullAgentImpl) {
                KLog.w("Bugtags Agent is not started yet, NullAgentImpl");
            }
            // An installed agent whose isStarted() is false stays installed but is hidden behind
            // NULL_AGENT_IMPL, so it is returned again once it reports started.
            if (!(impl instanceof NullAgentImpl) && !impl.isStarted()) {
                KLog.w("Bugtags Agent started failed, NullAgentImpl");
                return NULL_AGENT_IMPL;
            }
            return impl;
        }
    }

    public static void start() throws IOException {
        getImpl().start();
    }

    public static void stop() {
        getImpl().stop();
    }

}
