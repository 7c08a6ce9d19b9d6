/*
 * Parses one purchase's JSON once, at construction, and keeps its SKU and developer payload for
 * `Inventory` and purchase listeners.
 */
package syvovex.lowbatteryalertremover.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the billing service's purchase JSON
 */
public class BillingConfig {
    private final String sku;
    private final String developerPayload;

    public BillingConfig(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        sku = json.getString("productId");
        // `optString` gives "" when the key is absent, whereas the `getString` above throws
        // `JSONException`. So only `productId` is required.
        developerPayload = json.optString("developerPayload");
    }
    public String getSku() {
        return sku;
    }
    public String getDeveloperPayload() {
        return developerPayload;
    }
}
