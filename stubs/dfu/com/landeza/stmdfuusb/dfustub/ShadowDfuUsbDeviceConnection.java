// STAND-IN, not the real thing: a Robolectric shadow of UsbDeviceConnection that hands the
// control transfers of a connection opened on a DfuStandIn device to its StmDfuDevice model.
// A connection to a stand-in device that has left the bus (reset, left DFU, unplugged) answers
// nothing (-1); connections to any other device keep Robolectric's default behaviour.
package com.landeza.stmdfuusb.dfustub;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class ShadowDfuUsbDeviceConnection extends ShadowUsbDeviceConnection {
    /** Device names ever given to a stand-in. */
    private static final Set<String> sStandInNames = ConcurrentHashMap.newKeySet();
    /** Stand-in devices now on the bus, by device name. */
    private static final Map<String, StmDfuDevice> sOnBus = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection mRealConnection;

    static void plugIn(String deviceName, StmDfuDevice device) {
        sStandInNames.add(deviceName);
        sOnBus.put(deviceName, device);
    }

    static void unplug(String deviceName) {
        if (deviceName != null) {
            sOnBus.remove(deviceName);
        }
    }

    static void unplugAll() {
        sOnBus.clear();
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index,
                                  byte[] buffer, int length, int timeout) {
        UsbDevice usbDevice = ReflectionHelpers.getField(mRealConnection, "mDevice");
        String name = usbDevice == null ? null : usbDevice.getDeviceName();
        if (name == null || !sStandInNames.contains(name)) {
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
        StmDfuDevice device = sOnBus.get(name);
        if (device == null) {
            return -1;
        }
        return device.controlTransfer(requestType, request, value, index, buffer, length);
    }
}
