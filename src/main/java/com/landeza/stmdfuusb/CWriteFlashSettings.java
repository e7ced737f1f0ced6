/*
 * Holds the on/off options for writing flash as one shared, lazily created object whose values
 * persist in the app's default SharedPreferences. The constructor builds five CSetting items,
 * collects them in mList and loads stored values at once, so CGeneral.context and the string
 * resources must be usable before the first getInstance call. Later calls read or change values
 * through the getters or setValueById, and save writes them back. fix and reset snapshot and
 * restore every value, and getString turns the enabled ones into a comma-separated summary of
 * short names.
 */
package com.landeza.stmdfuusb;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * provide access to settings for Write flash option
 *
 */
public class CWriteFlashSettings {
    //settings ids
    public static final int SETTING_ERASE_ONLY_NEEDED_PAGES = 1;
    public static final int SETTING_UNSET_READOUT_PROTECTION = 2;
    public static final int SETTING_SET_READOUT_PROTECTION = 3;
    public static final int SETTING_GO_AFTER_PROGRAMMING = 4;
    public static final int SETTING_UNSET_WRITE_PROTECTION = 5;

    /**
     * Created on the first getInstance call and returned unchanged by later calls.
     */
    private static CWriteFlashSettings mWriteFlashSettings;

    /**
     * Its order drives getString, load, save, fix, reset and setValueById, and it is not the same
     * as the id order.
     */
    private ArrayList<CSetting> mList = new ArrayList<CSetting>();

    private CSetting mSettingsEraseOnlyNeededPages;
    private CSetting mSettingsUnsetReadoutProtection;
    private CSetting mSettingsSetReadoutProtection;
    private CSetting mSettingsGoAfterProgramming;
    private CSetting mSettingsUnsetWriteProtection;

    public static CWriteFlashSettings getInstance() {
        if ( mWriteFlashSettings == null ) {
            mWriteFlashSettings = new CWriteFlashSettings();
        }
        return mWriteFlashSettings;
    }

    private CWriteFlashSettings() {
        //create items
        mSettingsEraseOnlyNeededPages = new CSetting(SETTING_ERASE_ONLY_NEEDED_PAGES, "EONP",
                CGeneral.getResString(R.string.str_write_settings_eonp));
        mSettingsUnsetReadoutProtection = new CSetting(SETTING_UNSET_READOUT_PROTECTION, "UROP",
                CGeneral.getResString(R.string.str_write_settings_urop));
        mSettingsSetReadoutProtection = new CSetting(SETTING_SET_READOUT_PROTECTION, "SROP",
                CGeneral.getResString(R.string.str_write_settings_srop));
        mSettingsGoAfterProgramming = new CSetting(SETTING_GO_AFTER_PROGRAMMING, "GOAP",
                CGeneral.getResString(R.string.str_write_settings_goap));
        mSettingsUnsetWriteProtection = new CSetting(SETTING_UNSET_WRITE_PROTECTION, "UWRP",
                CGeneral.getResString(R.string.str_write_settings_uwrp));
        //put items to list
        mList.add(mSettingsEraseOnlyNeededPages);
        mList.add(mSettingsUnsetReadoutProtection);
        // UWRP is added straight after UROP, so it comes before SROP and GOAP in every loop over
        // the list, although its id is 5.
        mList.add(mSettingsUnsetWriteProtection);

        mList.add(mSettingsSetReadoutProtection);
        mList.add(mSettingsGoAfterProgramming);
        //load saved from shared prefs
        load();
    }

    //getters
    public boolean getEraseOnlyNeededPages() {
        return mSettingsEraseOnlyNeededPages.getValue();
    }
    public boolean getUnsetReadoutProtection() {
        return mSettingsUnsetReadoutProtection.getValue();
    }
    public boolean getSetReadoutProtection() {
        return mSettingsSetReadoutProtection.getValue();
    }
    public boolean getGoAfterProgramming() {
        return mSettingsGoAfterProgramming.getValue();
    }
    public boolean getUnsetWriteProtection() {
        return mSettingsUnsetWriteProtection.getValue();
    }


    /*
     * get string of included options short names
     */
    public String getString() {
        // Joins short names in list order, with ", " before every name except the first; with EONP
        // and GOAP on the result is "EONP, GOAP".
        String res = "";
        int count = 0;
        for ( CSetting setting : mList) {
            if ( setting.getValue() ) {
                if ( count++ > 0 ) {
                   res += ", ";
                }
                res += setting.getShortName();
            }
        }
        // No setting enabled gives "none" rather than an empty string.
        if ( count == 0 ) {
            res = "none";
        }
        return res;
    }

    /**
     * Only EONP, UROP and UWRP get a true default; SROP and GOAP keep the false default from
     * CSetting.
     */
    private void load() {
        //set default values
        mSettingsEraseOnlyNeededPages.setDefaultValue(true);
        mSettingsUnsetReadoutProtection.setDefaultValue(true);
        mSettingsUnsetWriteProtection.setDefaultValue(true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
        for ( CSetting setting : mList ) {
            // A key that was never saved falls back to the default, so a fresh install starts with
            // those three options on.
            setting.setValue( sp.getBoolean( setting.getKeyName(), setting.getDefaultValue() ) );
        }
    }

    public void save() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
        SharedPreferences.Editor sprefsEdit = sp.edit();
        for ( CSetting setting : mList ) {
            sprefsEdit.putBoolean( setting.getKeyName(), setting.getValue() );
        }
        // commit writes synchronously and returns a success flag, which is ignored here.
        sprefsEdit.commit();
    }

    /**
     * One boolean option with a numeric id, a short name that also forms its preference key, and a
     * display name. It is an inner class, so every item belongs to the enclosing settings object.
     */
    public class CSetting {
        private boolean mValue = false;
        private boolean mValueFixed = false;
        private boolean mValueDefault = false;
        private String mName;
        private String mShortName;
        private int mId;

        public CSetting(int id, String shortName, String name) {
            mId = id;
            mName = name;
            mShortName = shortName;
        }
        //setters and getters
        public boolean getValue() {
            return mValue;
        }
        public void setValue( boolean value ) {
            mValue = value;
        }
        public int getId() {
            return mId;
        }
        public String getName() {
            return mName;
        }
        public String getShortName() {
            return mShortName;
        }
        //reset logic
        public void fix() {
            // Snapshot for reset; until fix is called the snapshot is false.
            mValueFixed = mValue;
        }
        public void reset() {
            // Restores the last snapshot, so a reset with no earlier fix turns the option off.
            mValue = mValueFixed;
        }
        //get name of key in shared prefs
        public String getKeyName() {
            // Short name "EONP" gives the key "WFS:EONP", so two settings with the same short name
            // would share one stored value.
            return "WFS:" + mShortName;
        }
        public void setDefaultValue(boolean defaultValue) {
            mValueDefault = defaultValue;
        }
        public boolean getDefaultValue() {
            return mValueDefault;
        }
    }

    public void fix() {
        for ( CSetting setting : mList ) {
            setting.fix();
        }
    }

    public void reset() {
        for ( CSetting setting : mList ) {
            setting.reset();
        }
    }

    //set new value
    public void setValueById(int id, boolean value) {
        // Scans the whole list; an id that matches no setting changes nothing, and each matching
        // setting is updated.
        for ( CSetting setting : mList ) {
            if ( setting.getId() == id ) {
                setting.setValue( value );
            }
        }
    }

    //iterate over settings
    public ArrayList<CSetting> getList() {
        // Returns the live list itself, so changes made by the caller affect this object.
        return mList;
    }
}
