/*
 * Drives InappPurchase against the in-process StoreBillingService binder through a running
 * DeadVenture activity. Before each test the setup clears the singleton, makes the store's billing
 * bind intent resolve to that binder, starts the activity and waits until IAP reports itself
 * enabled. ShadowIap replaces the five result callbacks, so each test reads its outcomes, in
 * order, from one shared list of strings. The await helper polls a condition while running
 * main-looper tasks, so work posted back to the main thread gets a chance to finish.
 */
package com.utils;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import com.android.vending.billing.StoreBillingService;
import com.fenlania.deadventure.DeadVenture;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InappPurchaseTest.ShadowIap.class)
public class InappPurchaseTest {
    /**
     * Robolectric routes these callbacks here instead of to InappPurchase's own. Each call is
     * logged as text such as "failed 2" or "restore 0 2". The list is static and copy-on-write, so
     * the polling test sees entries added from any thread.
     */
    @Implements(InappPurchase.class)
    public static class ShadowIap {
        static final List<String> calls = new CopyOnWriteArrayList<>();
        @Implementation protected void purchaseFailedCallback(int r) { calls.add("failed " + r); }
        @Implementation protected void purchaseCompleteCallback(String id) { calls.add("bought " + id); }
        @Implementation protected void restoreCompleteCallback(String[] ids, int r) { calls.add("restore " + ids.length + " " + r); }
        @Implementation protected void requestProductPricesCompleteCallback() { calls.add("prices"); }
        @Implementation protected void requestProductPurchasesCompleteCallback(boolean ok) { calls.add("owned " + ok); }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final StoreBillingService store = new StoreBillingService(app);
    /**
     * Holds the same static list as the shadow; startWithStore clears it so entries from one test
     * cannot satisfy another test's await.
     */
    final List<String> calls = ShadowIap.calls;
    ActivityController<DeadVenture> game;
    InappPurchase iap;

    @Before
    public void startWithStore() throws Exception {
        Field f = InappPurchase.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
        calls.clear();
        // This is the intent InappPurchase is expected to bind with. Registering a ResolveInfo for
        // it and naming store as its service makes bindService connect to this in-process binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.android.vending";
        ri.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, ri);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", ri.serviceInfo.name), store);
        game = Robolectric.buildActivity(DeadVenture.class).setup();
        iap = InappPurchase.getInstance();
        await(iap::isGoogleIAPEnabled);
    }

    /**
     * Runs up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 s in all, and
     * stops as soon as done holds. The final assert fails the test if the condition never became
     * true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test // prices: 21 in-app products (two batches) and a subscription get their store prices
    public void requestProductPricesFetchesAllBatches() throws Exception {
        // Products p0 to p20 are registered with type 1 and sold as "inapp", and p21 is registered
        // with type 2 and sold as "subs". Each price is "$" plus the index, so p20 gets "$20".
        for (int i = 0; i < 22; i++) {
            iap.addProduct("p" + i, i < 21 ? 1 : 2);
            store.addProduct("p" + i, i < 21 ? "inapp" : "subs", "$" + i);
        }
        iap.requestProductPrices();
        await(() -> calls.contains("prices"));
        // Reading the first and last in-app products and the subscription shows that every in-app
        // batch and the subscription query were applied.
        assertEquals(Arrays.asList("$0", "$20", "$21"),
                Arrays.asList(iap.getProductPrice("p0"), iap.getProductPrice("p20"), iap.getProductPrice("p21")));
    }

    @Test // owned items: times are cleared, an unsigned purchase records none
    public void requestProductPurchasesClearsTimes() throws Exception {
        iap.addProduct("sword", 0);
        iap.setPurchaseTime("sword", 5);
        store.addProduct("sword", "inapp", "$1");
        // The store's purchase comes with an empty signature, so it cannot verify. The stored time
        // 5 is expected to become 0, not the store's 9000.
        store.addPurchase("sword", "inapp", 9000);
        iap.requestProductPurchases();
        await(() -> calls.contains("owned true"));
        assertEquals(0, iap.getProductPurchaseTime("sword"));
    }

    @Test // purchase: unverifiable -> 2 and consumed, cancelled -> 1, unknown item -> 2
    public void purchaseFlow() throws Exception {
        iap.setNativeInit();
        iap.addProduct("gem", 1);
        store.addProduct("gem", "inapp", "$1");
        iap.startPurchase("gem", "inapp");
        DeadVenture a = game.get();
        // 1001 is the request code used when the BUY_INTENT is launched; the onActivityResult
        // calls below pass the same code so the activity routes the result back.
        assertEquals(1001, shadowOf(a).getLastIntentSenderRequest().requestCode);
        assertEquals("gem", shadowOf(app).getNextStartedActivity().getStringExtra(StoreBillingService.EXTRA_SKU));
        // A successful result carrying fresh purchase data from the store, but with a signature
        // the app's key cannot verify. The app is expected to report failure 2 and still consume
        // the purchase.
        a.onActivityResult(1001, RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", store.addPurchase("gem", "inapp", 1000))
                .putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        // Consumption is confirmed when the store's owned in-app list comes back empty.
        await(() -> calls.contains("failed 2")
                && store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // A cancelled purchase carrying response code 1 is expected to be reported as failure 1.
        a.onActivityResult(1001, RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // The store does not sell "nope", so getBuyIntent answers 4, and the app is expected to
        // report that as failure 2.
        iap.startPurchase("nope", "inapp");
        await(() -> calls.size() == 3);
        assertEquals(Arrays.asList("failed 2", "failed 1", "failed 2"), calls);
    }

    @Test // restore: only an unsigned purchase owned -> response 2, nothing listed
    public void restoreWithNothingVerifiable() throws Exception {
        iap.addProduct("sword", 0);
        // The sword is owned but unsigned. Restore is therefore expected to list 0 ids and report
        // response 2, which the shadow logs as "restore 0 2".
        store.addPurchase("sword", "inapp", 1000);
        iap.restorePurchases();
        await(() -> calls.contains("restore 0 2"));
    }

    @Test // onDestroy: an open purchase is reported cancelled, the store is unbound
    public void destroyCancelsOpenPurchase() throws Exception {
        store.addProduct("gem", "inapp", "$1");
        // The purchase screen is left open and no onActivityResult follows, so only destroying the
        // activity can end the purchase.
        iap.startPurchase("gem", "inapp");
        game.pause().stop().destroy();
        await(() -> calls.contains("failed 1"));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(iap.getServiceConnection()));
    }
}
