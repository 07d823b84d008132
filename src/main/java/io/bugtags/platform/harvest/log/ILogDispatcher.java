/*
 * Receives each piece of log text along with the collector that produced it.
 */
package io.bugtags.platform.harvest.log;

public interface ILogDispatcher {
    void onLogDispatch(ILogCollector logCollector, String log);
}
