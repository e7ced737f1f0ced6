/*
 * Nulls the static field named by each class-and-field pair through reflection and clears
 * CGeneral.isSafUse, so no test sees an instance left behind by an earlier one.
 */
package com.landeza.stmdfuusb;

import java.lang.reflect.Field;

/**
 * The app keeps its state in singletons, which outlive a Robolectric test: each test starts them
 * anew.
 */
final class TestState {
    /**
     * Each pair is a simple class name in this package and its static field; a renamed class or
     * field makes reset() throw rather than skip it.
     */
    private static final String[][] SINGLETONS = {
            {"CAppInfo", "sAppInfo"}, {"CWriteFlashSettings", "mWriteFlashSettings"},
            {"CDownloadSettings", "sDownloadSettings"}, {"CDfuUsbLoader", "sCDfuUsbLoader"},
            {"CPageInfo", "sPageInfo"}, {"CBillingManager", "sBillingManager"},
            {"CCouponManager", "sCouponManager"}, {"CDatabaseHelper", "sDatabaseHelper"}};

    private TestState() {
    }

    static void reset() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName("com.landeza.stmdfuusb." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        CGeneral.isSafUse = false;
    }
}
