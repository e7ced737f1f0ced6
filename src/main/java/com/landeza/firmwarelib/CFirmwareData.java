package com.landeza.firmwarelib;

import com.landeza.stmdfuusb.CFirmwareFile;
import com.landeza.stmdfuusb.CMemPage;

/**
 * Pages held in memory, with no file behind them. alignPages works in buffers of the page size,
 * so setMemPageSize must be given the size the pages were made with.
 */
public class CFirmwareData extends CFirmwareFile {

    public CFirmwareData() {
        super(null);
    }

    public void addPage(CMemPage page) {
        addPageToList(page);
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public void close() {
    }
}
