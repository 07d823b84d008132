/*
 * Package-private string key-value store, implemented by SecureDiskStorage.
 */
package io.bugtags.platform.biz;

interface IStorage {

    void put(String key, String value);

    void remove(String key);

    String get(String key);
}
