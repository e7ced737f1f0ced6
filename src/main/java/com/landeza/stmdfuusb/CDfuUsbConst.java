/*
 * Holds the numeric codes for the USB DFU class: device status and state values, class request
 * numbers and one-byte commands, used by the firmware update code. Two lookup methods turn status
 * and state codes into short names for display, and any code without a name falls through to a hex
 * form such as "Unknown (1F)".
 */
package com.landeza.stmdfuusb;

public class CDfuUsbConst {
    /**
     * These status values, 0x00 to 0x0F, follow the status codes defined by the USB DFU class.
     */
    public static final int STATUS_OK = 0x00;

    public static final int STATUS_ERR_TARGET = 0x01;
    public static final int STATUS_ERR_FILE = 0x02;
    public static final int STATUS_ERR_WRITE = 0x03;
    public static final int STATUS_ERR_ERASE = 0x04;
    public static final int STATUS_ERR_CHECK_ERASED = 0x05;
    public static final int STATUS_ERR_PROG = 0x06;
    public static final int STATUS_ERR_VERIFY = 0x07;
    public static final int STATUS_ERR_ADDRESS = 0x08;
    public static final int STATUS_ERR_NOTDONE = 0x09;
    public static final int STATUS_ERR_FIRMWARE = 0x0A;
    public static final int STATUS_ERR_VENDOR = 0x0B;
    public static final int STATUS_ERR_USBR = 0x0C;
    public static final int STATUS_ERR_POR = 0x0D;
    public static final int STATUS_ERR_UNKNOWN = 0x0E;
    public static final int STATUS_ERR_STALLEDPKT = 0x0F;

    /**
     * These state values, 0x00 to 0x0A, follow the device states defined by the USB DFU class.
     */
    public static final int STATE_APP_IDLE = 0x00;
    public static final int STATE_APP_DETACH = 0x01;
    public static final int STATE_DFU_IDLE = 0x02;
    public static final int STATE_DFU_DNLOAD_SYNC = 0x03;
    public static final int STATE_DFU_DNBUSY = 0x04;
    public static final int STATE_DFU_DNLOAD_IDLE = 0x05;
    public static final int STATE_DFU_MANIFEST_SYNC = 0x06;
    public static final int STATE_DFU_MANIFEST = 0x07;
    public static final int STATE_DFU_MANIFEST_WAIT_RESET = 0x08;
    public static final int STATE_DFU_UPLOAD_IDLE = 0x09;
    public static final int STATE_DFU_ERROR = 0x0A;

    /**
     * Unlike the constants above, the commands and request numbers are not final, so an assignment
     * anywhere changes them for every user.
     */
    public static byte COMMAND_READ_UNPROTECT = (byte)0x92;
    public static byte COMMAND_ERASE = 0x41;
    public static byte COMMAND_SET_ADDRESS_POINTER = 0x21;

    /**
     * The request numbers 0 to 6 match the DFU class request codes: DETACH through ABORT.
     */
    public static int USB_DFU_CLASS_REQUEST_DETACH = 0;
    public static int USB_DFU_CLASS_REQUEST_DNLOAD = 1;
    public static int USB_DFU_CLASS_REQUEST_UPLOAD = 2;
    public static int USB_DFU_CLASS_REQUEST_GETSTATUS = 3;
    public static int USB_DFU_CLASS_REQUEST_CLRSTATUS = 4;
    public static int USB_DFU_CLASS_REQUEST_GETSTATE = 5;
    public static int USB_DFU_CLASS_REQUEST_ABORT = 6;

    public static String getStateStr(int state) {
        String s;

        // Each case matches one STATE_ constant; STATE_DFU_MANIFEST_SYNC has no case, so it prints
        // as "Unknown (06)".
        switch(state) {
            case STATE_APP_IDLE:
                s = "APP_IDLE";
                break;
            case STATE_APP_DETACH:
                s = "APP_DETACH";
                break;
            case STATE_DFU_IDLE:
                s = "DFU_IDLE";
                break;
            case STATE_DFU_DNLOAD_SYNC:
                s = "DFU_DNLOAD_SYNC";
                break;
            case STATE_DFU_DNBUSY:
                s = "DFU_DNBUSY ";
                break;
            case STATE_DFU_DNLOAD_IDLE:
                s = "DFU_DNLOAD_IDLE";
                break;
            case STATE_DFU_MANIFEST:
                s = "DFU_MANIFEST";
                break;
            case STATE_DFU_MANIFEST_WAIT_RESET:
                s = "DFU_MANIFEST_WAIT_RESET";
                break;
            case STATE_DFU_UPLOAD_IDLE:
                s = "DFU_UPLOAD_IDLE";
                break;
            case STATE_DFU_ERROR:
                s = "DFU_ERROR";
                break;
            default:
                // %02X pads the value to at least two upper-case hex digits; a negative value
                // prints in full, so -1 gives "Unknown (FFFFFFFF)".
                s = String.format("Unknown (%02X)", state);
        }

        return s;
    }

    public static String getStatusStr(int status) {
        String s;

        // Only OK, ERR_TARGET, ERR_VENDOR, ERR_FIRMWARE and ERR_UNKNOWN get names; any other
        // status, such as STATUS_ERR_WRITE, prints as "Unknown (03)".
        switch(status) {
            case STATUS_OK:
                s = "OK";
                break;
            case STATUS_ERR_TARGET:
                s = "ERR_TARGET";
                break;
            case STATUS_ERR_VENDOR:
                s = "ERR_VENDOR";
                break;
            case STATUS_ERR_FIRMWARE:
                s = "ERR_FIRMWARE";
                break;
            case STATUS_ERR_UNKNOWN:
                s = "ERR_UNKNOWN";
                break;
            default:
                s = String.format("Unknown (%02X)", status);
        }

        return s;
    }
}
