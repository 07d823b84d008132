/*
 * The public callback type for the sending callbacks, which adds nothing to PlatformCallback.
 */
package io.bugtags.library;

import io.bugtags.platform.PlatformCallback;

public interface BugtagsCallback extends PlatformCallback {

}
