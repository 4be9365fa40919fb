/*
 * Wraps a screen and its list of permissions. checkPermission tests all of them, and the result
 * handler reacts only to its own request code, raising a single toast when something is refused.
 */
package com.mimemex.videotomp3.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.mimemex.videotomp3.R;

/**
 * Checks the permissions a screen needs and answers the result of its request (request code 2).
 */
public class PermissionsManager {

    public static final int REQUEST_CODE = 2;

    private Activity activity;
    private String[] permissions;

    public PermissionsManager(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * True when every permission is granted.
     */
    public boolean checkPermission() {
        // An empty permission list passes and returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * On a refusal of request code 2, tells the user that storage access is needed.
     */
    public void fuckWithPermResult(int requestCode, int[] grantResults) {
        // Results for any other request code belong to other requests and are ignored.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Shows one toast however many permissions are refused; an empty results array shows
        // nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, R.string.storage_permission_needed, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
