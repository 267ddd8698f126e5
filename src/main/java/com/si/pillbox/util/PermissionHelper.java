/*
 * Checks runtime permissions and asks the system for those not yet granted, through either an
 * activity or a fragment. The boolean it returns only says whether everything was already granted.
 * The user's answer arrives later in the caller's permission-result callback with the same
 * requestCode, where allGranted can check the grant array.
 */
package com.si.pillbox.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class PermissionHelper {
    private static final String TAG = PermissionHelper.class.getSimpleName();

    private static boolean checkAndRequestPermissions(Activity activity, Fragment fragment, String[] permissions, int requestCode) {
        boolean result = true;
        // Before API 23 (M), permissions are granted at install time, so every permission is
        // reported as granted without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return result;
        }

        List<String> permissionsToRequest = new LinkedList<>();

        try {
            for (int i = 0, end = permissions.length; i < end; ++i) {
                // When activity is null, as on the fragment path, the fragment supplies the
                // context for both the checks and the request.
                Context ctx = activity == null ? fragment.getContext() : activity;

                int res = ContextCompat.checkSelfPermission(ctx, permissions[i]);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permissions[i]);
                    Log.d(TAG, "Not granted - " + permissions[i]);
                }
            }

            if (permissionsToRequest.size() > 0) {
                if (activity == null) {
                    fragment.requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                            requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity,
                            permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                            requestCode);
                }

            }
        } catch (Exception e) {
            // If an exception is caught, the request may not have been sent. The returned result
            // still reflects the permissions collected before the failure.
            e.printStackTrace();
        }

        result = permissionsToRequest.size() == 0;

        return result;
    }

    public static boolean requestFragmentPermissions(Fragment fragment, String[] permissions, int requestCode) {
        return checkAndRequestPermissions(null, fragment, permissions, requestCode);
    }

    public static boolean allGranted(int[] grantResults) {
        // A null array gives false, while an empty array gives true because the loop finds nothing
        // to reject.
        boolean result = false;
        if (grantResults != null) {
            result = true;
            for (int i = 0, end = grantResults.length; i < end; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
