/*
 * Stand-in for the Cocos engine's CocosHelper. The engine is not rebuilt here: there is no game
 * thread, so the runnable runs at once on the caller's thread.
 */
package com.cocos.lib;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
