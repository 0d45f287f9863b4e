package com.cydatix.helpers;

import android.content.pm.PackageManager;

public abstract class Helper_Permission {

    /**
     * Utility function to aid in handling the onRequestPermissionsResult API.
     *
     * @param grantResults The grant results from a onRequestPermissionsResult callback
     * @return Whether or not all the permissions were granted
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            // One denied result is enough to fail the whole set.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
