package nl.peldevel.servicetoolapp.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

/**
 * Utility class for managing Android permissions
 */
public class PermissionUtil {

    /**
     * Checks whether the given permission has been given
     * @param activity Used to retrieve the check permission status
     * @param permission The permission to check
     * @return Whether or not the given permission has been granted
     */
    public static boolean isPermissionGiven(Activity activity, String permission) {
        // Below API 23 (M) permissions are granted at install time, so this reports the permission
        // as granted and askForPermission does not request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /**
     * Asks for the specified permission.
     * @param activity Used for asking the permission.
     * @param permission The permission to ask.
     * @param responseCode The response code to use when asking.
     * @return True when asking is required; otherwise, false
     */
    public static boolean askForPermission(Activity activity, String permission, int responseCode) {
        // Returns true only when a request was issued. The outcome arrives later through the
        // activity's permission callback with responseCode.
        if (!isPermissionGiven(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, responseCode);
            return true;
        } else {
            return false;
        }
    }

    /**
     * onRequestPermissionsResult fires exactly one of these callbacks per call.
     */
    public interface PermissionAskListener {
        /*
         * Callback method presenting the result of the permission ask when the user has given permissions.
         */
        void onPermissionGranted();

        /*
         * Callback method presenting the result of the permission ask when the user permanent disabled this permission.
         */
        void onPermissionDisabled();

        /*
         * Callback method presenting the result of the permission ask when the user denied this permission.
         */
        void onPermissionPreviouslyDenied();
    }

    /**
     * Reads the result of a {@link PermissionUtil#askForPermission(Activity, String, int)}
     *
     * @param activity      Reference to the activity
     * @param permission    The permission asked
     * @param grantResults    The grantResults from the request callback
     * @param listener      Listener of which one of the callback methods is fired.
     */
    public static void onRequestPermissionsResult(Activity activity, String permission, int[] grantResults, PermissionAskListener listener){
        // Success when permission was granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first grant result is checked, matching the single-permission request that
            // askForPermission makes. An empty array counts as not granted.
            listener.onPermissionGranted();
            return;
        }

        // Check if permission is disabled globally or if we only cancelled this specific request
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The rationale flag is true when the user denied but can still be asked again. False
            // after a denial is reported as disabled, and this also covers an empty grantResults
            // array.
            listener.onPermissionPreviouslyDenied();
        } else {
            listener.onPermissionDisabled();
        }
    }
}
