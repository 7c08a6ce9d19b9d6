/*
 * Shows an upgrade screen that sells the pro unlock through in-app billing and reports clicks,
 * successes and failures to Firebase Analytics. onCreate calls setupBilling. Its callback runs
 * queryPurchasedItems, and that callback runs querySkuDetails, so each billing step starts only
 * from the previous step's callback on the one shared BillingHelper. If either pro SKU is already
 * owned, the static MainActivity.isProUnlocked flag is set and the screen closes. The purchase
 * button starts purchasePro, and onActivityResult must hand the returned result to the helper so
 * that the purchase listener fires.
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
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import syvovex.lowbatteryalertremover.billing.BillingConfig;
import syvovex.lowbatteryalertremover.billing.BillingHelper;
import syvovex.lowbatteryalertremover.billing.BillingResult;
import syvovex.lowbatteryalertremover.billing.Inventory;

public class EasterEgg extends AppCompatActivity {

    String logTag = "LowBattery-EasterEgg";

    //In-app billing
    BillingHelper billingHelper;
    private FirebaseAnalytics analytics;

    /**
     * proSaleSku is the only SKU that purchasePro sells, while proSku is only checked for
     * ownership and priced.
     */
    private String proSaleSku = "unlock_pro_sale";
    private String proSku = "unlock_pro";

    /**
     * The middle piece of the key that setupBilling builds; changing it changes the key handed to
     * BillingHelper.
     */
    String licenseKeyPart = "w0BAQEFAAOCAQ8AMIIBCgKCA";

    /**
     * Builds the key string from fixed pieces, applying character replacements to the first piece
     * only, then creates the helper and starts setup asynchronously.
     */
    private void setupBilling() {
        // Assemble the base64-encoded public key from its parts
        final String base64Decrypt1 = "AUIAAIABAIA";
        String editedKey1 = base64Decrypt1.replace("A","");
        String editedKey2 = editedKey1.replace("U","M");
        String base64 = editedKey2 + "jANBgkqhkiG";
        String edited = base64 + Integer.toString(9);
        edited = edited + licenseKeyPart;
        edited = edited + "QEAnjl3TMFDVj24sIBv2BVEKI87U6QRrikDOBcNhh7uwdTGbh0Z+AJF2W8dRt3CHNnVSUTYlVpvyvq182jDOboDFN9fk9l/c4/wjPZV9WBs2Koo1ePeMhePo2dtVunbrV9TyaSOixUseYxrfNq/Ec4Mkh1r+XUC5ouSJrL484V4cTUVMRk5WCBY+23MvsNZG5agSkjdIt9B3I9BXdn3J7Qf4ky7k";
        edited = edited + "pgETYJo5fd0LPTxa3E7S4qbE/rrSFk/aEl5V1uHU1dU5m+VrzF6miYPxOsRdspZIRiVhw49cR2gjw1m+mcjYWlcFQbhmZfD0Vqk5H+uHNqGXcceRnT/t3VXGKIB/wIDAQAB";
        billingHelper = new BillingHelper(this, edited);
        billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                // A failed setup is only logged. The inventory query below still runs, and any
                // failure or exception it hits is logged in turn.
                if (!billingResult.isSuccess()) {
                    Log.d(logTag, "Problem setting up In-app Billing: " + billingResult);
                }
                // The purchased-items query is started here, so it runs only once setup has
                // reported back.
                try {
                    queryPurchasedItems();
                } catch (Exception e) {
                    Log.e(logTag, "IAB_failed", e);
                }
            }
        });
    }

    private void queryPurchasedItems() {

        BillingHelper.BillingInventoryListener listener
                = new BillingHelper.BillingInventoryListener() {


                @Override
                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                    if (result.isFailure()) {
                        Log.i(logTag, "Purchased items couldn't be restored");
                    } else {
                        // Owning either the sale SKU or the regular SKU counts as pro.
                        if (inventory.hasPurchase(proSaleSku) || inventory.hasPurchase(proSku)) {
                            MainActivity.isProUnlocked = true;
                            // finish() only requests the close, so the SKU details query below is
                            // still started afterwards.
                            finish();
                        }
                    }
                    // Runs whether or not the inventory query succeeded, so prices can be shown
                    // even when restoring purchases fails.
                    try {
                        querySkuDetails();
                    } catch (Exception e) {
                        Log.e(logTag, "IAB_failed", e);
                    }
                }
        };
        try {
            billingHelper.queryInventory(listener);
        } catch (BillingHelper.BillingException e) {
            Log.e(logTag, "QueryPurchasedItems", e);
        }
    }

    private void querySkuDetails() {

        BillingHelper.BillingInventoryListener skuListener
                = new BillingHelper.BillingInventoryListener() {


                @Override
                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

                    // Only on success are the "only" label and both price views made visible and
                    // filled. On failure they keep their layout visibility.
                    if (!result.isFailure()) {
                        String saleprice = inventory.getSkuDetails(proSaleSku).getPrice();
                        String realprice = inventory.getSkuDetails(proSku).getPrice();
                        TextView only = findViewById(R.id.only);
                        only.setVisibility(View.VISIBLE);
                        TextView salePrice = findViewById(R.id.salePrice);
                        salePrice.setVisibility(View.VISIBLE);
                        TextView proPrice = findViewById(R.id.proPrice);
                        proPrice.setVisibility(View.VISIBLE);

                        salePrice.setText(saleprice);
                        proPrice.setText(realprice);
                    }
                }
        };
        // Both SKUs are requested so the sale price and the regular price can be shown side by
        // side. subsSkuList is passed in empty.
        List<String> skuList = new ArrayList<>();
        ArrayList<String> subsSkuList = new ArrayList<String>();
        skuList.add(proSaleSku);
        skuList.add(proSku);
        try {
            billingHelper.queryInventory(true, skuList, subsSkuList, skuListener);
        } catch (BillingHelper.BillingException e) {
            Log.e(logTag, "GetSKUdetails", e);
        }
    }


    /**
     * Launches the purchase of proSaleSku with a fixed developer payload. Its listener only
     * unlocks when the returned purchase carries that same SKU and payload.
     */
    private void purchasePro() {
        BillingHelper.BillingPurchaseListener listener
                = new BillingHelper.BillingPurchaseListener(){
            @Override
            public void onPurchaseFinished(BillingResult result, BillingConfig purchase) {
                // On failure the owned items are queried again, so an item that is already owned
                // still unlocks pro and closes the screen. A dialog is shown and the failure is
                // logged to analytics as well.
                if (result.isFailure()) {
                    try {
                        queryPurchasedItems();
                    } catch (Exception e) {
                        Log.e(logTag, "IAB_failed", e);
                    }
                    new AlertDialog.Builder(new ContextThemeWrapper(EasterEgg.this,R.style.myDialog))
                            .setTitle(EasterEgg.this.getString(R.string.purchase_failed))
                            .setMessage(EasterEgg.this.getString(R.string.purchase_failed_info))

                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(R.drawable.alert_circle_outline)
                            .show();

                    Log.d(logTag, "Error purchasing: " + result);


                    Bundle purchaseFailedBundle = new Bundle();
                    purchaseFailedBundle.putString("content_type", "buy_easteregg_failure");
                    analytics.logEvent("buy_easteregg_failure", purchaseFailedBundle);
                } else if (purchase.getSku().equals(proSaleSku) && purchase.getDeveloperPayload().equals("qDua+yf4no4puZGobb/iQJZV7gXvKR9q+JRaPpTazJ")) {
                    MainActivity.isProUnlocked = true;
                    Bundle purchaseSucceedBundle = new Bundle();
                    purchaseSucceedBundle.putString("content_type", "buy_easteregg_succeeded");
                    analytics.logEvent("buy_easteregg_succeeded", purchaseSucceedBundle);

                    finish();
                }
            }
        };
        try {
            // The request code given here comes back through onActivityResult, which hands every
            // result to billingHelper first.
            billingHelper.launchPurchaseFlow(this,
                    proSaleSku, 50399, listener,
                    "qDua+yf4no4puZGobb/iQJZV7gXvKR9q+JRaPpTazJ");
        } catch (BillingHelper.BillingException e) {
            Log.e(logTag, "PurchasePRO", e);

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(logTag,"onActivityResult("+requestCode+","+resultCode+","+data);
        // handleActivityResult returns true when the helper consumed the result. Only unconsumed
        // results go to the superclass.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.i(logTag, "onActivityResult handled by IABUtil.");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.easteregg);

        analytics = FirebaseAnalytics.getInstance(this);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setHomeButtonEnabled(true);

        //configure IAB
        try {
            setupBilling();
        } catch (Exception e) {
            Log.e(logTag, "IAB_failed", e);
        }

        Button purchase = findViewById(R.id.purchase);
        purchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    // The click event is logged only if purchasePro returns normally. purchasePro
                    // catches BillingException itself, so only other exceptions reach the catch
                    // below and show the no-account dialog.
                    purchasePro();

                    Bundle buyClickedBundle = new Bundle();
                    buyClickedBundle.putString("content_type", "buy_easteregg_clicked");
                    analytics.logEvent("buy_easteregg_clicked", buyClickedBundle);
                } catch (Exception e) {
                    new AlertDialog.Builder(new ContextThemeWrapper(EasterEgg.this,R.style.myDialog))
                            .setTitle(EasterEgg.this.getString(R.string.purchase_failed))
                            .setMessage(EasterEgg.this.getString(R.string.purchase_failed_info_no_acc))

                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(R.drawable.alert_circle_outline)
                            .show();

                    Log.d(logTag, "Error purchasing: No Google Acc?");

                    Bundle purchaseFailedBundle = new Bundle();
                    purchaseFailedBundle.putString("content_type", "buy_easteregg_failure");
                    analytics.logEvent("buy_easteregg_failure", purchaseFailedBundle);

                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the menu holds only the home button.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The helper is disposed only if setup created it, and the field is cleared
            // afterwards.
            if(billingHelper!=null)
                billingHelper.dispose();
            billingHelper = null;
        } catch (BillingHelper.BillingException e) {
            Log.e(logTag, "onDestroy", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled;
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    }
