/*
 * Robolectric tests of the file-browsing dialog with the storage access framework switched off,
 * run over a folder that setUp fills with two directories and five files. Each test finds widgets
 * in the dialog's view tree with the recursive find helper, reads the listed entries with names,
 * and selects entries with tapItem. One test reaches the dialog from the download settings screen
 * and checks filtering, folder navigation, folder creation and the path handed back. The other
 * builds the dialog directly and checks switching formats and the selection callback. The main
 * looper is idled after clicks so that posted work finishes before the assertions run.
 */
package com.landeza.stmdfuusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.landeza.firmwarelib.Misc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browsing for a file in non-SAF mode. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileDialogTest {
    private MainActivity main;
    /**
     * Folder under the app's files directory that holds the test entries; every expected listing
     * below is checked against it.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after the activity is built, so it governs the screens and dialogs opened later in
        // the test.
        CGeneral.isSafUse = false;
        dir = new File(main.getFilesDir(), "fw");
        // mkdirs returns false if the folder already exists, so these assertions also catch
        // leftovers from an earlier run.
        for (String folder : new String[]{"b_dir", "A_dir"}) {
            assertTrue(new File(dir, folder).mkdirs());
        }
        // No filter used below matches notes.txt; it only appears in the unfiltered listing. The
        // two hex names differ in case.
        for (String name : new String[]{"x.hex", "B.HEX", "y.bin", "a.s19", "notes.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
    }

    /**
     * Depth-first search that returns the first view of cls in child order, or null if none
     * matches. When text is non-null, the view must also show exactly that text, and cls must be
     * TextView or a subclass, or the cast throws.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> cls, String text) {
        if (cls.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the adapter rather than the child views, so it works before any rows are laid out.
     * Every adapter item must be a File.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void tapItem(ListView list, String name) {
        // Creates the row views so that getChildAt(pos) is not null; the position comes from the
        // adapter order.
        shadowOf(list).populateItems();
        int pos = names(list).indexOf(name);
        assertTrue(name, pos >= 0);
        list.performItemClick(list.getChildAt(pos), pos, pos);
    }

    @Test
    public void downloadSettingsBrowseListsFoldersFirstMakesFolderAndReturnsTheFile() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download_settings));
        DownloadSettingsActivity screen = Robolectric.buildActivity(DownloadSettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        EditText path = screen.findViewById(R.id.edFilePath);
        // old.hex does not exist; the listing that follows shows the dialog opening in its folder
        // anyway.
        path.setText(new File(dir, "old.hex").getPath());
        screen.findViewById(R.id.btSelectFile).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = shadowOf(dialog).getView();
        ListView list = find(content, ListView.class, null);
        // Folders come first, and the hex filter ignores case, so B.HEX is listed while y.bin,
        // a.s19 and notes.txt are left out.
        assertEquals(List.of("A_dir", "b_dir", "B.HEX", "x.hex"), names(list));
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText name = find(content, EditText.class, null);
        name.setText("dump");
        // Typing a name and pressing Done is enough to enable OK without choosing a listed file.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(ok.isEnabled());
        tapItem(list, "A_dir"); // another folder clears the name, and OK with it
        assertEquals("", name.getText().toString());
        assertFalse(ok.isEnabled());
        // Goes back up from A_dir to the fixture folder.
        find(content, TextView.class, "..").performClick();

        // The dialog's only image button asks for a new folder name in a second dialog.
        find(content, ImageButton.class, null).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        find(shadowOf(ask).getView(), EditText.class, null).setText(" new ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The spaces are trimmed from the typed name.
        assertTrue(new File(dir, "new").isDirectory());
        // The list is empty because the dialog has moved into the new, empty folder.
        assertEquals(List.of(), names(list));

        find(content, TextView.class, "..").performClick();
        tapItem(list, "x.hex");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(dir, "x.hex").getPath(), path.getText().toString());
    }

    @Test
    public void formatChoiceFiltersTheListAndComesBackWithTheFile() {
        // The index of each pattern is its format id, and the spinner shows the formats in the
        // order they are added.
        String[] filters = {".*\\.hex", ".*\\.(s19|s28|s37|srec|mot)", ".*\\.bin", ".*\\.dfu"};
        OpenFileDialog fileDialog = new OpenFileDialog(main);
        for (int type = 0; type < filters.length; type++) {
            fileDialog.addFileFormat(type, Misc.getFileFormatString(type), filters[type]);
        }
        fileDialog.setActiveFileFormatId(2);
        // The active id and its filter are set separately; the listing is checked against filter
        // 2.
        fileDialog.setFilter(filters[2]);
        fileDialog.setStartPath(dir.getPath());
        // The callback stores into an array because the anonymous class can only capture
        // effectively final locals.
        final String[] picked = new String[2];
        fileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
            @Override
            public void OnSelectedFile(String fileName, int format) {
                picked[0] = fileName;
                picked[1] = Integer.toString(format);
            }
        });
        AlertDialog dialog = fileDialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(dialog).getView();
        ListView list = find(content, ListView.class, null);
        // Folders are listed even though they don't match the filter.
        assertEquals(List.of("A_dir", "b_dir", "y.bin"), names(list));
        // OK stays disabled until a file is chosen.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        find(content, Spinner.class, null).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("A_dir", "b_dir", "a.s19"), names(list));

        tapItem(list, "a.s19");
        tapItem(list, "a.s19"); // a second quick tap picks it
        assertEquals(new File(dir, "a.s19").getPath(), picked[0]);
        // The reported format is the spinner's current id, not the format that was active when the
        // dialog opened.
        assertEquals("1", picked[1]);
        assertFalse(dialog.isShowing());

        // With no formats and no filter, every file is listed. The order is case-insensitive, so
        // a.s19 comes before B.HEX.
        AlertDialog unfiltered = new OpenFileDialog(main).setStartPath(dir.getPath()).show();
        assertEquals(List.of("A_dir", "b_dir", "a.s19", "B.HEX", "notes.txt", "x.hex", "y.bin"),
                names(find(shadowOf(unfiltered).getView(), ListView.class, null)));
    }
}
