// Stand-in for the Play Store's billing service: answers unpaid, signs nothing, and knows only
// the products and owned purchases a test adds.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_TYPE = "type";

    private final Context context;
    // sku -> {type, price}
    private final Map<String, String[]> products = new LinkedHashMap<>();
    // purchaseToken -> {sku, type, purchase data JSON}
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int nextToken = 1;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    // A product the store sells; type is "inapp" or "subs".
    public synchronized void addProduct(String sku, String type, String price) {
        products.put(sku, new String[] {type, price});
    }

    // Records sku as owned and returns its purchase data JSON (holding the purchaseToken).
    public synchronized String addPurchase(String sku, String type, long purchaseTime) {
        String token = "token-" + nextToken++;
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", "order-" + token);
            data.put("packageName", context.getPackageName());
            data.put("productId", sku);
            data.put("purchaseTime", purchaseTime);
            data.put("purchaseState", 0);
            data.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, new String[] {sku, type, data.toString()});
        return data.toString();
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private boolean isOwned(String sku) {
        for (String[] p : owned.values()) {
            if (p[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && knownType(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        // Any number of ids is answered in a single call, unlike the Play Store, which accepts at
        // most 20 ids per getSkuDetails request.
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            return response(5);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : ids) {
            String[] p = products.get(sku);
            if (p == null || !p[0].equals(type)) {
                continue;
            }
            JSONObject o = new JSONObject();
            try {
                o.put("productId", sku);
                o.put("type", p[0]);
                o.put("price", p[1]);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            details.add(o.toString());
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        String[] p = products.get(sku);
        if (p == null || !p[0].equals(type)) {
            return response(4);
        }
        if (isOwned(sku)) {
            return response(7);
        }
        // The store's purchase screen; its result comes back to the app's onActivityResult.
        Intent screen = new Intent(ACTION_PURCHASE).setPackage(STORE_PACKAGE);
        screen.putExtra(EXTRA_SKU, sku);
        screen.putExtra(EXTRA_TYPE, type);
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Every matching purchase is returned at once and continuationToken is ignored, whereas
        // the Play Store may split the list across calls using INAPP_CONTINUATION_TOKEN.
        for (String[] p : owned.values()) {
            if (p[1].equals(type)) {
                skus.add(p[0]);
                data.add(p[2]);
                signatures.add(""); // signs nothing
            }
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchaseToken != null && owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
