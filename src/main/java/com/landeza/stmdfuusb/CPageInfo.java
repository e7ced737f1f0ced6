/*
 * Builds the flash page table either from a target memory segment's sectors or from a text
 * descriptor, then maps between addresses and page indices and tracks which pages have been
 * erased. The page list and its clear flags live in one lazily created instance, so each fill call
 * discards all earlier pages and flags. getRange and getRangeSize use these lookups to turn an
 * address span into page indices and a byte count.
 */
package com.landeza.stmdfuusb;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton list of flash pages in the order they were added, each with a clear flag. mTotalSize
 * is the total byte size.
 */
public class CPageInfo {
    private static CPageInfo sPageInfo;

    public class CPage {
        private int mStartAddress;
        private int mEndAddress;
        private int mSize;
        private boolean mIsClear;

        public int getStartAddress() {
            return mStartAddress;
        }

        public int getEndAddress() {
            return mEndAddress;
        }


        public int getS() {
            return mStartAddress;
        }

        public int getSize() {
            return mSize;
        }

        public boolean isClear() {
            return mIsClear;
        }

        public void markAsClear() {
            mIsClear = true;
        }

        public CPage(int startAddress, int size) {
            mStartAddress = startAddress;
            mSize = size;
            // The end address is inclusive: a 1024-byte page at 0x08000000 ends at 0x080003FF. A
            // size of 0 makes the end one below the start, so getPageNoByAddress never matches
            // that page.
            mEndAddress = startAddress + size - 1;
            mIsClear = false;
        }
    }

    public class CPageRange {
        /**
         * An index stays -1 when no page contains the address looked up for it.
         */
        public int startPageIndex = -1;
        public int endPageIndex = -1;
    }

    private ArrayList<CPage> mPages = new ArrayList<CPage>();
    private int mTotalSize;


    private CPageInfo() {
    }

    public static CPageInfo get() {
        if(sPageInfo == null) {
            sPageInfo = new CPageInfo();
        }
        return sPageInfo;
    }

    public void clear() {
        mPages.clear();
        mTotalSize = 0;
    }

    public void fillFromTargetMemorySegment(CTargetMemorySegment memSeg) {
        clear();

        CTargetMemorySegment.CSector s;
        for(int i = 0; i <  memSeg.getSectorCount(); i++) {
            s = memSeg.getSector(i);
            if(s == null) {
                continue;
            }

            // Null sectors are skipped, but mTotalSize still comes from the segment, not from
            // the pages added.
            mPages.add(new CPage(s.getAddress(), s.getSize()));
        }

        mTotalSize = memSeg.getSize();
    }

    public void fillFromDescriptor(String desc) {
        clear();

        // Only the third '/'-separated field is read; it holds comma-separated count*size groups.
        // For example, "4*16K,1*64K" gives four 16384-byte pages from STM32_FLASH_BASE, then one
        // 65536-byte page, for a total of 131072.
        String[] dscarr = desc.split("/");
        if(dscarr.length < 3) {
            return;
        }

        String pagesDscStr = dscarr[2].trim();
        // Only the first run of digits in the size part is used, so "16K" yields 16, which is then
        // scaled because the part also contains a K.
        Pattern pattern = Pattern.compile("\\d+");
        String[] strarr = pagesDscStr.split(",");

        int addr = CStm32Const.STM32_FLASH_BASE;
        for(int i = 0; i < strarr.length; i++) {
            String str = strarr[i].trim();
            String[] arr = str.split("\\*");
            // A group without '*' is skipped; it adds no pages and does not move the address.
            if(arr.length < 2) {
                continue;
            }

            str = arr[0].trim();
            int pageCount = CTools.strToInt(str, 0);

            String sizeStr = arr[1].trim();
            int pageSize = 0;

            Matcher m = pattern.matcher(sizeStr);
            if(m.find()) {
                String s2 = sizeStr.substring(m.start(), m.end());
                pageSize = CTools.strToInt(s2, 0);

                if(sizeStr.indexOf('K') > 0) { // size given in kilobytes
                    pageSize *= 1024;
                }
            }

            for(int j = 0; j < pageCount; j++) {
                mPages.add(new CPage(addr, pageSize));
                // Pages are placed back to back, so each group starts where the previous group
                // ended.
                addr += pageSize;
            }

            // Pages of size 0 are still added but add nothing to mTotalSize.
            if(pageCount > 0 && pageSize > 0) {
                mTotalSize += pageCount * pageSize;
            }
        }
    }

    /**
     * Does not update mTotalSize.
     */
    public void addPage(int startAddress, int size) {
        CPage page = new CPage(startAddress, size);
        mPages.add(page);
    }

    public CPage getPage(int pageNo) {
        if(pageNo < 0 || pageNo >= getCount()) {
            return null;
        }

        return mPages.get(pageNo);
    }

    public int getCount() {
        return mPages.size();
    }

    public int getTotalSize() {
        return mTotalSize;
    }

    public int getPageNoByAddress(int addr) {
        int res = -1;

        int pageCount = getCount();
        // This is a linear scan, and the first page whose inclusive bounds contain addr wins;
        // overlapping pages added through addPage resolve to the earliest one, and -1 means no
        // page matched.
        for(int i = 0; i < pageCount; i++) {
            CPage page = mPages.get(i);

            if(addr <= page.getEndAddress() && addr >= page.getStartAddress()) {
                res = i;
                break;
            }
        }

        return res;
    }

    public int getAddressByPageNo(int pageNo) {
        if(pageNo < 0 || pageNo >= getCount()) {
            // An out-of-range index returns 0, which callers cannot tell apart from a page that
            // starts at address 0.
            return 0;
        }

        CPage page = mPages.get(pageNo);

        return page.getStartAddress();
    }

    public CPageRange getRange(int startAddress, int size) {
        CPageRange res = new CPageRange();

        res.startPageIndex = getPageNoByAddress(startAddress);
        // The last byte of the span is start+size-1; with 1 K pages from 0x08000000, a 2048-byte
        // span at 0x08000000 gives indices 0 and 1.
        res.endPageIndex = getPageNoByAddress(startAddress + size - 1);

        return res;
    }

    public int getRangeSize(int startPageNo, int pageCount) {
        int res = 0;

        // Indices past either end are skipped, so the sum covers only existing pages.
        for(int i = 0; i < pageCount; i++) {
            CPage page = getPage(startPageNo + i);
            if(page == null) {
                continue;
            }

            res += page.getSize();
        }

        return res;
    }

    public boolean isPageClear(int pageNo) {
        if(pageNo < 0 || pageNo >= getCount()) {
            // An index outside the list counts as already clear.
            return true;
        }

        return mPages.get(pageNo).isClear();
    }

    public void markPageAsClear(int pageNo) {
        if(pageNo < 0 || pageNo >= getCount()) {
            // An index out of range is ignored.
            return;
        }

        mPages.get(pageNo).markAsClear();
    }
}
