/*
 * Plugs into the Nordic DFU library's DfuBaseService, which runs the firmware update. The library
 * asks it which activity its notification opens, answered here with UnityPlugins, and whether
 * debug mode is on. It also lets the base class build the foreground notification.
 */
package com.galbevel.RCTestTool.BluetoothLeService;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import no.nordicsemi.android.dfu.DfuBaseService;

public final class DfuService extends DfuBaseService {
    private static final String TAG = "DfuService";
    public static final String CHANNEL_ID = "com.giantGroup.RideControl2.dfu";
    public static final int NOTIFICATION_ID = 52657055;
    public static final int ACTIVITY_REQUEST_CODE = 7055;
    public static final String EXTRA_STARTED_FROM_NOTIFICATION = "com.giantGroup.RideControl2.dfu_notification";

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Tapping the DFU notification opens this activity.
        return UnityPlugins.class;
    }

    @Override
    protected boolean isDebug() {
        // Returning false keeps the base service's debug mode off.
        return false;
    }

    /**
     * Called when the service is going to start the foreground service.
     *
     * @param builder the builder used to create the current notification.
     */
    @Override
    protected void updateForegroundNotification(@NonNull NotificationCompat.Builder builder) {

        // The base class fills in the builder that is used for the foreground notification while
        // the update runs.
        super.updateForegroundNotification(builder);

        final Intent target = new Intent(this, DfuService.class);
        target.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, ACTIVITY_REQUEST_CODE, new Intent(this, UnityPlugins.class), 0);
        final NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this, CHANNEL_ID).addAction(0, "Update your bike", pendingIntent);
        builder2.setContentTitle("Update your bike");
        builder2.setPriority(4);
        builder2.setSmallIcon(0);
        builder2.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder2.setChannelId(CHANNEL_ID);
        }
    }
}
