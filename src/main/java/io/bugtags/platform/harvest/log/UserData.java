/*
 * Key-value store for user-supplied data. Each put, remove or clear re-sends the whole map, as one
 * JSON string, to the dispatcher if one is set.
 */
package io.bugtags.platform.harvest.log;

import io.bugtags.boost.JsonData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UserData implements ILogCollector {

    private HashMap<String, String> map;
    private ILogDispatcher logDispatcher;

    public UserData() {
        map = new HashMap<String, String>();
    }

    public void setLogDispatcher(ILogDispatcher logDispatcher) {
        this.logDispatcher = logDispatcher;
    }

    public void put(String key, String value) {
        try {
            this.map.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dispatcher receives the full current map after every change, not just the changed
        // entry.
        dispatchAll();
    }

    public void remove(String key) {
        try {
            this.map.remove(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dispatchAll();
    }

    @Override
    public void clear() {
        this.map.clear();
        dispatchAll();
    }

    @Override
    public void dispatchAll() {
        if (this.logDispatcher != null) {
            this.logDispatcher.onLogDispatch(this, get());
        }
    }

    @Override
    public String get() {
        // `get` serializes the whole map through `JsonData`, so an empty map gives an empty JSON
        // object.
        return JsonData.create(this.map).toString();
    }

    public Map<String, String> getMap() {
        // The view is read-only but live: callers see later changes and cannot modify the map.
        return Collections.unmodifiableMap(this.map);
    }

    @Override
    public int type() {
        return ILogCollector.BTGLogTypeUserData;
    }
}
