/*
 * Replacement for the permission check that PrintUtils calls: hands on to the platform's
 * Context.checkSelfPermission, which gives 0 (PERMISSION_GRANTED) or -1.
 */
package b;

import android.content.Context;

public class PermissionCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
