/*
 * Tests CTools' little-endian packing, hex and decimal parsing with fallback defaults, and bit
 * rotation, then the write-flash settings' starting values, fix/reset snapshot and save/load round
 * trip. Before each test, setUp clears the singletons through TestState and points CGeneral at
 * Robolectric's application so that resources can be read.
 */
package com.landeza.stmdfuusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CTools conversions and the write settings' defaults and keeping rules. */
@RunWith(RobolectricTestRunner.class)
public class ToolsAndSettingsRulesTest {
    @Before
    public void setUp() throws Exception {
        // Clearing comes first so that the settings singleton from a previous test cannot carry
        // its values into this one.
        TestState.reset();
        CGeneral.context = RuntimeEnvironment.getApplication();
        CGeneral.resources = CGeneral.context.getResources();
    }

    @Test
    public void littleEndianWordsAndDwords() {
        // The bytes are read low byte first: 0x34,0x12 gives 0x1234, and 0xFE,0xFF gives 0xFFFE,
        // which shows the bytes are taken unsigned.
        byte[] b = {0x34, 0x12, (byte) 0xFE, (byte) 0xFF, 0x78, 0x56, 0x34, (byte) 0x80};
        assertEquals(0x1234, CTools.getUWordFromBytes(b, 0));
        assertEquals(0xFFFE, CTools.getUWordFromBytes(b, 2));
        assertEquals(0xFFFE1234, CTools.getDWORDFromBytes(b, 0));
        assertEquals(0x80345678, CTools.getDWORDFromBytes(b, 4));

        byte[] out = new byte[8];
        CTools.setUWordToBytes(0x1ABCD, out, 0); // only the low 16 bits
        CTools.setDWORDToBytes(out, 4, 0x80345678);
        // The expected bytes are CD AB from the word, bytes 2 and 3 left at zero, and then 78 56
        // 34 80, the dword written low byte first.
        assertArrayEquals(new byte[]{(byte) 0xCD, (byte) 0xAB, 0, 0, 0x78, 0x56, 0x34, (byte) 0x80}, out);
        assertEquals(254, CTools.ByteToUInt((byte) 0xFE));
    }

    @Test
    public void textToNumbersFallsBackToTheDefault() {
        // Digits may be lower or upper case and carry no prefix, and "FFFFFFFF" comes back as
        // 0xFFFFFFFFL, not as a negative int.
        assertEquals(0x0800ABCDL, CTools.hexStrToInt("0800abcd", -1));
        assertEquals(0xFFFFFFFFL, CTools.hexStrToInt("FFFFFFFF", -1));
        // Each of these gives the default: null, empty, a 0x prefix, a sign, a non-hex digit, a
        // leading space and 17 digits. The message names the input that failed.
        for (String bad : new String[]{null, "", "0x10", "-1", "12G", " 12", "10000000000000000"}) {
            assertEquals(String.valueOf(bad), -1, CTools.hexStrToInt(bad, -1));
        }
        assertEquals(-7, CTools.hexStrToInt("FFFFFFFFFFFFFFFF", -7)); // past a long
        assertEquals(64, CTools.strToInt("64", 0));
        // "2K" is not plain decimal, so strToInt returns the default 5.
        assertEquals(5, CTools.strToInt("2K", 5));
        // Rotating 0x80000001 left by 1 moves the top bit round to bit 0, giving 3, and a rotation
        // by 32 gives back the same value.
        assertEquals(3, CTools.circleLeftShift(0x80000001, 1));
        assertEquals(0x23456781, CTools.circleLeftShift(0x12345678, 4));
        assertEquals(0x12345678, CTools.circleLeftShift(0x12345678, 32));
    }

    @Test
    public void writeSettingsDefaultAndKeepRules() throws Exception {
        CWriteFlashSettings settings = CWriteFlashSettings.getInstance();
        assertTrue(settings.getEraseOnlyNeededPages());
        assertTrue(settings.getUnsetReadoutProtection());
        assertTrue(settings.getUnsetWriteProtection());
        assertFalse(settings.getSetReadoutProtection());
        assertFalse(settings.getGoAfterProgramming());
        // Only the enabled settings appear in getString, as their short codes joined by ", ".
        assertEquals("EONP, UROP, UWRP", settings.getString());

        settings.setValueById(CWriteFlashSettings.SETTING_GO_AFTER_PROGRAMMING, true);
        settings.fix();
        settings.setValueById(CWriteFlashSettings.SETTING_ERASE_ONLY_NEEDED_PAGES, false);
        settings.setValueById(CWriteFlashSettings.SETTING_GO_AFTER_PROGRAMMING, false);
        settings.reset(); // back to what fix() saw, not to the defaults
        assertTrue(settings.getEraseOnlyNeededPages());
        assertTrue(settings.getGoAfterProgramming());

        for (CWriteFlashSettings.CSetting setting : settings.getList()) {
            setting.setValue(false);
        }
        // With every setting off, the text is "none", not an empty string.
        assertEquals("none", settings.getString());
        settings.setValueById(CWriteFlashSettings.SETTING_SET_READOUT_PROTECTION, true);
        settings.save();
        // Nulling the singleton after save() means the next getInstance() cannot return this
        // object, so the checks that follow read what was stored.
        TestState.reset();
        CWriteFlashSettings loaded = CWriteFlashSettings.getInstance();
        assertFalse(loaded.getEraseOnlyNeededPages()); // a saved false beats the default
        assertFalse(loaded.getUnsetWriteProtection());
        assertTrue(loaded.getSetReadoutProtection());
        assertEquals("SROP", loaded.getString());
    }
}
