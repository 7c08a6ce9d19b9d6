/*
 * Tests `BillingHelper` directly against a `StandInStore`, using a fresh RSA key pair whose public
 * half is handed to the helper. `sign` signs data with the private half, so only signatures it
 * makes verify. Setup is driven to completion by idling the main looper before any query or
 * purchase call.
 */
package syvovex.lowbatteryalertremover.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import syvovex.lowbatteryalertremover.RunApp;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private static final String PURCHASE = "{\"productId\":\"unlock_pro\",\"developerPayload\":\"payload\"}";
    private final KeyPair testKeys;
    private StandInStore store;
    private BillingHelper helper;
    private BillingResult result;
    private Object answer;

    /**
     * JUnit makes a new instance per test method, so each test signs with its own key pair.
     */
    public BillingHelperTest() throws Exception {
        testKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Before
    public void setUp() {
        store = RunApp.installStore("unlock_pro=1.99");
        helper = new BillingHelper(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(testKeys.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    /**
     * The binding is delivered on the main looper, so idling it makes `onServiceConnected` run and
     * report before the assertion.
     */
    private void startSetup() {
        helper.startSetup(r -> result = r);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isSuccess());
    }

    /**
     * Matches `verifyPurchase`: SHA1withRSA over the UTF-8 bytes, with the signature encoded in
     * Base64.
     */
    private String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(testKeys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private Intent purchaseResult(String signature) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void ownsOnlyPurchasesSignedByTheKey() throws Exception {
        // This entry carries the signature of the `unlock_pro` data, not of its own data, so it
        // fails verification and is left out of the inventory.
        store.addOwnedPurchase("unlock_pro_sale", PURCHASE.replace("unlock_pro", "unlock_pro_sale"), sign(PURCHASE));
        store.addOwnedPurchase("unlock_pro", PURCHASE, sign(PURCHASE));
        startSetup();
        helper.queryInventory((r, inventory) -> answer = inventory);
        assertTrue(((Inventory) answer).hasPurchase("unlock_pro"));
        assertFalse(((Inventory) answer).hasPurchase("unlock_pro_sale"));
    }

    @Test
    public void purchaseFlowTakesOnlyItsOwnSignedResult() throws Exception {
        startSetup();
        Activity activity = Robolectric.setupActivity(Activity.class);
        BillingHelper.BillingPurchaseListener listener = (r, purchase) -> {
            result = r;
            answer = purchase;
        };
        helper.launchPurchaseFlow(activity, "unlock_pro", 7, listener, "payload");
        // The request code given to `launchPurchaseFlow` reaches the activity, and while the flow
        // is open a second launch throws.
        assertEquals(7, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertThrows(BillingHelper.BillingException.class,
                () -> helper.launchPurchaseFlow(activity, "unlock_pro", 7, listener, "payload"));
        // A foreign request code returns false and leaves the flow open, as the next call is still
        // handled.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, purchaseResult(sign(PURCHASE))));

        // The signature is over the data plus a space, so verification fails: handled, failure, no
        // purchase, flow closed.
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, purchaseResult(sign(PURCHASE + " "))));
        assertTrue(result.isFailure());
        assertEquals(null, answer);

        // The relaunch succeeds only because the previous result closed the flow. This time the
        // valid signature yields the purchase with its payload.
        helper.launchPurchaseFlow(activity, "unlock_pro", 7, listener, "payload");
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, purchaseResult(sign(PURCHASE))));
        assertTrue(result.isSuccess());
        assertEquals("payload", ((BillingConfig) answer).getDeveloperPayload());
    }
}
