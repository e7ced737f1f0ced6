/*
 * Wraps one firmware file, named by a filesystem path or by a Uri plus a resolver from the caller,
 * and passes its streams to CFirmwareManager to parse, check or save it. setFileType should be
 * called before loadData, quickCheck or writeDataToFile, because the type chooses the format and
 * its display name. For raw binary files, setStartAddress gives the load address. Only loadData
 * copies the loader's error code into this object, where isLastErrorSet and getLastErrorCode read
 * it.
 */
package com.landeza.stmdfuusb;

import android.net.Uri;
import android.util.Log;

import com.landeza.firmwarelib.CFirmwareData;
import com.landeza.firmwarelib.CFirmwareManager;
import com.landeza.firmwarelib.CLoadParams;
import com.landeza.firmwarelib.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CFirmwarePack {
    public static final int ERROR_CODE_NONE = 0;
    public static final int ERROR_CODE_NO_FILE = 1;
    public static final int ERROR_CODE_FILE_CORRUPTED = 2;
    public static final int ERROR_CODE_FILE_EMPTY = 3;

    public enum Alignment {ALIGN_2, ALIGN_4, ALIGN_8, ALIGN_32};

    private CFirmwareManager mLoader;

    /**
     * This page size, 1024 bytes by default, is passed to the loader as CLoadParams.pageSize
     * unless setMemPageSize changes it.
     */
    protected int mMemPageSize = 1024;
    protected int mFileType;
    protected boolean mWriteMode = false;
    protected String mFileName;
    protected String mFormatName;
    protected int mLastErrorCode;
    protected String mLastErrorStr = "NoError";

    /**
     * This flag is set only by the Uri constructor; it makes openFile and writeDataToFile use
     * mUriResolver instead of mFileName.
     */
    protected boolean mIsUriScheme = false;
    protected Uri mUri;
    protected IFileFromUriResolver mUriResolver;

    private int mStartAddress;

    public interface IFileFromUriResolver {
        public InputStream getInputStream(Uri uri);
        public OutputStream getOutputStream(Uri uri);
    }

    // constructors
    private CFirmwarePack() {
        // Both public constructors chain here, so each instance gets its own loader.
        mLoader = new CFirmwareManager();
    }

    public CFirmwarePack(String fileName) {
        this();

        mFileName = fileName;
    }

    public CFirmwarePack(Uri uri, IFileFromUriResolver uriResolver) {
        this();

        mIsUriScheme = true;
        mUri = uri;
        mUriResolver = uriResolver;

        if(uri != null) {
            // For a Uri, getInfo shows its path part as the file name; a null uri leaves mFileName
            // null.
            mFileName = uri.getPath();
        }
    }

    public void setMemPageSize(int memPageSize) {
        mMemPageSize = memPageSize;
    }

    private int getAlignSize(Alignment al) {
        int res;

        switch (al) {
            case ALIGN_2:
                res = 2;
                break;
            case ALIGN_4:
                res = 4;
                break;
            case ALIGN_8:
                res = 8;
                break;
            case ALIGN_32:
                res = 32;
                break;
            default:
                res = 0;
        }
        return res;
    }

    protected void setLastErrorStr(String errorStr) {
        mLastErrorStr = errorStr;
    }

    public String getLastErrorStr() {
        return mLastErrorStr;
    }

    protected void setLastErrorCode(int lastErrorCode) {
        mLastErrorCode = lastErrorCode;
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    protected void clearLastError() {
        mLastErrorCode = ERROR_CODE_NONE;
    }

    public boolean isLastErrorSet() {
        return mLastErrorCode != ERROR_CODE_NONE;
    }


    public String getInfo() {
        return "Firmware info:" + "\n" +
               "path: " + mFileName + "\n" +
               "format: " + mFormatName;
    }

    public String getFileName() {
        return mFileName;
    }

    public InputStream openFile() {
        InputStream stream = null;

        try {
            // Any exception while opening, such as a missing file or a null resolver, gives a null
            // stream instead of propagating.
            stream = mIsUriScheme ?
                     mUriResolver.getInputStream(mUri) :
                     new FileInputStream(mFileName);
        }
        catch (Exception e) {
            stream = null;
        }

        return stream;
    }

    public CFirmwareData loadData() {
        // When opening fails, the null stream is still passed on to the loader, which reports
        // ERROR_CODE_NO_FILE for it.
        InputStream stream = openFile();
        CLoadParams loadParams = new CLoadParams();
        loadParams.pageSize = mMemPageSize;
        // a raw binary needs an explicit start address
        if(mFileType == CFirmwareManager.FILE_TYPE_BIN) {
            loadParams.startAddress = mStartAddress;
        }

        CFirmwareData data = mLoader.loadData(stream, mFileType, loadParams);
        // The error code is replaced on every load, so a later successful load clears an earlier
        // failure; quickCheck and writeDataToFile report only through their boolean result.
        setLastErrorCode(mLoader.getLastErrorCode());

        return data;
    }

    public boolean quickCheck() {
        InputStream stream = openFile();

        // A null stream from openFile is passed on as it is, and the loader decides the result.
        return mLoader.quickCheck(stream, mFileType);
    }

    public void close() {

    }

    public void setFileType(int fileType) {
        mFileType = fileType;
        // The format name set here is what getInfo shows.
        mFormatName = Misc.getFileFormatString(fileType);
    }

    public boolean writeDataToFile(CFirmwareData data) {
        boolean res;

        try {
            OutputStream stream;
            if(mIsUriScheme) {
                stream = mUriResolver.getOutputStream(mUri);
            }
            else {
                File filePath = new File(mFileName);
                // For a bare file name, getParent is null and no directory is created; the result
                // of mkdirs is not checked, so a failure shows up only when the FileOutputStream
                // is opened.
                String parent = filePath.getParent();
                if(parent != null) {
                    File parentDir = new File(parent);
                    parentDir.mkdirs();
                }

                stream = new FileOutputStream(mFileName);
            }

            res = mLoader.saveData(data, stream, mFileType);
        }
        catch (Exception e) {
            // Any exception from the resolver, from opening the file or from saving is logged and
            // turned into a false result.
            Log.d(CGeneral.APP_TAG, e.getMessage());
            res = false;
        }

        return res;
    }

    public void writeData(int addr, byte[] data, int align) {

    }

    public void setStartAddress(int startAddress) {
        mStartAddress = startAddress;
    }
}
