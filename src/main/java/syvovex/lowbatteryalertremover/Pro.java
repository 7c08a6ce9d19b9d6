/*
 * Screen for buying the pro upgrade through in-app billing. If MainActivity.isProUnlocked is
 * already set, onCreate only swaps the buy button for an unlocked image and text. Otherwise it
 * starts billing setup, which chains into queryPurchases (restore owned items) and then loadPrice
 * (show the price). The buy button runs purchasePro, and the purchase result comes back through
 * onActivityResult to the helper. A matching purchase sets the shared flag and closes the screen.
 */
package syvovex.lowbatteryalertremover;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import syvovex.lowbatteryalertremover.billing.BillingConfig;
import syvovex.lowbatteryalertremover.billing.BillingHelper;
import syvovex.lowbatteryalertremover.billing.BillingResult;
import syvovex.lowbatteryalertremover.billing.Inventory;

public class Pro extends AppCompatActivity {
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * proSku is the SKU that is bought and priced here. The sale SKU below is only checked when
     * restoring purchases.
     */
    private String proSku = "unlock_pro";
    private String proSaleSku = "unlock_pro_sale";
    BillingHelper iabHelper;
    String logTag = "LowBattery-Pro";
    /**
     * keyPart is one middle piece of the string assembled in setupBilling.
     */
    String keyPart = "w0BAQEFAAOCAQ8AMIIBCgKCA";

    /**
     * Builds a string from literal pieces and hands it to the BillingHelper constructor, then
     * starts setup. iabHelper is assigned only here, so every later billing call depends on this
     * having run without the constructor throwing.
     */
    private void setupBilling(){
        String part1 = "AUIAAIABAIA".replace("A","");
        part1 = part1.replace("U", "M");
        part1 += "jANBgkqhkiG";
        part1 += Integer.toString(9);
        // The pieces are appended in a fixed order, so editing or reordering any one changes the
        // whole string given to BillingHelper.
        part1 += keyPart;
        part1 += "QEAnjl3TMFDVj24sIBv2BVEKI87U6QRrikDOBcNhh7uwdTGbh0Z+AJF2W8dRt3CHNnVSUTYlVpvyvq182jDOboDFN9fk9l/c4/wjPZV9WBs2Koo1ePeMhePo2dtVunbrV9TyaSOixUseYxrfNq/Ec4Mkh1r+XUC5ouSJrL484V4cTUVMRk5WCBY+23MvsNZG5agSkjdIt9B3I9BXdn3J7Qf4ky7k";
        part1 += "pgETYJo5fd0LPTxa3E7S4qbE/rrSFk/aEl5V1uHU1dU5m+VrzF6miYPxOsRdspZIRiVhw49cR2gjw1m+mcjYWlcFQbhmZfD0Vqk5H+uHNqGXcceRnT/t3VXGKIB/wIDAQAB";
        iabHelper = new BillingHelper(this, part1);

        // start billing setup, then check purchases
        iabHelper.startSetup(new BillingHelper.BillingSetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // checks whether the connection to the google play service was setup successfully
                if (!result.isSuccess()) {
                    // A failed setup is only logged. The purchase query below still runs, and any
                    // exception it throws is caught and logged.
                    Log.d(logTag, "Problem setting up In-app Billing: " + result);
                }

                // retrieve the purchased items
                try {
                    queryPurchases();
                } catch (Exception e) {
                    Log.e(logTag, "IAB_failed", e);
                }
            }
        });
    }

    /**
     * Asks the helper for owned items. In the callback, owning either proSku or proSaleSku sets
     * the flag and closes this screen. loadPrice is called after that check whether the query
     * failed or not.
     */
    private void queryPurchases(){
        BillingHelper.BillingInventoryListener mGotInventoryListener = new BillingHelper.BillingInventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result,
                                                 Inventory inventory) {
                if (result.isFailure()){
                    Log.i(logTag, "Purchased items couldn't be restored");
                } else {
                    // check if pro is purchased
                    if (inventory.hasPurchase(proSku) || inventory.hasPurchase(proSaleSku)) {
                        // isProUnlocked is a static field on MainActivity, so the unlock is shared
                        // with the rest of the app for the life of the process. Nothing in this
                        // class writes it to storage.
                        MainActivity.isProUnlocked = true;
                        finish();
                    }
                }
                // load price of pro
                try {
                    loadPrice();
                } catch (Exception e) {
                    Log.e(logTag, "IAB_failed", e);
                }
            }
        };

        // loadPrice is reached only from the callback above, so a BillingException thrown here is
        // logged and the price is never shown.
        try {
            iabHelper.queryInventory(mGotInventoryListener);
        } catch (BillingHelper.BillingException e) {
            Log.e(logTag, "QueryPurchasedItems", e);
        }
    }

    /**
     * Queries details for proSku with an empty subscription list. On success the price string goes
     * into the proPrice view, which becomes visible then. On failure the view stays as the layout
     * defines it.
     */
    private void loadPrice(){
        BillingHelper.BillingInventoryListener mInventoryFinishedListener = new BillingHelper.BillingInventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result,
                                                 Inventory inventory) {
                if (!result.isFailure()) {
                    // Only proSku's details are requested, so the price shown is never the sale
                    // SKU's price.
                    String tickPrice = inventory.getSkuDetails(proSku).getPrice();
                    TextView mTextview = (TextView) findViewById(R.id.proPrice);
                    mTextview.setVisibility(View.VISIBLE);
                    mTextview.setText(tickPrice);
                }
            }
        };

        List<String> additionalSkuList = new ArrayList<String>();
        ArrayList<String> subsSkuList = new ArrayList<String>();
        additionalSkuList.add(proSku);

        try {
            iabHelper.queryInventory(true, additionalSkuList, subsSkuList, mInventoryFinishedListener);
        } catch (BillingHelper.BillingException e) {
            Log.e(logTag, "GetSKUdetails", e);
        }


    }

    /**
     * Starts the purchase of proSku with request code 50299 and a fixed payload string. The
     * listener runs later. On failure it re-queries purchases, shows a dialog and logs a
     * buy_failure event. On success, both the SKU and the payload must match what was sent before
     * pro is unlocked.
     */
    private void purchasePro (){
        BillingHelper.BillingPurchaseListener mPurchaseFinishedListener = new BillingHelper.BillingPurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result,
                                                BillingConfig purchase) {
                // if purchasing unsuccessful cancel
                if (result.isFailure()) {
                    // Re-querying after a failure lets an item that is already owned still unlock
                    // pro, because queryPurchases sets the flag for either SKU.
                    try {
                        queryPurchases();
                    } catch (Exception e) {
                        Log.e(logTag, "IAB_failed", e);
                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(Pro.this, R.style.myDialog));
                    alertDialogBuilder.setTitle(getString(R.string.purchase_failed))
                            .setMessage(getString(R.string.purchase_failed_info))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(R.drawable.alert_circle_outline)
                            .show();

                    Log.d(logTag, "Error purchasing: " + result);

                    // log failed buy
                    Bundle params = new Bundle();
                    params.putString("content_type", "buy_failure");
                    mFirebaseAnalytics.logEvent("buy_failure", params);

                    // Returning here keeps the success check below from reading the purchase after
                    // a failed result.
                    return;
                }
                // check that the purchase is pro and its payload matches
                if (purchase.getSku().equals(proSku) && purchase.getDeveloperPayload().equals("qDua+yf4no4puZGoaa/iQJZV7gXvKR9q+JRaPpTazJ")) {
                    // unlock pro
                    MainActivity.isProUnlocked = true;

                    // log successful buy
                    Bundle params = new Bundle();
                    params.putString("content_type", "buy_succeeded");
                    mFirebaseAnalytics.logEvent("buy_succeeded", params);

                    // A successful result whose SKU or payload differs from the values sent skips
                    // this block, so nothing unlocks, logs or closes.
                    finish();
                }
            }
        };

        try {
            // The payload passed last must equal the string compared in the listener above, or a
            // successful purchase is ignored.
            iabHelper.launchPurchaseFlow(Pro.this, proSku, 50299, mPurchaseFinishedListener, "qDua+yf4no4puZGoaa/iQJZV7gXvKR9q+JRaPpTazJ");
        } catch (BillingHelper.BillingException e) {
            Log.e(logTag, "PurchasePRO", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow reports back through this callback. Handing it to iabHelper first lets
        // the helper deliver the result to the purchase listener. Results the helper does not
        // claim go to the default handling.
        Log.i(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.i(logTag, "onActivityResult handled by IABUtil.");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The shared isProUnlocked flag decides the whole screen. When it is set, no billing
        // connection is made and the buy button is hidden. Otherwise billing starts before the
        // button is wired, so restore and price lookup run while the user reads the screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro);

        // Obtain the analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // enable the "up" navigation in the ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setHomeButtonEnabled(true);

        // if pro unlocked update view to let user know
        if (MainActivity.isProUnlocked){
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.unlocked_pro);
            }

            // change ui
            Button mButton = (Button) findViewById(R.id.purchase);
            ImageView mImage = (ImageView) findViewById(R.id.unlocked);
            TextView mText = (TextView) findViewById(R.id.unlocked_pro);

            mButton.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);
            mText.setText(getString(R.string.unlocked_pro));

        }
        // if is no pro ver update buttons
        else {

            // setup billing
            try {
                // If the BillingHelper constructor throws, iabHelper stays unset. A later click
                // then fails inside purchasePro, and the click handler's broad catch shows the
                // no-account dialog.
                setupBilling();
            } catch (Exception e) {
                Log.e(logTag, "IAB_failed", e);
            }

            // setup the buy button
            final Button purchase = (Button) findViewById(R.id.purchase);
            purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // try to buy it. If it fails let user know why
                    try {
                        // buy_clicked is logged only when purchasePro returns without throwing.
                        // BillingException is already caught inside purchasePro, so the catch
                        // below sees only other exceptions, which are shown to the user as a
                        // missing-account failure.
                        purchasePro();

                        // log buy click
                        Bundle params = new Bundle();
                        params.putString("content_type", "buy_clicked");
                        mFirebaseAnalytics.logEvent("buy_clicked", params);

                    } catch (Exception e) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(Pro.this, R.style.myDialog));
                        alertDialogBuilder.setTitle(getString(R.string.purchase_failed))
                                .setMessage(getString(R.string.purchase_failed_info_no_acc))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setIcon(R.drawable.alert_circle_outline)
                                .show();

                        Log.d(logTag, "Error purchasing: No Google Acc?");

                        // log failed buy
                        Bundle params = new Bundle();
                        params.putString("content_type", "buy_failure");
                        mFirebaseAnalytics.logEvent("buy_failure", params);

                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without adding any items, so the options menu stays empty. The up button
        // set in onCreate still works through onOptionsItemSelected.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the billing connection when the screen is destroyed. The null check covers the
        // unlocked path, where setupBilling never ran.
        try {
            if (iabHelper != null)
                iabHelper.dispose();
                iabHelper = null;
        } catch (BillingHelper.BillingException e) {
            Log.e(logTag, "onDestroy", e);
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // close Pro Activity when the home button is pressed
        if (item.getItemId() == android.R.id.home) {
            // The up arrow enabled in onCreate arrives as android.R.id.home, and it simply
            // finishes this activity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

}
