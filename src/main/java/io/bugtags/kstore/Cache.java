/*
 * A key-value cache contract in which only put declares an IOException; the other three operations
 * report no failure.
 */
package io.bugtags.kstore;

import java.io.IOException;

public interface Cache <KeyType, ValueType> {
    public void put(KeyType key, ValueType value)  throws IOException;
    public ValueType get(KeyType key);
    public void remove(KeyType key);
    public void clear();
}
