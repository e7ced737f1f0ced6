/*
 * Drives an STM32 chip in USB DFU mode from Android. It finds the device by vendor and product id,
 * gets USB permission and claims the DFU interface, then runs each operation on its own worker
 * thread: init, erase, write, download, compare, blank check, protection changes and leaving DFU.
 * Every worker extends CTaskThread, which wraps DFU control transfers, and CBaseThread, which
 * broadcasts start, stage, progress, log and finish intents through CGeneral.context. All workers
 * share the loader's connection, the status fields set by each GETSTATUS read, and the CCpuDevice
 * and CPageInfo data filled by the init thread. When an operation restarts the chip it sets
 * mIsWaitReload, so the next open marks mIsReloaded instead of starting a new init, and the
 * waiting thread goes on over the new connection.
 */
package com.landeza.stmdfuusb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.landeza.firmwarelib.CFirmwareData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Single loader shared through getInstance; init must be given a Context before check, because
 * check uses the UsbManager fetched there.
 */
public class CDfuUsbLoader {
    // Intent keys
    public static final String ACTION_START = "com.landeza.stmdfuusb.LOADER_START";
    /**
     * Broadcast actions sent by the task threads; ACTION_TIMEOUT with EXTRA_SECONDS starts a
     * countdown, and the same action without that extra is sent to stop it.
     */
    public static final String ACTION_FINISH = "com.landeza.stmdfuusb.CADAPTER_FINISH";
    public static final String ACTION_SET_STAGE = "com.landeza.stmdfuusb.CADAPTER_SET_STAGE";
    public static final String ACTION_PROGRESS = "com.landeza.stmdfuusb.CADAPTER_PROGRESS";
    public static final String ACTION_TIMEOUT = "com.landeza.stmdfuusb.LOADER_TIMEOUT";
    public static final String ACTION_LOG_STR = "com.landeza.stmdfuusb.CADAPTER_LOG_STR";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_FINISH_MESSAGE = "finish_msg";
    public static final String EXTRA_ERROR_MESSAGE = "error_msg";
    public static final String EXTRA_WARNING_COUNT = "warning_count";
    public static final String EXTRA_WARNING_MESSAGE = "warning_msg";
    public static final String EXTRA_EXECUTION_TIME = "exectime";
    public static final String EXTRA_TASK_CAPTION = "taskcaption";
    public static final String EXTRA_TASK_ID = "taskid";
    public static final String EXTRA_STAGE_NAME = "stagename";
    public static final String EXTRA_STAGE_CURRENT = "stagecurrent";
    public static final String EXTRA_STAGE_NUMBER = "stagenumber";
    public static final String EXTRA_STAGE_PROGRESS_POS = "stageprogresspos";
    public static final String EXTRA_STAGE_PROGRESS_MAX = "stageprogressmax";
    public static final String EXTRA_SHOW_FINISH_MESSAGE = "showfinishmsg";
    public static final String EXTRA_LOG_STR = "logstr";
    public static final String EXTRA_SECONDS = "seconds";
    // Intent keys

    private static final String DEVICE_NAME = "Stm32 in DFU mode";
    /**
     * Action of the PendingIntent that check hands to requestPermission; the reply comes back
     * through processReceiveIntent with the grant flag as an extra.
     */
    public static final String ACTION_USB_PERMISSION = "com.landeza.stmdfuusb.USB_PERMISSION";

    /**
     * USB descriptor type codes, used in the high byte of the GET_DESCRIPTOR wValue and matched
     * against the second byte of each descriptor; request 6 is the standard GET_DESCRIPTOR
     * request.
     */
    private static final int USB_DESCRIPTOR_TYPE_DEVICE = 0x01;
    private static final int USB_DESCRIPTOR_TYPE_CONFIGURATION = 0x02;
    private static final int USB_DESCRIPTOR_TYPE_STRING = 0x03;
    private static final int USB_REQUEST_GET_DESCRIPTOR = 6;

    /**
     * Levels for CBaseThread.logStr: a line is broadcast when its level is at most
     * mActiveLogLevel, so LOG_LEVEL_ALWAYS always passes at the default level and LOG_LEVEL_DATA
     * lines need the level raised to 3.
     */
    protected final static int LOG_LEVEL_ALWAYS = 0;
    protected final static int LOG_LEVEL_GENERAL = 1;
    protected final static int LOG_LEVEL_STEP_INFO = 2;
    protected final static int LOG_LEVEL_DATA = 3;

    /**
     * check accepts a device only when the vendor id matches and the product id is in PRODUCT_ID,
     * while a detach of any device with this vendor id turns the state off.
     */
    public final static int VENDOR_ID = 0x0483; // STM32
    public final static int[] PRODUCT_ID = {0xDF11};

    /**
     * Filled from the device, configuration and DFU functional descriptors by the init thread;
     * mTransferSize stays 0 when no functional descriptor was parsed, and the write task then
     * keeps its default page size.
     */
    protected int mBootloaderVersion;
    protected int mDetachTimeOut;
    protected int mTransferSize;
    protected int mDfuVersion;
    /**
     * Last GETSTATUS reply, overwritten by every getStatusRep call; callers read these right after
     * their own status call, so the values belong to the most recent request only.
     */
    protected int mState;
    protected int mStatus;
    protected int mPollTimeout;
    /**
     * Restart handshake: a task sets mIsWaitReload and clears mIsReloaded, and initDeviceInfo on
     * the next successful open sets mIsReloaded and clears the wait flag instead of starting the
     * init thread. Both are volatile because the opening thread writes them while a task thread
     * polls them.
     */
    protected volatile boolean mIsWaitReload;
    protected volatile boolean mIsReloaded;

    private boolean mStateOn;
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    /**
     * Replaced by setDevice when the restarted chip is opened again, while the task thread that
     * waited for the reload keeps sending requests through it, so it is volatile.
     */
    private volatile UsbDeviceConnection mConnection;
    private UsbInterface mInterface;

    private static CDfuUsbLoader sCDfuUsbLoader;

    private Context mContext;
    private CLogger.IOnLogStr mOnLogStr;
    private IOnStateChanged mOnStateChanged;

    // --- Subclasses
    public interface IOnStateChanged {
        public void onStateChanged(boolean nState);
    }
    // --- Subclasses

    public int mActiveLogLevel = LOG_LEVEL_GENERAL;
    /**
     * Shared 512-byte buffer for descriptor reads made by getStringDescriptor and the init thread.
     */
    private byte[] mGetBuf;
    /**
     * Last started operation thread and the only one breakOperation reaches; the init thread is
     * held apart in mInitDfuThread.
     */
    private CBaseThread mTaskThread;
    private CInitDfuThread mInitDfuThread;
    private CCpuDevice mCpuDevice;

    /**
     * Control transfer timeouts in milliseconds, passed straight to controlTransfer.
     */
    private static int TIME_OUT_STANDARD = 40;
    private static int TIME_OUT_TEST = 5;
    private static int TIME_OUT_READ_MEM_BLOCK = 40;
    private static int TIME_OUT_WRITE_MEM_BLOCK = 40;


    // Task IDs
    public static int TASK_ID_INIT = 1;
    /**
     * Ids sent as EXTRA_TASK_ID with the start and finish broadcasts; a thread that sets no id
     * sends 0.
     */
    public static int TASK_ID_ERASE = 2;
    public static int TASK_ID_WRITE = 3;
    public static int TASK_ID_LEAVE_DFU = 4;
    public static int TASK_ID_REMOVE_READOUT_PROTECTION = 5;
    public static int TASK_ID_REMOVE_WRITE_PROTECTION = 6;
    public static int TASK_ID_SET_READOUT_PROTECTION = 7;



    /**
     * Only getInstance calls this; the device info object lives as long as the loader and is reset
     * at the start of each init run.
     */
    private CDfuUsbLoader() {
        mContext = null;
        mOnLogStr = null;
        mStateOn = false;
        mOnStateChanged = null;
        mTransferSize = 0;
        mIsWaitReload = false;
        mIsReloaded = false;
        mGetBuf = new byte[512];
        mCpuDevice = new CCpuDevice();
    }

    /**
     * Creates the instance lazily on first call, without synchronization.
     */
    public static CDfuUsbLoader getInstance() {
        if (sCDfuUsbLoader == null) {
            sCDfuUsbLoader = new CDfuUsbLoader();
        }
        return sCDfuUsbLoader;
    }

    /**
     * Keeps the context for toasts and the permission request and fetches the UsbManager; with no
     * USB service the manager stays null and only an error line is logged.
     */
    public void init(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            logStr("ERROR! USB_SERVICE not supported");
        }
    }

    /**
     * Loader-level log that goes to the listener set by setOnLogStr, unlike the task threads'
     * logStr, which broadcasts intents instead.
     */
    private void logStr(String s) {
        if (mOnLogStr != null) {
            mOnLogStr.onLogStr(s);
        }
    }

    public void setOnLogStr(CLogger.IOnLogStr iOnLogStr) {
        mOnLogStr = iOnLogStr;
    }

    public void setOnStateChanged(IOnStateChanged iOnStateChanged) {
        mOnStateChanged = iOnStateChanged;
    }

    /**
     * Only sets the break flag of the current task; threads that call checkForBreaking stop at
     * their next check, and those that never call it run to the end.
     */
    public void breakOperation() {
        if (mTaskThread != null) {
            mTaskThread.breakOperation();
        }
    }

    /**
     * Calls the listener only on a real change, so repeated opens or detaches produce one callback
     * each way.
     */
    private void setStateOn(boolean nState) {
        if (mStateOn == nState) {
            return;
        }
        mStateOn = nState;
        if (mOnStateChanged != null) {
            mOnStateChanged.onStateChanged(nState);
        }
    }

    public boolean isStateOn() {
        return mStateOn;
    }

    /**
     * isVerboseLog only controls the extra diagnostic logging; the interface search, open and claim
     * run either way. On success the init thread starts, or a pending reload is marked, and the
     * state turns on.
     */
    private boolean setDevice(boolean isVerboseLog) {
        if (isVerboseLog) {
            logStr("SetDevice " + mDevice);
        }

        if (mDevice == null) {
            return false;
        }

        boolean bRetVal = false;

        int interfaceCount = mDevice.getInterfaceCount();
        if (isVerboseLog) {
            logStr("interfaceCount = " + Integer.toString(interfaceCount));
        }
        int nIndex = -1;
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface intf = mDevice.getInterface(i);
            if (isVerboseLog) {
                logStr(intf.toString());
                logStr("");
            }
            // Takes the first interface with class 0xFE and subclass 1, the USB
            // application-specific class with the DFU subclass; a device without one is not
            // opened.
            if ((intf.getInterfaceClass() == 0xfe) && (intf.getInterfaceSubclass() == 1)) {
                nIndex = i;
                break;
            }
        }

        if (nIndex < 0) {
            if (isVerboseLog) {
                logStr("could not find interface");
            }
            return false;
        }
        mInterface = mDevice.getInterface(nIndex);

        if (mDevice != null) {
            // The open and claim need the permission that check confirmed or requested;
            // claimInterface with force true asks Android to detach any kernel driver bound to the
            // interface.
            mConnection = mUsbManager.openDevice(mDevice);
            // On failure the connection is closed and dropped, but mInterface stays set.
            if ((mConnection != null) && mConnection.claimInterface(mInterface, true)) {
                if (isVerboseLog) {
                    logStr("open device SUCCESS!");
                }
                initDeviceInfo();
                setStateOn(true);
                bRetVal = true;
            } else {
                logStr("open device FAIL!");
                if (mConnection != null) {
                    mConnection.close();
                }
                mConnection = null;
            }
        }
        return bRetVal;
    }

    /**
     * Handles intents passed in by the caller. Attach is ignored. A detach of a device with
     * VENDOR_ID turns the state off if it was on. A granted permission opens mDevice, the device
     * stored by the last check.
     */
    public void processReceiveIntent(Intent intent) {
        String sAction = intent.getAction();

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(sAction)) {
            // USB device attached
        }

        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(sAction)) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice != null) {
                if ((usbDevice.getVendorId() == VENDOR_ID) && isStateOn()) {
                    logStr(DEVICE_NAME + " was detached");
                    setStateOn(false);
                }
            }
        }

        if (ACTION_USB_PERMISSION.equals(sAction)) {
            logStr("Usb permissions is got");
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                logStr("Permissions is granted");
                // Opens mDevice as stored by check; the device carried in the permission intent is
                // not read.
                setDevice(false);
            } else {
                logStr("Permissions is not granted");
            }
        }
    }

    /**
     * Linear search of PRODUCT_ID; with the single entry 0xDF11 this is an equality test.
     */
    private boolean checkProductId(int nProdId) {
        boolean bRetVal = false;
        for (int prodId: PRODUCT_ID) {
            if (prodId == nProdId) {
                bRetVal = true;
                break;
            }
        }
        return bRetVal;
    }

    /**
     * Scans the attached devices and returns at the first match that opens, or at the first match
     * without permission after asking for it; in that case the open happens later in
     * processReceiveIntent. A match that fails to open is skipped and the scan goes on. The
     * not-found toast appears whenever the loop ends without returning, which includes every match
     * failing to open.
     */
    public void check() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        logStr("Usb devices count:" + deviceList.size());
        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            logStr("VendorID: " + usbDevice.getVendorId() + ", ProductId: " + usbDevice.getProductId());

            // mDevice is set before the permission test, so a later permission reply opens this
            // same device.
            if ((usbDevice.getVendorId() == VENDOR_ID) && checkProductId(usbDevice.getProductId())) {
                logStr(DEVICE_NAME + " is found");
                mDevice = usbDevice;
                if (mUsbManager.hasPermission(mDevice)) {
                    if (setDevice(false)) {
                        return;
                    }
                } else {
                    logStr("No permission for device");
                    if (mContext != null) {
                        int nFlag = 0;
                        // From API 31 a PendingIntent must state its mutability. It stays mutable,
                        // so the system can add the permission result extras. From API 34 a
                        // mutable PendingIntent needs an explicit Intent, hence the package.
                        if (Build.VERSION.SDK_INT >= 31) {
                            nFlag |= PendingIntent.FLAG_MUTABLE;
                        }
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0,
                                new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), nFlag);
                        mUsbManager.requestPermission(mDevice, permissionIntent);
                    } else {
                        logStr("Can't request permission. No context");
                    }
                    return;
                }
            }
        }
        showMessage(R.string.msg_dfu_not_found);
    }

    /**
     * Shows nothing when no context was given to init.
     */
    private void showMessage(int nResId) {
        if (mContext != null) {
            Toast.makeText(mContext, nResId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the thread that opened the device. Without a pending reload it starts a fresh init
     * thread, which resets and refills the device info. During a reload wait it only flips the
     * flags polled by waitDeviceReload, so the running task keeps its state.
     */
    private void initDeviceInfo() {
        logStr("initDeviceInfo");
        if (!mIsWaitReload) {
            mInitDfuThread = new CInitDfuThread();
            mInitDfuThread.start();
        } else {
            mIsReloaded = true;
            mIsWaitReload = false;
        }
    }

    /**
     * All USB traffic goes through here on mConnection and returns what controlTransfer returns:
     * the byte count, or a negative value on failure. Request type 0x80 is a standard
     * device-to-host request, 0x21 a host-to-device class request to the interface and 0xA1 the
     * device-to-host form of it.
     */
    private int sendRequest(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return mConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    /**
     * Builds the GET_DESCRIPTOR wValue with the type in the high byte and the index in the low
     * byte; string descriptor index 4 gives (3 << 8) | 4 = 0x0304.
     */
    protected int getRequestValue(int nType, int nIndex) {
        return ((nType << 8) | nIndex);
    }

    private String getStringDescriptor(int nIndex) {
        String sRetVal = "<none>";
        int res = sendRequest(0x80, USB_REQUEST_GET_DESCRIPTOR,
                getRequestValue(USB_DESCRIPTOR_TYPE_STRING, nIndex), 0x0,  mGetBuf, 512,
                TIME_OUT_STANDARD);
        if (res > 0) {
            try {
                sRetVal = new String(mGetBuf, 2, res - 2, "UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                Log.d("StmDfuUsb", "UnsupportedEncodingException");
            }
        }
        return sRetVal;
    }

    /**
     * Each operation starter builds a new thread, stores it as the target of breakOperation and
     * starts it at once; a call while another task runs replaces the reference, so breakOperation
     * then reaches only the newest thread.
     */
    public void downloadFromFlashToFile(CFirmwarePack file) {
        mTaskThread = new CDownloadThread(file);
        mTaskThread.start();
    }

    public void writeFileToFlash(CFirmwarePack file) {
        mTaskThread = new CWriteFlashThread(file);
        mTaskThread.start();
    }

    public void erase() {
        mTaskThread = new CEraseThread();
        mTaskThread.start();
    }

    public void checkForBlank() {
        mTaskThread = new CCheckBlankThread();
        mTaskThread.start();
    }

    public void removeReadoutProtection() {
        mTaskThread = new CRemoveReadoutProtectionThread();
        mTaskThread.start();
    }

    public void setReadoutProtection() {
        mTaskThread = new CSetReadoutProtectionThread();
        mTaskThread.start();
    }

    public void compare(CFirmwarePack file) {
        mTaskThread = new CCompareThread(file);
        mTaskThread.start();
    }

    public void leaveDfuMode() {
        mTaskThread = new CLeaveDfuThread();
        mTaskThread.start();
    }

    /**
     * Chip description filled by the init thread and read or changed by every task.
     */
    public CCpuDevice getDevice() {
        return mCpuDevice;
    }


    /**
     * Base of every worker: run calls preTask, makeTask and postTask in that order, and subclasses
     * put their work in makeTask, returning 0 for success and 1 for failure. All reporting goes
     * out as broadcasts through CGeneral.context, so progress is visible only to a receiver of the
     * ACTION_* intents.
     */
    private class CBaseThread extends Thread {
        private int mResult;
        protected String mFinishMessage;
        protected String mErrorString;
        protected String mWarningString;
        protected String mTaskCaption;
        /**
         * Written by breakOperation on the caller's thread and polled by the worker, hence
         * volatile.
         */
        protected volatile boolean mIsBreaked;
        protected boolean mIsBreakSupported;
        protected int mId;
        protected long mStartTick;
        protected int mWarningCount;
        protected boolean mShowFinishMessage;

        public CBaseThread() {
            mFinishMessage = "";
            mErrorString = "";
            mWarningString = "";
            mTaskCaption = "TaskCaption";
            mIsBreaked = false;
            mIsBreakSupported = false;
            mId = 0;
            mStartTick = 0;
            mWarningCount = 0;
        }

        @Override
        public void run() {
            super.run();
            preTask();
            // mResult is set only here, so the finish broadcast carries exactly what makeTask
            // returned.
            mResult = makeTask();
            postTask();
        }

        public int makeTask() {
            return 0;
        }

        public void preTask() {
            mStartTick = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ACTION_START);
            intent.putExtra(EXTRA_TASK_ID, mId);
            CGeneral.context.sendBroadcast(intent);
        }

        /**
         * Sends the finish broadcast with the time since preTask in milliseconds; the warning text
         * is attached only when at least one warning was recorded.
         */
        public void postTask() {
            long executeTime = SystemClock.elapsedRealtime() - mStartTick;
            Intent intent = new Intent(ACTION_FINISH);
            intent.putExtra(EXTRA_TASK_ID, mId);
            intent.putExtra(EXTRA_TASK_CAPTION, mTaskCaption);
            intent.putExtra(EXTRA_RESULT, mResult);
            intent.putExtra(EXTRA_FINISH_MESSAGE, mFinishMessage);
            intent.putExtra(EXTRA_ERROR_MESSAGE, mErrorString);
            intent.putExtra(EXTRA_WARNING_COUNT, mWarningCount);
            if (mWarningCount > 0) {
                intent.putExtra(EXTRA_WARNING_MESSAGE, mWarningString);
            }
            intent.putExtra(EXTRA_EXECUTION_TIME, executeTime);
            intent.putExtra(EXTRA_SHOW_FINISH_MESSAGE, mShowFinishMessage);
            CGeneral.context.sendBroadcast(intent);
        }

        /**
         * Broadcasts a line when its level is at or below the loader's mActiveLogLevel; at the
         * default level 1, LOG_LEVEL_STEP_INFO and LOG_LEVEL_DATA lines are dropped.
         */
        protected void logStr(String s, int nLogLevel) {
            if (nLogLevel <= mActiveLogLevel) {
                Intent intent = new Intent(ACTION_LOG_STR);
                intent.putExtra(EXTRA_LOG_STR, s);
                CGeneral.context.sendBroadcast(intent);
             }
        }

        protected void logError(String s) {
            logStr("ERROR! " + s, LOG_LEVEL_ALWAYS);
        }

        /**
         * Sends the stage number, total stage count and the stage's progress maximum; the position
         * within the stage goes out separately through updateProgress.
         */
        protected void updateStage(CTaskStage taskStage) {
            Intent intent = new Intent(ACTION_SET_STAGE);
            intent.putExtra(EXTRA_STAGE_NAME, taskStage.StageName);
            intent.putExtra(EXTRA_STAGE_CURRENT, taskStage.No);
            intent.putExtra(EXTRA_STAGE_NUMBER, taskStage.Max);
            intent.putExtra(EXTRA_STAGE_PROGRESS_MAX, taskStage.ScrollMax);
            CGeneral.context.sendBroadcast(intent);
        }

        protected void updateProgress(int nPos) {
            Intent intent = new Intent(ACTION_PROGRESS);
            intent.putExtra(EXTRA_STAGE_PROGRESS_POS, nPos);
            CGeneral.context.sendBroadcast(intent);
        }

        protected void updateProgressMax(int nMax) {
            Intent intent = new Intent(ACTION_PROGRESS);
            intent.putExtra(EXTRA_STAGE_PROGRESS_MAX, nMax);
            CGeneral.context.sendBroadcast(intent);
        }

        protected void clearFinishMessage() {
            mFinishMessage = "";
        }

        /**
         * Keeps only the last error for the finish broadcast, replacing any earlier one, and logs
         * it at the general level.
         */
        protected void setErrorString(String s) {
            mErrorString = s;
            logStr(s, LOG_LEVEL_GENERAL);
        }

        /**
         * The count is tested before it is increased, so the first warning gets no separator and
         * each later one is put on a new line.
         */
        protected void setWarningString(String s) {
            logStr("WARNING! " + s, LOG_LEVEL_GENERAL);
            if (mWarningCount++ > 0) {
                mWarningString += "\n";
            }
            mWarningString += s;
        }

        public void breakOperation() {
            logStr("break operation", LOG_LEVEL_GENERAL);
            mIsBreaked = true;
        }

        /**
         * Returns the break flag and, when it is set, replaces the finish message with the break
         * text, so a loop that stops on it reports that reason.
         */
        protected boolean checkForBreaking() {
            if (mIsBreaked) {
                mFinishMessage = CGeneral.getResString(R.string.str_result_break_operation);
                logStr(mFinishMessage, LOG_LEVEL_GENERAL);
            }
            return mIsBreaked;
        }

        public void startTimeout(int nSeconds) {
            Intent intent = new Intent(ACTION_TIMEOUT);
            intent.putExtra(EXTRA_SECONDS, nSeconds);
            CGeneral.context.sendBroadcast(intent);
        }

        public void stopTimeout() {
            Intent intent = new Intent(ACTION_TIMEOUT);
            CGeneral.context.sendBroadcast(intent);
        }

        /**
         * Gives a mask of low bits so that (i & mask) == 0 fires about 64 to 128 times over nVal
         * iterations. It ORs nVal >> 8 with nVal >> 7 and spreads the top bit into every lower
         * bit. For nVal 2048: 8 | 16 = 24, 24 | 6 = 30, 30 | 1 = 31, so progress goes out every 32
         * steps, 64 times in all. Below 128 the mask is 0 and every step reports.
         */
        protected int getUpdateProgressMask(int nVal) {
            int nRetVal = (nVal >> 8) | (nVal >> 7);
            nRetVal |= (nRetVal >> 2);
            nRetVal |= (nRetVal >> 4);
            nRetVal |= (nRetVal >> 8);
            nRetVal |= (nRetVal >> 16);
            return nRetVal;
        }

    }


    /**
     * Runs after each fresh open: reads the descriptors, drives the chip into dfuIDLE, builds the
     * memory layout from the interface strings, and checks readout protection.
     */
    private class CInitDfuThread extends CTaskThread {
        private static final String INTF_NAME_MAIN_FLASH = "Internal Flash";

        /**
         * String descriptor indexes taken from each interface descriptor; each string describes
         * one memory segment.
         */
        private ArrayList<Integer> mIntfList;

        public CInitDfuThread() {
            super();
            mId = TASK_ID_INIT;
            mIntfList = new ArrayList<>();
        }

        @Override
        public int makeTask() {
            super.makeTask();

            logStr("Start InitDfu", LOG_LEVEL_GENERAL);

            mCpuDevice.reset();

            getDeviceDescriptor();
            getConfDescriptors();

            boolean bIsOk = false;
            // Up to ten status rounds to reach dfuIDLE, acting on the state each round: clear an
            // error, detach from appIDLE, abort a pending download or upload. Any other state just
            // leads to the next status read. The task returns 1 if idle is never reached.
            for (int i = 0; i < 10; i++) {
                getStatus();
                switch (mState) {
                    case CDfuUsbConst.STATE_DFU_ERROR:
                        clearStatus();
                        break;
                    case CDfuUsbConst.STATE_DFU_IDLE:
                        bIsOk = true;
                        break;
                    case CDfuUsbConst.STATE_APP_IDLE:
                        detach();
                        break;
                    case CDfuUsbConst.STATE_DFU_DNLOAD_IDLE:
                    case CDfuUsbConst.STATE_DFU_UPLOAD_IDLE:
                        dfuAbort();
                        break;
                    default:
                        break;
                }
                if (bIsOk) {
                    break;
                }
            }
            if (!bIsOk) {
                return 1;
            }

            logStr("target memory segments count " + Integer.toString(mIntfList.size()), LOG_LEVEL_GENERAL);
            String sDescr;
            // One segment object is refilled for each interface string; the address 0x08000000
            // picks the segment that feeds CPageInfo, and the name "@Option Bytes" picks the one
            // handed to CCpuDevice.
            CTargetMemorySegment memDesc = new CTargetMemorySegment();
            for (int nIndex: mIntfList) {
                sDescr = getStringDescriptor(nIndex);
                logStr("get string: " + sDescr, LOG_LEVEL_DATA);
                memDesc.fillFromDescriptor(sDescr);
                logStr(memDesc.getInfo(), LOG_LEVEL_GENERAL);
                if (memDesc.getAddress() == 0x08000000) {
                    CPageInfo.get().fillFromTargetMemorySegment(memDesc);
                } else if (memDesc.getName().equals("@Option Bytes")) {
                    mCpuDevice.setOptionBytesSegment(memDesc);
                }
            }
            // The readout check comes after mCpuDevice.init and stores its result in mCpuDevice
            // before printDeviceInfo reports it.
            mCpuDevice.init();

            checkReadProtection();
            printDeviceInfo();

            return 0;
        }

        /**
         * Reads the 18-byte device descriptor; a reply of any other length is only logged and
         * leaves mBootloaderVersion unchanged.
         */
        private void getDeviceDescriptor() {
            logStr("getDeviceDescriptor", LOG_LEVEL_DATA);
            int res = sendRequest(0x80, USB_REQUEST_GET_DESCRIPTOR,
                    getRequestValue(USB_DESCRIPTOR_TYPE_DEVICE, 0), 0,  mGetBuf,
                    18,
                    TIME_OUT_STANDARD);
            if (res != 18) {
                logStr(String.format("failed. res = %d", res), LOG_LEVEL_DATA);
                return;
            }
            logStr("device descriptor is got", LOG_LEVEL_DATA);
            // bcdDevice
            mBootloaderVersion = CTools.getUWordFromBytes(mGetBuf, 12);
        }

        /**
         * Reads the first 9 bytes of the configuration descriptor to learn wTotalLength at offset
         * 2, then reads the whole set and walks it descriptor by descriptor, using each length
         * byte. A wrong length on either read leaves mIntfList empty.
         */
        private void getConfDescriptors() {
            logStr("getConfDescriptors", LOG_LEVEL_DATA);

            mIntfList.clear();

            byte[] buf;
            int requestValue = getRequestValue(USB_DESCRIPTOR_TYPE_CONFIGURATION, 0);
            int res = sendRequest(0x80, USB_REQUEST_GET_DESCRIPTOR,
                    requestValue, 0, mGetBuf, 9, TIME_OUT_STANDARD);
            if (res != 9) {
                return;
            }
            // The buffer gets twice the announced length, but the second read must still return
            // exactly nTotalLen bytes.
            int nTotalLen = CTools.getUWordFromBytes(mGetBuf, 2);
            buf = new byte[nTotalLen * 2];
            res = sendRequest(0x80, USB_REQUEST_GET_DESCRIPTOR,
                    requestValue, 0, buf, nTotalLen,
                    TIME_OUT_STANDARD);
            if (res != nTotalLen) {
                return;
            }
            byte nDescrLen;
            int nDescrType;
            int i = 0;
            logStr("decsNum: " + Integer.toString(res / 9), LOG_LEVEL_DATA);
            while ((res > 0) && (i < res)) {
                nDescrLen = buf[i];
                // The length is a signed Java byte, so 0 and any length of 0x80 or more end the
                // walk; without this test a zero length would repeat the same descriptor forever.
                if (nDescrLen <= 0) {
                    break;
                }
                nDescrType = buf[i + 1];
                switch (nDescrType) {
                    case USB_DESCRIPTOR_TYPE_DEVICE:
                        logStr("Device descriptor", LOG_LEVEL_DATA);
                        mBootloaderVersion = CTools.getUWordFromBytes(buf, i + 12);
                        break;
                    case USB_DESCRIPTOR_TYPE_CONFIGURATION:
                        logStr("Standard Configuration descriptor", LOG_LEVEL_DATA);
                        break;
                    case USB_DESCRIPTOR_TYPE_STRING:
                        break;
                    case 4: // interface
                        logStr("Interface descriptor", LOG_LEVEL_DATA);
                        // Offset 8 of an interface descriptor is iInterface, the index of its name
                        // string.
                        mIntfList.add(CTools.ByteToUInt(buf[i + 8]));
                        break;
                    case 0x21: { // DFU functional
                        logStr("Functional descriptor", LOG_LEVEL_DATA);
                        // DFU functional descriptor: wDetachTimeOut at offset 3, wTransferSize at
                        // 5 and bcdDFUVersion at 7, each a 16-bit field.
                        mDetachTimeOut = CTools.getUWordFromBytes(buf, i + 3);
                        mTransferSize = CTools.getUWordFromBytes(buf, i + 5);
                        mDfuVersion = CTools.getUWordFromBytes(buf, i + 7);
                        break;
                    }
                }
                i += nDescrLen;
            }
        }

    }


    /**
     * Adds the DFU requests and the flash, option-byte and protection steps built on them; the
     * task threads combine these steps in makeTask.
     */
    private class CTaskThread extends CBaseThread {
        protected final static int WAIT_BYTE_TIME_DEFAULT = 200;
        protected final static int WAIT_BYTE_TIME_FLASH_ERASE = 5000;
        protected final static int WAIT_BYTE_TIME_FLASH_WRITE = 1000;

        /**
         * Receives the GETSTATUS replies; descriptors go to the loader's own mGetBuf.
         */
        private byte[] mStatusBuf;
        /**
         * Command scratch buffer: byte 0 holds the command and bytes 1 to 4 the address where one
         * is sent.
         */
        private byte[] mSendBuf;
        /**
         * Cached device address pointer, starting at 0; setAddressPointer skips the request when
         * asked for the same address again.
         */
        protected int mCurrentAddress;
        /**
         * Seconds used for the mass-erase status wait, the UI countdown and every waitDeviceReload
         * call.
         */
        protected int mFlashEraseWaitSecond;
        protected int mWaitByteTime;
        protected CTaskStage mStage;
        private int mOptionBytesAddress;

        public CTaskThread() {
            super();
            mShowFinishMessage = false;
            mStatusBuf = new byte[256];
            mSendBuf = new byte[512];
            mCurrentAddress = 0;
            mFlashEraseWaitSecond = 20;
            mWaitByteTime = WAIT_BYTE_TIME_DEFAULT;
            mStage = new CTaskStage();
        }

        /**
         * Tries up to nTime status reads and sleeps 100 ms after each failed one, so nTime 10
         * waits about one second plus the time of the reads themselves.
         */
        public boolean waitStatus(int nTime) {
            boolean bRetVal = false;
            int nIter = nTime;
            while ((nIter--) > 0) {
                if (getStatus()) {
                    bRetVal = true;
                    break;
                }
                SystemClock.sleep(100);
            }
            return bRetVal;
        }

        /**
         * Protected hook that subclasses can override; here it only calls checkDfuIdle.
         */
        protected boolean checkDfuIdleWrap() {
            return checkDfuIdle();
        }

        /**
         * Brings the chip to dfuIDLE: a status read, then an abort or a clear status when the
         * state calls for one, then a second read. Returns false if the first read fails or the
         * chip is still not idle after the second.
         */
        protected boolean checkDfuIdle() {
            // сначала проверим состояние при помощи getStatus_rep
            boolean bRetVal = getStatusRep(3, 200);

            if (!bRetVal) {
                return false;
            }

            bRetVal = false;
            switch (mState) {
                case CDfuUsbConst.STATE_DFU_IDLE:
                    bRetVal = true;
                    break;
                case CDfuUsbConst.STATE_DFU_DNLOAD_SYNC:
                case CDfuUsbConst.STATE_DFU_DNLOAD_IDLE:
                case CDfuUsbConst.STATE_DFU_MANIFEST_SYNC:
                case CDfuUsbConst.STATE_DFU_UPLOAD_IDLE:
                    dfuAbort();
                    break;
                case CDfuUsbConst.STATE_DFU_ERROR:
                    clearStatus();
                    break;
            }

            if (!bRetVal) {
                getStatus();
                if (mState == CDfuUsbConst.STATE_DFU_IDLE) {
                    bRetVal = true;                
                }
            }
            return bRetVal;
        }

        /**
         * Reads one word and counts it as erased when it is all ones (-1) or all zeros, so both
         * blank patterns pass. The result flag is false only when the read fails, and then the
         * value is false as well.
         */
        protected CResBoolean checkIsErased(int address) {
            boolean bResult = true;
            boolean bValue = false;
            CResInt cri = readMemDWORD(address);
            if (cri.getResult()) {
                int nCmpVal = cri.getValue();
                bValue = ((nCmpVal == -1) || (nCmpVal == 0));
            } else {
                bResult = false;
            }
            return new CResBoolean(bResult, bValue);
        }

        /**
         * Refuses to write a flash page whose first word reads as not blank; a failed check read
         * does not block the write, and addresses outside flash skip the check.
         */
        protected boolean loadMemPage(CMemPage memPage) {
            int startAddress = memPage.Address;
            if (mCpuDevice.isFlashMemoryAddress(startAddress)) {
                CResBoolean crb = checkIsErased(startAddress);
                if (crb.getResult() && !crb.getValue()) {
                    setErrorString(String.format("Flash by address 0x%08X is not erased", startAddress));
                    return false;
                }
            }
            return writeMemBlock(memPage.Address, memPage.Data, memPage.Length);
        }

        public boolean writeMemBlock(int address, byte[] data, int length) {
            // Without the address pointer the block would land at the previous one.
            if (!setAddressPointer(address)) {
                return false;
            }

            if (!checkDfuIdle()) {
                logStr(String.format("writeMemBlock checkDfuIdle failed\nadr = 0x%08X", address), LOG_LEVEL_GENERAL);
                return false;
            }

            // The same wValue 0x02 is sent on every read and write; the target position comes from
            // the address pointer set just before.
            int requestValue = 0x02;
            int res = sendRequest(0x21, CDfuUsbConst.USB_DFU_CLASS_REQUEST_DNLOAD,
                    requestValue, 0,  data, length,
                    TIME_OUT_WRITE_MEM_BLOCK);
            if (res != length) {
                logStr(String.format("writeMemBlock sendRequest failed\nadr = 0x%08X, len = %d, res = %d", address, length, res), LOG_LEVEL_GENERAL);
                return false;
            }
            getStatus();

            // A reported poll timeout of 0 becomes 20 ms, so each block gets a pause before the
            // next request. The status is not tested, so success here only means the full length
            // was accepted.
            if (mPollTimeout == 0) {
                mPollTimeout = 20;
            }
            if (mPollTimeout > 0) {
                SystemClock.sleep(mPollTimeout);
            }

            return true;
        }

        protected CResInt readMemDWORD(int nAddress) {
            byte[] data = new byte[4];
            if (!readMemBlock(nAddress, data, 4)) {
                return new CResInt(false, 0);
            }
            return new CResInt(true, CTools.getDWORDFromBytes(data, 0));
        }

        /**
         * On the F0 series an odd start address is split: one aligned 2-byte read covers the odd
         * byte, then the rest is read from the next even address. For address 0x08000003 and
         * length 8, data[0] comes from the second byte at 0x08000002, and 7 bytes from 0x08000004
         * fill data[1..7]. Other series and even addresses read directly.
         */
        protected boolean readMemBlock(int address, byte[] data, int length) {
            if (mCpuDevice.mSeries == CStm32Const.SERIES_F0_GENERAL) {
                // an odd address is read through halfword-aligned reads
                int nOddBytes = address & 0x1;
                if (nOddBytes != 0) {
                    int nAddress = address & 0xfffffffe;
                    byte[] buf = new byte[4];
                    if (!readMemBlockAligned(nAddress, buf, 2)) {
                        return false;
                    }
                    int nDebt = 2 - nOddBytes;
                    System.arraycopy(buf, nOddBytes, data, 0, nDebt);
                    if (length - nDebt > 0) {
                        // The temporary buffer has 4 spare bytes; only length - nDebt bytes are
                        // read and copied.
                        buf = new byte[length - nDebt + 4];
                        if (!readMemBlockAligned(nAddress + 2, buf, length - nDebt)) {
                            return false;
                        }
                        System.arraycopy(buf, 0, data, nDebt, length - nDebt);
                    }
                    return true;
                }
            }
            return readMemBlockAligned(address, data, length);
        }

        /**
         * Sets the pointer, tries to reach idle (that result is ignored), then reads with UPLOAD.
         * A dfuERROR after the read fails the call, and a vendor error status is reported as
         * readout protection, which checkReadProtection depends on.
         */
        protected boolean readMemBlockAligned(int address, byte[] data, int length) {
            logStr(String.format("readMemBlock 0x%08X 0x%04X", address, length), LOG_LEVEL_DATA);

            if (!setAddressPointer(address)) {
                return false;
            }

            checkDfuIdle();

            int requestValue = 0x02;

            int res = sendRequest(0xA1,
                    CDfuUsbConst.USB_DFU_CLASS_REQUEST_UPLOAD, requestValue,
                    0, data, length, TIME_OUT_READ_MEM_BLOCK);

            if (res != length) {
                logStr(String.format("readMemBlock sendRequest failed\nadr = 0x%08X, len = %d, res = %d", address, length, res), LOG_LEVEL_GENERAL);
                return false;
            }
            getStatus();
            if (mState == CDfuUsbConst.STATE_DFU_ERROR) {
                if (mStatus == CDfuUsbConst.STATUS_ERR_VENDOR) {
                    setErrorString(CGeneral.getResString(R.string.str_error_read_protection));
                }
                return false;
            }
            return true;
        }

        /**
         * Sends the 5-byte set-address command and expects dfuDNBUSY; after the poll timeout a
         * second status must not be dfuERROR, and any other first state fails. The cache changes
         * only on success, so a failed address is sent again next time. A short send is only
         * logged; the status reads decide the result.
         */
        protected boolean setAddressPointer(int nAddress) {
            logStr(String.format("setAddressPointer 0x%08X", nAddress), LOG_LEVEL_DATA);

            if (nAddress == mCurrentAddress) {
                return true;
            }

            if (!checkDfuIdle()) {
                return false;
            }

            boolean bRetVal = true;
            mSendBuf[0] = CDfuUsbConst.COMMAND_SET_ADDRESS_POINTER;
            CTools.setDWORDToBytes(mSendBuf, 1, nAddress);

            int nReqType = 0x21;
            int nRequest = CDfuUsbConst.USB_DFU_CLASS_REQUEST_DNLOAD;
            int nVal = 0;
            int nIndex = 0;
            int nLen = 5;
            int res = sendRequest(nReqType, nRequest, nVal, nIndex, mSendBuf, nLen, TIME_OUT_STANDARD);
            if (res != nLen) {
                logStr(String.format("setAddressPointer sendRequest failed\nadr = 0x%08X, len = %d, res = %d", nAddress, nLen, res), LOG_LEVEL_GENERAL);
            }

            getStatus();
            if (mState == CDfuUsbConst.STATE_DFU_DNBUSY) {
                if (mPollTimeout > 0) {
                    SystemClock.sleep(mPollTimeout);
                }
                getStatus();
                if (mState == CDfuUsbConst.STATE_DFU_ERROR) {
                    bRetVal = false;
                }
            } else {
                bRetVal = false;
            }
            if (bRetVal) {
                mCurrentAddress = nAddress;
            }
            return bRetVal;
        }

        /**
         * go and leaveDfu send the same empty DNLOAD followed by GETSTATUS, and go sets the
         * address pointer first. Both ignore the replies and return true.
         */
        public boolean go(int address) {
            logStr(String.format("Go to address: 0x%1$08X ", address), LOG_LEVEL_GENERAL);
            setAddressPointer(address);
            checkDfuIdle();
            sendRequest(0x21, CDfuUsbConst.USB_DFU_CLASS_REQUEST_DNLOAD,
                    0, 0,
                    null, 0, TIME_OUT_STANDARD);
            getStatus();
            return true;
        }

        public boolean leaveDfu() {
            checkDfuIdle();
            sendRequest(0x21, CDfuUsbConst.USB_DFU_CLASS_REQUEST_DNLOAD,
                    0, 0,
                    null, 0, TIME_OUT_STANDARD);
            getStatus();
            return true;
        }

        /**
         * Fallback for eraseMass: erases pages 0 to count - 1 in order with progress per page, and
         * stops at the first page that fails.
         */
        public boolean eraseAllPages() {
            boolean bRetVal = true;
            int nPageCount = CPageInfo.get().getCount();
            updateProgressMax(nPageCount);
            for (int i = 0; i < nPageCount; i++) {
                updateProgress(i);
                if (!eraseFlashPage(i)) {
                    bRetVal = false;
                    break;
                }
            }
            return bRetVal;
        }

        /**
         * Sends the erase command with no address (1 byte) and expects dfuDNBUSY within two quick
         * status reads. Another state logs the reason and switches to page-by-page erase, while a
         * failed status read skips that test. The long wait is three status reads of
         * mFlashEraseWaitSecond each, 20 s by default, with the UI countdown running.
         */
        public boolean eraseMass() {
            checkDfuIdle();
            mSendBuf[0] = CDfuUsbConst.COMMAND_ERASE;
            sendRequest(0x21,
                    CDfuUsbConst.USB_DFU_CLASS_REQUEST_DNLOAD, 0, 0,
                    mSendBuf, 1, TIME_OUT_STANDARD);
            SystemClock.sleep(5);
            if (getStatusRep(2, 500)) {
                if (mState != CDfuUsbConst.STATE_DFU_DNBUSY) {
                    String sErrorMsg;
                    sErrorMsg = "failed, state = " + CDfuUsbConst.getStateStr(mState);
                    sErrorMsg += "\nmaybe mass erasing is not supported";
                    // попробуем стереть постранично
                    logStr(sErrorMsg + "\ntry erase all pages separately", LOG_LEVEL_GENERAL);
                    return eraseAllPages();
                }
            }
            if (mPollTimeout > 0) {
                SystemClock.sleep(mPollTimeout);
                logStr("eraseMass waiting", LOG_LEVEL_DATA);
            }

            startTimeout(mFlashEraseWaitSecond);
            boolean bRetVal = getStatusRep(3, 1000 * mFlashEraseWaitSecond);
            stopTimeout();

            if (!bRetVal) {
                return false;
            }

            if (mState == CDfuUsbConst.STATE_DFU_ERROR) {
                if (mStatus == CDfuUsbConst.STATUS_ERR_VENDOR) {
                    setErrorString(CGeneral.getResString(R.string.str_error_read_protection));
                }
                return false;
            }
            return bRetVal;
        }

        /**
         * Minimum pause after a page erase, by page size: 2000 ms for 128 K, 1200 ms for 64 K, 400
         * ms for 16 K and 20 ms for any other size.
         */
        protected int getErasePageTimeOut(CPageInfo.CPage cPage) {
            int nPageSize = cPage.getSize();
            switch (nPageSize) {
                case CConst.SIZE_128_K: // 128 K
                    return 2000;
                case CConst.SIZE_64_K: // 64 K
                    return 1200;
                case CConst.SIZE_16_K: // 16 K
                    return 400;
            }
            return 20;
        }

        /**
         * Erases one page by its start address and fails at once for an index with no page. The
         * first status read only refreshes mPollTimeout, and its result is replaced by the later
         * read. The pause runs only when the chip reports a poll timeout and takes the larger of
         * the two values: a 16 K page with 100 waits 400 ms, a 2 K page with 25 waits 25 ms.
         */
        protected boolean eraseFlashPage(int nIndex) {
            boolean bRetVal = false;
            CPageInfo.CPage cPage = CPageInfo.get().getPage(nIndex);
            if (cPage == null) {
                return false;
            }
            logStr(String.format("Erase page #%d 0x%08X", nIndex, cPage.getStartAddress()), LOG_LEVEL_GENERAL);
            checkDfuIdle();
            mSendBuf[0] = CDfuUsbConst.COMMAND_ERASE;
            CTools.setDWORDToBytes(mSendBuf, 1, cPage.getStartAddress());
            sendRequest(0x21,
                    CDfuUsbConst.USB_DFU_CLASS_REQUEST_DNLOAD, 0, 0,
                    mSendBuf, 5, TIME_OUT_STANDARD);

            bRetVal = getStatusRep(1, 1000);

            if (mPollTimeout > 0) {
                int nPollTimeOut = getErasePageTimeOut(cPage);
                if (nPollTimeOut < mPollTimeout) {
                    nPollTimeOut = mPollTimeout;
                }
                SystemClock.sleep(nPollTimeOut);
            }

            bRetVal = getStatusRep(3, 2000);
            if (bRetVal) {
                if (mState == CDfuUsbConst.STATE_DFU_ERROR) {
                    if (mStatus == CDfuUsbConst.STATUS_ERR_VENDOR) {
                        setErrorString(CGeneral.getResString(R.string.str_error_read_protection));
                    }
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }

        /**
         * Polls every 10 ms, nSeconds * 100 times, until initDeviceInfo reports the reopened
         * device or a break arrives; 20 seconds gives 2000 polls. Returns mIsReloaded, which stays
         * true until a caller clears it, so a second wait right after a finished one returns after
         * the first poll.
         */
        public boolean waitDeviceReload(int nSeconds) {
            logStr("waitDeviceReload start", LOG_LEVEL_GENERAL);
            startTimeout(nSeconds);
            int nIter = nSeconds * 100;
            while ((nIter--) > 0) {
                SystemClock.sleep(10);
                if (mIsReloaded || mIsBreaked) {
                    break;
                }
            }
            stopTimeout();
            logStr("waitDeviceReload finish", LOG_LEVEL_GENERAL);
            return mIsReloaded;
        }

        /**
         * Sets the reload flags before sending the unprotect command, since the chip may restart
         * and be reopened while this thread still runs. Success here means the second status read
         * failed, taken as the chip having left the bus; if it still answers, the wait flag is
         * cleared and false is returned. The caller then waits with waitDeviceReload.
         */
        public boolean unsetReadoutProtect() {
            boolean bRetVal = false;
            checkDfuIdle();
            mIsWaitReload = true;
            mIsReloaded = false;
            mSendBuf[0] = CDfuUsbConst.COMMAND_READ_UNPROTECT;
            sendRequest(0x21,
                    CDfuUsbConst.USB_DFU_CLASS_REQUEST_DNLOAD, 0, 0,
                    mSendBuf, 1, TIME_OUT_STANDARD);
            getStatus();
            if (mPollTimeout > 0) {
                SystemClock.sleep(mPollTimeout);
                logStr("poll timeout waiting", LOG_LEVEL_DATA);
            }
            bRetVal = getStatus();
            if (bRetVal) {
                mIsWaitReload = false;
                bRetVal = false;
            } else {
                bRetVal = true;
            }
            return bRetVal;
        }

        /**
         * Reads the word at 0x08000000; protection is reported only when that read fails with
         * dfuERROR and the vendor error status, and a failure for any other reason counts as
         * unprotected. The error is cleared afterwards so later requests do not start in dfuERROR.
         */
        protected boolean checkReadProtection() {
            boolean bRetVal = false;
            logStr("check readout protection", LOG_LEVEL_GENERAL);
            if (!readMemBlock(0x08000000, new byte[4], 4)) {
                bRetVal = (mState == CDfuUsbConst.STATE_DFU_ERROR) && (mStatus == CDfuUsbConst.STATUS_ERR_VENDOR);
            }
            mCpuDevice.setReadoutProtectionOn(bRetVal);
            if (bRetVal) {
                clearStatus();
            }
            return bRetVal;
        }

        /**
         * Delegates to CCpuDevice, which holds the option bytes, so callers read the option bytes
         * first; a chip without check support counts as not protected.
         */
        protected boolean checkWriteProtection(boolean allPages, ArrayList<Integer> listPageIndexes) {
            boolean bRetVal = false;
            logStr("check write protection", LOG_LEVEL_GENERAL);
            if (mCpuDevice.isWriteProtectionCheckSupported()) {
                bRetVal = mCpuDevice.isWriteProtectionSet(allPages, listPageIndexes);
                logStr(bRetVal ? "write protection is set" : "no write protection", LOG_LEVEL_GENERAL);
            } else {
                logStr("skip", LOG_LEVEL_GENERAL);
            }
            return bRetVal;
        }

        /**
         * Lets CCpuDevice change its held option-byte data for the given pages, then writes that
         * data back with the usual restart handling.
         */
        protected boolean unsetWriteProtection(boolean allPages, ArrayList<Integer> listPageIndexes) {
            mCpuDevice.removeWriteProtection(allPages, listPageIndexes);
            return writeOptionBytes(false);
        }

        /**
         * CCpuDevice prepares the option-byte data; if it refuses, its error text becomes the task
         * error and nothing is written.
         */
        protected boolean setReadoutProtection() {
            if (!mCpuDevice.setReadoutProtection()) {
                setErrorString(mCpuDevice.getLastErrorString());
                return false;
            }
            return writeOptionBytes(true);
        }

        /**
         * Writes each option-byte bank and waits for the chip to restart after each one. Two banks
         * are written only when isUnprotectionMode is false and the chip has dual-bank option
         * bytes; setReadoutProtection passes true, so it writes one bank. The reload flags are set
         * before each write so the restart is caught. If the chip does not restart by itself,
         * leaveDfu follows after 50 ms. A null bank is skipped without waiting.
         */
        protected boolean writeOptionBytes(boolean isUnprotectionMode) {
            logStr("write option bytes", LOG_LEVEL_GENERAL);
            printOptionBytes();
            int nBanksCount = !isUnprotectionMode && mCpuDevice.isOptionBytesDualBank() ? 2 : 1;
            for (int bankIdx = 0; bankIdx < nBanksCount; bankIdx++) {
                mIsWaitReload = true;
                mIsReloaded = false;
                if (nBanksCount > 1) {
                    logStr("Bank #" + Integer.toString(bankIdx + 1), LOG_LEVEL_GENERAL);
                }
                CCpuDevice.COptionBytesData data = mCpuDevice.getOptionBytesData(bankIdx > 0);
                if (data != null) {
                    int nSize = data.getSize();
                    byte[] buf = data.getData();
                    if (!writeMemBlock(data.getAddress(), buf, nSize)) {
                        logStr("Write option bytes failed", LOG_LEVEL_GENERAL);
                        return false;
                    }
                    SystemClock.sleep(1);
                    if (!mCpuDevice.isRebootStartWhenOptionBytesWriting()) {
                        SystemClock.sleep(50);
                        leaveDfu();
                    }
                    if (!waitDeviceReload(mFlashEraseWaitSecond)) {
                        return false;
                    }
                }
            }

            mCpuDevice.updateOptionBytes();
            return true;
        }

        /**
         * Fills the held option-byte data bank by bank; a failed read is logged and ends the loop,
         * yet the method returns true in every case.
         */
        protected boolean readOptionBytes() {
            int nBanksCount = mCpuDevice.isOptionBytesDualBank() ? 2 : 1;
            for (int bankIdx = 0; bankIdx < nBanksCount; bankIdx++) {
                CCpuDevice.COptionBytesData data = mCpuDevice.getOptionBytesData(bankIdx > 0);
                if (data != null) {
                    int nSize = data.getSize();
                    byte[] buf = new byte[nSize];
                    if (!readMemBlock(data.getAddress(), buf, nSize)) {
                        logStr("Read option bytes failed. bank #" + Integer.toString(bankIdx + 1), LOG_LEVEL_GENERAL);
                        break;
                    }
                    data.fillData(buf);
                }
            }

            mCpuDevice.updateOptionBytes();
            return true;
        }

        /**
         * DETACH with wValue 5, the detach timeout in milliseconds; the reply is not checked.
         */
        public boolean detach() {
            logStr("detach", LOG_LEVEL_DATA);
            int requestValue = 0x05;
            sendRequest(0x21, CDfuUsbConst.USB_DFU_CLASS_REQUEST_DETACH,
                    requestValue, 0, null, 0, TIME_OUT_STANDARD);
            return true;
        }

        public void dfuAbort() {
            logStr("dfuAbort", LOG_LEVEL_DATA);
            sendRequest(0x21, CDfuUsbConst.USB_DFU_CLASS_REQUEST_ABORT,
                    0, 0, null, 0, TIME_OUT_STANDARD);
        }

        /**
         * Standard status read: up to three tries with a 200 ms request timeout each.
         */
        protected boolean getStatus() {
            return getStatusRep(3, 200);
        }

        /**
         * Sends GETSTATUS up to nIter times until a full 6-byte reply arrives, pausing 1 ms after
         * a -1 result. On success it updates mStatus, mState and mPollTimeout, which callers read
         * afterwards; on failure they keep their old values.
         */
        protected boolean getStatusRep(int nIter, int nRequestTimeout) {
            //  nIter - количество повторений при ошибке
            //  nRequestTimeout в миллисекундах
            int res;
            boolean bRetVal = false;
            int nReqType = 0xA1;
            int nRequest = CDfuUsbConst.USB_DFU_CLASS_REQUEST_GETSTATUS;
            long tick1, tick2;
            while ((nIter--) > 0) {
                tick1 = SystemClock.elapsedRealtime();
                res = sendRequest(nReqType, nRequest, 0, 0, mStatusBuf, 6, nRequestTimeout);
                tick2 = SystemClock.elapsedRealtime();
                if (res == 6) {
                    bRetVal = true;
                    break;
                }
                logStr("elapsed time: " + Integer.toString((int) (tick2 - tick1)), LOG_LEVEL_DATA);
                if (res == -1) {
                    SystemClock.sleep(1);
                } else {
                    logStr("sendRequest res = " + Integer.toString(res) + ", waited 6", LOG_LEVEL_DATA);
                }
            }
            if (bRetVal) {
                mStatus = mStatusBuf[0];
                mState = mStatusBuf[4];
                // The DFU status reply holds bStatus at byte 0, a 3-byte poll timeout at bytes 1
                // to 3 and bState at byte 4; the mask keeps the low 24 bits of the word read from
                // byte 1.
                mPollTimeout = CTools.getDWORDFromBytes(mStatusBuf, 1) & 0x00ffffff;
                logStr("getStatus: " + CDfuUsbConst.getStatusStr(mStatus) + ",  state " + CDfuUsbConst.getStateStr(mState), LOG_LEVEL_DATA);
                if (mPollTimeout > 0) {
                    logStr("pollTimeout " + Integer.toString(mPollTimeout), LOG_LEVEL_DATA);
                }
            } else {
                logStr("getStatus failed", LOG_LEVEL_DATA);
            }
            return bRetVal;
        }

        /**
         * CLRSTATUS takes the chip out of dfuERROR; callers read the status again to see the new
         * state.
         */
        protected void clearStatus() {
            logStr("clearStatus", LOG_LEVEL_DATA);
            sendRequest(0x21, CDfuUsbConst.USB_DFU_CLASS_REQUEST_CLRSTATUS,
                    0, 0, null, 0, TIME_OUT_STANDARD);
        }

        /**
         * Reads the word at 0xFFFF0000 (-65536) and logs it; a failed read logs 0.
         */
        protected void printDeviceFeature() {
            CResInt cri = readMemDWORD(-65536);
            logStr(String.format("DeviceFeature value 0x%08X", cri.getValue()), LOG_LEVEL_GENERAL);
        }

        protected void printOptionBytes() {
            int nBanksCount = mCpuDevice.isOptionBytesDualBank() ? 2 : 1;
            String sInfo = "OptionBytes:\n";
            for (int bankIdx = 0; bankIdx < nBanksCount; bankIdx++) {
                CCpuDevice.COptionBytesData data = mCpuDevice.getOptionBytesData(bankIdx > 0);
                if (mCpuDevice.isOptionBytesDualBank()) {
                    sInfo += String.format("\nBank #%d\n", bankIdx + 1);
                }
                if (data != null) {
                    sInfo += data.toString();
                } else {
                    sInfo += "Warning! OptionBytes data is null";
                }
            }
            if (mCpuDevice.isOptionBytesDualBank()) {
                sInfo += "\nDual bank mode is " + (mCpuDevice.isDualBankActive() ? "active" : "not active");
            }
            logStr(sInfo, LOG_LEVEL_GENERAL);
        }

        protected void printDeviceInfo() {
            logStr("DeviceInfo:"
                    + "\nSeries " + mCpuDevice.getSeriesString()
                    + "\nFlash size " + mCpuDevice.getFlashSizeString()
                    + "\nReadout protection " + mCpuDevice.getReadoutProtectionString(),
                    LOG_LEVEL_GENERAL);
        }

        /**
         * Tries three addresses in order and keeps the first word whose bits 8 to 11 equal 4,
         * storing its low 12 bits: 0x12345467 passes and gives 0x467. If none passes, the chip id
         * is left as it was.
         */
        protected void getChipId() {
            logStr("getChipId", LOG_LEVEL_DATA);

            int nAddr[] = {0xe0042000, 0x40015800, 0x5c001000};
            CResInt cri;
            int nValue;
            for (int i = 0; i < nAddr.length; i++) {
                cri = readMemDWORD(nAddr[i]);
                nValue = cri.getValue();
                logStr(String.format("address 0x%08X, value 0x%08X", nAddr[i], nValue), LOG_LEVEL_DATA);
                if ((nValue & 0xf00) == 0x400) {
                    mCpuDevice.setChipId(nValue & 0xfff);
                    break;
                }
            }
        }

        protected void printChipId() {
            if (mCpuDevice.getChipId() != 0) {
                logStr(String.format("chip id: 0x%03X", mCpuDevice.getChipId()), LOG_LEVEL_GENERAL);
            }
        }

        /**
         * Shifts bytes down to KB, so 131072 bytes prints 128.
         */
        protected void printFlashSize() {
            logStr(String.format("flash size: %d KBytes", mCpuDevice.getFlashSize() >> 10), LOG_LEVEL_GENERAL);
        }

        protected void printTimeStamp() {
            logStr(String.format("timestamp: %d", SystemClock.elapsedRealtime()), LOG_LEVEL_GENERAL);
        }
    }

    /**
     * Adds file loading for tasks that work with a firmware pack; mFwData stays null until
     * loadDataFromFile succeeds.
     */
    private class CFirmwareThread extends CTaskThread {
        protected CFirmwarePack mFile;
        protected CFirmwareData mFwData;
        protected int mMemPageSize; // attention! see mFile.setMemPageSize(mMemPageSize);

        /**
         * Pages default to 2048 bytes; the write and compare tasks set their own size before
         * loading.
         */
        private CFirmwareThread() {
            super();
            mMemPageSize = 2048;
        }

        /**
         * The page size must reach the pack before loadData. Error codes 1, 2 and 3 add a reason
         * to the message; any other code leaves only the header and the file name.
         */
        protected boolean loadDataFromFile() {
            mFile.setMemPageSize(mMemPageSize);
            mFwData = mFile.loadData();
            if (mFwData == null) {
                String sErrorMsg = CGeneral.getResString(R.string.str_error_opening_file_failed) + "\n" + mFile.mFileName + "\n";
                int errCode = mFile.getLastErrorCode();
                switch (errCode) {
                    case 1:
                        sErrorMsg += CGeneral.getResString(R.string.str_error_no_file);
                        break;
                    case 2:
                        sErrorMsg += CGeneral.getResString(R.string.str_error_file_corrupted);
                        break;
                    case 3:
                        sErrorMsg += CGeneral.getResString(R.string.str_error_file_empty);
                        break;
                }
                setErrorString(sErrorMsg);
                return false;
            }
            return true;
        }
    }

    /**
     * Stage counter for the UI: each NextStage increments No and sets the name and progress
     * maximum, while the task sets Max, the total, before the first stage.
     */
    class CTaskStage {
        public int No;
        public String StageName;
        public int Max;
        public int ScrollMax;

        public CTaskStage() {
            No = 0;
        }

        public void NextStage(String stageName, int scrollMax) {
            No++;
            StageName = stageName;
            ScrollMax = scrollMax;
        }

        public void setScrollMax(int nVal) {
            ScrollMax = nVal;
        }
    }

    // Check for blank
    private class CCheckBlankThread extends CTaskThread {

        private CCheckBlankThread() {
            super();
        }

        /**
         * Reads the whole flash in 512-byte blocks from 0x08000000 and stops at the first byte
         * that differs from the blank value. The blank value comes from the very first byte: 0xFF
         * if that byte is 0xFF, else 0, so a flash starting with any other byte fails at once.
         * Readout protection fails the task before any read.
         */
        @Override
        public int makeTask() {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_check_blank);
            logStr("Start check for blank", LOG_LEVEL_GENERAL);
            printDeviceInfo();

            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            if (checkReadProtection()) {
                setErrorString("Read out protection is set");
                return 1;
            }

            boolean bNeedBreak = false;
            // One block per 512 bytes, so a 64 KB flash gives 128 blocks.
            int nCompareIteration = mCpuDevice.getFlashSize() / 512;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), nCompareIteration);
            updateStage(mStage);

            boolean bInit = false;
            int nPortion = 512;
            int nAddress = 0x08000000;
            byte readBuf[] = new byte[nPortion];
            byte blankByte = 0; // blank value, taken from the first byte read: 0 or 0xFF
            int ui = 0;
            int updateProgressMask = getUpdateProgressMask(nCompareIteration);
            while (ui < nCompareIteration) {
                bNeedBreak = checkForBreaking();
                if (bNeedBreak) {
                    break;
                }

                if (!readMemBlock(nAddress, readBuf, nPortion)) {
                    bNeedBreak = true;
                    break;
                }
                if (!bInit) {
                    if (readBuf[0] == -1) {
                        blankByte = -1;
                    }
                    bInit = true;
                }

                int uj = 0;
                while (uj < nPortion) {
                    if (readBuf[uj] != blankByte) {
                        bNeedBreak = true;
                        // Rounds the mismatch down to its word so the message shows four whole
                        // bytes: a mismatch at index 6 reports bytes 4 to 7 at the block address
                        // plus 4.
                        int nStartInd = uj - (uj % 4);
                        mFinishMessage = CGeneral.getResString(R.string.str_result_check_blank_failed) + String.format(" 0x%1$08X\n", nAddress + nStartInd);
                        String sFlashData = "";
                        for (int k = nStartInd; k < nStartInd + 4; k++) {
                            sFlashData += String.format(" 0x%1$02X", readBuf[k]);
                        }
                        mFinishMessage += "in flash: " + sFlashData + "\n";
                        logStr(mFinishMessage, LOG_LEVEL_GENERAL);
                        break;
                    }
                    uj++;
                }
                if (bNeedBreak) {
                    break;
                }

                nAddress += nPortion;
                if ((ui & updateProgressMask) == 0) {
                    updateProgress(ui);
                }
                ui++;
            }

            // The finish message is shown on success, break, mismatch and read failure; after a
            // break it holds the text set by checkForBreaking, and after a read failure it stays
            // empty.
            mShowFinishMessage = true;
            if (bNeedBreak) {
                return 1;
            }
            mFinishMessage = CGeneral.getResString(R.string.str_result_check_blank_good);
            return 0;
        }
    }

    // Download
    private class CDownloadThread extends CFirmwareThread {

        public CDownloadThread(CFirmwarePack file) {
            super();
            mFile = file;
            mIsBreakSupported = true;
        }

        /**
         * Reads the chosen range in 256-byte chunks into a new CFirmwareData and writes the file
         * only if every chunk was read. The range is either the whole flash from 0x08000000, or
         * the settings' start address up to, but not including, the end address.
         */
        @Override
        public int makeTask() {
            super.makeTask();

            CDownloadSettings downloadSettings = CDownloadSettings.getInstance();

            downloadSettings.getFilePath();

            boolean bFileWritten = false;
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_download_flash_to_file);
            logStr("Downloading flash memory to file  \n" + mFile.getFileName(), LOG_LEVEL_GENERAL);

            CFirmwareData fwData = new CFirmwareData();
            printDeviceInfo();

            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            if (checkReadProtection()) {
                setErrorString("Read out protection is set");
                return 1;
            }

            int nPortion = 256;
            long nAddressFrom = 0x08000000L;
            long nSize = mCpuDevice.getFlashSize();

            if (!downloadSettings.isFullMemory()) {
                nAddressFrom = downloadSettings.getAddressFrom();
                nSize = downloadSettings.getAddressTo() - downloadSettings.getAddressFrom();
            }

            int nLen = nPortion;
            // A 1000-byte range gives 3 full chunks plus one of 1000 % 256 = 232 bytes, 4 in all,
            // while a multiple of 256 keeps the last chunk at 256. A size of 0 reads nothing and
            // writes an empty data set.
            int nChunkNumber = (int) (nSize / nPortion);
            if (nSize % nPortion != 0) {
                nChunkNumber++;
                nLen = (int) (nSize % nPortion);
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_downloading), nChunkNumber);
            updateStage(mStage);

            logStr("chunkNumber = " + Integer.toString(nChunkNumber), LOG_LEVEL_GENERAL);

            int nAddress = (int) nAddressFrom;
            CMemPage mem;
            int updateProgressMask = getUpdateProgressMask(nChunkNumber);
            int ui = 0;
            while (ui < nChunkNumber) {
                if (checkForBreaking()) {
                    break;
                }

                int nCurLen;
                if (ui == (nChunkNumber - 1)) {
                    nCurLen = nLen;
                } else {
                    nCurLen = nPortion;
                }
                mem = new CMemPage(nCurLen);
                if (!readMemBlock(nAddress, mem.Data, nCurLen)) {
                    setErrorString(CGeneral.getResString(R.string.str_error_read_mem_block));
                    break;
                }
                mem.Address = nAddress;
                mem.Length = nCurLen;
                fwData.addPage(mem);
                nAddress += nCurLen;
                if ((ui & updateProgressMask) == 0) {
                    updateProgress(ui);
                }
                ui++;
            }

            // the file is written only when all chunks were read
            if (ui >= nChunkNumber) {
                bFileWritten = mFile.writeDataToFile(fwData);
            }
            // A break or read error returns 1 with the finish flag set but no success text.
            mShowFinishMessage = true;
            if (bFileWritten) {
                mFinishMessage = CGeneral.getResString(R.string.str_result_download_good) + "\n" + mFile.getFileName();
            } else {
                return 1;
            }

            return 0;
        }
    }

    // Write
    private class CWriteFlashThread extends CFirmwareThread {

        private CWriteFlashSettings mWriteFlashSettings;
        private final static int DEF_MEM_PAGE_SIZE = 0x0800;


        public CWriteFlashThread(CFirmwarePack file) {
            super();
            mWriteFlashSettings = CWriteFlashSettings.getInstance();
            mId = TASK_ID_WRITE;
            mFile = file;
        }

        /**
         * Aligns the loaded pages for the series with 0xFF as the fill byte: 2 for F0, 8 for G0
         * and L4P (start and size), 32 for H7; other series keep the pages as loaded.
         */
        private void makeAlignmentOfPagesInFile() {
            if (mCpuDevice.mSeries == CStm32Const.SERIES_F0_GENERAL) {
                mFwData.alignPages(CFirmwareData.Alignment.ALIGN_2, (byte) 0xff);
            } else if ((mCpuDevice.mSeries == CStm32Const.SERIES_G0_GENERAL) || (mCpuDevice.mSeries == CStm32Const.SERIES_L4P)) {
                mFwData.alignPages(CFirmwareData.Alignment.ALIGN_8, (byte) 0xff);
                mFwData.alignPagesSize(CFirmwareData.Alignment.ALIGN_8, (byte) 0xff);
            } else if (mCpuDevice.mSeries == CStm32Const.SERIES_H7) {
                mFwData.alignPages(CFirmwareData.Alignment.ALIGN_32, (byte) 0xff);
            }
        }

        /**
         * Full programming run: load the file, handle readout protection, read option bytes, align
         * pages, find the flash pages the file touches, handle write protection, erase (mass or
         * only those pages), write each page, then optionally set readout protection and jump to
         * the program. Any hard failure returns 1; protection problems after writing only add
         * warnings.
         */
        @Override
        public int makeTask() {
            CResInt ci;
            mTaskCaption = CGeneral.getResString(R.string.cap_bt_write_to_flash);

            logStr("Start write program", LOG_LEVEL_GENERAL);
            logStr(mFile.getInfo(), LOG_LEVEL_GENERAL);
            logStr("settings: " + mWriteFlashSettings.getString(), LOG_LEVEL_GENERAL);

            printDeviceInfo();

            mShowFinishMessage = true;
            mMemPageSize = DEF_MEM_PAGE_SIZE;
            // A known transfer size below 2048 becomes the page size, so 1024 gives 1024-byte
            // pages; 0 or anything of 2048 or more keeps 2048.
            if (mTransferSize > 0) {
                if (mTransferSize < mMemPageSize) {
                    mMemPageSize = mTransferSize;
                }
            }

            if (!loadDataFromFile()) {
                return 1;
            }

            // Three stages always run, checking, erasing and writing, plus one per enabled
            // protection setting, matching the NextStage calls below.
            int nStageMax = 3;
            if (mWriteFlashSettings.getUnsetReadoutProtection()) {
                nStageMax++;
            }
            if (mWriteFlashSettings.getSetReadoutProtection()) {
                nStageMax++;
            }
            if (mWriteFlashSettings.getUnsetWriteProtection()) {
                nStageMax++;
            }

            mStage.Max = nStageMax;
            mStage.NextStage("Check readout protection", 2);
            updateStage(mStage);

            if (checkReadProtection()) {
                if (mWriteFlashSettings.getUnsetReadoutProtection()) {
                    mStage.NextStage("Remove readout protection", 1);
                    updateStage(mStage);

                    logStr("try to unset readout protection", LOG_LEVEL_GENERAL);
                    // After the restart a fresh readout check must pass before the write goes on.
                    if (unsetReadoutProtect()) {
                        logStr("success", LOG_LEVEL_GENERAL);
                        SystemClock.sleep(1);
                        if (!waitDeviceReload(mFlashEraseWaitSecond)) {
                            return 1;
                        }
                        if (checkReadProtection()) {
                            logError("Readout protection is not removed");
                            return 1;
                        }
                    } else {
                        setErrorString("Readout protection unsetting is failed");
                        return 1;
                    }
                } else {
                    setErrorString("Read out protection is set");
                    return 1;
                }
            } else {
                if (mWriteFlashSettings.getUnsetReadoutProtection()) {
                    mStage.NextStage("Skip remove readout protection", 1);
                    updateStage(mStage);
                }
            }

            // Option bytes are read before the write-protection check, which works from the data
            // held in CCpuDevice.
            readOptionBytes();
            makeAlignmentOfPagesInFile();

            CPageInfo pageInfo = CPageInfo.get();
            int nCpuFlashPageCount = pageInfo.getCount();
            ArrayList<Integer> listPagesUsing = new ArrayList<>();
            boolean[] pagesUsed = new boolean[nCpuFlashPageCount];
            for (int i = 0; i < nCpuFlashPageCount; i++) {
                pagesUsed[i] = false;
            }

            // Marks every CPU page that any file page overlaps and skips a range index of -1; the
            // boolean array removes duplicates, so listPagesUsing holds each index once, in
            // ascending order.
            for (int i = 0; i < mFwData.getPageCount(); i++) {
                CMemPage memPage = mFwData.getPage(i);
                CPageInfo.CPageRange range = pageInfo.getRange(memPage.Address, memPage.Length);
                for (int pageInd = range.startPageIndex; pageInd <= range.endPageIndex; pageInd++) {
                    if (pageInd != -1) {
                        pagesUsed[pageInd] = true;
                    }
                }
            }
            for (int i = 0; i < nCpuFlashPageCount; i++) {
                if (pagesUsed[i]) {
                    listPagesUsing.add(i);
                }
            }
            boolean bWriteProtected;
            // All pages are checked when mass erase is used, otherwise only the pages the file
            // touches.
            bWriteProtected = checkWriteProtection(!mWriteFlashSettings.getEraseOnlyNeededPages(), listPagesUsing);
            if (bWriteProtected) {
                logStr("Warning! Write protection is set", LOG_LEVEL_GENERAL);
            }

            if (mWriteFlashSettings.getUnsetWriteProtection()) {
                if (bWriteProtected) {
                    mStage.NextStage("Remove write protection", 1);
                    updateStage(mStage);
                    logStr("try to unset write protection", LOG_LEVEL_GENERAL);
                    if (unsetWriteProtection(!mWriteFlashSettings.getEraseOnlyNeededPages(), listPagesUsing)) {
                        logStr("success", LOG_LEVEL_GENERAL);
                        bWriteProtected = false;
                    } else {
                        setErrorString("Write protection removing is failed");
                        return 1;
                    }
                } else {
                    mStage.NextStage("Skip remove write protection", 1);
                    updateStage(mStage);
                }
            }

            if (!mWriteFlashSettings.getEraseOnlyNeededPages()) {
                mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), mFlashEraseWaitSecond);
                updateStage(mStage);
                logStr("\nMass erase", LOG_LEVEL_GENERAL);
                if (!eraseMass()) {
                    logError("Erase failed");
                    return 1;
                }
            } else {
                logStr("CPU flash page count is " + Integer.toString(nCpuFlashPageCount), LOG_LEVEL_GENERAL);
                mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), listPagesUsing.size());
                updateStage(mStage);
                for (int i = 0; i < listPagesUsing.size(); i++) {
                    updateProgress(i);
                    if (!eraseFlashPage(listPagesUsing.get(i))) {
                        logStr("Page erasing failed", LOG_LEVEL_GENERAL);
                        return 1;
                    }
                }
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_writing), mFwData.getPageCount());
            updateStage(mStage);
            // Resets the cached address so setAddressPointer sends the first page's address
            // instead of relying on a value cached before the erase.
            mCurrentAddress = 0;
            CMemPage memPage;
            int nFileMemPageCount = mFwData.getPageCount();
            for (int i = 0; i < nFileMemPageCount; i++) {
                updateProgress(i);
                if (checkForBreaking()) {
                    return 1;
                }
                memPage = mFwData.getPage(i);
                logStr(String.format("write memPage 0x%1$08X, len %2$d", memPage.Address, memPage.Length), LOG_LEVEL_GENERAL);
                if (!loadMemPage(memPage)) {
                    return 1;
                }
                // While write protection is still on, only the first word of each page is read
                // back and compared; a failed read-back is not counted as a mismatch.
                if (bWriteProtected && memPage.Length >= 4) { // 4 bytes check only
                    ci = readMemDWORD(memPage.Address);
                    if (ci.getResult()) {
                        if (CTools.getDWORDFromBytes(memPage.Data, 0) != ci.getValue()) {
                            setErrorString(String.format(
                                    "writing flash memory by address %08X is failed\nperhaps the page is write protected",
                                    memPage.Address));
                            return 1;
                        }
                    }
                }
            }

            // Failures here only add warnings, and the task still returns 0.
            if (mWriteFlashSettings.getSetReadoutProtection()) {
                mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection), 1);
                updateStage(mStage);
                logStr("set readout protection", LOG_LEVEL_GENERAL);

                if (setReadoutProtection()) {
                    if (!checkReadProtection()) {
                        setWarningString("Readout protection is not set");
                    }
                } else {
                    setWarningString("Set readout protection failed");
                }
            }

            if (mWriteFlashSettings.getGoAfterProgramming()) {
                if (mWriteFlashSettings.getSetReadoutProtection()) {
                    logStr("warning: it's impossible to perform GO command when readout protection is set", LOG_LEVEL_GENERAL);
                } else {
                    go(0x08000000);
                }
            }

            return 0;
        }
    }


    private class CEraseThread extends CTaskThread {

        public CEraseThread() {
            super();
            mId = TASK_ID_ERASE;
        }

        /**
         * Erases the whole flash. On a protected chip it removes readout protection and checks
         * that it is gone after the restart, with no mass erase in that branch. Otherwise it reads
         * the option bytes, removes write protection on all pages if set, and mass erases.
         */
        @Override
        public int makeTask() {
            super.makeTask();

            mTaskCaption = CGeneral.getResString(R.string.menu_cap_erase);
            logStr("Start erase", LOG_LEVEL_GENERAL);
            printDeviceInfo();
            mShowFinishMessage = true;
            // Plans the stage count from the protection flag stored by the last check, before the
            // fresh check below.
            mStage.Max = mCpuDevice.isReadoutProtectionOn() ? 2 : 3;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_protection_checking), 1);
            updateStage(mStage);

            if (checkReadProtection()) {
                mStage.NextStage(CGeneral.getResString(R.string.str_stage_remove_protection_and_erasing), mFlashEraseWaitSecond);
                updateStage(mStage);

                if (unsetReadoutProtect()) {
                    SystemClock.sleep(1);
                    if (waitDeviceReload(mFlashEraseWaitSecond)) {
                        if (checkReadProtection()) {
                            logError("Readout protection is not removed");
                            return 1;
                        }
                    } else {
                        return 1;
                    }

                } else {
                    return 1;
                }
            } else {
                readOptionBytes();

                // allPages true with a null list checks every page.
                boolean bWriteProtected = checkWriteProtection(true, null);

                mStage.NextStage(CGeneral.getResString(R.string.str_stage_remove_write_protection), 1);
                updateStage(mStage);
                if (bWriteProtected) {
                    logStr("try to unset write protection", LOG_LEVEL_GENERAL);
                    if (!unsetWriteProtection(true, null)) {
                        setErrorString("Write protection removing is failed");
                        return 1;
                    }
                    logStr("success", LOG_LEVEL_GENERAL);
                }

                mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), mFlashEraseWaitSecond);
                updateStage(mStage);

                logStr("\nMass erase", LOG_LEVEL_GENERAL);
                if (!eraseMass()) {
                    logError("Erase failed");
                    return 1;
                }
            }
            return 0;
        }
    }

    private class CRemoveReadoutProtectionThread extends CTaskThread {
        public CRemoveReadoutProtectionThread() {
            super();
            mId = TASK_ID_REMOVE_READOUT_PROTECTION;
        }

        /**
         * Sends the unprotect command even when no protection is found, with only a warning, then
         * waits for the restart and checks that protection is gone.
         */
        @Override
        public int makeTask() {
            super.makeTask();

            mTaskCaption = CGeneral.getResString(R.string.task_cap_remove_readout_protect);
            logStr("Start removing readout protection", LOG_LEVEL_GENERAL);
            mShowFinishMessage = true;

            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_remove_readout_protection), 1);
            updateStage(mStage);

            if (!checkReadProtection()) {
                logStr("WARNING! Readout protection is not set", LOG_LEVEL_GENERAL);
            }

            logStr("remove readout protection", LOG_LEVEL_GENERAL);
            if (unsetReadoutProtect()) {
                logStr("success", LOG_LEVEL_GENERAL);
                SystemClock.sleep(1);
                if (!waitDeviceReload(mFlashEraseWaitSecond)) {
                    return 1;
                }
                mStage.NextStage(CGeneral.getResString(R.string.str_stage_remove_readout_protection_check), 1);
                updateStage(mStage);

                if (checkReadProtection()) {
                    logError("Readout protection is not removed");
                    return 1;
                }
                logStr("success", LOG_LEVEL_GENERAL);
            } else {
                return 1;
            }

            return 0;
        }
    }

    private class CSetReadoutProtectionThread extends CTaskThread {
        public CSetReadoutProtectionThread() {
            super();
            mId = TASK_ID_SET_READOUT_PROTECTION;
        }

        /**
         * Refuses when protection is already on. setReadoutProtection already waits for the
         * restart inside writeOptionBytes, so the wait that follows usually returns after one poll
         * because mIsReloaded is still true.
         */
        @Override
        public int makeTask() {
            super.makeTask();

            mTaskCaption = CGeneral.getResString(R.string.task_cap_set_readout_protect);
            logStr("Start setting readout protection", LOG_LEVEL_GENERAL);
            mShowFinishMessage = true;

            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection), 1);
            updateStage(mStage);

            if (checkReadProtection()) {
                setErrorString("Readout protection is set already");
                return 1;
            }

            readOptionBytes();

            logStr("set readout protection", LOG_LEVEL_GENERAL);
            if (setReadoutProtection()) {
                logStr("success", LOG_LEVEL_GENERAL);
                SystemClock.sleep(1);
                if (!waitDeviceReload(mFlashEraseWaitSecond)) {
                    return 1;
                }
                mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection_check), 1);
                updateStage(mStage);

                if (!checkReadProtection()) {
                    logError("Readout protection is not set");
                    return 1;
                }
                logStr("success", LOG_LEVEL_GENERAL);
            } else {
                logStr("failed", LOG_LEVEL_GENERAL);
                return 1;
            }

            return 0;
        }
    }

    private class CLeaveDfuThread extends CTaskThread {
        public CLeaveDfuThread() {
            super();
            mId = TASK_ID_LEAVE_DFU;
        }

        /**
         * leaveDfu's replies are ignored, so this task always reports 0.
         */
        @Override
        public int makeTask() {
            super.makeTask();

            logStr("Leave dfu mode", LOG_LEVEL_GENERAL);
            leaveDfu();

            return 0;
        }
    }

    // Compare
    private class CCompareThread extends CFirmwareThread {

        public CCompareThread(CFirmwarePack file) {
            super();
            mFile = file;
        }

        /**
         * Compares each file page with flash at the same address and stops at the first differing
         * byte, reporting the word around it with both the file and flash bytes.
         */
        @Override
        public int makeTask() {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_compare);
            logStr("Start compare", LOG_LEVEL_GENERAL);
            logStr(mFile.getInfo(), LOG_LEVEL_GENERAL);
            printDeviceInfo();

            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_protection_checking), 1);
            updateStage(mStage);

            if (checkReadProtection()) {
                setErrorString("Read out protection is set");
                return 1;
            }

            // The same size bounds readBuf below, so each file page must be no longer than this
            // for the read into it to fit.
            mMemPageSize = 512;
            if (!loadDataFromFile()) {
                return 1;
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), mFwData.getPageCount());
            updateStage(mStage);

            int nPortion = mMemPageSize;
            byte readBuf[] = new byte[nPortion];
            boolean bNeedBreak = false;

            int nCompareIteration = mFwData.getPageCount();

            CMemPage memPage;
            int nAddress;
            int updateProgressMask = getUpdateProgressMask(nCompareIteration);
            int ui = 0;
            while (ui < nCompareIteration) {
                bNeedBreak = checkForBreaking();
                if (bNeedBreak) {
                    break;
                }
                if ((ui & updateProgressMask) == 0) {
                    updateProgress(ui);
                }

                memPage = mFwData.getPage(ui);
                nAddress = memPage.Address;
                if (!readMemBlock(nAddress, readBuf, memPage.Length))  {
                    bNeedBreak = true;
                    setErrorString(CGeneral.getResString(R.string.str_error_read_mem_block));
                    break;
                }

                int uj = 0;
                while (uj < memPage.Length) {
                    if (readBuf[uj] != memPage.Data[uj]) {
                        bNeedBreak = true;
                        int nStartInd = uj - (uj % 4);
                        mFinishMessage = CGeneral.getResString(R.string.str_result_compare_failed) + String.format(" 0x%1$08X\n", nAddress + nStartInd);

                        String sFileData = "";
                        String sFlashData = "";
                        for (int k = nStartInd; k < nStartInd + 4; k++) {
                            sFileData += String.format(" 0x%1$02X", memPage.Data[k]);
                            sFlashData += String.format(" 0x%1$02X", readBuf[k]);
                        }
                        mFinishMessage += "in file:  " + sFileData + "\n";
                        mFinishMessage += "in flash: " + sFlashData + "\n";
                        logStr(mFinishMessage, LOG_LEVEL_GENERAL);
                        break;
                    }
                    uj++;
                }
                if (bNeedBreak) {
                    break;
                }
                ui++;
            }

            mShowFinishMessage = true;
            if (bNeedBreak) {
                return 1;
            }
            mFinishMessage = CGeneral.getResString(R.string.str_result_compare_good);
            return 0;
        }
    }

    /**
     * Pair of a success flag and a read value; where the code here builds a failed result, the
     * value is 0.
     */
    protected class CResInt {
        private boolean mResult;
        private int mValue;

        public CResInt(boolean result, int value) {
            mResult = result;
            mValue = value;
        }

        public boolean getResult() {
            return mResult;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Pair of a success flag and a boolean answer, as returned by checkIsErased.
     */
    protected class CResBoolean {
        private boolean mResult;
        private boolean mValue;

        public CResBoolean(boolean result, boolean value) {
            mResult = result;
            mValue = value;
        }

        public boolean getResult() {
            return mResult;
        }

        public boolean getValue() {
            return mValue;
        }
    }

}
