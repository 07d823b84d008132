package io.bugtags.library;

import io.bugtags.platform.PlatformReceiver;

/**
 * Bugtags receiver
 */
public class BugtagsReceiver extends PlatformReceiver {
}
