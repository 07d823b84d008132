/*
 * Keeps the list of running plugins, starts them with signed app details, forwards log messages to
 * them, and applies a server-supplied list of disabled plugin ids. onStart must come first,
 * because registering a plugin reads the stored configuration for the app key and context. A
 * plugin is started only if it is not disabled, passes native id verification and has no running
 * plugin with the same id. Public methods that touch the lists are synchronized on this manager,
 * so registration, disabling, stopping and log dispatch do not interleave.
 */
package io.bugtags.platform;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.KLog;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.platform.harvest.log.ILogCollector;
import io.bugtags.platform.harvest.log.ILogDispatcher;
import io.bugtags.platform.nat.NativeAppKeySign;
import io.bugtags.platform.nat.NativePluginMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PluginMgr implements IPluginMgr, IComponent, ILogDispatcher {
    private ArrayList<IPlugin> runningPlugins = new ArrayList<IPlugin>();
    private ArrayList<IPlugin> pendingPlugins = new ArrayList<IPlugin>();
    private ArrayList<String> disabledPluginIds = new ArrayList<String>();
    private PlatformConfiguration platformConfiguration;

    public PluginMgr() {
    }

    @Override
    public void onStart(PlatformConfiguration configuration) {
        platformConfiguration = configuration;
    }

    @Override
    public synchronized void onStop() {
        for (IPlugin plg : runningPlugins) {
            plg.onStop();
        }
        runningPlugins.clear();
        pendingPlugins.clear();
    }

    /**
     * Rejects a null plugin before asking the native verifier about its id.
     */
    private boolean verifyPlugin(IPlugin plugin) {
        return plugin != null && NativePluginMgr.verifyId(plugin.pluginIdentifier());
    }

    @Override
    public synchronized boolean registerPlugin(IPlugin plugin) {
        // While no disabled-id list is present, the plugin is queued once in pendingPlugins and
        // reported as not started; setDisabledPluginIds later drains that queue.
        if (disabledPluginIds == null) {
            if (!pendingPlugins.contains(plugin)) {
                pendingPlugins.add(plugin);
            }
            return false;
        }
        
        for (String id: disabledPluginIds) {
            if (id.equals(plugin.pluginIdentifier())) {
                KLog.w("Bugtags, plugin register failed for disabled: ", plugin.pluginIdentifier());
                return false;
            }
        }
        
        if (!verifyPlugin(plugin)) {
            KLog.w("Bugtags register plugin failed for verification!");
            return false;
        }
        for (IPlugin pi : runningPlugins) {
            if (pi.pluginIdentifier().equals(plugin.pluginIdentifier())) {
                KLog.w("Bugtags register plugin failed, already in the list!");
                return false;
            }
        }

        // Start parameters: sig is the app key passed through NativeAppKeySign.encrypt, v is the
        // SDK version and id is the SDK uuid.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sig", NativeAppKeySign.encrypt(platformConfiguration.getAppKey()));
        map.put("v", SdkConfig.getSdkVersion());
        map.put("id", SdkConfig.getUuid());
        plugin.onStart(platformConfiguration.getContext(), map);
        runningPlugins.add(plugin);
        return true;
    }
    
    public synchronized void setDisabledPluginIds(JsonData jsonData) {
        // The list is set before pendingPlugins is drained, so the registerPlugin calls below see
        // a non-null list and never add to the queue being iterated.
        disabledPluginIds = new ArrayList<String>();
        for (int i = 0; i < jsonData.length(); i++) {
            disabledPluginIds.add(jsonData.optString(i));
        }
        
        Iterator<IPlugin> pluginIt = pendingPlugins.iterator();
        while (pluginIt.hasNext()) {
            IPlugin pi = pluginIt.next();
            if (!disabledPluginIds.contains(pi.pluginIdentifier())) {
                registerPlugin(pi);
            } else {
                KLog.w("Bugtags, disable plugin from backend: ", pi.pluginIdentifier());
            }
            // Each pending plugin leaves the queue whether it was started, rejected or disabled.
            pluginIt.remove();
        }
        
        // Plugins already running whose id is now disabled are stopped and dropped.
        pluginIt = runningPlugins.iterator();
        while (pluginIt.hasNext()) {
            IPlugin pi = pluginIt.next();
            if (disabledPluginIds.contains(pi.pluginIdentifier())) {
                pi.onStop();
                KLog.w("Bugtags, stop plugin from backend: ", pi.pluginIdentifier());
                pluginIt.remove();
            }
        }
    }

    @Override
    public synchronized void unregisterPlugin(IPlugin plugin) {
        plugin.onStop();
        runningPlugins.remove(plugin);
        pendingPlugins.remove(plugin);
    }

    @Override
    public synchronized void onLogDispatch(ILogCollector collector, String msg) {
        KLog.i(msg);
        for (IPlugin plugin : runningPlugins) {
            plugin.onReceiveBugtagsMessage(collector.type(), msg);
        }
    }
}
