/*
 * Forwards each of the three typed lookups to the wrapped remote-config object. The wrapped
 * instance must be non-null, or every lookup throws a NullPointerException.
 */
package io.bugtags.platform;

import io.bugtags.platform.biz.RemoteConfigImpl;

public class BugtagsRemoteConfig extends RemoteConfigImpl {
    private RemoteConfigImpl impl;

    public BugtagsRemoteConfig(RemoteConfigImpl impl) {
        this.impl = impl;
    }

    @Override
    public boolean getBoolean(String key) {
        return impl.getBoolean(key);
    }

    @Override
    public int getInteger(String key) {
        return impl.getInteger(key);
    }

    @Override
    public String getString(String key) {
        return impl.getString(key);
    }
}
