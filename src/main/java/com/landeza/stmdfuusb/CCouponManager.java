/*
 * Validates eight-character hex coupon strings and records each accepted coupon in a SQLite table
 * so that it cannot be applied twice. applyCoupon checks, in order, the format, checkCoupon's bit
 * test, a database lookup and a time window, and it stops at the first failure after storing an
 * error code that getErrorCode returns. checkCoupon leaves the decoded type and timestamp in
 * fields that applyCoupon then reads, so the two methods share state on the one singleton
 * instance. On success the coupon is saved and the app gets an extra free upload.
 */
package com.landeza.stmdfuusb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CCouponManager {
    public static final int ERROR_INCORRECT_FORMAT = 1;
    public static final int ERROR_INCORRECT        = 2;
    public static final int ERROR_EXPIRED          = 3;
    public static final int ERROR_ALREADY_APPLIED  = 4;

    private static CCouponManager sCouponManager;

    private Object mDatabaseAccessToken = new Object();
    private SQLiteDatabase mDB;

    private int mCouponTimeStamp;
    private int mCouponType;

    private int mErrorCode;

    private CCouponManager() {
        mDB = CDatabaseHelper.getInstance().getWritableDatabase();
    }

    public static CCouponManager getInstance() {
        if(sCouponManager == null) {
            sCouponManager = new CCouponManager();
        }
        return sCouponManager;
    }

    public boolean checkCoupon(int coupon) {
        // The rotation count is the low five bits of the coupon, so it is in 0..31, and the app id
        // is the value that gets rotated.
        int shifted = CTools.circleLeftShift(CAppInfo.getInstance().getAppId(), coupon & 31);
        int k = shifted & 0xFF;

        // The low byte of the rotated value is repeated into the top three bytes and XORed in, so
        // the coupon's own low byte, which chose the rotation, stays unchanged.
        coupon ^= k << 24 | k << 16 | k << 8;

        int t = shifted ^ coupon;

        // The coupon is accepted only when the unmasked coupon and the rotated app id agree in all
        // of their upper 16 bits.
        if((t & 0xFFFF0000) != 0) {
            return false;
        }

        // Bits 14-15 give the type (0..3) and bits 0-13 give the timestamp (0..16383); both fields
        // are written only when the check passes.
        mCouponType = (coupon >> 14) & 0x3;
        mCouponTimeStamp = coupon & 0x3FFF;

        return true;
    }

    public boolean applyCoupon(String couponStr) {
        if(couponStr.length() != 8) {
            setErrorCode(ERROR_INCORRECT_FORMAT);
            return false;
        }

        // A long is used so that values up to FFFFFFFF stay non-negative, which leaves -1 free to
        // mean a parse failure.
        long coupon = CTools.hexStrToInt(couponStr, -1);
        if(coupon < 0) {
            setErrorCode(ERROR_INCORRECT_FORMAT);
            return false;
        }

        if(!checkCoupon((int)coupon)) {
            setErrorCode(ERROR_INCORRECT);
            return false;
        }

        if(checkCouponInDatabase((int)coupon)) {
            setErrorCode(ERROR_ALREADY_APPLIED);
            return false;
        }

        int ts = (int)CTools.getCurrentUnixTimeStamp();
        // This keeps bits 16-29 of the current Unix time, the same 14-bit width as the coupon
        // timestamp, so one unit spans 65536 seconds.
        ts = (ts >> 16) & 0x3FFF;

        // A coupon is accepted up to five units either side: a coupon stamp of 100 passes at a
        // current value of 104 and fails at 106.
        if(Math.abs(ts - mCouponTimeStamp) > 5) {
            setErrorCode(ERROR_EXPIRED);
            return false;
        }

        saveCouponToDatabase((int)coupon);

        // increase app free uploading
        CAppInfo.getInstance().addFreeUploading();

        return true;
    }

    private boolean checkCouponInDatabase(int coupon) {
        // The coupon is matched as its unsigned 32-bit value, so the int 0xFFFFFFFF is looked up
        // as 4294967295, the same form saveCouponToDatabase writes.
        String sql = "SELECT * FROM " + CDatabaseHelper.TABLE_NAME_COUPONS + " WHERE " +
                    CDatabaseHelper.FIELD_NAME_COUPON + "=" + Long.toString(coupon & 0xFFFFFFFFL);

        Cursor cursor;
        cursor = mDB.rawQuery(sql, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    private void saveCouponToDatabase(int coupon) {
        long c = coupon & 0xFFFFFFFFL;

        // The insert runs under mDatabaseAccessToken and in its own transaction, which is
        // committed because setTransactionSuccessful is called before endTransaction.
        synchronized (mDatabaseAccessToken) {
            mDB.beginTransaction();

            String sql = "INSERT INTO " + CDatabaseHelper.TABLE_NAME_COUPONS +
                    " (" + CDatabaseHelper.FIELD_NAME_COUPON + ") VALUES (" +
                    Long.toString(c) + ")";
            mDB.execSQL(sql);

            mDB.setTransactionSuccessful();
            mDB.endTransaction();
        }
    }

    private void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
