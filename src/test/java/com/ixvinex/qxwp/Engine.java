package com.ixvinex.qxwp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Reads what reached the engine stand-in: the scripts it was handed and the JSON in them. */
final class Engine {
    private Engine() {
    }

    static List<String> scripts() {
        return ShadowLog.getLogsForTag("CocosJavascriptJavaBridge").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /** The JSON text that the last script hands to nativeClientCall or updateBlueToothDevices. */
    static JSONObject lastAnswer() throws JSONException {
        List<String> scripts = scripts();
        String script = scripts.get(scripts.size() - 1);
        String literal = script.substring(script.indexOf('"') + 1, script.lastIndexOf('"'));
        return new JSONObject(literal.replaceAll("\\\\(.)", "$1"));
    }

    /** Lets the main looper run until count scripts have arrived, for answers from other threads. */
    static void awaitScripts(int count) throws InterruptedException {
        for (int i = 0; i < 300 && scripts().size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
