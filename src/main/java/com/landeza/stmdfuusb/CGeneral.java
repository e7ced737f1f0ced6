/*
 * Holds process-wide static state: the application context and resources, a flag for Storage
 * Access Framework use on API level 30 and above, and a count of started non-main activities.
 * context and resources must be set before the singletons and helpers that read them are used.
 */
package com.landeza.stmdfuusb;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class CGeneral {
    public static final boolean FREE_COUPONS_ENABLE = true;

    public static final String APP_NAME = "StmDfuUsb";
    public static final String APP_TAG = "StmDfuUsb";

    public static Context context;
    public static Resources resources;

    public static boolean isSafUse;

    private static int mNonMainActivityCount;

    public static void checkSafUse() {
        // Nothing shown here clears isSafUse.
        if(Build.VERSION.SDK_INT >= 30) {
            isSafUse = true;
        }
    }

    public static String getResString(int resId) {
        return resources.getString(resId);
    }

    /**
     * Starts and stops must be paired; isNonMainActivityStarted is true while more starts than
     * stops have been registered.
     */
    public static void regNonMainActivityStart() {
        mNonMainActivityCount++;
    }

    public static void regNonMainActivityStop() {
        mNonMainActivityCount--;
    }

    public static boolean isNonMainActivityStarted() {
        return mNonMainActivityCount > 0;
    }
}
