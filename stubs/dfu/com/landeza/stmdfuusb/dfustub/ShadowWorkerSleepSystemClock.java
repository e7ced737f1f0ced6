// STAND-IN host part, not app code: a Robolectric shadow of SystemClock for running the loader
// against DfuStandIn. Robolectric's SystemClock.sleep only moves a fake clock and returns at once;
// here a sleep on any thread but the main one also takes that much real time, so a worker's
// waits (poll timeouts, waitDeviceReload) leave room for the main looper and the device. The
// main thread keeps the plain fake-clock behaviour.
package com.landeza.stmdfuusb.dfustub;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowWorkerSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        Looper main = Looper.getMainLooper();
        if (millis > 0 && main != null && !main.isCurrentThread()) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
