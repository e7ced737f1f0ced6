// STAND-IN host part, not app code: plugs a StmDfuDevice (STM32F1-style DfuSe bootloader model)
// into the app's UsbManager under Robolectric, with permission, and unplugs and re-plugs it when
// the chip resets. Tests use it to set up and inspect the chip's memory and to run the main
// looper while a loader task runs on its worker thread. Needs ShadowDfuUsbDeviceConnection and
// ShadowWorkerSleepSystemClock registered (src/test/resources/robolectric.properties).
package com.landeza.stmdfuusb.dfustub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class DfuStandIn implements StmDfuDevice.Host {
    private static final AtomicInteger sNextAddress = new AtomicInteger(2);
    /** The newest stand-in; an older one's late re-attach (e.g. after its test ended) is dropped. */
    private static volatile DfuStandIn sCurrent;

    private final StmDfuDevice mDevice = new StmDfuDevice();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile UsbDevice mUsbDevice;   // the one on the bus, or null
    private static final int REATTACH_DELAY_MS = 100;
    private final AtomicInteger mResets = new AtomicInteger();
    private final AtomicInteger mDfuLeaves = new AtomicInteger();

    /** A chip with erased flash and factory option bytes, not yet plugged in. */
    public DfuStandIn() {
        ShadowDfuUsbDeviceConnection.unplugAll();
        mDevice.setHost(this);
        sCurrent = this;
    }

    /** Live flash bytes, index 0 at 0x08000000 (128 KB); change them only while no task runs. */
    public byte[] flash() {
        return mDevice.flash();
    }

    public boolean isReadoutProtected() {
        return mDevice.isReadoutProtected();
    }

    /** RDP byte and its complement, as a programmed chip would hold them (0xA5 = unprotected). */
    public void setRdp(int rdp) {
        setOptionByte(0, rdp);
    }

    /** WRP word: bit i at 0 protects pages 2i and 2i+1; stored in bytes 8..14 with complements. */
    public int writeProtectionWord() {
        return mDevice.writeProtectionWord();
    }

    public void setWriteProtectionWord(int wrp) {
        for (int i = 0; i < 4; i++) {
            setOptionByte(8 + 2 * i, wrp >> (8 * i));
        }
    }

    private void setOptionByte(int offset, int value) {
        synchronized (mDevice) {
            mDevice.optionBytes()[offset] = (byte) value;
            mDevice.optionBytes()[offset + 1] = (byte) ~value;
        }
    }

    /** Resets the chip has gone through (option-byte writes, read unprotect, DETACH). */
    public int resetCount() {
        return mResets.get();
    }

    /** Times the chip left DFU mode (zero-length DNLOAD). */
    public int dfuLeaveCount() {
        return mDfuLeaves.get();
    }

    public void setPollTimeoutMs(int ms) {
        mDevice.setPollTimeoutMs(ms);
    }

    public boolean isAttached() {
        return mUsbDevice != null;
    }

    /**
     * Plugs the chip in (main thread): it enumerates in DFU mode under a new device name, is
     * added to the UsbManager with permission, and ACTION_USB_DEVICE_ATTACHED goes out.
     */
    public UsbDevice attach() {
        if (mUsbDevice != null) {
            return mUsbDevice;
        }
        mDevice.powerOn();
        String name = String.format("/dev/bus/usb/001/%03d", sNextAddress.getAndIncrement());
        UsbDevice usbDevice = buildUsbDevice(name);
        ShadowDfuUsbDeviceConnection.plugIn(name, mDevice);
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, true);
        mUsbDevice = usbDevice;
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, usbDevice);
        return usbDevice;
    }

    /**
     * Unplugs the chip (main thread): its connections stop answering, it leaves the UsbManager,
     * and ACTION_USB_DEVICE_DETACHED goes out.
     */
    public void detach() {
        UsbDevice usbDevice = mUsbDevice;
        if (usbDevice == null) {
            return;
        }
        mUsbDevice = null;
        ShadowDfuUsbDeviceConnection.unplug(usbDevice.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(usbDevice);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, usbDevice);
    }

    // StmDfuDevice.Host: called on the loader's worker thread right after the device's reply.

    @Override
    public void onReset() {
        mResets.incrementAndGet();
        UsbDevice gone = leaveBus();
        if (gone == null) {
            return;
        }
        Thread reattach = new Thread(() -> {
            try {
                Thread.sleep(REATTACH_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
            mMain.post(() -> {
                if (sCurrent == this && mUsbDevice == null) {
                    attach();
                }
            });
        }, "dfu-standin-reattach");
        reattach.setDaemon(true);
        reattach.start();
    }

    @Override
    public void onLeftDfu() {
        mDfuLeaves.incrementAndGet();
        leaveBus();
    }

    /** Off the bus at once (the old connection stops answering); UsbManager and broadcast on main. */
    private UsbDevice leaveBus() {
        UsbDevice gone = mUsbDevice;
        if (gone == null) {
            return null;
        }
        ShadowDfuUsbDeviceConnection.unplug(gone.getDeviceName());
        mMain.post(() -> {
            if (sCurrent == this && mUsbDevice == gone) {
                detach();
            }
        });
        return gone;
    }

    /**
     * Runs the main looper (call on the main/test thread) until the condition holds or the real
     * time runs out, sleeping a little between rounds so worker threads can go on.
     */
    public static boolean runMainLooperUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(String action, UsbDevice usbDevice) {
        Intent intent = new Intent(action);
        intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static UsbDevice buildUsbDevice(String name) {
        Parcelable[] interfaces = new Parcelable[StmDfuDevice.ALT_SETTINGS.length];
        for (int alt = 0; alt < interfaces.length; alt++) {
            UsbInterface intf = new UsbInterface(0, alt, StmDfuDevice.ALT_SETTINGS[alt], 0xFE, 1, 2);
            intf.setEndpoints(new Parcelable[0]);
            interfaces[alt] = intf;
        }
        UsbConfiguration config = new UsbConfiguration(1, null, 0xC0, 50);
        config.setInterfaces(interfaces);
        String version = String.format("%d.%02x", StmDfuDevice.BCD_DEVICE >> 8,
                StmDfuDevice.BCD_DEVICE & 0xFF);
        IUsbSerialReader serialReader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return StmDfuDevice.SERIAL;
            }
        };
        return new UsbDevice.Builder(name, StmDfuDevice.VENDOR_ID, StmDfuDevice.PRODUCT_ID,
                0, 0, 0, StmDfuDevice.MANUFACTURER, StmDfuDevice.PRODUCT, version,
                new UsbConfiguration[]{config}, StmDfuDevice.SERIAL,
                false, false, false, false, false).build(serialReader);
    }
}
