/*
 * Generic callback taking a tag plus any number of extra arguments.
 */
package io.bugtags.boost;

public interface CommonListener {
    void commonTrigger(Object tag, Object... args);
}
