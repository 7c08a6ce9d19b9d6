/*
 * Stand-in for the Play Store's in-app billing service. It supports in-app items and sells the
 * catalogue of SKUs and prices that its creator hands in. It owns nothing: only a test's own call
 * to addOwnedPurchase makes it report a purchase. Its buy intent opens no purchase screen, so a
 * user who comes back from it brings no purchase (cancelled).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class StandInStore extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> prices;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedData = new ArrayList<>();
    private final ArrayList<String> ownedSignatures = new ArrayList<>();

    public StandInStore(Context context, Map<String, String> prices) {
        this.context = context;
        this.prices = prices;
    }

    public void addOwnedPurchase(String sku, String purchaseData, String signature) {
        ownedSkus.add(sku);
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type)
                        + ",\"price\":" + JSONObject.quote(prices.get(sku)) + "}");
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!prices.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", 4);
            return reply;
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ownedSkus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", ownedData);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ownedSignatures);
        return reply;
    }
}
