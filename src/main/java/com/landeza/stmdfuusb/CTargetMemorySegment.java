/*
 * Parses a slash-separated memory descriptor into a name, a start address, a total byte size and a
 * list of sectors, each with a start address and a size. fillFromDescriptor resets the size and
 * sector list and rebuilds them, and the getters only read what it left, so before any call the
 * name is null and size and sector count are zero. Within one layout item, sectors are laid out
 * back to back, each starting where the previous one ended.
 */
package com.landeza.stmdfuusb;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CTargetMemorySegment {
    /**
     * Non-static inner class, so each sector is tied to an outer segment; its address and size are
     * fixed once set in the constructor.
     */
    public class CSector {
        private int mAddress;
        private int mSize;

        public CSector(int _address, int _size) {
            mAddress = _address;
            mSize = _size;
        }

        public int getAddress() { return mAddress; }

        public int getSize() {
            return mSize;
        }
    }

    private String mName;
    private int mAddress;
    private int mSize;
    /**
     * Filled in ascending order within each layout item by fillFromDescriptor and cleared at the
     * start of each call.
     */
    private ArrayList<CSector> mSectorList = new ArrayList<>();

    /**
     * %08X pads to eight hex digits and prints negative ints in unsigned 32-bit form, e.g. address
     * 0x08000000 prints as 08000000.
     */
    public String getInfo() {
        return String.format("%08X %08X %s", mAddress, mSize, mName );
    }

    public String getName() {
        return mName;
    }

    public int getAddress() {
        return mAddress;
    }

    public int getSize() {
        return mSize;
    }

    public int getSectorCount() {
        return mSectorList.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index below 0 or not below getSectorCount().
     */
    public CSector getSector(int index) {
        return mSectorList.get(index);
    }

    /**
     * Returns false only when there are fewer than three '/'-separated items; size and sectors are
     * cleared before that check, while name and address keep their old values.
     */
    public boolean fillFromDescriptor(String descriptor) {
        mSize = 0;
        mSectorList.clear();
        int address = 0;
        int sizeItem = 0;
        String[] items = descriptor.split( "/");
        if (items.length < 3) {
            return false;
        }
        mName = items[0].trim();
        // After the name come pairs of "0xADDRESS" and "count*size,..." items
        int descCount = (items.length - 1) >> 1;

        for (int i = 0; i < descCount; i++) {
            String addr = items[2 * i + 1].trim();
            String [] addrs = addr.split( "x");
            // An address item without an 'x' splits into one piece, so the whole pair is skipped
            // and adds no sectors.
            if (addrs.length >= 2) {
                address = (int)CTools.hexStrToInt(addrs[1].trim(), 0);
                // Rewritten for each pair, so with several pairs mAddress ends as the last pair's
                // start while mSize sums over all pairs.
                mAddress = address;
                String strParams = items[2 * i + 2].trim();
                Pattern p  = Pattern.compile("\\d+");
                Matcher m;
                String params[] = strParams.split( ",");
                for (int ii = 0; ii < params.length; ii++) {
                    String strValues = params[ii].trim();
                    String values[] = strValues.split( "\\*");
                    if (values.length >= 2) {
                        String countStr = values[0].trim();
                        String sizeStr = values[1].trim();
                        int count = CTools.strToInt(countStr, 0);
                        sizeItem = 0;
                        // Only the first run of digits counts, e.g. '016' in '016Kg'; if it reads
                        // as 16, an uppercase 'K' after the first character makes it 16 * 1024 =
                        // 16384, and any other letter leaves it unscaled.
                        m = p.matcher(sizeStr);
                        if (m.find())
                        {
                            sizeItem = CTools.strToInt(sizeStr.substring(m.start(), m.end()), 0);
                            if (sizeStr.indexOf( 'K') > 0) {
                                sizeItem *= 1024;
                            }
                        }
                        // For 4 sectors of 16384 from 0x08000000 the sectors start at 0x08000000,
                        // 0x08004000, 0x08008000 and 0x0800C000, and address carries on to the
                        // next item; a zero size still adds count sectors, all at one address.
                        for (int j = 0; j < count; j++) {
                            mSectorList.add(new CSector(address, sizeItem));
                            address += sizeItem;
                        }
                        // Zero or negative counts and sizes leave mSize unchanged; 4 sectors of
                        // 16384 add 65536.
                        if ((count > 0) && (sizeItem > 0)) {
                            mSize += count * sizeItem;
                        }
                    }
                }
            }
        }
        return true;
    }
}
