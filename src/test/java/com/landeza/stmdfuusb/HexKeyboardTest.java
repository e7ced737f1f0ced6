/*
 * Drives the on-screen hex keyboard in the hex fields of InputHexValueActivity,
 * DownloadSettingsActivity and CouponUseActivity under Robolectric. tap focuses a field and checks
 * that the keyboard shows. keys then feeds key codes straight to the keyboard's action listener,
 * so what is checked is how each screen handles a key, not the keyboard layout. Results are read
 * back from the field text, the saved settings or the result intent. A back press must hide the
 * keyboard before a second one closes the screen.
 */
package com.landeza.stmdfuusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The hex keyboard in the hex fields of the three screens that have one. */
@RunWith(RobolectricTestRunner.class)
public class HexKeyboardTest {
    /**
     * DELETE and DONE use the standard Keyboard codes -5 and -4, while the cursor keys use codes
     * of their own; digits and letters are sent as their character codes.
     */
    private static final int DELETE = -5, DONE = -4, LEFT = -11, RIGHT = -12, ALL_LEFT = -13, ALL_RIGHT = -14;

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // The other screens are built from intents sent out of this main activity.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CGeneral.isSafUse = false;
    }

    private <T extends Activity> T build(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(main, cls)).setup().get();
    }

    private static KeyboardView keyboard(Activity screen) {
        return screen.findViewById(R.id.keyboardview);
    }

    private static void keys(Activity screen, int... codes) {
        // getOnKeyboardActionListener is protected in KeyboardView, so it is reached through
        // reflection; onKey then gets null for the key code list.
        KeyboardView.OnKeyboardActionListener listener =
                ReflectionHelpers.callInstanceMethod(keyboard(screen), "getOnKeyboardActionListener");
        for (int code : codes) {
            listener.onKey(code, null);
        }
    }

    /** Taps the field as a user does: it takes focus, and the hex keyboard comes up. */
    private static EditText tap(Activity screen, int id) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        field.performClick();
        assertTrue(field.hasFocus());
        assertEquals(View.VISIBLE, keyboard(screen).getVisibility());
        return field;
    }

    @Test
    public void keysEditTheFocusedFieldAtTheCursor() {
        InputHexValueActivity.startInputHexValueActivity(main, 2, "Start address", 0);
        InputHexValueActivity screen = Robolectric.buildActivity(InputHexValueActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        EditText field = tap(screen, R.id.edValue);
        field.setText("");
        // After setText the cursor sits at the end, so these digits append.
        keys(screen, '0', '8', '0', '0', 'A', 'F');
        assertEquals("0800AF", field.getText().toString());
        // DELETE removes the character before the cursor.
        keys(screen, DELETE);
        assertEquals("0800A", field.getText().toString());
        // LEFT puts the cursor before A, so 1 goes in there.
        keys(screen, LEFT, '1');
        assertEquals("08001A", field.getText().toString());
        // DELETE at the start changes nothing; F goes in first, the two RIGHTs pass 0 and 8, and 3
        // lands after them.
        keys(screen, ALL_LEFT, DELETE, 'F', RIGHT, RIGHT, '3');
        assertEquals("F083001A", field.getText().toString());
        // From the end, DELETE drops A, RIGHT cannot move further, and 2 is appended.
        keys(screen, ALL_RIGHT, DELETE, RIGHT, '2');
        assertEquals("F0830012", field.getText().toString());
        field.setSelection(1, 3);
        keys(screen, 'C'); // a selection is replaced
        assertEquals("FC30012", field.getText().toString());
        // FC30012 has 7 digits, so 4 takes the eighth place and 5 and 6 change nothing.
        keys(screen, ALL_RIGHT, '4', '5', '6'); // the field holds 8 digits at most
        assertEquals("FC300124", field.getText().toString());

        keys(screen, DONE);
        assertEquals(View.GONE, keyboard(screen).getVisibility());
        screen.findViewById(R.id.btOk).performClick();
        // The value comes back as a long extra; 0xFC300124 exceeds the int range, and -1 would
        // mark a missing extra.
        assertEquals(0xFC300124L, shadowOf(screen).getResultIntent()
                .getLongExtra(InputHexValueActivity.EXTRA_RESULT_VALUE, -1));
    }

    /** Back first hides the keyboard; only a second back closes the screen. */
    private static void assertBackHidesThenCloses(Activity screen) {
        screen.onBackPressed();
        assertEquals(View.GONE, keyboard(screen).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadSettingsAddressesTakeKeyboardInput() {
        DownloadSettingsActivity screen = build(DownloadSettingsActivity.class);
        assertEquals(View.GONE, keyboard(screen).getVisibility());
        ((CheckBox) screen.findViewById(R.id.cbIsFullMemory)).setChecked(false);
        tap(screen, R.id.edAddressTo).setText("");
        keys(screen, '0', '8', '0', '0', 'A', 'F', '0', '0');
        EditText from = tap(screen, R.id.edAddressFrom);
        // With the cursor at the end, three DELETEs remove the last three digits and 123 replaces
        // them; the result shows the field held 08000 in front of them.
        from.setSelection(from.length());
        keys(screen, DELETE, DELETE, DELETE, '1', '2', '3');
        screen.findViewById(R.id.btApply).performClick();
        assertEquals(0x08000123L, CDownloadSettings.getInstance().getAddressFrom());
        assertEquals(0x0800AF00L, CDownloadSettings.getInstance().getAddressTo());

        // A fresh screen checks back handling with an address field focused.
        screen = build(DownloadSettingsActivity.class);
        tap(screen, R.id.edAddressFrom);
        assertBackHidesThenCloses(screen);
    }

    @Test
    public void couponFieldTakesKeyboardInput() {
        CouponUseActivity screen = build(CouponUseActivity.class);
        EditText coupon = tap(screen, R.id.edCoupon);
        keys(screen, '1', '2', '3', '4', 'A', 'B', 'C');
        // Seven characters leave Apply disabled; the eighth enables it.
        assertFalse(screen.findViewById(R.id.btApply).isEnabled());
        keys(screen, 'D');
        assertEquals("1234ABCD", coupon.getText().toString());
        assertTrue(screen.findViewById(R.id.btApply).isEnabled());
        assertBackHidesThenCloses(screen);
    }

    @Test
    public void hexValueScreenBackHidesKeyboardFirst() {
        InputHexValueActivity screen = build(InputHexValueActivity.class);
        tap(screen, R.id.edValue);
        assertBackHidesThenCloses(screen);
    }
}
