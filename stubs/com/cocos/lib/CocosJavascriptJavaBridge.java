/*
 * Stand-in for the Cocos engine's script bridge. The engine is not rebuilt here: each script that
 * would be evaluated is logged under this class's tag, which is where a run reads what the
 * game's scripts would receive.
 */
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    private static final String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.d(TAG, script);
    }
}
