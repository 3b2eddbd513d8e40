/*
 * Small static helpers: two sum overloads, where the one-argument form adds 2, and a logged
 * greeting.
 */
package com.ixvinex.qxwp;

import android.util.Log;

public class Test {
    private static String TAG = "Test";
    public static int sum(int a, int b) {
        return a + b;
    }

    public static int sum(int a) {
        return a + 2;
    }

    public static void hello(String name) {
        Log.d(TAG, "hello: " + name);
    }

}
