/*
 * Part of the small working replacement for the printer SDK that PrintUtils uses (no registry
 * serves it).
 */
package r;

import android.content.Context;

public class ConnectionFactory {
    private static Context context;

    public static void init(Context c) {
        context = c;
    }

    /**
     * PrintUtils asks for type 2, a Bluetooth connection, the only type this replacement has.
     */
    public static PrinterConnection create(int type) {
        return new PrinterConnection(context);
    }
}
