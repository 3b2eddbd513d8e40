/*
 * Replacement for the permission helper that PrintUtils calls: hands on to the platform's
 * Activity.requestPermissions. The answer comes back through the activity's
 * onRequestPermissionsResult.
 */
package a;

import android.app.Activity;

public class PermissionRequester {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
