/*
 * Robolectric tests of the screens that MainActivity opens for a result: write-flash settings,
 * download settings and hex value input. open selects a menu item, checks which class the started
 * intent targets and builds that screen. handBack passes the finished screen's result code and
 * intent back to MainActivity. The tests check that values are kept by calling TestState.reset and
 * then reading the settings singletons again. assertErrorShown checks each refusal through the
 * latest alert dialog.
 */
package com.landeza.stmdfuusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Write settings, download settings and hex value input, as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks the menu item and builds the screen MainActivity starts for it. */
    private <T extends Activity> T open(int menuId, Class<T> cls) {
        main.onOptionsItemSelected(new RoboMenuItem(menuId));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result back to MainActivity. */
    private void handBack(Activity screen) {
        // Only a finished screen has its result delivered. The screen's own intent stands for the
        // request that started it.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /**
     * Creates the list's row views so that the row at index exists, then returns that row's
     * checkbox.
     */
    private static CheckBox row(Activity screen, int index) {
        ListView list = screen.findViewById(R.id.lvSettings);
        shadowOf(list).populateItems();
        return list.getChildAt(index).findViewById(R.id.cbConfig);
    }

    @Test
    public void writeSettingsAreKeptOnApplyAndUndoneOnCancel() throws Exception {
        WriteFlashSettingsActivity screen = open(R.id.menu_write_settings, WriteFlashSettingsActivity.class);
        // Index 3 is the readout protection row; the label check guards against a change in row
        // order.
        CheckBox srop = row(screen, 3);
        assertEquals(screen.getString(R.string.str_write_settings_srop), srop.getText().toString());
        assertFalse(srop.isChecked());
        srop.performClick();
        screen.findViewById(R.id.btApply).performClick();
        handBack(screen);

        TestState.reset(); // a later start reads the saved values
        // True after a reset, so Apply saved the choice instead of only holding it in memory.
        assertTrue(CWriteFlashSettings.getInstance().getSetReadoutProtection());

        screen = open(R.id.menu_write_settings, WriteFlashSettingsActivity.class);
        assertTrue(row(screen, 3).isChecked());
        row(screen, 0).performClick(); // EONP off
        row(screen, 3).performClick(); // SROP off
        screen.findViewById(R.id.btCancel).performClick();
        handBack(screen);
        CWriteFlashSettings settings = CWriteFlashSettings.getInstance();
        // Erase-only-needed-pages is still on, so Cancel undid the first toggle as well as the
        // second.
        assertTrue(settings.getEraseOnlyNeededPages());
        assertTrue(settings.getSetReadoutProtection());
    }

    private static void setText(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void downloadSettingsSavePathAndCheckedAddressRange() throws Exception {
        // With the access framework off, the path is typed into the text field instead of chosen
        // as a document.
        CGeneral.isSafUse = false;
        DownloadSettingsActivity screen = open(R.id.menu_download_settings, DownloadSettingsActivity.class);
        // Nothing creates the dump folder, yet Apply still succeeds.
        String path = new File(main.getFilesDir(), "dump/flash.hex").getPath();
        setText(screen, R.id.edFilePath, path);
        ((CheckBox) screen.findViewById(R.id.cbIsFullMemory)).setChecked(false);
        // Addresses are typed as hex without a prefix; the saved values below are 0x08000400 and
        // 0x0800FFFF.
        setText(screen, R.id.edAddressFrom, "08000400");
        setText(screen, R.id.edAddressTo, "0800FFFF");
        screen.findViewById(R.id.btApply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        handBack(screen);

        TestState.reset();
        CDownloadSettings settings = CDownloadSettings.getInstance();
        assertEquals(path, settings.getFilePath());
        assertFalse(settings.isFullMemory());
        assertEquals(0x08000400L, settings.getAddressFrom());
        assertEquals(0x0800FFFFL, settings.getAddressTo());
    }

    @Test
    public void downloadSettingsInSafModeNeedAChosenDocument() throws Exception {
        // After reset, storage access framework mode is on by default.
        assertTrue(CGeneral.isSafUse);
        DownloadSettingsActivity screen = open(R.id.menu_download_settings, DownloadSettingsActivity.class);
        // With no document chosen, Apply shows an error instead of finishing.
        screen.findViewById(R.id.btApply).performClick();
        assertErrorShown(screen, R.string.str_instruction_set_filepath);

        screen.findViewById(R.id.btSelectFile).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // In this mode, choosing a file opens the system create-document picker.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        Uri uri = Uri.fromFile(new File(main.getFilesDir(), "flash.hex"));
        // Stands for the picker returning a document with this uri.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(uri.getPath(), ((TextView) screen.findViewById(R.id.tvFilePath)).getText().toString());
        screen.findViewById(R.id.btApply).performClick();
        handBack(screen);

        TestState.reset();
        CGeneral.isSafUse = true;
        assertEquals(uri, CDownloadSettings.getInstance().getFileUri());
    }

    /**
     * Dismissing the dialog keeps the isShowing check meaningful on the next call: if a later
     * Apply shows no new dialog, the latest dialog is this dismissed one and the check fails.
     */
    private static void assertErrorShown(Activity screen, int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void downloadSettingsRefuseEmptyPathBadHexAndEmptyRange() throws Exception {
        CGeneral.isSafUse = false;
        DownloadSettingsActivity screen = open(R.id.menu_download_settings, DownloadSettingsActivity.class);
        ((CheckBox) screen.findViewById(R.id.cbIsFullMemory)).setChecked(false);
        // Each row is path, from and to, matched by index with messages. The rows cover an empty
        // path, a non-hex from, an empty to, an empty range (from equals to) and a reversed range
        // (from above to).
        String[][] cases = {
                {"", "08000000", "08001000"},
                {"/sdcard/a.hex", "0800G000", "08001000"},
                {"/sdcard/a.hex", "08000000", ""},
                {"/sdcard/a.hex", "08001000", "08001000"},
                {"/sdcard/a.hex", "08002000", "08001000"}};
        int[] messages = {R.string.str_instruction_set_filepath, R.string.str_instruction_set_address_from,
                R.string.str_instruction_set_address_to, R.string.str_instruction_set_address_range,
                R.string.str_instruction_set_address_range};
        for (int i = 0; i < cases.length; i++) {
            setText(screen, R.id.edFilePath, cases[i][0]);
            setText(screen, R.id.edAddressFrom, cases[i][1]);
            setText(screen, R.id.edAddressTo, cases[i][2]);
            screen.findViewById(R.id.btApply).performClick();
            assertErrorShown(screen, messages[i]);
        }
        // None of the refused attempts stores a file path under this preference key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("DownloadSettings.FilePath"));
    }

    @Test
    public void hexValueScreenReturnsTheTypedValueOrRefusesBadHex() {
        // The initial value 0x08000000 is shown as the eight hex digits "08000000".
        InputHexValueActivity.startInputHexValueActivity(main, 2, "Start address", 0x08000000);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        InputHexValueActivity screen = Robolectric.buildActivity(InputHexValueActivity.class, intent).setup().get();
        EditText value = screen.findViewById(R.id.edValue);
        assertEquals("08000000", value.getText().toString());
        assertEquals("Start address", ((TextView) screen.findViewById(R.id.tvValueName)).getText().toString());

        // The bad hex is refused with a toast; the screen stays open and sets no result intent.
        value.setText("08X0");
        screen.findViewById(R.id.btOk).performClick();
        assertEquals(screen.getString(R.string.msg_incorrect_hex_value), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getResultIntent());

        value.setText("0800C000");
        screen.findViewById(R.id.btOk).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The value comes back as a long extra. The default of -1 makes a missing extra fail the
        // check.
        assertEquals(0x0800C000L, shadowOf(screen).getResultIntent()
                .getLongExtra(InputHexValueActivity.EXTRA_RESULT_VALUE, -1));
    }
}
