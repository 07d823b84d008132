package io.bugtags.platform.issue;

/**
 * Description: 异常附加项处理器
 */
public interface ExceptionAppendixHandler {
    /**
     * 附加项准备
     * @param onScreenCapListener 截屏监听
     */
    void prepareExceptionAppendix(ScreenShooter.OnScreenCapListener onScreenCapListener);
}
