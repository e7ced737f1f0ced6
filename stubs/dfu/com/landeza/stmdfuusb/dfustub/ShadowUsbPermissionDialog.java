// STAND-IN host part, not app code: a Robolectric shadow of UsbManager that plays the system's
// USB permission dialog with the user tapping OK. requestPermission grants the device to the app
// and then, on the main looper, sends the app's PendingIntent with the extras the system adds
// (the device and EXTRA_PERMISSION_GRANTED). The rest is Robolectric's ShadowUsbManager.
package com.landeza.stmdfuusb.dfustub;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermissionDialog extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        new Handler(Looper.getMainLooper()).post(() -> {
            grantPermission(device);
            Intent result = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, result);
            } catch (PendingIntent.CanceledException e) {
                // the app withdrew its request
            }
        });
    }
}
