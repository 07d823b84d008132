/*
 * Plugin registration contract: registering reports success as a boolean, while unregistering
 * returns nothing.
 */
package io.bugtags.platform;

public interface IPluginMgr {
    boolean registerPlugin(IPlugin plugin);

    void unregisterPlugin(IPlugin plugin);
}
