/*
 * Holds the download options (the whole-memory flag, a file path or document URI, and an address
 * range) in a lazily created singleton that reads them from the default SharedPreferences when it
 * is built. Setters change only the in-memory fields, and nothing is stored until save is called.
 * CGeneral.context must be set before the first getInstance call, and CGeneral.isSafUse must be
 * set before it as well if the saved URI is to be loaded.
 */
package com.landeza.stmdfuusb;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class CDownloadSettings {
    private static final String KEY_PREF_IS_FULL_MEMORY = "DownloadSettings.IsFullMemory";
    private static final String KEY_PREF_FILE_PATH = "DownloadSettings.FilePath";
    private static final String KEY_PREF_FILE_URI = "DownloadSettings.FileUri";
    /**
     * The key strings are used exactly as spelled; changing them would make load miss the values
     * saved under the old keys.
     */
    private static final String KEY_PREF_ADDRESS_FROM = "DownloadSettings.AdrdessFrom";
    private static final String KEY_PREF_ADDRESS_TO = "DownloadSettings.AdrdessTo";

    private static final String DEF_FILE_PATH = "/sdcard/stmdfuusb/downloads/1.hex";

    private static CDownloadSettings sDownloadSettings;

    private boolean mIsFullMemory = true;
    private String mFilePath;
    private Uri mFileUri;
    private long mAddressFrom;
    private long mAddressTo;

    private CDownloadSettings() {
        load();
    }

    public static CDownloadSettings getInstance() {
        if(sDownloadSettings == null) {
            sDownloadSettings = new CDownloadSettings();
        }
        return sDownloadSettings;
    }

    private void load() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);

        mIsFullMemory = sharedPrefs.getBoolean(KEY_PREF_IS_FULL_MEMORY, true);
        mFilePath = sharedPrefs.getString(KEY_PREF_FILE_PATH, DEF_FILE_PATH);
        mAddressFrom = sharedPrefs.getLong(KEY_PREF_ADDRESS_FROM, CStm32Const.STM32_FLASH_BASE);
        // With nothing saved, the range starts at STM32_FLASH_BASE and ends CConst.SIZE_4_K bytes
        // above it.
        mAddressTo = sharedPrefs.getLong(KEY_PREF_ADDRESS_TO, CStm32Const.STM32_FLASH_BASE + CConst.SIZE_4_K);

        // The URI is read only when CGeneral.isSafUse is already true at construction; otherwise
        // mFileUri stays null even if a URI was saved.
        if(CGeneral.isSafUse) {
            if(sharedPrefs.contains(KEY_PREF_FILE_URI)) {
                String uriStr = sharedPrefs.getString(KEY_PREF_FILE_URI, null);
                if(uriStr != null) {
                    try {
                        // A parse failure is ignored and leaves mFileUri null.
                        mFileUri = Uri.parse(uriStr);
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    public void save() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CGeneral.context).edit();

        editor.putBoolean(KEY_PREF_IS_FULL_MEMORY, mIsFullMemory);
        editor.putString(KEY_PREF_FILE_PATH, mFilePath);
        editor.putLong(KEY_PREF_ADDRESS_FROM, mAddressFrom);
        editor.putLong(KEY_PREF_ADDRESS_TO, mAddressTo);

        // A null URI writes nothing, so a URI saved earlier stays in the preferences and is read
        // back on the next load.
        if(mFileUri != null) {
            editor.putString(KEY_PREF_FILE_URI, mFileUri.toString());
        }
        // commit writes synchronously and returns whether it succeeded; that result is not checked
        // here.
        editor.commit();
    }

    public void setIsFullMemory(boolean isFullMemory) {
        mIsFullMemory = isFullMemory;
    }

    public boolean isFullMemory() {
        return mIsFullMemory;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFileUri(Uri uri) {
        mFileUri = uri;
    }

    public Uri getFileUri() {
        return mFileUri;
    }

    public long getAddressFrom() {
        return mAddressFrom;
    }

    public long getAddressTo() {
        return mAddressTo;
    }

    public void setAddressFrom(long addr) {
        mAddressFrom = addr;
    }

    public void setAddressTo(long addr) {
        mAddressTo = addr;
    }
}
