package com.smart.mobile.lin.image;

/**
 * Helper the settings screens hold and call; it has nothing to do.
 */
public class NoOpHelper {
    /**
     * Has no effect, however often and whenever it is called.
     */
    public final void doNothing() {
    }
}
