/*
 * Checks that CFirmwarePack reads Intel HEX, Motorola S-record, raw binary and DfuSe files into
 * CFirmwareData pages, and that CFirmwareData.alignPages and alignPagesSize realign those pages.
 * Helpers build each file byte for byte in a TemporaryFolder. hex and srec compute the record
 * checksums, and dfuse assembles the prefix, target, elements and suffix with its CRC. Each load
 * goes through pack, which fixes 16-byte pages. assertPages then compares every page with a run of
 * consecutive byte values, so a wrong split, address or length shows. File types are passed as
 * numbers, and the file names show which is which: 0 HEX, 1 S-record, 2 binary, 3 DfuSe.
 */
package com.landeza.stmdfuusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landeza.firmwarelib.CFirmwareData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The four firmware formats as the loader reads them through CFirmwarePack; page alignment. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareFormatsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    private File textFile(String name, String... lines) throws Exception {
        // Joins the lines with CRLF and ends the last one with CRLF too, as US-ASCII bytes; two
        // lines "a" and "b" give "a\r\nb\r\n".
        return file(name, (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** Loads as the loader does, with 16-byte pages so that page splits show on small files. */
    private CFirmwarePack pack(File f, int type) {
        CFirmwarePack pack = new CFirmwarePack(f.getPath());
        pack.setFileType(type);
        pack.setMemPageSize(16);
        return pack;
    }

    private static byte[] seq(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            // Consecutive byte values that wrap past 255; seq(0x40, 2) is {0x40, 0x41}.
            // assertPages relies on this run to describe a page by its first value alone.
            b[i] = (byte) (from + i);
        }
        return b;
    }

    /** Intel HEX record: checksum is the two's complement of the byte sum. */
    static String hex(int type, int addr, byte[] data) {
        StringBuilder sb = new StringBuilder(String.format(":%02X%04X%02X", data.length, addr, type));
        // The sum covers the count, both address bytes, the type and the data. The extended
        // address record with data {0x08, 0x00} sums 2 + 4 + 8 = 0x0E, and (-0x0E) & 0xFF = 0xF2,
        // giving :020000040800F2.
        int sum = data.length + (addr >> 8) + (addr & 0xFF) + type;
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        return sb.append(String.format("%02X", (-sum) & 0xFF)).toString();
    }

    /** Motorola S-record: count covers address, data and checksum; checksum is the ones' complement. */
    private static String srec(int type, int addrBytes, int addr, byte[] data) {
        // The count byte is the address bytes plus the data bytes plus 1 for the checksum; an S1
        // record with 4 data bytes has count 2 + 4 + 1 = 7.
        int count = addrBytes + data.length + 1;
        StringBuilder sb = new StringBuilder(String.format("S%d%02X", type, count));
        int sum = count;
        // Address bytes go most significant first, and each one is added to the sum.
        for (int i = addrBytes - 1; i >= 0; i--) {
            int b = (addr >> (8 * i)) & 0xFF;
            sb.append(String.format("%02X", b));
            sum += b;
        }
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        return sb.append(String.format("%02X", ~sum & 0xFF)).toString();
    }

    /** Expected pages as {address, first byte value, length}; page bytes run on from the first value. */
    private static void assertPages(CFirmwareData data, int[]... pages) {
        assertNotNull(data);
        // The count is checked first so that a missing or extra page fails before any getPage
        // index runs out.
        assertEquals(pages.length, data.getPageCount());
        for (int i = 0; i < pages.length; i++) {
            CMemPage page = data.getPage(i);
            assertEquals("address of page " + i, pages[i][0], page.Address);
            assertEquals("length of page " + i, pages[i][2], page.Length);
            // Only the first Length bytes of the page buffer are compared; anything past Length is
            // ignored.
            assertArrayEquals("bytes of page " + i, seq(pages[i][1], pages[i][2]), bytesOf(page));
        }
    }

    @Test
    public void intelHexWithExtendedAddressSplitsAtPagesAndGaps() throws Exception {
        // The type 4 record sets the upper address half to 0x0800, so the data offsets land from
        // 0x08000000 on. The 12-byte record at 0x0008 covers 0x08..0x13: 8 of its bytes fill page
        // 0 and 4 go to the page at 0x08000010.
        File f = textFile("fw.hex",
                hex(4, 0, new byte[]{0x08, 0x00}),
                hex(0, 0x0000, seq(0, 8)),
                hex(0, 0x0008, seq(8, 12)),   // runs past the 16-byte page
                hex(0, 0x0100, seq(0x40, 2)), // gap
                ":00000001FF");
        CFirmwarePack pack = pack(f, 0);
        // Three pages result: bytes 0..15, bytes 16..19, and the record after the gap, which
        // starts a page of its own instead of filling the hole.
        assertPages(pack.loadData(), new int[]{0x08000000, 0, 16}, new int[]{0x08000010, 16, 4},
                new int[]{0x08000100, 0x40, 2});
        assertEquals(CFirmwarePack.ERROR_CODE_NONE, pack.getLastErrorCode());
    }

    @Test
    public void motorolaS19S28S37LoadAtTheirAddresses() throws Exception {
        // The S0 header carries the text "fw" at address 0 and adds no bytes to the image.
        String header = srec(0, 2, 0, "fw".getBytes(StandardCharsets.US_ASCII));
        // S1/S9 records use 2-byte addresses, S2/S8 3-byte and S3/S7 4-byte; all three variants
        // load as file type 1.
        assertPages(pack(textFile("a.s19", header, srec(1, 2, 0x1234, seq(1, 4)), srec(9, 2, 0, new byte[0])), 1)
                .loadData(), new int[]{0x1234, 1, 4});
        assertPages(pack(textFile("a.s28", header, srec(2, 3, 0x080010, seq(5, 3)), srec(8, 3, 0, new byte[0])), 1)
                .loadData(), new int[]{0x080010, 5, 3});
        // The two S3 data records are contiguous (0x08000000 + 12 = 0x0800000C), so their 20 bytes
        // split at the page edge as in the HEX case. The record at 0x08000400 starts a third page.
        File s37 = textFile("a.s37", header, srec(3, 4, 0x08000000, seq(0, 12)),
                srec(3, 4, 0x0800000C, seq(12, 8)), srec(3, 4, 0x08000400, seq(0x70, 1)),
                srec(7, 4, 0x08000000, new byte[0]));
        assertPages(pack(s37, 1).loadData(), new int[]{0x08000000, 0, 16}, new int[]{0x08000010, 16, 4},
                new int[]{0x08000400, 0x70, 1});
    }

    @Test
    public void rawBinaryLoadsAtTheGivenStartAddress() throws Exception {
        CFirmwarePack pack = pack(file("fw.bin", seq(0, 20)), 2);
        // A raw binary carries no address, so setStartAddress places its first byte; 20 bytes then
        // make one full page and one 4-byte page.
        pack.setStartAddress(0x08000000);
        assertPages(pack.loadData(), new int[]{0x08000000, 0, 16}, new int[]{0x08000010, 16, 4});
    }

    /** DfuSe file: one target "ST..." with the given elements {address, first byte, length}. */
    private static byte[] dfuse(String signature, int[]... elements) {
        // Each element is its address, its length, then its bytes, with both numbers as
        // little-endian 32-bit words.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int[] e : elements) {
            body.write(dword(e[0]), 0, 4);
            body.write(dword(e[2]), 0, 4);
            body.write(seq(e[1], e[2]), 0, e[2]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first five characters of signature are written, followed by the version byte,
        // the image size and a target count of 1.
        out.write(signature.getBytes(StandardCharsets.US_ASCII), 0, 5);
        out.write(0x01);
        // The image size counts everything before the suffix: 11 prefix bytes, 274 target prefix
        // bytes (6 + 1 + 4 + 255 + 4 + 4) and the elements. One 20-byte element gives 11 + 274 +
        // 28 = 313.
        out.write(dword(11 + 274 + body.size()), 0, 4);
        out.write(1);
        out.write("Target".getBytes(StandardCharsets.US_ASCII), 0, 6);
        out.write(0);
        out.write(dword(1), 0, 4);
        // The target name field is 255 bytes, zero-padded after its five characters.
        byte[] name = new byte[255];
        System.arraycopy("ST...".getBytes(StandardCharsets.US_ASCII), 0, name, 0, 5);
        out.write(name, 0, 255);
        out.write(dword(body.size()), 0, 4);
        out.write(dword(elements.length), 0, 4);
        out.write(body.toByteArray(), 0, body.size());
        // These are the twelve fixed suffix bytes; the last of them is the suffix length 16, which
        // includes the CRC word written next.
        out.write(new byte[]{0, 0, 0x11, (byte) 0xDF, (byte) 0x83, 0x04, 0x1A, 0x01, 'U', 'F', 'D', 16}, 0, 12);
        CRC32 crc = new CRC32();
        crc.update(out.toByteArray());
        // CRC32.getValue applies the final inversion, and ~ undoes it, so the stored word is the
        // uninverted CRC over every byte before it.
        out.write(dword((int) ~crc.getValue()), 0, 4);
        return out.toByteArray();
    }

    private static byte[] dword(int v) {
        // Little-endian: the low byte comes first.
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    @Test
    public void dfuseTargetWithTwoElementsAndItsRefusals() throws Exception {
        int[] first = {0x08000000, 0, 20};
        int[] second = {0x08004000, 0x50, 4};
        // The 20-byte first element splits 16 + 4; the second element, at 0x08004000, stays a page
        // of its own.
        assertPages(pack(file("fw.dfu", dfuse("DfuSe", first, second)), 3).loadData(),
                new int[]{0x08000000, 0, 16}, new int[]{0x08000010, 16, 4}, second);

        // One wrong signature letter is enough to give a null result with FILE_CORRUPTED.
        CFirmwarePack badPrefix = pack(file("bad.dfu", dfuse("DfuSx", first)), 3);
        assertNull(badPrefix.loadData());
        assertEquals(CFirmwarePack.ERROR_CODE_FILE_CORRUPTED, badPrefix.getLastErrorCode());

        byte[] wrongSize = dfuse("DfuSe", first);
        // Offset 6 is the low byte of the image size, after the five signature bytes and the
        // version byte. The CRC computed before the change no longer matches either.
        wrongSize[6]++;
        CFirmwarePack badSize = pack(file("size.dfu", wrongSize), 3);
        assertNull(badSize.loadData());
        assertEquals(CFirmwarePack.ERROR_CODE_FILE_CORRUPTED, badSize.getLastErrorCode());
    }

    @Test
    public void missingEmptyAndCorruptedFilesGiveTheirOwnCodes() throws Exception {
        // Every format, types 0 to 3, must tell a missing file apart from an empty one.
        for (int type = 0; type <= 3; type++) {
            // none.fw is never created in the folder.
            CFirmwarePack missing = pack(new File(tmp.getRoot(), "none.fw"), type);
            assertNull(missing.loadData());
            assertEquals("type " + type, CFirmwarePack.ERROR_CODE_NO_FILE, missing.getLastErrorCode());

            CFirmwarePack empty = pack(file("empty" + type, new byte[0]), type);
            assertNull(empty.loadData());
            assertEquals("type " + type, CFirmwarePack.ERROR_CODE_FILE_EMPTY, empty.getLastErrorCode());
        }
        // Five signature bytes make a file that is not empty but too short to parse, and it must
        // report FILE_CORRUPTED.
        CFirmwarePack truncated = pack(file("short.dfu", "DfuSe".getBytes(StandardCharsets.US_ASCII)), 3);
        assertNull(truncated.loadData());
        assertEquals(CFirmwarePack.ERROR_CODE_FILE_CORRUPTED, truncated.getLastErrorCode());
    }

    @Test
    public void hexRecordWithBadChecksumIsNotLoaded() throws Exception {
        String good = hex(0, 0x0000, seq(0, 4));
        // Adds one to the final checksum byte, wrapping 0xFF to 0x00, so only the checksum is
        // wrong.
        String bad = good.substring(0, good.length() - 2) + String.format("%02X",
                (Integer.parseInt(good.substring(good.length() - 2), 16) + 1) & 0xFF);
        CFirmwarePack pack = pack(textFile("bad.hex", bad, ":00000001FF"), 0);
        assertNull(pack.loadData());
        // Any error code will do here; no specific one is required.
        assertNotEquals(CFirmwarePack.ERROR_CODE_NONE, pack.getLastErrorCode());
    }

    @Test
    public void downloadedHexReadsBackToTheSameBytes() throws Exception {
        // 0x0800FE00 + 1024 = 0x08010200, so the writer must change the upper address half partway
        // through this page.
        int[][] pages = {{0x0800FE00, 3, 1024}, {0x08020000, 0x20, 5}}; // the first crosses 0x08010000
        CFirmwareData data = dataOf(1024, pages);
        File out = new File(tmp.getRoot(), "dl/flash.hex"); // folder made on write
        CFirmwarePack writer = new CFirmwarePack(out.getPath());
        writer.setFileType(0);
        // The dl folder does not exist beforehand, and writeDataToFile must return true anyway.
        assertTrue(writer.writeDataToFile(data));

        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII).trim();
        // The text must open with the extended address record for upper half 0x0800 and close with
        // the end-of-file record.
        assertTrue(text, text.startsWith(":020000040800F2") && text.endsWith(":00000001FF"));
        CFirmwarePack reader = new CFirmwarePack(out.getPath());
        reader.setFileType(0);
        // Reading back with the same 1024-byte pages must rebuild both pages unchanged, the first
        // one unsplit at the 64 K boundary.
        reader.setMemPageSize(1024);
        assertPages(reader.loadData(), pages);
    }

    /**
     * Builds page data directly, with no file involved: each page gets a pageSize-byte buffer
     * whose first p[2] bytes are the run starting at p[1].
     */
    private static CFirmwareData dataOf(int pageSize, int[]... pages) {
        CFirmwareData data = new CFirmwareData();
        data.setMemPageSize(pageSize);
        for (int[] p : pages) {
            CMemPage page = new CMemPage(pageSize);
            page.Address = p[0];
            page.Length = p[2];
            System.arraycopy(seq(p[1], p[2]), 0, page.Data, 0, p[2]);
            data.addPage(page);
        }
        return data;
    }

    private static byte[] bytesOf(CMemPage page) {
        return Arrays.copyOf(page.Data, page.Length);
    }

    @Test
    public void alignPagesMovesStartsDownKeepingEveryByteAtItsAddress() {
        byte ff = (byte) 0xFF;
        // a full page at an odd start carries its overflow into the next page
        CFirmwareData full = dataOf(16, new int[]{0x08000002, 0, 16}, new int[]{0x08000012, 16, 4});
        // The start 0x08000002 moves down to 0x08000000 with two 0xFF fill bytes in front. The
        // page keeps 16 bytes, so its last two, 14 and 15, move into the next page, which now
        // starts at 0x08000010.
        full.alignPages(CFirmwareFile.Alignment.ALIGN_4, ff);
        assertEquals(2, full.getPageCount());
        assertEquals(0x08000000, full.getPage(0).Address);
        assertArrayEquals(new byte[]{ff, ff, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, bytesOf(full.getPage(0)));
        assertEquals(0x08000010, full.getPage(1).Address);
        // Lengths are not rounded by alignPages: this page ends at 6 bytes.
        assertArrayEquals(new byte[]{14, 15, 16, 17, 18, 19}, bytesOf(full.getPage(1)));

        // the unaligned tail of the page before moves into the next one; a lone carry becomes its own page
        CFirmwareData tail = dataOf(16, new int[]{0x08000000, 0, 6}, new int[]{0x08000007, 6, 2},
                new int[]{0x08000102, 0x30, 16});
        // Page 0 keeps 0..3, and its tail 4, 5 moves to the next page, whose start drops from
        // 0x08000007 to 0x08000004 with one 0xFF for 0x08000006. The page at 0x08000102 moves to
        // 0x08000100, pushing 0x3E and 0x3F to 0x08000110, where no page exists to take them.
        tail.alignPages(CFirmwareFile.Alignment.ALIGN_4, ff);
        assertEquals(4, tail.getPageCount());
        assertArrayEquals(new byte[]{0, 1, 2, 3}, bytesOf(tail.getPage(0)));
        assertEquals(0x08000004, tail.getPage(1).Address);
        assertArrayEquals(new byte[]{4, 5, ff, 6, 7}, bytesOf(tail.getPage(1)));
        assertEquals(0x08000100, tail.getPage(2).Address);
        assertEquals(0x08000110, tail.getPage(3).Address);
        // The lone carry page comes out 4 bytes long, padded with the fill byte.
        assertArrayEquals(new byte[]{0x3E, 0x3F, ff, ff}, bytesOf(tail.getPage(3)));

        // alignPagesSize pads each length up to a multiple of 4 with the fill byte: page 1 grows
        // from 5 to 8 bytes, and lengths already at a multiple stay as they are.
        tail.alignPagesSize(CFirmwareFile.Alignment.ALIGN_4, ff);
        assertArrayEquals(new byte[]{4, 5, ff, 6, 7, ff, ff, ff}, bytesOf(tail.getPage(1)));
        assertEquals(4, tail.getPage(0).Length);
        assertEquals(16, tail.getPage(2).Length);
    }
}
