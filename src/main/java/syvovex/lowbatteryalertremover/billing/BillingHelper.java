/*
 * Binds to the Play Store billing service, checks in-app support, reads owned purchases and
 * prices, and runs purchase flows. Every purchase is accepted only if its RSA signature verifies
 * against the app's public key. `startSetup` must report success before `queryInventory` or
 * `launchPurchaseFlow`, because `checkReady` throws until `service` is set. `launchPurchaseFlow`
 * opens a flow by storing its listener and request code, and the activity must pass its results to
 * `handleActivityResult`, which closes the flow. While a flow is open, queries, a second launch
 * and `dispose` throw `BillingException`.
 */
package syvovex.lowbatteryalertremover.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3. Queries run on the calling thread and
 * have ended when their listener runs; a purchase flow stays open until handleActivityResult
 * takes its result.
 */
public class BillingHelper {
    /**
     * Package-private because `BillingResult.isSuccess` compares against it.
     */
    static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int USER_CANCELLED = -1005;
    /**
     * Sent as the API version on every service call, together with the "inapp" item type.
     */
    private static final int API_VERSION = 3;
    private static final String INAPP = "inapp";

    public interface BillingSetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface BillingInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface BillingPurchaseListener {
        void onPurchaseFinished(BillingResult result, BillingConfig purchase);
    }

    /** Thrown when an operation is asked for while a purchase flow is still open */
    public static class BillingException extends Exception {
        BillingException(String message) {
            super(message);
        }
    }

    /**
     * Only the application context is kept, so the binding and package lookups don't depend on the
     * activity that created the helper.
     */
    private final Context context;
    private final String base64PublicKey;
    /**
     * Set only when setup found billing supported, and cleared on disconnect or `dispose`.
     * `checkReady` tests it.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Non-null exactly while a purchase flow is open; this is the state that `checkNotInFlow` and
     * `handleActivityResult` test.
     */
    private BillingPurchaseListener purchaseListener;
    private int purchaseRequestCode;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * The outcome normally arrives later, in `onServiceConnected` on the main thread; callers must
     * wait for the listener before querying.
     */
    public void startSetup(final BillingSetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService bound = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Any other code, e.g. 3 from `StandInStore` for a type other than "inapp",
                    // counts as setup failure.
                    response = bound.isBillingSupported(API_VERSION, context.getPackageName(), INAPP);
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                }
                // The binder is kept only on success, so after a failed setup `checkReady` keeps
                // rejecting calls, though the connection stays bound until `dispose`.
                if (response == RESULT_OK) {
                    service = bound;
                }
                listener.onSetupFinished(new BillingResult(response, response == RESULT_OK
                        ? "Setup successful" : "In-app billing is not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // `setPackage` makes the intent explicit, which `bindService` requires for service intents
        // on current Android.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A refused bind reports code 3 at once, and `connection` is cleared so `dispose` does not
        // unbind a connection that was never bound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    /**
     * Reads owned purchases only; no SKU details are fetched.
     */
    public void queryInventory(BillingInventoryListener listener) throws BillingException {
        queryInventory(false, null, null, listener);
    }

    /** The app sells in-app items only, so moreSubsSkus is not asked for */
    public void queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                               BillingInventoryListener listener) throws BillingException {
        // Throws `IllegalStateException` before setup and `BillingException` during a purchase
        // flow.
        checkReady("queryInventory");
        Inventory inventory = new Inventory();
        int response;
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), INAPP, null);
            response = owned.getInt("RESPONSE_CODE");
            if (response == RESULT_OK) {
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are parallel, so entry i is checked against
                // signature i. A purchase that fails verification is dropped silently and does not
                // make the result a failure.
                for (int i = 0; i < data.size(); i++) {
                    if (verifyPurchase(data.get(i), signatures.get(i))) {
                        inventory.addPurchase(new BillingConfig(data.get(i)));
                    }
                }
            }
            // Details are fetched only after purchases were read successfully. The final response
            // code then comes from the details query.
            if (response == RESULT_OK && querySkuDetails && !moreItemSkus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreItemSkus));
                Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), INAPP, query);
                response = details.getInt("RESPONSE_CODE");
                if (response == RESULT_OK) {
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        inventory.addSkuDetails(json);
                    }
                }
            }
        } catch (RemoteException | JSONException e) {
            // A malformed purchase or details JSON is also reported as -1001. The inventory handed
            // on still holds whatever was added before the error.
            response = REMOTE_EXCEPTION;
        }
        // The listener runs exactly once, before this method returns, on success or failure.
        listener.onQueryInventoryFinished(new BillingResult(response, response == RESULT_OK
                ? "Inventory refresh successful" : "Error refreshing inventory"), inventory);
    }

    /**
     * A non-OK buy response, such as 4 from `StandInStore` for a SKU outside its catalogue, is
     * reported at once and opens no flow. The payload goes to the service, but this class never
     * compares it later.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, BillingPurchaseListener listener,
                                   String developerPayload) throws BillingException {
        checkReady("launchPurchaseFlow");
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, INAPP, developerPayload);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // The listener and code are stored before the buy screen starts, so the result
            // delivered to `handleActivityResult` finds the open flow.
            purchaseListener = listener;
            purchaseRequestCode = requestCode;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Clearing the listener here keeps a flow that failed to start from blocking later
            // calls.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(REMOTE_EXCEPTION, "Failed to start the purchase flow"), null);
        }
    }

    /** Takes the result of the open purchase flow; false for any other request code */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the activity handle results of its own requests; a non-matching
        // code leaves the open flow untouched.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        BillingPurchaseListener listener = purchaseListener;
        // The flow is closed before the listener runs, so the listener may launch a new purchase
        // without `checkNotInFlow` throwing.
        purchaseListener = null;
        BillingResult result;
        BillingConfig purchase = null;
        // A missing intent counts as a bad response (-1002), while a missing `RESPONSE_CODE` extra
        // counts as OK.
        int response = data == null ? BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        // Cancellation wins over any response code. For example, `RESULT_CANCELED` with a null
        // intent is reported as -1005, "User cancelled".
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(USER_CANCELLED, "User cancelled");
        } else if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            // If the activity result is not OK but the service said OK, -1002 is reported;
            // otherwise the service's own code is kept.
            result = new BillingResult(response == RESULT_OK ? BAD_RESPONSE : response, "Problem purchasing item");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Verification failure (-1003) is the default, replaced only when the signature
            // verifies and the JSON parses.
            result = new BillingResult(VERIFICATION_FAILED, "Signature verification failed");
            try {
                if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                    purchase = new BillingConfig(purchaseData);
                    result = new BillingResult(RESULT_OK, "Success");
                }
            } catch (JSONException e) {
                result = new BillingResult(BAD_RESPONSE, "Failed to parse purchase data");
            }
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Throws while a flow is open. A second call finds `connection` null and unbinds nothing.
     */
    public void dispose() throws BillingException {
        checkNotInFlow("dispose");
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
    }

    /** True when the purchase data is signed (SHA1withRSA) by the key that the app handed in */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The set-up check comes first, so before setup an `IllegalStateException` is thrown even
     * during a flow.
     */
    private void checkReady(String operation) throws BillingException {
        if (service == null) {
            throw new IllegalStateException("Billing helper is not set up, can't " + operation);
        }
        checkNotInFlow(operation);
    }

    private void checkNotInFlow(String operation) throws BillingException {
        if (purchaseListener != null) {
            throw new BillingException("Can't " + operation + " while a purchase flow is in progress");
        }
    }
}
