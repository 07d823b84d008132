/*
 * The SDK's UI activity, which adds only the TouchDelegate.Ignorable marker to UiActivity.
 */
package io.bugtags.library;

import io.bugtags.platform.biz.TouchDelegate;
import io.bugtags.ui.UiActivity;

public class BugtagsActivity extends UiActivity implements TouchDelegate.Ignorable {
}
