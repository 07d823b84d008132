/*
 * Contract for a component that is handed a harvest `Log` to assemble.
 */
package io.bugtags.platform.harvest.log;

import io.bugtags.platform.harvest.Log;

public interface ILogAssembler {

    void assembleLog(Log log);
}
