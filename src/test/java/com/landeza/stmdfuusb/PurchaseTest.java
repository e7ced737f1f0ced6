/*
 * Robolectric tests of the About screen, the purchase screen and the free-coupon screen, each
 * reached by following the intents that MainActivity and the later screens start for a result.
 * next checks an intent's target class, builds that activity and idles the main looper, and
 * openPurchase chains it from the menu through About to Purchase. The tests change and read upload
 * counts on the CAppInfo singleton. They check that a failed purchase and refused coupons leave
 * those counts unchanged.
 */
package com.landeza.stmdfuusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** About, Purchase against the billing stand-in, free coupons (refusals only). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Consumes the next started-for-result intent, so each call expects exactly one new screen
     * launch since the last one.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // billing setup finishes on the main looper
        return screen;
    }

    /**
     * The view with this id must be a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionIdAndCountsAndOpensPurchase() {
        CAppInfo info = CAppInfo.getInstance();
        // After reset the upload count is 0, so one increment shows as 1 and the permitted count
        // drops from 25 to 24.
        info.incUploadCount();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals(BuildConfig.VERSION_NAME, text(about, R.id.tvVersion));
        // The app id is shown as eight zero-padded uppercase hex digits; the regex check below
        // holds whatever the id is.
        assertEquals(String.format("%08X", info.getAppId()), text(about, R.id.tvAppId));
        assertTrue(text(about, R.id.tvAppId).matches("[0-9A-F]{8}"));
        assertEquals(" : 1", text(about, R.id.tvUploadCount));
        assertEquals(" : 24", text(about, R.id.tvPermittedCount));
        assertEquals(about.getString(R.string.txt_app_status_restricted), text(about, R.id.tvStatus));

        about.findViewById(R.id.btPurchase).performClick();
        assertNotNull(next(about, PurchaseActivity.class));
    }

    private PurchaseActivity openPurchase() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        AboutActivity about = next(main, AboutActivity.class);
        about.findViewById(R.id.btPurchase).performClick();
        return next(about, PurchaseActivity.class);
    }

    @Test
    public void purchaseListsProductsButBuysNothingFromTheStandIn() {
        PurchaseActivity purchase = openPurchase();
        ListView list = purchase.findViewById(R.id.lvDonate);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("add100upload", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("unlimited_use", ((TextView) list.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
        View buy = purchase.findViewById(R.id.btMakePurchase);
        // Buy stays disabled until a product row is chosen.
        assertFalse(buy.isEnabled());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(buy.isEnabled());
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The failure is shown only as a toast. The lines below show that the purchase changes
        // neither the unlimited flag, the 25 uploads left nor the upload count.
        assertEquals("Purchase failed. Code = 3", ShadowToast.getTextOfLatestToast());
        CAppInfo info = CAppInfo.getInstance();
        assertFalse(info.isUnlimited());
        assertEquals(25, info.getPermittedUploadLeft());
        assertEquals(0, info.getUploadCount());
    }

    /** The options menu as the framework makes it: shown only when onCreateOptionsMenu says so. */
    private static boolean couponMenuShown(Activity screen) {
        Menu menu = new RoboMenu(screen);
        // Short-circuits, so the item is looked up only when onCreateOptionsMenu allows the menu
        // to be shown.
        return screen.onCreateOptionsMenu(menu) && menu.findItem(R.id.menu_action_use_free_coupon) != null;
    }

    @Test
    public void couponMenuOnlyWhenUploadsRunLow() {
        CAppInfo info = CAppInfo.getInstance();
        PurchaseActivity purchase = openPurchase();
        // With the full allowance of 25, both the coupon menu item and the coupon hint are hidden.
        assertFalse(couponMenuShown(purchase));
        assertEquals(View.GONE, purchase.findViewById(R.id.tvCouponInfo).getVisibility());

        info.zeroPermittedUploadLeft();
        info.addFreeUploading(); // 5 left: not low yet
        assertFalse(couponMenuShown(openPurchase()));

        // Together with the previous check, this places the threshold between 5 and 4 uploads
        // left: the menu appears at 4.
        info.incUploadCount(); // 4 left
        purchase = openPurchase();
        assertTrue(couponMenuShown(purchase));
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.tvCouponInfo).getVisibility());
    }

    @Test
    public void couponScreenRefusesBadFormatAndCouponOfAnotherApp() {
        CAppInfo info = CAppInfo.getInstance();
        // A fixed id, so that a well-formed coupon can be refused for not belonging to this app.
        info.setAppId(0x12345678);
        // No uploads left, so the coupon menu item is offered.
        info.zeroPermittedUploadLeft();
        PurchaseActivity purchase = openPurchase();
        purchase.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_use_free_coupon));
        CouponUseActivity coupon = next(purchase, CouponUseActivity.class);
        EditText field = coupon.findViewById(R.id.edCoupon);
        View apply = coupon.findViewById(R.id.btApply);

        // With fewer than eight characters, Apply stays disabled; any eight enable it, so format
        // errors are reported only after clicking.
        field.setText("1234567");
        assertFalse(apply.isEnabled());
        // The first case is eight non-hex characters and gets the format error. The second is
        // well-formed hex that is not valid for this app id and gets the incorrect-coupon error.
        String[][] cases = {{"ZZZZZZZZ", coupon.getString(R.string.str_error_coupon_incorrect_format)},
                {"00000000", coupon.getString(R.string.str_error_coupon_incorrect)}};
        for (String[] c : cases) {
            field.setText(c[0]);
            assertTrue(apply.isEnabled());
            apply.performClick();
            assertEquals(coupon.getString(R.string.title_error) + "! " + c[1], ShadowToast.getTextOfLatestToast());
            // A refused coupon leaves the screen open for another try.
            assertFalse(coupon.isFinishing());
        }
        assertEquals(0, info.getPermittedUploadLeft());
    }

    @Test
    public void couponManagerRefusesWrongLengthAndNonHexCoupons() {
        CCouponManager manager = CCouponManager.getInstance();
        // "-1234567" has eight characters and hex digits but is still refused for its format, so a
        // sign is not accepted.
        for (String bad : new String[]{"1234567", "123456789", "-1234567", "1234567G"}) {
            assertFalse(bad, manager.applyCoupon(bad));
            assertEquals(bad, CCouponManager.ERROR_INCORRECT_FORMAT, manager.getErrorCode());
        }
        // No refusal changes the 25 uploads left.
        assertEquals(25, CAppInfo.getInstance().getPermittedUploadLeft());
    }
}
