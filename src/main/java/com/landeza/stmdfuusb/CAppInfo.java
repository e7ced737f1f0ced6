/*
 * Holds the app's usage licence state: whether use is unlimited, how many uploads remain, how many
 * have been made, and a per-install ID, each mirrored into SharedPreferences. getInstance returns
 * the one shared object. init must run before any writing method, because it supplies the
 * preferences and loads stored values over the defaults. Upload and purchase code then adjusts the
 * counters through the increment and add methods, and each of these persists its change with
 * apply.
 */
package com.landeza.stmdfuusb;

import android.content.SharedPreferences;
import android.os.Build;

import java.security.MessageDigest;
import java.util.UUID;

public class CAppInfo {
    private static final int    APP_CODE = 1;

    /**
     * Threshold below which remaining uploads count as low; it is also the number of uploads that
     * addFreeUploading grants.
     */
    private static final int    PERMITTED_LEFT_LOW_LEVEL = 5;

    private static final boolean    DEFAULT_UNLIMITED = false;
    private static final int        DEFAULT_PERMITTED_LEFT = 25;

    public static final String  APP_PREF_UNLIMITED = "app_unlimited";
    public static final String  APP_PREF_LOAD_COUNT = "app_load_count";
    public static final String  APP_PREF_PERMITTED_LEFT = "app_permitted_left";
    public static final String  APP_PREF_APP_ID = "app_app_id";

    private static CAppInfo sAppInfo = null;

    /**
     * Null until init; every method that edits preferences dereferences it.
     */
    private SharedPreferences   mPref = null;

    private boolean mUnlimited;
    private int mPermittedUploadLeft;
    private int mUploadCount;
    // APP ID
    private int mAppId;

    private CAppInfo(){
        mUnlimited = DEFAULT_UNLIMITED;
        mPermittedUploadLeft = DEFAULT_PERMITTED_LEFT;
        mUploadCount = 0;
        mAppId = 0;
    }

    static public CAppInfo getInstance(){
        if (sAppInfo==null){
            sAppInfo = new CAppInfo();
        }
        return sAppInfo;
    }

    public void init(SharedPreferences pref){
        mPref = pref;
        mUnlimited = mPref.getBoolean(APP_PREF_UNLIMITED, DEFAULT_UNLIMITED);
        mUploadCount = mPref.getInt(APP_PREF_LOAD_COUNT, 0);
        mPermittedUploadLeft = mPref.getInt(APP_PREF_PERMITTED_LEFT, DEFAULT_PERMITTED_LEFT);

        // On first run the ID is generated and stored, so later runs read back the same value.
        if (!mPref.contains(APP_PREF_APP_ID)) {
            setAppId(generateAppId());
        }
        else{
            mAppId = mPref.getInt(APP_PREF_APP_ID, 0xBEDA00);
        }
    }

    public boolean isUnlimited(){
        return mUnlimited;
    }

    /**
     * Always false when unlimited, otherwise true below 5, e.g. 4 is low and 5 is not.
     */
    public boolean isPermittedUploadLeftLow(){
        if (isUnlimited())
            return false;
        return (mPermittedUploadLeft < PERMITTED_LEFT_LOW_LEVEL);
    }

    public int getUploadCount() {
        return mUploadCount;
    }

    public int getPermittedUploadLeft() {
        return mPermittedUploadLeft;
    }

    /**
     * The total count rises on every call, while remaining uploads drop only in limited mode; both
     * changes go through one editor, so they are written together.
     */
    public void incUploadCount() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(APP_PREF_LOAD_COUNT, ++mUploadCount);
        if (!mUnlimited) {
            mPermittedUploadLeft--;
            editor.putInt(APP_PREF_PERMITTED_LEFT, mPermittedUploadLeft);
        }
        editor.apply();
    }

    private void addUploading(int count){
        SharedPreferences.Editor editor = mPref.edit();
        mPermittedUploadLeft += count;
        editor.putInt(APP_PREF_PERMITTED_LEFT, mPermittedUploadLeft);
        editor.apply();
    }

    public void zeroPermittedUploadLeft(){
        // Adding the negative of the current value sets it to zero, e.g. 7 plus -7.
        addUploading(-mPermittedUploadLeft);
    }

    public void add100Uploading(){
        addUploading(100);
    }

    public void addFreeUploading(){
        addUploading(PERMITTED_LEFT_LOW_LEVEL);
    }

    public void setUnlimited(){
        SharedPreferences.Editor editor = mPref.edit();
        mUnlimited = true;
        editor.putBoolean(APP_PREF_UNLIMITED, mUnlimited);
        editor.apply();
    }

    public int getAppId(){
        return mAppId;
    }

    public void setAppId(int _appId){
        mAppId = _appId;
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(APP_PREF_APP_ID, mAppId);
        editor.apply();
    }

    private static int generateAppId(){
        // Fallback returned when hashing throws.
        int res = 0x10BEDA01;

        // Hashes a random UUID with SHA-256 and packs the first four hash bytes into an int
        // through CTools.getDWORDFromBytes, giving a random-looking 32-bit ID.
        String newId = UUID.randomUUID().toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(newId.getBytes());
            if (hash.length >= 4)
                res = CTools.getDWORDFromBytes(hash, 0);
        } catch (Exception e) {
        }

        return res;
    }

    public int getAppCode(){
        return APP_CODE;
    }

    public static String getModelName(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already begins with it, e.g.
        // manufacturer "Acme" with model "Acme X1" gives "Device name: Acme X1"; the check is
        // case-sensitive.
        if (model.startsWith(manufacturer)) {
            return "Device name: " + model;
        } else {
            return "Device name: " + manufacturer + " " + model;
        }
    }

    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // E.g. SDK 30 with release "11" gives "Android version: 30 (11)".
        return "Android version: " + sdkVersion + " (" + release +")";

    }

    public static String getApplicationVersion() {
        return "Application version: " + BuildConfig.VERSION_NAME;
    }
}
