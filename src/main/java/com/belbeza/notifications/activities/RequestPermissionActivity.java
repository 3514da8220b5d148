/*
 * A short-lived activity that exists only for the permission dialog. onCreate asks for
 * POST_NOTIFICATIONS at once. The result callback turns the first grant result into a
 * NotificationsPermissionResult for the game and then closes the activity.
 */
package com.belbeza.notifications.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belbeza.notifications.NotificationService;
import com.belbeza.notifications.container.NotificationsPermissionResult;

/**
 * Asks for the notifications permission (Android 13 and later) and reports the answer through
 * NotificationService's compatibility interface: 2 granted, 1 denied.
 */
public class RequestPermissionActivity extends Activity {

    /**
     * The callback never checks this code, since the activity makes just one request.
     */
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android gives when the request is interrupted, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // With no compatibility registered the answer is dropped, but the activity still finishes.
        if (NotificationService.getCompatibility() != null) {
            NotificationService.getCompatibility().onNotificationsPermissionResolved(new NotificationsPermissionResult(granted ? 2 : 1));
        }
        finish();
    }
}
