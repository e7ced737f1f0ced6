package com.landeza.stmdfuusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the device jobs rest on: memory descriptors, the page table, series and option bytes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private static final String F1_FLASH = "@Internal Flash  /0x08000000/64*002Kg";
    private static final String F1_OPTION_BYTES = "@Option Bytes  /0x1FFFF800/01*016 e";

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    private static CTargetMemorySegment segment(String descriptor) {
        CTargetMemorySegment segment = new CTargetMemorySegment();
        assertTrue(segment.fillFromDescriptor(descriptor));
        return segment;
    }

    private static void assertSector(CTargetMemorySegment segment, int index, int address, int size) {
        assertEquals("address of sector " + index, address, segment.getSector(index).getAddress());
        assertEquals("size of sector " + index, size, segment.getSector(index).getSize());
    }

    @Test
    public void descriptorsGiveNamedSectorsWithSizesInBytesOrKilobytes() {
        CTargetMemorySegment flash = segment(F1_FLASH);
        assertEquals("@Internal Flash", flash.getName());
        assertEquals(0x08000000, flash.getAddress());
        assertEquals(64, flash.getSectorCount());
        assertEquals(128 * 1024, flash.getSize());
        assertSector(flash, 63, 0x0801F800, 2048);

        CTargetMemorySegment options = segment(F1_OPTION_BYTES);
        assertEquals("@Option Bytes", options.getName());
        assertEquals(1, options.getSectorCount());
        assertSector(options, 0, 0x1FFFF800, 16);

        CTargetMemorySegment f4 = segment("@Internal Flash  /0x08000000/4*16Ka,1*64Kg");
        assertEquals(5, f4.getSectorCount());
        assertSector(f4, 3, 0x0800C000, 16384);
        assertSector(f4, 4, 0x08010000, 65536);
        assertEquals(131072, f4.getSize());

        CTargetMemorySegment twoBlocks = segment("@Flash /0x08000000/2*001Ka/0x08080000/1*002Kg");
        assertEquals(3, twoBlocks.getSectorCount());
        assertSector(twoBlocks, 1, 0x08000400, 1024);
        assertSector(twoBlocks, 2, 0x08080000, 2048);
        assertEquals(4096, twoBlocks.getSize());

        assertFalse(new CTargetMemorySegment().fillFromDescriptor("@Flash /0x08000000"));
    }

    @Test
    public void pageTableFindsPagesAndRangesAndMarksOutsideAddresses() {
        CPageInfo pages = CPageInfo.get();
        pages.fillFromTargetMemorySegment(segment("@Internal Flash  /0x08000000/4*16Ka,1*64Kg"));
        assertEquals(5, pages.getCount());
        assertEquals(131072, pages.getTotalSize());
        assertEquals(0, pages.getPageNoByAddress(0x08003FFF));
        assertEquals(1, pages.getPageNoByAddress(0x08004000));
        assertEquals(4, pages.getPageNoByAddress(0x0801FFFF));
        assertEquals(-1, pages.getPageNoByAddress(0x08020000));
        assertEquals(-1, pages.getPageNoByAddress(0x07FFFFFF));

        CPageInfo.CPageRange range = pages.getRange(0x08003000, 0x1001); // last byte 0x08004000
        assertEquals(0, range.startPageIndex);
        assertEquals(1, range.endPageIndex);
        range = pages.getRange(0x08003000, 0x1000); // ends at the page's last byte
        assertEquals(0, range.endPageIndex);
        range = pages.getRange(0x0801F000, 0x2000); // runs past the end of flash
        assertEquals(4, range.startPageIndex);
        assertEquals(-1, range.endPageIndex);
        assertEquals(16384 + 65536, pages.getRangeSize(3, 5));

        assertFalse(pages.isPageClear(2));
        pages.markPageAsClear(2);
        assertTrue(pages.isPageClear(2));
        pages.fillFromDescriptor("@Internal Flash  /0x08000000/4*1K,2*2K");
        assertEquals(6, pages.getCount());
        assertEquals(8192, pages.getTotalSize());
        assertEquals(0x08001000, pages.getAddressByPageNo(4));
        assertFalse(pages.isPageClear(2));
    }

    /** An F1 as the loader sets it up from its two memory descriptors. */
    private static CCpuDevice f1(byte[] optionBytes) {
        CPageInfo.get().fillFromTargetMemorySegment(segment(F1_FLASH));
        CCpuDevice cpu = new CCpuDevice();
        cpu.setOptionBytesSegment(segment(F1_OPTION_BYTES));
        cpu.init();
        cpu.getOptionBytesData(false).fillData(optionBytes);
        cpu.updateOptionBytes();
        return cpu;
    }

    private static ArrayList<Integer> pages(Integer... numbers) {
        return new ArrayList<>(Arrays.asList(numbers));
    }

    @Test
    public void seriesComesFromTheOptionBytesAddress() {
        int[][] known = {{0x1FFFF800, 101}, {0x1FFFC000, 104}, {0x1FFF0000, 6}, {0x1FFF7800, 103},
                {0x1FF80000, 102}, {0x1FF00000, 10}, {0x1FFF8000, 16}, {0x5200201C, 14}, {0x40022040, 105}};
        for (int[] k : known) {
            CCpuDevice cpu = new CCpuDevice();
            cpu.setOptionBytesSegment(segment(String.format("@Option Bytes  /0x%08X/01*016 e", k[0])));
            cpu.init();
            assertEquals(String.format("0x%08X", k[0]), k[1], cpu.mSeries);
        }
        CCpuDevice cpu = new CCpuDevice();
        cpu.setOptionBytesSegment(segment("@Option Bytes  /0x1FFF7800/01*016 e"));
        cpu.init();
        assertEquals("G0, G4, L4, WL", cpu.getSeriesString());
    }

    @Test
    public void f1WriteProtectionIsReadAndClearedInTheOptionBytes() {
        byte[] ob = new byte[16];
        Arrays.fill(ob, (byte) 0xFF);
        ob[8] = (byte) 0xFE;  // bit 0: pages 0, 1
        ob[10] = (byte) 0xFB; // bit 10: pages 20, 21
        ob[14] = (byte) 0x7F; // bit 31: pages 62, 63
        CCpuDevice cpu = f1(ob);
        assertEquals("F0, F1, F3", cpu.getSeriesString());
        assertTrue(cpu.isWriteProtectionSet(false, pages(1)));
        assertTrue(cpu.isWriteProtectionSet(false, pages(21)));
        assertTrue(cpu.isWriteProtectionSet(false, pages(63)));
        assertFalse(cpu.isWriteProtectionSet(false, pages(2, 19, 22, 61)));

        cpu.removeWriteProtection(false, pages(0, 5));
        byte[] data = cpu.getOptionBytesData(false).getData();
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x00, (byte) 0xFB, 0x04, (byte) 0xFF, 0x00, 0x7F, (byte) 0x80},
                Arrays.copyOfRange(data, 8, 16));
        assertFalse(cpu.isWriteProtectionSet(false, pages(0, 1)));
        assertTrue(cpu.isWriteProtectionSet(true, null));

        cpu.removeWriteProtection(true, null);
        assertFalse(cpu.isWriteProtectionSet(true, null));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, (byte) 0xFF, 0, (byte) 0xFF, 0, (byte) 0xFF, 0},
                Arrays.copyOfRange(cpu.getOptionBytesData(false).getData(), 8, 16));
    }

    @Test
    public void g0AreasAreRebuiltWhenPagesInsideBothAreUnprotected() {
        CPageInfo.get().fillFromTargetMemorySegment(segment(F1_FLASH));
        CCpuDevice cpu = new CCpuDevice();
        cpu.setOptionBytesSegment(segment("@Option Bytes  /0x1FFF7800/01*040 e"));
        cpu.init();
        byte[] ob = new byte[40];
        CTools.setDWORDToBytes(ob, 24, 10 << 16 | 2);  // area A: pages 2 - 10
        CTools.setDWORDToBytes(ob, 32, 30 << 16 | 20); // area B: pages 20 - 30
        cpu.getOptionBytesData(false).fillData(ob);
        cpu.updateOptionBytes();
        assertTrue(cpu.isWriteProtectionSet(false, pages(2)));
        assertTrue(cpu.isWriteProtectionSet(false, pages(30)));
        assertFalse(cpu.isWriteProtectionSet(false, pages(1, 11, 19, 31)));

        cpu.removeWriteProtection(false, pages(5, 25)); // four runs for two areas
        byte[] data = cpu.getOptionBytesData(false).getData();
        assertEquals(4 << 16 | 2, CTools.getDWORDFromBytes(data, 24));
        assertEquals(10 << 16 | 6, CTools.getDWORDFromBytes(data, 32));
        cpu.updateOptionBytes();
        assertTrue(cpu.isWriteProtectionSet(false, pages(4)));
        assertFalse(cpu.isWriteProtectionSet(false, pages(5, 25)));
    }

    @Test
    public void readoutProtectionIsWrittenForF1AndRefusedForUnknownSeries() {
        byte[] ob = new byte[16];
        Arrays.fill(ob, (byte) 0xFF);
        ob[0] = (byte) 0xA5; // RDP off
        ob[1] = 0x5A;
        CCpuDevice cpu = f1(ob);
        assertTrue(cpu.setReadoutProtection());
        assertArrayEquals(new byte[]{0x00, (byte) 0xFF}, Arrays.copyOf(cpu.getOptionBytesData(false).getData(), 2));

        CCpuDevice unknown = new CCpuDevice();
        unknown.setOptionBytesSegment(segment("@Option Bytes  /0x1FFF0800/01*016 e"));
        unknown.init();
        assertFalse(unknown.setReadoutProtection());
        assertEquals("Unknown mcu series", unknown.getLastErrorString());

        CCpuDevice unread = new CCpuDevice();
        assertFalse(unread.setReadoutProtection());
        assertEquals("OptionBytes data is null", unread.getLastErrorString());
    }
}
