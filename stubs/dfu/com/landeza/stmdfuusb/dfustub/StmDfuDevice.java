// STAND-IN, not the real thing: a plain model of an STM32F1-style DfuSe bootloader (USB DFU 1.1
// with ST's DfuSe extensions) for running the app's loader under Robolectric. It answers control
// transfers from its own state machine and memory (128 KB flash, 16 option bytes); nothing is
// canned. No USB, no threads of its own: ShadowDfuUsbDeviceConnection feeds it requests and
// DfuStandIn carries out the resets it asks for.
package com.landeza.stmdfuusb.dfustub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StmDfuDevice {
    // Memory map
    public static final int FLASH_BASE = 0x08000000;
    public static final int FLASH_PAGE_SIZE = 2048;
    public static final int FLASH_PAGE_COUNT = 64;
    public static final int FLASH_SIZE = FLASH_PAGE_SIZE * FLASH_PAGE_COUNT;
    public static final int OPTION_BYTES_BASE = 0x1FFFF800;
    public static final int OPTION_BYTES_SIZE = 16;
    public static final int RDP_UNPROTECTED = 0xA5;

    // USB identity and DFU parameters
    public static final int VENDOR_ID = 0x0483;
    public static final int PRODUCT_ID = 0xDF11;
    public static final int BCD_DEVICE = 0x2200;
    public static final int TRANSFER_SIZE = 2048;
    public static final String MANUFACTURER = "STMicroelectronics";
    public static final String PRODUCT = "STM32  BOOTLOADER";
    public static final String SERIAL = "DFUSTANDIN01";
    /** One alternate setting per string; their string indexes start at ALT_STRING_BASE. */
    public static final String[] ALT_SETTINGS = {
            "@Internal Flash  /0x08000000/64*002Kg",
            "@Option Bytes  /0x1FFFF800/01*016 e",
    };
    private static final int ALT_STRING_BASE = 4;

    // DFU states and statuses
    public static final int STATE_DFU_IDLE = 2;
    public static final int STATE_DNLOAD_SYNC = 3;
    public static final int STATE_DNBUSY = 4;
    public static final int STATE_DNLOAD_IDLE = 5;
    public static final int STATE_MANIFEST_SYNC = 6;
    public static final int STATE_MANIFEST = 7;
    public static final int STATE_UPLOAD_IDLE = 9;
    public static final int STATE_ERROR = 10;
    public static final int STATUS_OK = 0x00;
    public static final int STATUS_ERR_TARGET = 0x01;
    public static final int STATUS_ERR_ADDRESS = 0x08;
    public static final int STATUS_ERR_VENDOR = 0x0B;
    public static final int STATUS_ERR_UNKNOWN = 0x0E;
    public static final int STATUS_ERR_STALLEDPKT = 0x0F;

    // Requests
    private static final int REQ_GET_DESCRIPTOR = 6;
    private static final int DFU_DETACH = 0;
    private static final int DFU_DNLOAD = 1;
    private static final int DFU_UPLOAD = 2;
    private static final int DFU_GETSTATUS = 3;
    private static final int DFU_CLRSTATUS = 4;
    private static final int DFU_ABORT = 6;
    private static final int CMD_SET_ADDRESS = 0x21;
    private static final int CMD_ERASE = 0x41;
    private static final int CMD_READ_UNPROTECT = 0x92;

    /** What the device asks its host to do once a reply has gone out. */
    public interface Host {
        /** The chip resets: it leaves the bus and enumerates again, memory kept. */
        void onReset();

        /** The chip left DFU mode: it leaves the bus and does not come back. */
        void onLeftDfu();
    }

    private final byte[] mFlash = new byte[FLASH_SIZE];
    private final byte[] mOptionBytes = new byte[OPTION_BYTES_SIZE];
    private Host mHost;
    private volatile int mPollTimeoutMs = 2;

    private int mState = STATE_DFU_IDLE;
    private int mStatus = STATUS_OK;
    private int mAddressPointer = FLASH_BASE;
    private int mBusyResult = STATUS_OK;
    private byte[] mPendingData;
    private int mPendingBlock;
    private boolean mResetAfterBusy;

    public StmDfuDevice() {
        Arrays.fill(mFlash, (byte) 0xFF);
        // F1 factory option bytes: RDP A5, USER/DATA FF, no write protection; each byte is
        // followed by its complement.
        for (int i = 0; i < OPTION_BYTES_SIZE; i += 2) {
            mOptionBytes[i] = (byte) 0xFF;
            mOptionBytes[i + 1] = 0x00;
        }
        mOptionBytes[0] = (byte) RDP_UNPROTECTED;
        mOptionBytes[1] = (byte) ~RDP_UNPROTECTED;
    }

    public void setHost(Host host) {
        mHost = host;
    }

    /** Poll timeout, in ms, that the DNBUSY reply asks the host to wait. */
    public void setPollTimeoutMs(int ms) {
        mPollTimeoutMs = ms;
    }

    /** The live flash array (index 0 is 0x08000000); change it only while no task runs. */
    public byte[] flash() {
        return mFlash;
    }

    /** The live option bytes (index 0 is 0x1FFFF800). */
    public byte[] optionBytes() {
        return mOptionBytes;
    }

    public synchronized boolean isReadoutProtected() {
        return (mOptionBytes[0] & 0xFF) != RDP_UNPROTECTED;
    }

    /** WRP0..WRP3 (option bytes 8, 10, 12, 14) low byte first; bit i at 0 protects pages 2i, 2i+1. */
    public synchronized int writeProtectionWord() {
        return (mOptionBytes[8] & 0xFF) | (mOptionBytes[10] & 0xFF) << 8
                | (mOptionBytes[12] & 0xFF) << 16 | (mOptionBytes[14] & 0xFF) << 24;
    }

    public synchronized boolean isPageWriteProtected(int page) {
        return (writeProtectionWord() & (1 << (page / 2))) == 0;
    }

    /** Back to dfuIDLE as after a power-on; memory is kept. */
    public synchronized void powerOn() {
        mState = STATE_DFU_IDLE;
        mStatus = STATUS_OK;
        mAddressPointer = FLASH_BASE;
        mPendingData = null;
        mResetAfterBusy = false;
    }

    /**
     * One control transfer, as UsbDeviceConnection.controlTransfer sees it: bytes moved, or -1
     * for a stalled request.
     */
    public int controlTransfer(int requestType, int request, int value, int index,
                               byte[] buffer, int length) {
        int result;
        Runnable after = null;
        synchronized (this) {
            if (requestType == 0x80 && request == REQ_GET_DESCRIPTOR) {
                return getDescriptor(value, buffer, length);
            }
            if (requestType == 0x21) {
                switch (request) {
                    case DFU_DNLOAD:
                        return dnload(value, buffer, length);
                    case DFU_ABORT:
                        return abort();
                    case DFU_CLRSTATUS:
                        return clearStatus();
                    case DFU_DETACH:
                        mState = STATE_DFU_IDLE;
                        mStatus = STATUS_OK;
                        result = 0;
                        after = this::reset; // bitWillDetach: the device re-enumerates by itself
                        break;
                    default:
                        return stall();
                }
            } else if (requestType == 0xA1) {
                switch (request) {
                    case DFU_UPLOAD:
                        return upload(value, buffer, length);
                    case DFU_GETSTATUS:
                        if (buffer == null || length < 6) {
                            return stall();
                        }
                        result = getStatus(buffer);
                        if (mResetAfterBusy) {
                            mResetAfterBusy = false;
                            after = this::reset;
                        } else if (mState == STATE_MANIFEST) {
                            after = this::leaveDfu;
                        }
                        break;
                    default:
                        return stall();
                }
            } else {
                return -1;
            }
        }
        // The reply has gone out; only now does the chip go away.
        if (after != null) {
            after.run();
        }
        return result;
    }

    private void reset() {
        powerOn();
        if (mHost != null) {
            mHost.onReset();
        }
    }

    private void leaveDfu() {
        powerOn();
        if (mHost != null) {
            mHost.onLeftDfu();
        }
    }

    private int stall() {
        mState = STATE_ERROR;
        mStatus = STATUS_ERR_STALLEDPKT;
        return -1;
    }

    // --- Standard requests

    private int getDescriptor(int value, byte[] buffer, int length) {
        byte[] d;
        switch (value >> 8) {
            case 1:
                d = deviceDescriptor();
                break;
            case 2:
                d = configurationSet();
                break;
            case 3:
                d = stringDescriptor(value & 0xFF);
                break;
            default:
                d = null;
        }
        if (d == null || buffer == null) {
            return -1;
        }
        int n = Math.min(Math.min(length, buffer.length), d.length);
        System.arraycopy(d, 0, buffer, 0, n);
        return n;
    }

    private static byte[] deviceDescriptor() {
        return new byte[]{
                18, 1, 0x00, 0x02,          // bLength, DEVICE, bcdUSB 2.00
                0, 0, 0, 64,                // class, subclass, protocol, bMaxPacketSize0
                (byte) VENDOR_ID, (byte) (VENDOR_ID >> 8),
                (byte) PRODUCT_ID, (byte) (PRODUCT_ID >> 8),
                (byte) BCD_DEVICE, (byte) (BCD_DEVICE >> 8),
                1, 2, 3,                    // iManufacturer, iProduct, iSerialNumber
                1                           // bNumConfigurations
        };
    }

    private static byte[] configurationSet() {
        int total = 9 + 9 * ALT_SETTINGS.length + 9;
        byte[] d = new byte[total];
        int i = 0;
        d[i++] = 9;
        d[i++] = 2;
        d[i++] = (byte) total;
        d[i++] = (byte) (total >> 8);
        d[i++] = 1;                         // bNumInterfaces
        d[i++] = 1;                         // bConfigurationValue
        d[i++] = 0;                         // iConfiguration
        d[i++] = (byte) 0xC0;               // self powered
        d[i++] = 50;                        // 100 mA
        for (int alt = 0; alt < ALT_SETTINGS.length; alt++) {
            d[i++] = 9;
            d[i++] = 4;
            d[i++] = 0;                     // bInterfaceNumber
            d[i++] = (byte) alt;            // bAlternateSetting
            d[i++] = 0;                     // bNumEndpoints
            d[i++] = (byte) 0xFE;           // application specific
            d[i++] = 1;                     // DFU
            d[i++] = 2;                     // DFU mode
            d[i++] = (byte) (ALT_STRING_BASE + alt);
        }
        d[i++] = 9;
        d[i++] = 0x21;                      // DFU functional
        d[i++] = 0x0B;                      // bitWillDetach, bitCanUpload, bitCanDnload
        d[i++] = (byte) 0xFF;               // wDetachTimeOut 255 ms
        d[i++] = 0;
        d[i++] = (byte) TRANSFER_SIZE;
        d[i++] = (byte) (TRANSFER_SIZE >> 8);
        d[i++] = 0x1A;                      // bcdDFUVersion 1.1a (DfuSe)
        d[i] = 0x01;
        return d;
    }

    private static byte[] stringDescriptor(int index) {
        String s;
        if (index == 0) {
            return new byte[]{4, 3, 0x09, 0x04}; // English (US)
        } else if (index == 1) {
            s = MANUFACTURER;
        } else if (index == 2) {
            s = PRODUCT;
        } else if (index == 3) {
            s = SERIAL;
        } else if (index >= ALT_STRING_BASE && index < ALT_STRING_BASE + ALT_SETTINGS.length) {
            s = ALT_SETTINGS[index - ALT_STRING_BASE];
        } else {
            return null;
        }
        byte[] text = s.getBytes(StandardCharsets.UTF_16LE);
        byte[] d = new byte[2 + text.length];
        d[0] = (byte) d.length;
        d[1] = 3;
        System.arraycopy(text, 0, d, 2, text.length);
        return d;
    }

    // --- DFU class requests

    private int dnload(int block, byte[] buffer, int length) {
        if (mState != STATE_DFU_IDLE && mState != STATE_DNLOAD_IDLE) {
            return stall();
        }
        if (length == 0) {
            mState = STATE_MANIFEST_SYNC;   // leaves DFU at the next GETSTATUS
            return 0;
        }
        if (block == 1 || buffer == null || length > TRANSFER_SIZE || length > buffer.length) {
            return stall();
        }
        mPendingData = Arrays.copyOf(buffer, length);
        mPendingBlock = block;
        mState = STATE_DNLOAD_SYNC;
        return length;
    }

    private int upload(int block, byte[] buffer, int length) {
        if (mState != STATE_DFU_IDLE && mState != STATE_UPLOAD_IDLE) {
            return stall();
        }
        if (block < 2 || buffer == null || length > TRANSFER_SIZE || length > buffer.length) {
            return stall();
        }
        if (isReadoutProtected()) {
            // The data stage completes, but with nothing of the memory in it; the GETSTATUS that
            // follows tells why.
            Arrays.fill(buffer, 0, length, (byte) 0);
            mState = STATE_ERROR;
            mStatus = STATUS_ERR_VENDOR;
            return length;
        }
        long address = (mAddressPointer & 0xFFFFFFFFL) + (long) (block - 2) * TRANSFER_SIZE;
        byte[] mem = memoryAt(address, length);
        if (mem == null) {
            mState = STATE_ERROR;
            mStatus = STATUS_ERR_ADDRESS;
            return -1;
        }
        System.arraycopy(mem, offsetIn(mem, address), buffer, 0, length);
        mState = STATE_UPLOAD_IDLE;
        return length;
    }

    private int abort() {
        switch (mState) {
            case STATE_DFU_IDLE:
            case STATE_DNLOAD_SYNC:
            case STATE_DNLOAD_IDLE:
            case STATE_MANIFEST_SYNC:
            case STATE_UPLOAD_IDLE:
                mState = STATE_DFU_IDLE;
                mStatus = STATUS_OK;
                mPendingData = null;
                return 0;
            default:
                return stall();
        }
    }

    private int clearStatus() {
        if (mState != STATE_ERROR) {
            return stall();
        }
        mState = STATE_DFU_IDLE;
        mStatus = STATUS_OK;
        return 0;
    }

    private int getStatus(byte[] buffer) {
        int poll = 0;
        switch (mState) {
            case STATE_DNLOAD_SYNC:
                mBusyResult = execute(mPendingBlock, mPendingData);
                mPendingData = null;
                mState = STATE_DNBUSY;
                poll = mPollTimeoutMs;
                break;
            case STATE_DNBUSY:
                if (mBusyResult == STATUS_OK) {
                    mState = STATE_DNLOAD_IDLE;
                } else {
                    mState = STATE_ERROR;
                    mStatus = mBusyResult;
                }
                break;
            case STATE_MANIFEST_SYNC:
                mState = STATE_MANIFEST;
                break;
            default:
                break;
        }
        buffer[0] = (byte) mStatus;
        buffer[1] = (byte) poll;
        buffer[2] = (byte) (poll >> 8);
        buffer[3] = (byte) (poll >> 16);
        buffer[4] = (byte) mState;
        buffer[5] = 0;
        return 6;
    }

    // --- DfuSe commands and memory

    /** Carries out a downloaded block; returns the DFU status it ends with. */
    private int execute(int block, byte[] data) {
        if (block == 0) {
            int cmd = data[0] & 0xFF;
            if (cmd == CMD_READ_UNPROTECT && data.length == 1) {
                Arrays.fill(mFlash, (byte) 0xFF);
                mOptionBytes[0] = (byte) RDP_UNPROTECTED;
                mOptionBytes[1] = (byte) ~RDP_UNPROTECTED;
                mResetAfterBusy = true;
                return STATUS_OK;
            }
            if (isReadoutProtected()) {
                return STATUS_ERR_VENDOR;
            }
            if (cmd == CMD_ERASE && data.length == 1) {
                for (int page = 0; page < FLASH_PAGE_COUNT; page++) {
                    erasePage(page);
                }
                return STATUS_OK;
            }
            if (data.length != 5) {
                return STATUS_ERR_UNKNOWN;
            }
            long address = le32(data, 1);
            if (cmd == CMD_SET_ADDRESS) {
                if (memoryAt(address, 1) == null) {
                    return STATUS_ERR_TARGET;
                }
                mAddressPointer = (int) address;
                return STATUS_OK;
            }
            if (cmd == CMD_ERASE) {
                if (memoryAt(address, 1) != mFlash) {
                    return STATUS_ERR_TARGET;
                }
                erasePage((int) ((address - FLASH_BASE) / FLASH_PAGE_SIZE));
                return STATUS_OK;
            }
            return STATUS_ERR_UNKNOWN;
        }
        if (isReadoutProtected()) {
            return STATUS_ERR_VENDOR;
        }
        long address = (mAddressPointer & 0xFFFFFFFFL) + (long) (block - 2) * TRANSFER_SIZE;
        byte[] mem = memoryAt(address, data.length);
        if (mem == null) {
            return STATUS_ERR_ADDRESS;
        }
        int offset = offsetIn(mem, address);
        if (mem == mOptionBytes) {
            System.arraycopy(data, 0, mOptionBytes, offset, data.length);
            mResetAfterBusy = true;         // new option bytes load at reset
            return STATUS_OK;
        }
        for (int i = 0; i < data.length; i++) {
            if (!isPageWriteProtected((offset + i) / FLASH_PAGE_SIZE)) {
                mFlash[offset + i] = data[i];
            }
        }
        return STATUS_OK;
    }

    private void erasePage(int page) {
        if (!isPageWriteProtected(page)) {
            Arrays.fill(mFlash, page * FLASH_PAGE_SIZE, (page + 1) * FLASH_PAGE_SIZE, (byte) 0xFF);
        }
    }

    /** The array that holds [address, address + length), or null when no memory does. */
    private byte[] memoryAt(long address, int length) {
        if (address >= FLASH_BASE && address + length <= FLASH_BASE + FLASH_SIZE) {
            return mFlash;
        }
        if (address >= OPTION_BYTES_BASE && address + length <= OPTION_BYTES_BASE + OPTION_BYTES_SIZE) {
            return mOptionBytes;
        }
        return null;
    }

    private int offsetIn(byte[] mem, long address) {
        return (int) (address - (mem == mFlash ? FLASH_BASE : OPTION_BYTES_BASE));
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16
                | (b[off + 3] & 0xFFL) << 24;
    }
}
