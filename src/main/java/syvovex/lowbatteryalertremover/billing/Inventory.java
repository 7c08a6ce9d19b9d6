/*
 * Holds the results of one `queryInventory` call: verified purchases and parsed item details, each
 * keyed by SKU. `BillingHelper` fills it through the package-private adders, and callers only read
 * it.
 */
package syvovex.lowbatteryalertremover.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and item details, by SKU
 */
public class Inventory {
    private final Map<String, BillingConfig> purchases = new HashMap<>();
    private final Map<String, SkuDetails> details = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
    /**
     * Returns null for a SKU whose details were not requested or not returned.
     */
    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }
    void addPurchase(BillingConfig purchase) {
        // A second purchase with the same SKU replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }
    void addSkuDetails(String json) throws JSONException {
        // A details entry without `productId` or `price` throws `JSONException`, which
        // `queryInventory` reports as a failed query.
        SkuDetails item = new SkuDetails(new JSONObject(json));
        details.put(item.sku, item);
    }

    public static class SkuDetails {
        private final String sku;
        private final String price;

        SkuDetails(JSONObject json) throws JSONException {
            sku = json.getString("productId");
            price = json.getString("price");
        }
        public String getPrice() {
            return price;
        }
    }
}
