/*
 * Callback with a rationale notice for one permission and a hook for permission request results.
 */
package com.priverio.widget;

public interface PermissionCallback {

    void showRationale(String permission, boolean showMoreRationale);

    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
