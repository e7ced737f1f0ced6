package com.landeza.firmwarelib;

public class Misc {

    /**
     * The format names the format classes set for themselves.
     */
    public static String getFileFormatString(int type) {
        switch (type) {
            case CFirmwareManager.FILE_TYPE_HEX:
                return "Intel HEX";
            case CFirmwareManager.FILE_TYPE_SREC:
                return "Motorola SRec";
            case CFirmwareManager.FILE_TYPE_BIN:
                return "Raw binary";
            case CFirmwareManager.FILE_TYPE_DFU:
                return "DfuSe";
            default:
                return "Unknown";
        }
    }
}
