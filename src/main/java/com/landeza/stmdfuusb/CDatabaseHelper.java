/*
 * Opens the app's SQLite file through a lazily created singleton and, when the file is first
 * created, builds a coupons table with an autoincrement id and a BIGINT coupon column.
 * CGeneral.context must be set before the first getInstance call, because the constructor passes
 * it to SQLiteOpenHelper.
 */
package com.landeza.stmdfuusb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CDatabaseHelper extends SQLiteOpenHelper {
    /**
     * This is the schema version given to SQLiteOpenHelper; raising it makes the helper call
     * onUpgrade, which changes nothing.
     */
    private static final int SCHEMA = 1;

    private static final String DATABASE_NAME = "stmdfuusb.db";

    public static final String TABLE_NAME_COUPONS = "coupons";

    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_COUPON = "coupon";

    private static CDatabaseHelper sDatabaseHelper;

    private CDatabaseHelper() {
        super(CGeneral.context, DATABASE_NAME, null, SCHEMA);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // endTransaction in the finally block commits only if setTransactionSuccessful was
            // reached; if execSQL throws, the table creation is rolled back.
            db.beginTransaction();
            db.execSQL("CREATE TABLE " + TABLE_NAME_COUPONS + " (" +
                                        FIELD_NAME_ID +
                                        " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                        FIELD_NAME_COUPON + " BIGINT)");
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static CDatabaseHelper getInstance() {
        if(sDatabaseHelper == null) {
            sDatabaseHelper = new CDatabaseHelper();
        }
        return sDatabaseHelper;
    }

    /**
     * Wraps the string in single quotes and doubles any inner quotes: a'b becomes 'a''b'.
     */
    public static String sqlStr(String s) {
        return "'" + s.replaceAll("'", "''") + "'";
    }
}
