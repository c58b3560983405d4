/*
 * Checks InappPurchase rules that need no store connection. The first test starts the game
 * activity when no billing service can be resolved and expects IAP to stay off with no service
 * bound. The second calls the private response-code readers by reflection on hand-made bundles and
 * intents, then checks the public key and signature helpers on input that cannot succeed.
 */
package com.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.fenlania.deadventure.DeadVenture;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InappPurchaseRulesTest {
    @Test // no store: nothing is bound and IAP stays disabled
    public void withoutStoreIapStaysDisabled() throws Exception {
        Field f = InappPurchase.class.getDeclaredField("_instance");
        f.setAccessible(true);
        // Clears the static singleton so getInstance below cannot return an instance left over
        // from another test in the same JVM.
        f.set(null, null);
        Robolectric.buildActivity(DeadVenture.class).setup();
        // Runs the tasks posted to the main looper, so any bind attempt made during startup has
        // already happened before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(InappPurchase.getInstance().isGoogleIAPEnabled());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test // RESPONSE_CODE: missing -> 0, Long narrowed, other type -> -999; bad key and wrong signature fail
    public void responseCodesAndSignatureRules() throws Exception {
        InappPurchase iap = new InappPurchase();
        Method b = InappPurchase.class.getDeclaredMethod("getResponseCodeFromBundle", Bundle.class);
        Method i = InappPurchase.class.getDeclaredMethod("getResponseCodeFromIntent", Intent.class);
        b.setAccessible(true);
        i.setAccessible(true);
        Bundle none = new Bundle(), lng = new Bundle(), str = new Bundle();
        lng.putLong("RESPONSE_CODE", 7L);
        str.putString("RESPONSE_CODE", "7");
        // The three bundles are paired by index with these expected codes, and each one goes
        // through both readers. The Intent reader receives the bundle as extras, so for every case
        // it must agree with the Bundle reader.
        int[] want = {0, 7, -999};
        Bundle[] in = {none, lng, str};
        for (int k = 0; k < 3; k++) {
            assertEquals(want[k], b.invoke(iap, in[k]));
            assertEquals(want[k], i.invoke(iap, new Intent().putExtras(in[k])));
        }
        // The key-part text is expected to produce no key at all. Verifying with that null key
        // must return false rather than throw, whatever the data and signature strings are.
        assertNull(InappPurchase.generatePublicKey("YOUR_BILLING_KEY_PART_1"));
        assertFalse(InappPurchase.verify(InappPurchase.generatePublicKey("YOUR_BILLING_KEY_PART_1"), "{}", "c2ln"));
    }
}
