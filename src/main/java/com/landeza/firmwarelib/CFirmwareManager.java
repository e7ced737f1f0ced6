package com.landeza.firmwarelib;

import com.landeza.stmdfuusb.CBinFile;
import com.landeza.stmdfuusb.CDfuFile;
import com.landeza.stmdfuusb.CFirmwareFile;
import com.landeza.stmdfuusb.CHexFile;
import com.landeza.stmdfuusb.CMemPage;
import com.landeza.stmdfuusb.CSrecFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands streams to the format classes, which read and write files by name, through a temporary
 * file.
 */
public class CFirmwareManager {
    public static final int FILE_TYPE_HEX = 0;
    public static final int FILE_TYPE_SREC = 1;
    public static final int FILE_TYPE_BIN = 2;
    public static final int FILE_TYPE_DFU = 3;

    private int mLastErrorCode = CFirmwareFile.ERROR_CODE_NONE;

    /**
     * Parses the whole stream and closes it. Gives null for a null stream (ERROR_CODE_NO_FILE),
     * an unknown type, or a file the format class refuses, whose own error code is kept.
     */
    public CFirmwareData loadData(InputStream stream, int type, CLoadParams params) {
        mLastErrorCode = CFirmwareFile.ERROR_CODE_NO_FILE;
        if (stream == null) {
            return null;
        }

        File temp = null;
        try {
            temp = File.createTempFile("firmware", null);
            OutputStream out = new FileOutputStream(temp);
            try {
                copy(stream, out);
            } finally {
                out.close();
            }

            CFirmwareFile file = createFile(type, temp.getPath(), params.startAddress);
            if (file == null) {
                mLastErrorCode = CFirmwareFile.ERROR_CODE_NONE;
                return null;
            }
            file.setMemPageSize(params.pageSize);
            boolean loaded = file.open();
            file.close();
            mLastErrorCode = file.getLastErrorCode();
            if (!loaded) {
                return null;
            }

            CFirmwareData data = new CFirmwareData();
            data.setMemPageSize(params.pageSize);
            for (int i = 0; i < file.getPageCount(); i++) {
                data.addPage(file.getPage(i));
            }
            return data;
        } catch (IOException e) {
            mLastErrorCode = CFirmwareFile.ERROR_CODE_FILE_CORRUPTED;
            return null;
        } finally {
            closeQuietly(stream);
            if (temp != null) {
                temp.delete();
            }
        }
    }

    public boolean quickCheck(InputStream stream, int type) {
        return loadData(stream, type, new CLoadParams()) != null;
    }

    /**
     * Writes the pages as Intel HEX whatever the type, and closes the stream.
     */
    public boolean saveData(CFirmwareData data, OutputStream stream, int type) {
        if (data == null || stream == null) {
            closeQuietly(stream);
            return false;
        }

        File temp = null;
        try {
            temp = File.createTempFile("firmware", ".hex");
            CHexFile hexFile = new CHexFile(temp.getPath());
            if (!hexFile.rewrite()) {
                return false;
            }
            for (int i = 0; i < data.getPageCount(); i++) {
                CMemPage page = data.getPage(i);
                hexFile.writeData(page.Address, page.Data, page.Length);
            }
            hexFile.close();
            if (hexFile.isLastErrorSet()) {
                return false;
            }

            InputStream in = new FileInputStream(temp);
            try {
                copy(in, stream);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(stream);
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * The reason the last loadData gave null, as a CFirmwareFile.ERROR_CODE_* value.
     */
    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    private static CFirmwareFile createFile(int type, String fileName, int startAddress) {
        switch (type) {
            case FILE_TYPE_HEX:
                return new CHexFile(fileName);
            case FILE_TYPE_SREC:
                return new CSrecFile(fileName);
            case FILE_TYPE_BIN:
                return new CBinFile(fileName, startAddress);
            case FILE_TYPE_DFU:
                return new CDfuFile(fileName);
            default:
                return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do with it
        }
    }
}
