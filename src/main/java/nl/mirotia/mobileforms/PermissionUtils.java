/*
 * Checks whether the app holds every runtime permission it asks for: fine location and camera on
 * all versions, plus READ_MEDIA_IMAGES on Android 13 and later, or both external-storage
 * permissions on earlier versions.
 */
package nl.mirotia.mobileforms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionUtils
{
    public static boolean isPermissionGranted( Context context, String permission )
    {
        return ActivityCompat.checkSelfPermission( context, permission ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areAllPermissionsGranted( Context context )
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        {
            // The && chain stops at the first missing permission and returns false.
            return isPermissionGranted( context, Manifest.permission.ACCESS_FINE_LOCATION ) &&
                    isPermissionGranted( context, Manifest.permission.CAMERA ) &&
                    isPermissionGranted( context, Manifest.permission.READ_MEDIA_IMAGES );
        }
        else
        {
            // Before Android 13 both storage permissions must be granted, matching what
            // PermissionsActivity's storage switch requests.
            return isPermissionGranted( context, Manifest.permission.ACCESS_FINE_LOCATION ) &&
                    isPermissionGranted( context, Manifest.permission.CAMERA ) &&
                    isPermissionGranted( context, Manifest.permission.READ_EXTERNAL_STORAGE ) &&
                    isPermissionGranted( context, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        }
    }
}
