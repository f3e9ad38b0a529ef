/*
 * Asks for read and write external-storage permission on behalf of an activity.
 * checkAndRequestPermissions acts only for code 1: it fires the runtime request with request code
 * 1, then returns true only if both permissions are already granted at that moment. The user's
 * answer arrives later in the activity's onRequestPermissionsResult, so false does not mean
 * refused. Any other code returns false without asking.
 */
package com.renraren.saiesh.geethanjali.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class StoragePermissionHelper {
    public Context context;
    public Activity activity;
    public StoragePermissionHelper(Context context, Activity activity){
        this.context=context;
        this.activity=activity;
    }
    public boolean checkAndRequestPermissions(int permissionCode) {
        if (permissionCode == 1) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
                // permission acquired...!
            }
        }
        return false;
        // Requested Permission is not acquired....!
    }
}
