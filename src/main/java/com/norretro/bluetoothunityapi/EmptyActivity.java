/*
 * Runs the system companion-device chooser and hands the picked Bluetooth device to the helper
 * whose id arrives in the launching intent. onCreate looks up the listener from the "BluetoothAPI"
 * int extra, and onStart makes one association request on Android 8.0 and later. The chooser's
 * answer comes back in onActivityResult. Each path reports through OnDeviceChosen once, with the
 * device or with null on failure or when the activity finishes unanswered, and then the activity
 * finishes.
 */
package com.norretro.bluetoothunityapi;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class EmptyActivity extends Activity {
    /**
     * BluetoothHelper.GetInstanceById supplies the implementation for the id passed in the intent.
     */
    public interface EmptyActivityEvent {
        void OnDeviceChosen(BluetoothDevice device);
    }

    private BluetoothDevice device;
    /**
     * Request code that ties onActivityResult to the chooser started in onDeviceFound.
     */
    private final int SELECT_DEVICE_REQUEST_CODE = 6862;
    private EmptyActivityEvent listener;
    private boolean associating;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 0 is the default when the extra is missing; then no listener is set and onStart finishes
        // at once.
        int id = getIntent().getIntExtra("BluetoothAPI", 0);

        if (id != 0)
            this.listener = BluetoothHelper.GetInstanceById(id);

        Log.d("BluetoothAPI", "Activity Created");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Companion device association needs Android 8.0 (API 26); below that, or with no
        // listener, the activity finishes at once, and onStop reports null to any listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.listener != null) {
            // Asked once: the activity starts again when the chooser closes.
            if (associating)
                return;
            associating = true;

            // No filters are added, so the chooser is not narrowed to a particular device type or
            // name.
            AssociationRequest pairingRequest = new AssociationRequest.Builder().setSingleDevice(false).build();
            CompanionDeviceManager deviceManager = (CompanionDeviceManager) getSystemService(COMPANION_DEVICE_SERVICE);

            Log.d("BluetoothAPI", "Starting scan");

            deviceManager.associate(pairingRequest, new CompanionDeviceManager.Callback() {
                @Override
                public void onDeviceFound(IntentSender chooserLauncher) {
                    try {
                        Log.d("BluetoothAPI", "Found something");
                        // The user's pick returns to onActivityResult with this request code.
                        startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e("BluetoothAPI", "Error", e);
                    }
                }

                @Override
                public void onFailure(CharSequence error) {
                    Log.d("BluetoothAPI", "Failure");
                    // The listener is cleared before finish so that onStop does not report null a
                    // second time.
                    listener.OnDeviceChosen(null);
                    listener = null;
                    finish();
                }
            }, null);
        } else
            finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports null only when the activity closes with no answer given yet; the chooser
        // covering it stops it too.
        if (this.listener != null && isFinishing())
            this.listener.OnDeviceChosen(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BluetoothAPI", "onActivityResult ");
        if (requestCode == SELECT_DEVICE_REQUEST_CODE) {
            // A cancelled chooser or missing data skips the report here; finish then triggers
            // onStop, which reports null because the listener is still set.
            if (resultCode == RESULT_OK && data != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (this.listener != null) {
                        this.listener.OnDeviceChosen(data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE));
                        // Cleared after reporting so that the onStop triggered by finish stays
                        // silent.
                        this.listener = null;
                    }
                }
            }

            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
