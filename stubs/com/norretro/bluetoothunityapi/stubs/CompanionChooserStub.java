package com.norretro.bluetoothunityapi.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.companion.CompanionDeviceManager;
import android.content.Intent;

import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the system's companion-device chooser: it answers the activity's pending
 * CompanionDeviceManager.associate request with its chooser, then hands the device that the user
 * picked back as the activity's result.
 */
public class CompanionChooserStub {
    public static void pick(Activity activity, BluetoothDevice picked) {
        CompanionDeviceManager manager = activity.getSystemService(CompanionDeviceManager.class);
        // Unlike the system chooser's, this intent opens nothing; the pick comes straight back.
        PendingIntent chooser = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

        shadowOf(manager).getLastAssociationCallback().onAssociationPending(chooser.getIntentSender());

        ShadowActivity shadow = shadowOf(activity);
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, picked));
    }
}
