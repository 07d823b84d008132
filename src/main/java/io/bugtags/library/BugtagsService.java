package io.bugtags.library;

import io.bugtags.ui.UiService;

/**
 * Bugtags service
 */
public class BugtagsService extends UiService {
}
