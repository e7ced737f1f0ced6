/*
 * Runs MainActivity end to end against DfuStandIn, whose flash, protection word, readout state,
 * and reset and leave counters the tests set and read. Each job starts as a user would start it,
 * by button or options menu. Files are answered through the document picker, and start addresses
 * through an InputHexValueActivity result. runTask then turns the main looper until the log gains
 * a line "caption: OK" or "caption: Error", and it keeps that line and any new dialog's message
 * for the asserts. The CAppInfo, CWriteFlashSettings and CDownloadSettings singletons carry the
 * settings and upload counts the tests change.
 */
package com.landeza.stmdfuusb;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.landeza.firmwarelib.CFirmwareData;
import com.landeza.stmdfuusb.dfustub.DfuStandIn;
import com.landeza.stmdfuusb.dfustub.StmDfuDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The device jobs and the trial limit as MainActivity runs them against the DFU stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int BASE = StmDfuDevice.FLASH_BASE;
    private static final int SIZE = StmDfuDevice.FLASH_SIZE;
    private static final long TIMEOUT_MS = 30000;
    /**
     * Multi-line mode lets ^ and $ match a single log line, and group() keeps the whole line, such
     * as "Compare: OK".
     */
    private static final Pattern OUTCOME = Pattern.compile("(?m)^(.*): (OK|Error)$");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DfuStandIn dfu;
    private MainActivity activity;
    /** The caption line of the last task run by runTask, and the message of the dialog it opened (or null). */
    private String outcome;
    private String message;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        dfu = new DfuStandIn();
    }

    // --- helpers

    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app with the chip plugged in and waits until it is connected and idle. */
    private void startConnected() {
        dfu.attach();
        startApp();
        awaitConnected();
    }

    private void awaitConnected() {
        // The device counts as connected once the chip info has reached the log and the write
        // button is enabled.
        await("device connected", () -> log().contains("\nReadout protection ") && button(R.id.btWriteToFlash).isEnabled());
    }

    private static void await(String what, BooleanSupplier condition) {
        // Turns the main looper until the condition holds; a false return within 30 s fails with
        // the given text.
        assertTrue(what, DfuStandIn.runMainLooperUntil(condition, TIMEOUT_MS));
    }

    private String log() {
        return ((TextView) activity.findViewById(R.id.tvLog)).getText().toString();
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private void menu(int id) {
        // The menu handler must report the item as handled.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(id)));
    }

    /** Starts a task from the screen and waits for the caption line MainActivity logs when it ends. */
    private void runTask(Runnable start) {
        // Only log text added after this point is searched, so an earlier job's outcome line
        // cannot match.
        int from = log().length();
        // Dialog identity shows whether this job opened a dialog: if the latest one is still the
        // one from before, message stays null.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start.run();
        // The matcher is reset onto the new log text at each check, so group() reads the match
        // from the check that succeeded.
        Matcher m = OUTCOME.matcher("");
        await("task finished", () -> m.reset(log().substring(from)).find());
        outcome = m.group();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        message = dialog == before ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Answers the document picker MainActivity opened with the file. */
    private void pickFile(File file) {
        IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("file picker started", open);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void compareWithBin(File bin, int startAddress) {
        menu(R.id.menu_compare);
        pickFile(bin);
        // A raw binary has no address, so MainActivity next asks for one through
        // InputHexValueActivity, and the answer is the start address as a long extra.
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InputHexValueActivity.class.getName(), ask.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK,
                new Intent().putExtra(InputHexValueActivity.EXTRA_RESULT_VALUE, (long) startAddress));
    }

    private void writeFile(File file) {
        button(R.id.btWriteToFlash).performClick();
        pickFile(file);
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    private static byte[] bytes(int seed, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            // Each byte is seed + 7·i, wrapping at 256, so neighbouring bytes differ; bytes(1, 3)
            // is {1, 8, 15}.
            b[i] = (byte) (seed + 7 * i);
        }
        return b;
    }

    /** An Intel HEX file with each block at its address (all in the flash's first 64 K). */
    private File hexFile(int[] addresses, byte[]... blocks) throws Exception {
        // A single extended address record sets the upper half to 0x0800, and data records keep
        // only the low 16 address bits, so every block must lie in 0x08000000..0x0800FFFF.
        StringBuilder sb = new StringBuilder(FirmwareFormatsTest.hex(4, 0, new byte[]{0x08, 0x00})).append('\n');
        for (int b = 0; b < blocks.length; b++) {
            // Blocks are cut into records of at most 16 bytes; the last one may be shorter.
            for (int off = 0; off < blocks[b].length; off += 16) {
                sb.append(FirmwareFormatsTest.hex(0, (addresses[b] + off) & 0xFFFF,
                        Arrays.copyOfRange(blocks[b], off, Math.min(off + 16, blocks[b].length)))).append('\n');
            }
        }
        sb.append(FirmwareFormatsTest.hex(1, 0, new byte[0]));
        return file("fw.hex", sb.toString().getBytes(US_ASCII));
    }

    private static byte[] blank() {
        byte[] b = new byte[SIZE];
        // All bytes are 0xFF, the content expected from erased flash.
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    /** Reads a downloaded HEX back and checks it holds exactly flash[from, to). */
    private void assertDownloaded(File hex, int from, int to) {
        CFirmwarePack pack = new CFirmwarePack(hex.getPath());
        pack.setFileType(0);
        CFirmwareData data = pack.loadData();
        assertNotNull("HEX read back", data);
        byte[] got = new byte[to - from];
        int count = 0;
        for (int i = 0; i < data.getPageCount(); i++) {
            CMemPage page = data.getPage(i);
            // The page's flash offset minus from gives its place in got, and the check keeps every
            // page inside [from, to).
            int offset = page.Address - BASE - from;
            assertTrue("page in range", offset >= 0 && offset + page.Length <= got.length);
            System.arraycopy(page.Data, 0, got, offset, page.Length);
            count += page.Length;
        }
        assertEquals(to - from, count);
        assertArrayEquals(Arrays.copyOfRange(dfu.flash(), from, to), got);
    }

    // --- start and connect

    @Test
    public void startConnectsToTheAttachedChipAndShowsItsInfo() {
        startConnected();
        // The log must list the series, the flash size and the readout state in this order.
        assertTrue(log(), log().contains("Series F0, F1, F3\nFlash size 128 K\nReadout protection Off\n"));
        assertNull(ShadowToast.getLatestToast());
        // Break stays disabled while no job runs; the break case shows it enabled during one.
        assertFalse(button(R.id.btBreak).isEnabled());
    }

    @Test
    public void withoutChipStartSaysNotFoundAndFindsOneAttachedLater() {
        startApp();
        // With no chip present at start, a toast reports it and writing stays disabled.
        assertEquals(activity.getString(R.string.msg_dfu_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(button(R.id.btWriteToFlash).isEnabled());
        // A chip attached afterwards must be found without restarting the activity.
        dfu.attach();
        awaitConnected();
        assertTrue(log(), log().contains("Series F0, F1, F3\nFlash size 128 K\nReadout protection Off\n"));
    }

    @Test
    public void startAsksForUsbPermissionAndConnectsOnceItIsGranted() {
        UsbDevice device = dfu.attach();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // With the permission revoked, the log must show both the refusal and the later grant.
        shadowOf(usb).revokePermission(device, RuntimeEnvironment.getApplication().getPackageName());
        startApp();
        awaitConnected();
        assertTrue(log(), log().contains("No permission for device\n") && log().contains("Permissions is granted\n"));
    }

    // --- write

    @Test
    public void writeProgramsHexErasingOnlyItsPagesAndCountsOneUpload() throws Exception {
        startConnected();
        CAppInfo info = CAppInfo.getInstance();
        int uploads = info.getUploadCount();
        int left = info.getPermittedUploadLeft();

        // An empty file fails before anything is written or counted.
        File empty = file("empty.hex", new byte[0]);
        runTask(() -> writeFile(empty));
        assertEquals("Write to flash: Error", outcome);
        assertTrue(message, message.startsWith(activity.getString(R.string.str_error_opening_file_failed)));
        assertEquals(uploads, info.getUploadCount());

        byte[] low = bytes(1, 40);
        byte[] high = bytes(0x50, 20);
        // Counting in 0x800-byte pages, 0x300 is in page 0 and 0x5000 / 0x800 = 10.
        dfu.flash()[0x300] = 0x11;  // in the file's first page: erased
        dfu.flash()[0x5000] = 0x22; // page 10, no part of the file: kept
        // The blocks cover 0x000..0x027 and 0x810..0x823, so only pages 0 and 1 are erased and
        // rewritten.
        File hex = hexFile(new int[]{BASE, BASE + 0x810}, low, high);
        runTask(() -> writeFile(hex));
        assertEquals(log(), "Write to flash: OK", outcome);
        byte[] expected = blank();
        System.arraycopy(low, 0, expected, 0, low.length);
        System.arraycopy(high, 0, expected, 0x810, high.length);
        expected[0x5000] = 0x22;
        assertArrayEquals(expected, dfu.flash());
        // A successful write counts one upload and takes one from those permitted.
        assertEquals(uploads + 1, info.getUploadCount());
        assertEquals(left - 1, info.getPermittedUploadLeft());
        assertTrue(button(R.id.btWriteToFlash).isEnabled());
    }

    @Test
    public void writeStopsAtABlockPastTheFlashEndAndLeavesEarlierBlocksAlone() throws Exception {
        startConnected();
        byte[] low = bytes(1, 16);
        // Two data records sit under different upper halves: the first is inside flash, the second
        // starts past its end at 0x08020000.
        String hex = FirmwareFormatsTest.hex(4, 0, new byte[]{0x08, 0x00}) + "\n"
                + FirmwareFormatsTest.hex(0, 0, low) + "\n"
                + FirmwareFormatsTest.hex(4, 0, new byte[]{0x08, 0x04}) + "\n" // 0x08040000, past 128 K
                + FirmwareFormatsTest.hex(0, 0, bytes(0x60, 16)) + "\n"
                + FirmwareFormatsTest.hex(1, 0, new byte[0]);
        File file = file("big.hex", hex.getBytes(US_ASCII));
        runTask(() -> writeFile(file));
        assertEquals("Write to flash: Error", outcome);
        // The block written before the failing one stays programmed.
        assertArrayEquals(low, Arrays.copyOf(dfu.flash(), low.length));
    }

    @Test
    public void writeUnsetsWriteProtectionMassErasesAndSetsReadoutProtectionWhenSet() throws Exception {
        dfu.setWriteProtectionWord(~(1 | 1 << 5)); // pages 0, 1 (the file's) and 10, 11
        startConnected();
        dfu.flash()[0x5000] = 0x22; // page 10: only a mass erase after unprotecting clears it
        CWriteFlashSettings settings = CWriteFlashSettings.getInstance();
        // Unsetting write protection must be on by default.
        assertTrue(settings.getUnsetWriteProtection());
        // All flash is erased rather than only the needed pages, so the byte in page 10 goes too.
        settings.setValueById(CWriteFlashSettings.SETTING_ERASE_ONLY_NEEDED_PAGES, false);
        settings.setValueById(CWriteFlashSettings.SETTING_SET_READOUT_PROTECTION, true);

        byte[] data = bytes(9, 64);
        File hex = hexFile(new int[]{BASE + 0x100}, data);
        runTask(() -> writeFile(hex));
        assertEquals(log(), "Write to flash: OK", outcome);
        byte[] expected = blank();
        System.arraycopy(data, 0, expected, 0x100, data.length);
        assertArrayEquals(expected, dfu.flash());
        // Afterwards the protection word reads all ones again, and readout protection is set at
        // the end.
        assertEquals(0xFFFFFFFF, dfu.writeProtectionWord());
        assertTrue(dfu.isReadoutProtected());
    }

    @Test
    public void writeUnprotectsAReadoutProtectedChipAndGoesAfterProgramming() throws Exception {
        // setRdp(0) leaves the chip readout protected, as the "Readout protection On" log check in
        // another case shows.
        dfu.setRdp(0);
        startConnected();
        CWriteFlashSettings.getInstance().setValueById(CWriteFlashSettings.SETTING_GO_AFTER_PROGRAMMING, true);

        byte[] data = bytes(3, 32);
        File hex = hexFile(new int[]{BASE}, data);
        runTask(() -> writeFile(hex));
        assertEquals(log(), "Write to flash: OK", outcome);
        assertFalse(dfu.isReadoutProtected());
        assertArrayEquals(data, Arrays.copyOf(dfu.flash(), data.length));
        // Go after programming leaves DFU mode exactly once.
        assertEquals(1, dfu.dfuLeaveCount());
    }

    // --- compare (through a raw binary, so its start address is asked for and used)

    @Test
    public void compareFindsEqualFlashAndTheWordWhereItDiffers() throws Exception {
        startConnected();
        byte[] data = bytes(3, 48);
        // Flash already holds the file's bytes at 0x400, so the first comparison passes.
        System.arraycopy(data, 0, dfu.flash(), 0x400, data.length);
        File bin = file("fw.bin", data);
        runTask(() -> compareWithBin(bin, BASE + 0x400));
        assertEquals("Compare: OK", outcome);
        assertEquals(activity.getString(R.string.str_result_compare_good), message);

        // A flipped bit at 0x426 falls in the word at 0x424 (0x426 rounded down to a multiple of
        // 4), which is reported as 0x08000424.
        dfu.flash()[0x426] ^= 1;
        runTask(() -> compareWithBin(bin, BASE + 0x400));
        assertEquals("Compare: Error", outcome);
        assertTrue(message, message.startsWith(activity.getString(R.string.str_result_compare_failed) + " 0x08000424\n"));
    }

    // --- check blank

    @Test
    public void checkBlankPassesOnErasedFlashAndFailsAtTheChangedWord() {
        startConnected();
        runTask(() -> menu(R.id.menu_check_blank));
        assertEquals("Check for blank: OK", outcome);
        assertEquals(activity.getString(R.string.str_result_check_blank_good), message);

        // SIZE - 2 = 0x1FFFE lies in the word at 0x1FFFC, so the failure names 0x0801FFFC.
        dfu.flash()[SIZE - 2] = 0; // in the last word
        runTask(() -> menu(R.id.menu_check_blank));
        assertEquals("Check for blank: Error", outcome);
        assertTrue(message, message.startsWith(activity.getString(R.string.str_result_check_blank_failed) + " 0x0801FFFC\n"));
    }

    // --- download

    @Test
    public void downloadSavesAnAddressRangeByUriAndTheWholeFlashByPath() throws Exception {
        startConnected();
        byte[] flash = dfu.flash();
        for (int i = 0; i < SIZE; i++) {
            // i·31 keeps bytes varying, and i >> 9 shifts the pattern every 512 bytes, so a
            // misplaced chunk would not match.
            flash[i] = (byte) (i * 31 + (i >> 9));
        }
        CDownloadSettings settings = CDownloadSettings.getInstance();
        settings.setIsFullMemory(false);
        settings.setAddressFrom(BASE + 0x1F1); // odd start, a short last chunk
        // The range ends at 0x4A8 exclusive: 0x4A8 - 0x1F1 = 0x2B7 = 695 bytes.
        settings.setAddressTo(BASE + 0x4A8);
        File range = new File(tmp.getRoot(), "range.hex");
        // This download is saved through a file Uri.
        settings.setFileUri(Uri.fromFile(range));
        runTask(() -> menu(R.id.menu_download));
        assertEquals("Download flash to file: OK", outcome);
        assertTrue(message, message.startsWith(activity.getString(R.string.str_result_download_good)));
        assertDownloaded(range, 0x1F1, 0x4A8);

        // isSafUse is turned off before the whole-flash download, which is then given by
        // setFilePath.
        CGeneral.isSafUse = false;
        settings.setIsFullMemory(true);
        File whole = new File(tmp.getRoot(), "dl/flash.hex"); // its folder is made
        settings.setFilePath(whole.getPath());
        runTask(() -> menu(R.id.menu_download));
        assertEquals("Download flash to file: OK", outcome);
        assertDownloaded(whole, 0, SIZE);
    }

    @Test
    public void downloadOfARangePastTheFlashEndFails() throws Exception {
        startConnected();
        CDownloadSettings settings = CDownloadSettings.getInstance();
        settings.setIsFullMemory(false);
        settings.setAddressFrom(BASE + SIZE - 0x100);
        // The range starts 256 bytes before the flash end and stops 256 bytes after it.
        settings.setAddressTo(BASE + SIZE + 0x100); // the second chunk cannot be read
        settings.setFileUri(Uri.fromFile(new File(tmp.getRoot(), "past.hex")));
        runTask(() -> menu(R.id.menu_download));
        assertEquals("Download flash to file: Error", outcome);
    }

    // --- erase

    @Test
    public void eraseBlanksWriteProtectedAndReadoutProtectedFlash() {
        startConnected();
        dfu.flash()[0x10] = 1;
        dfu.flash()[0x5000] = 2;
        // Protection is set after connecting; the erase must still blank all flash, protected
        // pages included, and clear the word.
        dfu.setWriteProtectionWord(~(1 << 5)); // pages 10, 11
        runTask(() -> menu(R.id.menu_erase));
        assertEquals("Erase: OK", outcome);
        assertArrayEquals(blank(), dfu.flash());
        assertEquals(0xFFFFFFFF, dfu.writeProtectionWord());

        dfu.flash()[0x20] = 3;
        // Erasing a readout-protected chip costs exactly one reset, after which flash is blank and
        // unprotected.
        dfu.setRdp(0);
        int resets = dfu.resetCount();
        runTask(() -> menu(R.id.menu_erase));
        assertEquals(log(), "Erase: OK", outcome);
        assertFalse(dfu.isReadoutProtected());
        assertEquals(resets + 1, dfu.resetCount());
        assertArrayEquals(blank(), dfu.flash());
    }

    // --- remove readout protection

    @Test
    public void removeReadoutProtectionComesBackThroughAResetUnprotected() {
        dfu.setRdp(0);
        startConnected();
        assertTrue(log(), log().contains("Readout protection On\n"));
        runTask(() -> menu(R.id.menu_remove_readout_protection));
        assertEquals("Remove readout protection: OK", outcome);
        assertFalse(dfu.isReadoutProtected());
        // Removal resets the chip once, and MainActivity must reconnect and enable writing again.
        assertEquals(1, dfu.resetCount());
        assertTrue(button(R.id.btWriteToFlash).isEnabled());
    }

    // --- set readout protection

    @Test
    public void setReadoutProtectionComesBackThroughAResetProtected() {
        startConnected();
        runTask(() -> menu(R.id.menu_set_readout_protection));
        assertEquals("Set readout protection: OK", outcome);
        assertTrue(dfu.isReadoutProtected());
        assertEquals(1, dfu.resetCount());
        assertTrue(button(R.id.btWriteToFlash).isEnabled());
    }

    // --- leave DFU mode

    @Test
    public void leaveDfuLetsTheChipGoAndDisablesWrite() {
        startConnected();
        runTask(() -> menu(R.id.menu_leave_dfu));
        assertTrue(outcome, outcome.endsWith(": OK"));
        // Leaving DFU mode detaches the chip, and the idle then runs the detach handling on the
        // main looper.
        await("chip gone", () -> !dfu.isAttached());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dfu.dfuLeaveCount());
        // Leaving goes through the DFU leave path, not through a reset.
        assertEquals(0, dfu.resetCount());
        assertFalse(button(R.id.btWriteToFlash).isEnabled());
    }

    // --- break a task

    @Test
    public void breakStopsARunningTask() {
        startConnected();
        dfu.setPollTimeoutMs(20); // each read takes longer, so the check still runs at the break
        runTask(() -> {
            menu(R.id.menu_check_blank);
            // Break becomes enabled only once the check is running; clicking it ends the check
            // with an error and the break message.
            await("task started", () -> button(R.id.btBreak).isEnabled());
            button(R.id.btBreak).performClick();
        });
        assertEquals("Check for blank: Error", outcome);
        assertEquals(activity.getString(R.string.str_result_break_operation), message);
        assertFalse(button(R.id.btBreak).isEnabled());
    }

    // --- trial limit

    @Test
    public void withNoUploadsLeftWriteOpensPurchaseUnlessUnlimited() {
        startConnected();
        dfu.flash()[0] = 5;
        // With no uploads left, Write opens PurchaseActivity instead of the picker.
        CAppInfo.getInstance().zeroPermittedUploadLeft();
        button(R.id.btWriteToFlash).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertNull("no file picker", shadowOf(activity).getNextStartedActivity());
        // Idling lets any posted work run, so a job that had started would show as a disabled
        // Write or a changed flash byte.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no task started", button(R.id.btWriteToFlash).isEnabled());
        assertEquals(5, dfu.flash()[0]);

        // Unlimited overrides the zero count, and the picker opens.
        CAppInfo.getInstance().setUnlimited();
        button(R.id.btWriteToFlash).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
