/*
 * Holds the two UI options, capture-plus and user sign-in, both off until set. Ui reads the
 * capture-plus flag in onStart.
 */
package io.bugtags.ui;

public class UiConfiguration {

    private boolean isEnableCapturePlus;
    private boolean isEnableUserSignIn;

    public void setEnableCapturePlus(boolean enableCapturePlus) {
        isEnableCapturePlus = enableCapturePlus;
    }

    public boolean isEnableCapturePlus() {
        return isEnableCapturePlus;
    }

    public void setEnableUserSignIn(boolean enableUserSignIn) {
        isEnableUserSignIn = enableUserSignIn;
    }

    public boolean isEnableUserSignIn() {
        return isEnableUserSignIn;
    }
}
