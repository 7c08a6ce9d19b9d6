/*
 * Shared test support plus a runnable test. `installStore` parses a "sku=price,..." catalogue,
 * builds a `StandInStore`, and registers it with Robolectric as the service behind the billing
 * bind intent, so `BillingHelper.startSetup` connects to it. `run` installs a catalogue from
 * `-Dprices`, starts `MainActivity` and prints its title and one line per navigation row.
 */
package syvovex.lowbatteryalertremover;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The Android host's part: installs the billing stand-in with the catalogue of -Dprices
 * (sku=price,...), starts MainActivity and prints what its screen shows.
 * Run: mvn -q test -Dtest=RunApp -Dprices=unlock_pro=1.99,unlock_pro_sale=0.99
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    public static StandInStore installStore(String prices) {
        Map<String, String> catalogue = new HashMap<>();
        // Splits at the first '=' and trims both sides, skipping entries without one. For example,
        // "unlock_pro=1.99, unlock_pro_sale=0.99" gives two entries; an empty string gives an
        // empty catalogue.
        for (String entry : prices.split(",")) {
            if (entry.contains("=")) {
                catalogue.put(entry.substring(0, entry.indexOf('=')).trim(), entry.substring(entry.indexOf('=') + 1).trim());
            }
        }
        StandInStore store = new StandInStore(RuntimeEnvironment.getApplication(), catalogue);
        // The intent must carry the same action and package as `BillingHelper`'s bind intent for
        // Robolectric to hand back this store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    @Test
    public void run() {
        // Without `-Dprices` the catalogue is empty, so the store sells nothing.
        installStore(System.getProperty("prices", ""));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + main.getTitle());
        ListView list = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.item_title);
            // A row with a title prints the title, an `ImageView` row prints a marker, and
            // anything else (the divider) prints a rule.
            System.out.println(title != null ? title.getText() : row instanceof ImageView ? "[header picture]" : "----------------");
        }
    }
}
