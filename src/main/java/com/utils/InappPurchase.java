/*
 * Connects a native game engine, whose render thread drives a GLSurfaceView, to the Play in-app
 * billing service (API version 3) through the IInAppBillingService binder interface. init must run
 * first: it builds the signing public key from the four CODE_ parts, stores the activity and
 * package name, and binds the service, whose connection callback checks support on a worker
 * thread. Products registered with addProduct live in one list, synchronized on itself, which
 * price queries, ownership scans and purchase results update. startPurchase launches the buy flow,
 * and onActivityResult checks the RSA signature on the returned purchase. Native callbacks are
 * only invoked from runnables queued through runOnGLThread.
 */
package com.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds one set of billing state per process, reached through getInstance, because onDestroy and
 * the native side expect a single shared object.
 */
public class InappPurchase
{
    /**
     * Type codes passed to addProduct; the code only tests for Consumable (consume after purchase)
     * and Subscription (queried as "subs"), so any other value behaves like NonConsumable.
     */
    public final int ProductType_NonConsumable    = 0;
    public final int ProductType_Consumable       = 1;
    public final int ProductType_Subscription     = 2;

    /**
     * Created lazily on the first getInstance call; onDestroy reads the service connection back
     * through it.
     */
    private static InappPurchase _instance = null;

    private GLSurfaceView       mGLSurfaceView;
    private IInAppBillingService mService;
    /**
     * Registered products in insertion order; worker threads write prices and purchase times while
     * callers read them, so the accessors lock on this list.
     */
    private ArrayList<ProductInfo> mProductInfos = new ArrayList<ProductInfo>();
    private ServiceConnection   mServiceConn = null;
    private Activity            mActivity = null;
    /**
     * Package name passed as the caller identity in every billing service call; set by init.
     */
    private String mPackageName = "";

    /**
     * Product id remembered by startPurchase for ITEM_ALREADY_OWNED results, which carry no
     * purchase data; only the already-owned branch of onActivityResult resets it to empty.
     */
    private String lastPurchasedItemId = "";

    /**
     * Parts of the Base64-encoded X.509 public key, joined in order 1 to 4 by init; they must be
     * assigned before init runs.
     */
    public static String CODE_1 = "";
    public static String CODE_2 = "";
    public static String CODE_3 = "";
    public static String CODE_4 = "";

    /**
     * Decoded again by generatePublicKey for each signature check rather than cached as a key
     * object.
     */
    private String BASE_64_ENCODED_PUBLIC_KEY = "";
    private static final String KEY_FACTORY_ALGORITHM               = "RSA";
    private static final String SIGNATURE_ALGORITHM                 = "SHA1withRSA";

    /**
     * API version passed to every service call and to the isBillingSupported check.
     */
    public static final int IAP_VERSION                             = 3;
    public static final int BILLING_RESPONSE_RESULT_OK              = 0;    // Success
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED   = 1;    // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE=3;  // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;   // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;    // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
    public static final int BILLING_RESPONSE_RESULT_ERROR           = 6;    // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;     // Failure to consume since item is not owned
    /**
     * Request code for the buy flow; onActivityResult ignores results with any other code.
     */
    public static final int BUY_REQUEST_CODE                        = 1001;

    /**
     * Bundle and extra keys for the buy-intent PendingIntent and the integer status code in
     * service replies.
     */
    public static final String RESPONSE_BUY_INTENT                  = "BUY_INTENT";
    public static final String RESPONSE_CODE                        = "RESPONSE_CODE";

    /**
     * Status values passed to restoreCompleteCallback: 0 when the inapp scan finished and found at
     * least one non-consumable, 1 when the scan failed, 2 when it finished but found none.
     */
    private static final int PURCHASE_SUCCES                        = 0;
    private static final int PURCHASE_CANCELLED_BY_USER             = 1;
    private static final int PURCHASE_FAILED                        = 2;

    /**
     * Gates only the failure callback: until setNativeInit runs, purchaseFailedJavaCB queues
     * nothing native.
     */
    private static volatile boolean sNativeInitialized  = false;

    /**
     * Set once a buy intent is launched; onDestroy reports a cancellation while it is still set,
     * then clears it.
     */
    private boolean mIsStartPurchase = false;

    /**
     * Written by the support-check thread and onServiceDisconnected, read by the request worker
     * threads that poll it, hence volatile.
     */
    private volatile boolean isIAPSupported = false;

    /**
     * The debug mode.
     */
    private final boolean mDebugMode              = false;

    public ServiceConnection getServiceConnection()
    {
        return mServiceConn;
    }


    /**
     * Called by the native side once it can receive callbacks; purchase failures raised before
     * this are dropped.
     */
    public void setNativeInit()
    {
        sNativeInitialized = true;
        _log("setNativeInit");
    }

    public boolean isGoogleIAPEnabled()
    {
        return isIAPSupported;
    }

    /**
     * Lazy creation without locking; callers are expected to reach it from one thread first.
     */
    public static InappPurchase getInstance()
    {
        if (_instance == null)
            _instance = new InappPurchase();

        return _instance;
    }

    /**
     * Has an empty body, so every _log call in this class has no effect.
     */
    private void _log(String message)
    {
    }

    /**
     * Per-product record: mPrice stays null until a price query returns it, and mPurchaseTime is
     * in seconds, 0 meaning no purchase recorded since the last clearPurchaseTimes.
     */
    private class ProductInfo
    {
        public ProductInfo(String id, int type)
        {
            mID     = id;
            mType   = type;
        }

        public int      mType;
        public String   mID;
        public String   mPrice;
        public long     mPurchaseTime;
    }

    /**
     * Call this function when exit from app
     */
    public void onDestroy()
    {
        _log("onDestroy()");

        try
        {
            // A buy flow still open at teardown is reported to native code as a cancellation
            // (reason 1) before the service is unbound.
            if (mIsStartPurchase)
                purchaseCanceledJavaCB();

            mIsStartPurchase = false;

            // Unbinds only if init created a connection; any exception is swallowed so teardown
            // continues.
            if (getInstance().getServiceConnection() != null)
                if (mActivity != null)
                    mActivity.unbindService(getInstance().getServiceConnection());
        }
        catch (Exception e)
        {

        }
    }

    public void init(Activity a, GLSurfaceView glSurfaceView, String pName)
    {
    	// Rebuilt on each init call, so changes to the CODE_ fields take effect only after init
    	// runs again.
    	BASE_64_ENCODED_PUBLIC_KEY=CODE_1+CODE_2+CODE_3+CODE_4;
        mActivity = a;
        mGLSurfaceView = glSurfaceView;
        mPackageName = pName;

        _log("init IAPBilling...");

        // Service callbacks arrive on the main thread; onServiceConnected hands the binder call to
        // a worker so the UI is not blocked.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the binder and the support flag; later billing calls still use mService
                // directly and fail through their own exception handling.
                mService = null;
                isIAPSupported = false;
                _log("IAPBilling is not supported: " + IAP_VERSION);
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                // Wraps the raw binder in the generated proxy used by all later calls.
                mService = IInAppBillingService.Stub.asInterface(service);

                try
                {
                    Thread thread = new Thread(new Runnable() {
                        public void run()
                        {
                            try
                            {
                                // A reply of 0 (RESULT_OK) for "inapp" marks billing usable;
                                // requestProductPrices and requestProductPurchases poll this flag
                                // for up to 20 seconds.
                                isIAPSupported = mService.isBillingSupported(IAP_VERSION, mPackageName, "inapp") == 0;
                                _log("IAPBilling is supported: " + IAP_VERSION);
                            }
                            catch (Exception e)
                            {
                                _log("onServiceConnected exception: " + e);
                            }
                        }
                    });

                    thread.start();
                }
                catch (Exception e)
                {
                    _log("onServiceConnected exception: " + e);
                }
            }
        };

        // bindService needs an explicit intent, so the action is paired with the Play Store
        // package name.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = mActivity.getPackageManager().queryIntentServices(serviceIntent, 0);

        // With no matching service installed, nothing is bound and isIAPSupported stays false, so
        // the request threads give up after their 20-second wait.
        if (!(intentServices != null && !intentServices.isEmpty()))
        {
            isIAPSupported = false;
            _log("IAPBilling is not supported (no service available to handle that Intent): " + IAP_VERSION);
        }
        else {
            //  service available to handle that Intent
            mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Runs the runnable on the renderer thread via queueEvent; without a view it is silently
     * dropped, and so is any native callback it would make.
     */
    public void runOnGLThread(Runnable pRunnable)
    {
        if (mGLSurfaceView != null)
            mGLSurfaceView.queueEvent(pRunnable);
    }

    /**
     * First registered entry with this id decides; an unregistered id returns false, so ownership
     * scans list it instead of consuming it.
     */
    public boolean isConsumableProduct(String id)
    {
        synchronized (mProductInfos) {
            for (int i = 0; i < mProductInfos.size(); i++) {
                ProductInfo info = mProductInfos.get(i);

                if (info.mID.equals(id)) {
                    return (info.mType == ProductType_Consumable);
                }
            }

            return false;
        }
    }

    /**
     * No duplicate check: a second entry with the same id is updated by the setters, while lookups
     * return only the first match.
     */
    public void addProduct(String id, int type)
    {
        synchronized (mProductInfos) {
            mProductInfos.add(new ProductInfo(id, type));
        }
    }

    /**
     * Updates every entry with this id; ids returned by the store but not registered are ignored.
     */
    public void setProductPrice(String id, String price)
    {
        synchronized (mProductInfos) {
            for (int i = 0; i < mProductInfos.size(); i++) {
                ProductInfo info = mProductInfos.get(i);

                if (info.mID.equals(id)) {
                    info.mPrice = price;
                }
            }
        }
    }

    /**
     * Resets all times to 0 before a fresh scan, so products no longer owned read as 0 afterwards.
     */
    public void clearPurchaseTimes()
    {
        synchronized (mProductInfos) {
            for (int i = 0; i < mProductInfos.size(); i++) {
                ProductInfo info = mProductInfos.get(i);
                info.mPurchaseTime = 0;
            }
        }
    }

    /**
     * Stores seconds since the epoch as supplied by the scan methods; unregistered ids are
     * ignored.
     */
    public void setPurchaseTime(String id, long time)
    {
        synchronized (mProductInfos) {
            for (int i = 0; i < mProductInfos.size(); i++) {
                ProductInfo info = mProductInfos.get(i);

                if (info.mID.equals(id)) {
                    info.mPurchaseTime = time;
                }
            }
        }
    }

    /**
     * Returns the first match's price string, which is null until a price query has set it; "" is
     * returned only for an unregistered id.
     */
    public String getProductPrice(String productId)
    {
        synchronized (mProductInfos) {
            for (int i = 0; i < mProductInfos.size(); i++) {
                ProductInfo info = mProductInfos.get(i);

                if (info.mID.equals(productId))
                {
                    _log(productId + " price: " + info.mPrice);
                    return info.mPrice;
                }
            }
        }

        _log("getProductPrice: product not found" + productId);
        return "";
    }

    /**
     * Returns the stored time in seconds, or 0 for an unregistered or unowned product.
     */
    public long getProductPurchaseTime(String productId)
    {
        _log("getProductPurchaseTime " + productId);
        synchronized (mProductInfos) {
            for (int i = 0; i < mProductInfos.size(); i++) {
                ProductInfo info = mProductInfos.get(i);

                if (info.mID.equals(productId))
                {
                    _log(productId + " purchaseTime: " + info.mPurchaseTime);
                    return info.mPurchaseTime;
                }
            }
        }

        return 0;
    }

    /**
     * Blocking binder call; returns true only for response 0, and any exception, including one
     * from a missing service, yields false.
     */
    public boolean consumePurchase(String pToken, String itemId)
    {
        final String purchaseToken = pToken;
        final String _itemId = itemId;

        try
        {
            int response = mService.consumePurchase(IAP_VERSION, mPackageName, purchaseToken);
            _log("consumePurchase was - " + _itemId + " resp: " + response);

            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                _log("consumePurchase was ok@1 - " + _itemId);

                return true;
            }
        }
        catch (Exception e)
        {
            _log("consumePurchase exception: " + e.toString());
        }

        _log("consumePurchase failed");
        return false;
    }

    /**
     * Runs consumePurchase on a new thread and discards its result, so callers are not told
     * whether consumption succeeded.
     */
    public void consumePurchaseInBackground(String pToken, String itemId)
    {
        final String purchaseToken = pToken;
        final String _itemId = itemId;

        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                consumePurchase(purchaseToken, _itemId);
            }
        });

        thread.start();
    }

    public void restorePurchases()
    {
        // The inapp scan runs on the UI thread; the outcome is posted to the GL thread as
        // restoreCompleteCallback.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    final ArrayList<String> purchasedItems = new ArrayList<String>();

                    boolean isFinished = getPurchasedItems(purchasedItems);
                    int resp = 0;

                    // Maps the scan outcome: failed scan gives 1, a finished scan with no
                    // non-consumables gives 2, otherwise 0; two owned non-consumables, for
                    // example, give status 0 with both ids.
                    if (isFinished == false)
                        resp = PURCHASE_CANCELLED_BY_USER;
                    else if ((isFinished == true) && (purchasedItems.size() == 0))
                        resp = PURCHASE_FAILED;

                    restoreCompleteJavaCB(purchasedItems.toArray(new String[purchasedItems.size()]), resp);
                } catch (final Exception localException) {
                    _log("restore - excp: " + localException.toString());
                    // An exception here is reported as a purchase failure rather than a restore
                    // result.
                    purchaseFailedJavaCB();
                }
            }
        });
    }

    /**
     * Pages through owned "inapp" purchases with the continuation token, skipping entries whose
     * signature fails. Consumables are consumed on the spot and left out of the list; others are
     * added when purchasedItems is non-null. Returns false on any non-OK page or exception, or if
     * any consume failed.
     */
    public boolean getPurchasedItems(ArrayList<String> purchasedItems)
    {
        try
        {
            // The list is reused by the caller, so earlier contents are cleared first; null is
            // accepted by callers that only want the side effects.
            if (purchasedItems != null)
                purchasedItems.clear();

            boolean consumeError = false;
            String continueToken = null;

            do
            {
                Bundle ownedItems = mService.getPurchases(IAP_VERSION, mPackageName, "inapp", continueToken);
                int response = getResponseCodeFromBundle(ownedItems);

                if (response == BILLING_RESPONSE_RESULT_OK)
                {
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    // Purchase data and signatures are parallel lists; entry i is checked against
                    // signature i.
                    for (int i = 0; i < purchaseDataList.size(); ++i)
                    {
                        String purchaseData = purchaseDataList.get(i);

                        if (!isSignedPurchase(purchaseData, signatureList, i))
                        {
                            _log("getPurchasedItems - signature verification failed");
                            continue;
                        }

                        JSONObject pData = new JSONObject(purchaseData);

                        if (pData != null) {
                            String productID = pData.getString("productId");

                            // The OR keeps one failed consume from stopping the loop while still
                            // making the overall result false.
                            if (isConsumableProduct(productID))
                                consumeError |= !consumePurchase(pData.getString("purchaseToken"), productID);
                            else
                            {
                                if (purchasedItems != null)
                                    purchasedItems.add(productID);
                            }

                            // Converts milliseconds to seconds; a time under 1000 ms, such as 999,
                            // divides to 0 and is raised to 1 so an owned item never reads as
                            // unowned.
                            long purchaseTime = pData.getLong("purchaseTime") / 1000;

                            if (purchaseTime == 0)
                                purchaseTime = 1;

                            setPurchaseTime(productID, purchaseTime);
                        }
                    }
                }
                else
                    return false;

            }
            while (continueToken != null);

            return !consumeError;
        }
        catch (Exception e)
        {
            _log("getPurchasedItems - " + e.toString());
            return false;
        }
    }

    /**
     * Same paging and signature checks as getPurchasedItems but over "subs"; it only records
     * purchase times, consumes nothing and returns false on any non-OK page or exception.
     */
    public boolean getActiveSubscriptions()
    {
        try
        {
            String continueToken = null;

            do
            {
                Bundle ownedItems = mService.getPurchases(IAP_VERSION, mPackageName, "subs", continueToken);
                int response = getResponseCodeFromBundle(ownedItems);
                _log("getActiveSubscriptions: resp: " + response);

                if (response == BILLING_RESPONSE_RESULT_OK)
                {
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    _log("getActiveSubscriptions - items: " + purchaseDataList.size());

                    for (int i = 0; i < purchaseDataList.size(); ++i)
                    {
                        String purchaseData = purchaseDataList.get(i);

                        if (!isSignedPurchase(purchaseData, signatureList, i))
                        {
                            _log("getActiveSubscriptions - signature verification failed");
                            continue;
                        }

                        JSONObject pData = new JSONObject(purchaseData);

                        if (pData != null) {
                            String productID = pData.getString("productId");
                            _log("active subscription: " + productID);

                            // Stored as purchaseTime/1000 without the 0-to-1 adjustment used for
                            // inapp items.
                            setPurchaseTime(productID, pData.getLong("purchaseTime") / 1000);
                        }
                    }
                }
                else
                    return false;

            }
            while (continueToken != null);

            return true;
        }
        catch (Exception e)
        {
            _log("getActiveSubscriptions - " + e.toString());
            return false;
        }
    }

    public void startPurchase(String itemId, String type)
    {
        final String _itemId = itemId;
        final String _type = type;

        // All steps run on the UI thread; any exception becomes a purchase failure.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Refreshes inapp ownership first, which also consumes leftover consumables; a
                    // failed scan aborts the purchase.
                    if (getPurchasedItems(null) == false)
                        purchaseFailedJavaCB();
                    else {
                        // Requests a buy intent with an empty developer payload; _type is passed
                        // through as the item type string.
                        Bundle buyIntentBundle = mService.getBuyIntent(IAP_VERSION, mPackageName,
                                _itemId, _type, "");

                        int response = getResponseCodeFromBundle(buyIntentBundle);
                        _log("startPurchase@1 - " + _itemId + " " + response);

                        // Kept from the first purchase attempt until the already-owned branch of
                        // onActivityResult resets it.
                        if (lastPurchasedItemId.isEmpty())
                            lastPurchasedItemId = _itemId;

                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            switch (response) {
                                // Already owned: a signed purchase of this id in either the
                                // "inapp" or "subs" list counts as a completed purchase, otherwise
                                // failure.
                                case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: {
                                    _log("startPurchase@1 - " + _itemId + " already owned");
                                    if (isItemOwned(_itemId))
                                        purchaseCompleteJavaCB(_itemId);
                                    else
                                        purchaseFailedJavaCB();
                                    break;
                                }
                                default: {
                                    purchaseFailedJavaCB();
                                }
                            }
                        } else {
                            // From here the result arrives through onActivityResult, which the
                            // host activity must forward.
                            mIsStartPurchase = true;
                            _log("startPurchase@2 - " + _itemId);

                            PendingIntent pendingIntent = buyIntentBundle
                                    .getParcelable(RESPONSE_BUY_INTENT);

                            _log("startPurchase@3 - " + _itemId + " " + (pendingIntent == null ? "true" : "false"));

                            // Launches the store's purchase UI with no intent flags; its result
                            // comes back under BUY_REQUEST_CODE.
                            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    BUY_REQUEST_CODE, new Intent(),
                                    Integer.valueOf(0), Integer.valueOf(0),
                                    Integer.valueOf(0));

                            _log("startPurchase@4 - " + _itemId);
                        }
                    }
                } catch (final Exception localException) {
                    _log("startPurchase - excep: " + localException.toString());
                    purchaseFailedJavaCB();
                }
            }
        });
    }

    /**
     * Decodes Base64 and parses the bytes as an X.509 SubjectPublicKeyInfo into an RSA key; any
     * failure is logged and gives null.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey)
    {
        PublicKey resKey = null;

        try
        {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
            resKey = keyFactory.generatePublic(keySpec);
        }
        catch (final Exception localException)
        {
            Log.i("Game", "generatePublicKey - excep: " + localException.toString());
            resKey = null;
        }

        return resKey;
    }

    /**
     * Checks a SHA1withRSA signature over the data's bytes in the platform default charset against
     * the Base64-decoded signature; any exception, such as malformed Base64, gives false.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature)
    {
        boolean res = false;

        try
        {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);

            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());

            if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
                res = true;
        }
        catch (final Exception localException)
        {
            Log.i("Game", "verify - excep: " + localException.toString());
        }

        return res;
    }

    /**
     * Rejects missing data, a missing signature list or an index beyond it; otherwise verifies
     * against the signature at the same index.
     */
    private boolean isSignedPurchase(String purchaseData, ArrayList<String> signatureList, int index)
    {
        if (purchaseData == null || signatureList == null || index >= signatureList.size())
            return false;

        String signature = signatureList.get(index);
        // A key that fails to parse makes every purchase count as unsigned.
        PublicKey key = generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY);

        return key != null && signature != null && verify(key, purchaseData, signature);
    }

    /**
     * Looks for a signed purchase of itemId in "inapp" then "subs", returning true at the first
     * match; a non-OK page moves on to the next type, and any exception ends the search with
     * false.
     */
    private boolean isItemOwned(String itemId)
    {
        String[] types = { "inapp", "subs" };

        try
        {
            for (String type : types)
            {
                String continueToken = null;

                do
                {
                    Bundle ownedItems = mService.getPurchases(IAP_VERSION, mPackageName, type, continueToken);

                    if (getResponseCodeFromBundle(ownedItems) != BILLING_RESPONSE_RESULT_OK)
                        break;

                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); ++i)
                    {
                        String purchaseData = purchaseDataList.get(i);

                        if (isSignedPurchase(purchaseData, signatureList, i)
                                && itemId.equals(new JSONObject(purchaseData).getString("productId")))
                            return true;
                    }
                }
                while (continueToken != null);
            }
        }
        catch (Exception e)
        {
            _log("isItemOwned - " + e.toString());
        }

        return false;
    }

    /**
     * A missing code counts as 0 (OK), a Long is narrowed to int, and any other type becomes -999
     * so it matches no billing code; a Long 7, for example, reads as 7, ITEM_ALREADY_OWNED.
     */
    private int getResponseCodeFromBundle(Bundle b)
    {
        Object o = b.get(RESPONSE_CODE);

        int response = 0;

        if (o == null)
            response = 0;
        else if (o instanceof Integer)
            response = ((Integer) o).intValue();
        else if (o instanceof Long)
            response = (int)((Long) o).longValue();
        else
            response = -999;

        return response;
    }

    /**
     * Same mapping as getResponseCodeFromBundle, read from the result intent's extras.
     */
    private int getResponseCodeFromIntent(Intent i)
    {
        Object o = i.getExtras().get(RESPONSE_CODE);

        int response = 0;

        if (o == null)
            response = 0;
        else if (o instanceof Integer)
            response = ((Integer) o).intValue();
        else if (o instanceof Long)
            response = (int)((Long) o).longValue();
        else
            response = -999;

        return response;
    }

    /**
     * Takes a snapshot of the registered products, then on a worker thread waits for billing
     * support, queries prices per type in batches and finally queues
     * requestProductPricesCompleteCallback; if support never arrives or an exception occurs, no
     * callback is made.
     */
    public void requestProductPrices()
    {
        _log("requestProductPrices java...");
        final ProductInfo[] _products = mProductInfos.toArray(new ProductInfo[mProductInfos.size()]);

        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    // Polls the support flag once a second, at most 20 times, since the binding
                    // check finishes asynchronously after init.
                    for (int i = 0; i < 20 && !isIAPSupported; ++i)
                    {
                        _log("requestProductData java waiting...");
                        Thread.sleep(1000);
                    }

                    if (!isIAPSupported) {
                        _log("Error: IAP is not supported");
                    }
                    else
                    {
                        ArrayList<String> inappSkuList = new ArrayList<String>();
                        ArrayList<String> subscriptionSkuList = new ArrayList<String>();

                        // Subscriptions go to the "subs" query and every other type to "inapp".
                        for (int i = 0; i < _products.length; ++i)
                        {
                            if (_products[i].mType == ProductType_Subscription)
                            {
                                subscriptionSkuList.add(_products[i].mID);
                            }
                            else
                                inappSkuList.add(_products[i].mID);
                        }

                        // Pass 0 queries the inapp list, pass 1 the subscription list.
                        for (int type = 0; type < 2; ++type)
                        {
                            ArrayList<String> skuList = (type == 0) ? inappSkuList : subscriptionSkuList;

                            int querySkusSize = 0;
                            int numToQuery;

                            // query the SKU details in batches of at most 20 ids
                            while (querySkusSize < skuList.size()) {
                                // Batches hold at most 20 ids; 45 inapp ids, for example, are sent
                                // as 20, 20 and 5.
                                int remaining = skuList.size() - querySkusSize;

                                if (remaining > 20)
                                    numToQuery = 20;
                                else
                                    numToQuery = remaining;

                                ArrayList<String> skuSubList = new ArrayList<String>();
                                for (int i = 0; i < numToQuery; ++i) {
                                    skuSubList.add(skuList.get(querySkusSize + i));
                                    _log("query product id:" + skuSubList.get(i));
                                }

                                querySkusSize += numToQuery;

                                Bundle querySkus = new Bundle();
                                querySkus.putStringArrayList("ITEM_ID_LIST", skuSubList);

                                Bundle skuDetails = mService.getSkuDetails(IAP_VERSION, mPackageName, (type == 0) ? "inapp" : "subs", querySkus);

                                int response = getResponseCodeFromBundle(skuDetails);

                                // A failed batch is only logged; later batches and the completion
                                // callback still run.
                                if (response == BILLING_RESPONSE_RESULT_OK) {
                                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                                    // Each detail entry is a JSON string whose "price" is the
                                    // store's formatted price text, stored as is.
                                    for (String thisResponse : responseList) {
                                        JSONObject object = new JSONObject(thisResponse);
                                        if (object != null) {
                                            String sku = object.getString("productId");
                                            String price = object.getString("price");

                                            _log("itemId: " + sku + " " + price);
                                            setProductPrice(sku, price);
                                        }
                                    }
                                } else
                                    _log("getSkuDetails response error:" + response);
                            }
                        }

                        // Queued once after all batches of both types, whether or not each batch
                        // succeeded.
                        runOnGLThread(new Runnable() {
                            public void run() {
                                requestProductPricesCompleteCallback();
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    _log("getSkuDetails exception:" + e);
                }
            }
        });

        thread.start();
    }

    /**
     * On a worker thread, waits for support like requestProductPrices, rebuilds all purchase times
     * from both purchase lists and reports success through
     * requestProductPurchasesCompleteCallback; no callback is made if support never arrives.
     */
    public void requestProductPurchases()
    {
        _log("requestProductPurchases java...");

        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    for (int i = 0; i < 20 && !isIAPSupported; ++i)
                    {
                        _log("requestProductData java waiting...");
                        Thread.sleep(1000);
                    }

                    if (!isIAPSupported) {
                        _log("Error: IAP is not supported");
                    }
                    else
                    {
                        // Times are reset first so products that are no longer owned read as 0
                        // after the scans.
                        clearPurchaseTimes();

                        // The inapp scan also consumes owned consumables as a side effect.
                        boolean isIabFinished = getPurchasedItems(null);
                        boolean isSubscrFinished = getActiveSubscriptions();

                        // Success requires both scans; either one failing yields false.
                        final boolean success = (isIabFinished && isSubscrFinished);

                        runOnGLThread(new Runnable() {
                            public void run() {
                                requestProductPurchasesCompleteCallback(success);
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    _log("getSkuDetails exception:" + e);
                }
            }
        });

        thread.start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes are left for the host to handle.
        if (requestCode == BUY_REQUEST_CODE)
        {
            if (data == null)
                purchaseFailedJavaCB();
            else
            {
                _log("onActivityResult@1 - " + resultCode);

                boolean isPurchaseOk = false;

                int responseCode = getResponseCodeFromIntent(data);

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                _log("onActivityResult@2 - " + responseCode + " " + purchaseData + " " + dataSignature);

                // ITEM_ALREADY_OWNED carries no purchase data, so the remembered id is checked
                // against the owned lists; with no remembered id nothing is reported.
                if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                {
                    if ((lastPurchasedItemId != null) && (!lastPurchasedItemId.isEmpty()))
                    {
                        if (isItemOwned(lastPurchasedItemId))
                            this.purchaseCompleteJavaCB(lastPurchasedItemId);
                        else
                            purchaseFailedJavaCB();
                        lastPurchasedItemId = "";
                    }
                }
                else {
                    // -1 is Activity.RESULT_OK; the purchase JSON is trusted only after its
                    // signature verifies against the configured key.
                    if (resultCode == -1) {
                        try {
                            JSONObject jo = new JSONObject(purchaseData);

                            if (jo != null) {
                                String sku = jo.getString("productId");

                                PublicKey key = generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY);
                                boolean verified = verify(key, purchaseData, dataSignature);

                                _log("try to purchase - " + verified + " " + sku);

                                // A verified purchase is reported complete before a consumable is
                                // consumed, so native code sees completion even if the background
                                // consume later fails.
                                if (verified) {
                                    this.purchaseCompleteJavaCB(sku);

                                    if (true == isConsumableProduct(sku)) {
                                        consumePurchaseInBackground(jo.getString("purchaseToken"), sku);
                                    }

                                    isPurchaseOk = true;
                                } else {
                                    // An unverified consumable is still consumed, and the purchase
                                    // is then reported as failed below.
                                    if (isConsumableProduct(sku))
                                        consumePurchaseInBackground(jo.getString("purchaseToken"), sku);
                                }
                            }
                        } catch (final Exception localException) {
                            // Parsing or lookup failure reports a failure and returns so the check
                            // below does not report it twice.
                            isPurchaseOk = false;
                            _log("purchase failed - " + localException.toString());
                            purchaseFailedJavaCB();
                            return;
                        }
                    } else {
                        isPurchaseOk = false;
                        _log("purchase failed - " + resultCode);

                        // Only RESULT_CANCELED (0) together with USER_CANCELED counts as a
                        // cancellation; every other combination falls through to failure.
                        if ((resultCode == 0) && (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED)) {
                            purchaseCanceledJavaCB();
                            return;
                        }
                    }

                    // Every path that did not verify a purchase ends here with one failure
                    // callback.
                    if (!isPurchaseOk)
                        purchaseFailedJavaCB();
                }
            }
        }
    }

    /**
     * Posts the completion to the GL thread; unlike failures, it is not gated on
     * sNativeInitialized.
     */
    private void purchaseCompleteJavaCB(String productID)
    {
        final String id = productID;

        runOnGLThread(new Runnable() {
            public void run() {
                purchaseCompleteCallback(id);
            }
        });
    }

    /**
     * Reason 1 marks a user cancellation; it is queued even before setNativeInit.
     */
    private void purchaseCanceledJavaCB()
    {
        runOnGLThread(new Runnable() {
            public void run() {
                purchaseFailedCallback(1);
            }
        });
    }

    /**
     * Reason 2 marks a failure; the check runs on the GL thread, so a failure raised before
     * setNativeInit is dropped there.
     */
    private void purchaseFailedJavaCB()
    {
        runOnGLThread(new Runnable() {
            public void run() {
                if (sNativeInitialized)
                    purchaseFailedCallback(2);
            }
        });
    }

    /**
     * Posts the non-consumable product ids and the 0, 1 or 2 status to the GL thread.
     */
    private void restoreCompleteJavaCB(String[] products, int response)
    {
        final int resp = response;
        final String[] prods = products;

        runOnGLThread(new Runnable() {
            public void run() {
                restoreCompleteCallback(prods, resp);
            }
        });
    }

    /**
     * Called on the GL thread when a purchase completes.
     *
     * @param productID is the ID of the purchased product.
     */
    public native void purchaseCompleteCallback(String productID);

    /**
     * Called on the GL thread when a purchase fails (2) or is canceled by the user (1).
     */
    public native void purchaseFailedCallback(int reason);


    /**
     * Receives the ids of owned non-consumables and the status computed by restorePurchases.
     */
    public native void restoreCompleteCallback(String[] productIDs, int response);

    /**
     * Invoked on the GL thread after all price batches have been sent; prices are then available
     * through getProductPrice.
     */
    public native void requestProductPricesCompleteCallback();
    /**
     * Invoked on the GL thread with true only when both ownership scans succeeded; purchase times
     * are then readable through getProductPurchaseTime.
     */
    public native void requestProductPurchasesCompleteCallback(boolean success);
}
