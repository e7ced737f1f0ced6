package com.landeza.firmwarelib;

/**
 * How CFirmwareManager.loadData cuts a file into pages. startAddress is read only for the raw
 * binary type, which holds no addresses of its own.
 */
public class CLoadParams {
    public int pageSize = 1024;
    public int startAddress;
}
