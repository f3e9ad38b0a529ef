/*
 * Short-lived activity that requests one runtime permission named in its launch intent and reports
 * back over LocalBroadcastManager, which only reaches receivers in this process. onCreate either
 * broadcasts a rationale notice and finishes, or starts the system request. The result callback
 * then broadcasts the outcome and finishes.
 */
package com.priverio.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionCaptureActivity extends Activity {

    /**
     * Receivers must match these fixed extra keys to read the permission name and the flag.
     */
    private void sendRationaleBroadcast(String permission, boolean showRationale) {
        Intent intent = new Intent("com.sample.widget.ACTION_PERMISSION_SHOW_RATIONALE");
        intent.putExtra("com.sample.widget.PERMISSION", permission);
        intent.putExtra("com.sample.widget.SHOW_RATIONALE", showRationale);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String permission = getIntent().getStringExtra("com.sample.widget.PERMISSION");
        if (permission == null) {
            throw new IllegalArgumentException("Permission should be provided with com.sample.widget.PERMISSION key.");
        }
        // Unless FORCE_PERMISSION is set, a permission that the system says needs a rationale is
        // not requested; the activity broadcasts true and closes.
        if (!getIntent().getBooleanExtra("com.sample.widget.FORCE_PERMISSION", false)
                && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            sendRationaleBroadcast(permission, true);
            finish();
            return;
        }
        // The request code defaults to Integer.MAX_VALUE when the intent omits it.
        ActivityCompat.requestPermissions(this, new String[]{permission},
                getIntent().getIntExtra("com.sample.widget.REQUEST_CODE", Integer.MAX_VALUE));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry is checked because only one permission is requested. An empty
        // array, as on a cancelled request, skips the rationale broadcast, but the result is still
        // sent below.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            final String permission = getIntent().getStringExtra("com.sample.widget.PERMISSION");
            sendRationaleBroadcast(permission, shouldShowRequestPermissionRationale(permission));
        }

        Intent intent = new Intent("com.sample.widget.ACTION_PERMISSION_RESULT");
        intent.putExtra("com.sample.widget.REQUEST_CODE", requestCode);
        intent.putExtra("com.sample.widget.PERMISSIONS", permissions);
        intent.putExtra("com.sample.widget.GRANT_RESULTS", grantResults);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
