/*
 * Robolectric tests of the three screens against a `StandInStore` selling two SKUs at 1.99 and
 * 0.99. Each test gets a fresh store from `RunApp.installStore`, and `isProUnlocked` is reset
 * afterwards. Screens are checked through the prices they show, their dialogs and the events they
 * log under the "Analytics" tag. Since the store's buy intent opens no purchase screen, buy tests
 * deliver a cancelled result by hand.
 */
package syvovex.lowbatteryalertremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private StandInStore store;

    /**
     * A new store per test, so owned purchases added by one test never reach another.
     */
    @Before
    public void installStore() {
        store = RunApp.installStore("unlock_pro=1.99,unlock_pro_sale=0.99");
    }

    /**
     * The static flag outlives each activity, so an unlock in one test would otherwise leak into
     * the next.
     */
    @After
    public void lock() {
        MainActivity.isProUnlocked = false;
    }

    /**
     * Returns null for a hidden view, so a test can assert that a field is not shown.
     */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Formats the latest dialog as "title: message" for one comparison.
     */
    private static String lastDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + ": " + message.getText();
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // Keeps the text before the first space of each logged message as the event name.
            events.add(item.msg.split(" ")[0]);
        }
        return events;
    }

    /** Clicks Buy, checks the buy intent that starts, and comes back from it cancelled */
    private static void buyAndCancel(Activity activity, int requestCode, String sku, String payload) {
        activity.findViewById(R.id.purchase).performClick();
        // The intent sender request records the request code the screen passed on to
        // `launchPurchaseFlow`.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(requestCode, request.requestCode);
        // `StandInStore` put the sku and developer payload into the buy intent, so these checks
        // show what the screen asked to buy.
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals(sku, buy.getStringExtra("sku"));
        assertEquals(payload, buy.getStringExtra("developerPayload"));
        // A cancelled result with no intent makes `BillingHelper` report "User cancelled" (-1005)
        // to the screen.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void mainScreenListsRowsAndOpensProAndEasterEgg() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.drawer_list);
        // Four rows, matching the four items `MainActivity` adds. The divider row below has no
        // title view.
        assertEquals(4, list.getAdapter().getCount());
        View home = list.getAdapter().getView(1, null, list);
        assertEquals("Home", ((TextView) home.findViewById(R.id.item_title)).getText().toString());
        assertEquals(0xffe4e4e4, ((ColorDrawable) home.getBackground()).getColor());
        View pro = list.getAdapter().getView(3, null, list);
        assertEquals("Pro", ((TextView) pro.findViewById(R.id.item_title)).getText().toString());
        assertEquals(null, pro.getBackground());
        assertEquals(null, list.getAdapter().getView(2, null, list).findViewById(R.id.item_title));

        // Row positions are passed as both position and id, as `MainActivity`'s listener reads
        // only the position.
        list.performItemClick(pro, 3, 3);
        assertEquals(Pro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(EasterEgg.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proShowsPriceAndACancelledBuyFails() {
        Pro pro = Robolectric.setupActivity(Pro.class);
        // 1.99 is the `unlock_pro` price from the catalogue installed before the test.
        assertEquals("1.99", text(pro, R.id.proPrice));
        assertFalse(pro.isFinishing());

        // The request code and payload the Pro screen is expected to use for `unlock_pro`.
        buyAndCancel(pro, 50299, "unlock_pro", "qDua+yf4no4puZGoaa/iQJZV7gXvKR9q+JRaPpTazJ");
        assertEquals(pro.getString(R.string.purchase_failed) + ": " + pro.getString(R.string.purchase_failed_info), lastDialog());
        assertEquals(List.of("buy_clicked", "buy_failure"), events());
        assertFalse(MainActivity.isProUnlocked);
    }

    @Test
    public void proWithoutBillingServiceShowsNoAccountDialog() {
        // With this action unbindable, `bindService` returns false and `startSetup` reports code 3
        // at once. So no price is shown, and a buy logs only a failure.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        Pro pro = Robolectric.setupActivity(Pro.class);
        assertEquals(null, text(pro, R.id.proPrice));
        pro.findViewById(R.id.purchase).performClick();
        assertEquals(pro.getString(R.string.purchase_failed) + ": " + pro.getString(R.string.purchase_failed_info_no_acc), lastDialog());
        assertEquals(List.of("buy_failure"), events());
    }

    @Test
    public void unlockedProSaysSo() {
        // Set before the screen is created, so it starts in its unlocked state.
        MainActivity.isProUnlocked = true;
        Pro pro = Robolectric.setupActivity(Pro.class);
        assertEquals(pro.getString(R.string.unlocked_pro), pro.getSupportActionBar().getTitle().toString());
        assertEquals(pro.getString(R.string.unlocked_pro), text(pro, R.id.unlocked_pro));
        assertEquals(View.GONE, pro.findViewById(R.id.purchase).getVisibility());
        assertEquals(View.VISIBLE, pro.findViewById(R.id.unlocked).getVisibility());
    }

    @Test
    public void easterEggShowsBothPricesAndACancelledBuyFails() {
        EasterEgg egg = Robolectric.setupActivity(EasterEgg.class);
        assertEquals("0.99", text(egg, R.id.salePrice));
        assertEquals("1.99", text(egg, R.id.proPrice));
        assertEquals(egg.getString(R.string.only), text(egg, R.id.only));

        // The easter egg screen buys `unlock_pro_sale` with its own request code and payload.
        buyAndCancel(egg, 50399, "unlock_pro_sale", "qDua+yf4no4puZGobb/iQJZV7gXvKR9q+JRaPpTazJ");
        assertEquals(egg.getString(R.string.purchase_failed) + ": " + egg.getString(R.string.purchase_failed_info), lastDialog());
        assertEquals(List.of("buy_easteregg_clicked", "buy_easteregg_failure"), events());
    }

    @Test
    public void ownedPurchaseWithoutAValidSignatureUnlocksNothing() {
        String purchase = "{\"productId\":\"unlock_pro\",\"developerPayload\":\"qDua+yf4no4puZGoaa/iQJZV7gXvKR9q+JRaPpTazJ\"}";
        // Neither signature verifies against the screen's key, so the owned purchase is dropped.
        // The screen stays open and locked and still shows the price.
        store.addOwnedPurchase("unlock_pro", purchase, "");
        store.addOwnedPurchase("unlock_pro", purchase, "c2lnbmVk");
        Pro pro = Robolectric.setupActivity(Pro.class);
        assertFalse(pro.isFinishing());
        assertFalse(MainActivity.isProUnlocked);
        assertEquals("1.99", text(pro, R.id.proPrice));
    }

    @Test
    public void upArrowClosesAndDestroyDisposes() {
        // Both screens must finish on the up arrow and, once destroyed, unbind their billing
        // connection, giving two unbound connections in all.
        for (Class<? extends Activity> screen : List.of(Pro.class, EasterEgg.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            assertTrue(shadowOf(controller.get()).clickMenuItem(android.R.id.home));
            assertTrue(controller.get().isFinishing());
            controller.destroy();
        }
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
