/*
 * Checks the purchase calls that Unity makes on PrideraCenter against the test game server and
 * BillingClient: product queries, the purchase flow with its trade id and receipt check, and
 * revalidation of purchases the store still holds. BillingClient.payNextFlow makes the next
 * purchase flow pay; without it, a flow ends unpaid. addOwnedPurchase puts a purchase among the
 * owned ones, carrying the given trade id or none. A purchase needs a login followed by game
 * params, which loginWithGameParams sets in that order.
 */
package com.velsafen.fairysphere.pridera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.pridera.sdk.core.PrideraSdk;
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl;
import tw.com.pridera.sdk.inappbilling.InAppBilling;

public class BillingJobsTest extends SdkTestBase {

    /**
     * Logs in as a guest, then sets the target server and role, which launchPurchaseFlow checks
     * before it asks for a trade id.
     */
    private void loginWithGameParams(String guestId) throws Exception {
        guestLogin(guestId);
        PrideraCenter.SetGameParams("TW-1", "Knight Lv 5");
        settle();
    }

    /**
     * Whether the store still lists the purchase as owned, matched by purchase token; a consumed
     * purchase no longer appears.
     */
    private boolean owned(Purchase purchase) {
        for (Purchase each : BillingClient.newBuilder(activity).build().queryPurchases("inapp").getPurchasesList()) {
            if (each.getPurchaseToken().equals(purchase.getPurchaseToken())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gameParamsAreStoredAndStartARevalidation() throws Exception {
        guestLogin("buyer-a");
        // An owned purchase with no trade id is handled as a promo code. Setting game params
        // starts a revalidation that posts it to AndroidPromoCode and then consumes it. The role
        // is stored URL-encoded, so "Knight Lv 5" becomes "Knight+Lv+5".
        Purchase promo = BillingClient.addOwnedPurchase("gem_promo", null);
        PrideraCenter.SetGameParams("TW-1", "Knight Lv 5");
        settle();

        PrideraSdk.GameExtraParameters params = ((PrideraSdkImpl) PrideraSdk.Companion.getInstance()).getGameExtraParams();
        assertEquals("TW-1", params.getTargetServer());
        assertEquals("Knight+Lv+5", params.getTargetRole());
        JSONObject request = served("AndroidPromoCode").get(0);
        assertEquals("Knight+Lv+5", request.getString("TargetRole"));
        assertEquals(promo.getOriginalJson(), request.getString("PurchaseInfo"));
        assertFalse(owned(promo));
    }

    @Test
    public void chargeInfoAnswersEveryProductAsked() throws Exception {
        // A bare product id, not wrapped in a JSON array, gets no reply at all. An array gets one
        // object, keyed by each product id it names.
        PrideraCenter.GetChargeInfo("gem_100");
        settle();
        assertNull(unity("OnGetProductsInfo"));

        PrideraCenter.GetChargeInfo("[\"gem_100\",\"gem_500\"]");
        settle();
        JSONObject reply = unity("OnGetProductsInfo");
        assertEquals(2, reply.length());
        assertEquals("gem_500", reply.getJSONObject("gem_500").getString("productId"));
        assertEquals("inapp", reply.getJSONObject("gem_100").getString("type"));
    }

    @Test
    public void anUnpaidPurchaseReportsTheUserCancelled() throws Exception {
        // There is no payNextFlow here, so the flow ends unpaid and Unity gets
        // GOOGLE_SERVICE_ERROR_USER_CANCELLED (-1005). The trade id was already requested,
        // carrying the client payload, but no receipt is sent to AndroidIABRV.
        loginWithGameParams("buyer-b");
        PrideraCenter.launchPurchaseFlow("order-b", "gem_100", "client-b");
        settle();

        JSONObject reply = unity("OnPayResult");
        assertFalse(reply.getBoolean("isSuccess"));
        assertEquals(-1005, reply.getInt("code"));
        assertEquals("已取消購買。", reply.getString("message"));
        assertEquals("client-b", served("GetTradeID").get(0).getString("Payload"));
        assertTrue(served("AndroidIABRV").isEmpty());
    }

    @Test
    public void aPurchaseNeedsALoginAndGameParams() throws Exception {
        // Without a login, the flow stops with JB_IAB_ERROR_INVALID_JBSN (-3201). With a login but
        // no game params, it stops with JB_IAB_ERROR_INVALID_GAME_EXTRA_PARAMS (-3202). Both stop
        // before any trade id is requested.
        PrideraCenter.launchPurchaseFlow("order-c", "gem_100", "client-c");
        settle();
        assertEquals(-3201, unity("OnPayResult").getInt("code"));
        assertEquals("請先登入後再購買。", unity("OnPayResult").getString("message"));

        guestLogin("buyer-c");
        PrideraCenter.launchPurchaseFlow("order-c", "gem_100", "client-c");
        settle();
        assertEquals(-3202, unity("OnPayResult").getInt("code"));
        assertTrue(served("GetTradeID").isEmpty());
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndConsumed() throws Exception {
        loginWithGameParams("buyer-d");
        BillingClient.payNextFlow();
        PrideraCenter.launchPurchaseFlow("order-d", "gem_500", "client-d");
        settle();

        JSONObject reply = unity("OnPayResult");
        assertTrue(reply.getBoolean("isSuccess"));
        assertEquals("order-d", reply.getString("gameOrderId"));
        assertEquals("gem_500", reply.getString("productId"));
        assertEquals("client-d", reply.getString("payLoad"));
        String tradeId = replies("GetTradeID").get(0).getJSONObject("resultData").getString("tradeID");
        JSONObject verify = served("AndroidIABRV").get(0);
        assertEquals(tradeId, verify.getString("TradeID"));
        assertEquals(tradeId, new JSONObject(verify.getString("PurchaseInfo")).getString("obfuscatedProfileId"));
        assertTrue(logged("BillingClient", "consumeAsync"));
    }

    @Test
    public void theServersVerdictComesBeforeTheConsumeResult() throws Exception {
        // The same order is bought twice, and the server refuses the second receipt with
        // resultCode -1102. Unity's answer follows that verdict,
        // JB_IAB_ERROR_VERIFY_RECEIPT_FAILED (-3204), whatever the consume step that follows
        // reports.
        loginWithGameParams("buyer-e");
        BillingClient.payNextFlow();
        PrideraCenter.launchPurchaseFlow("order-e", "gem_100", "client-e");
        settle();
        BillingClient.payNextFlow();
        PrideraCenter.launchPurchaseFlow("order-e", "gem_100", "client-e");
        settle();

        assertEquals(-1102, replies("AndroidIABRV").get(1).getInt("resultCode"));
        JSONObject reply = unity("OnPayResult");
        assertFalse(reply.getBoolean("isSuccess"));
        assertEquals(-3204, reply.getInt("code"));
    }

    @Test
    public void onlyOnePurchaseRunsAtATime() throws Exception {
        loginWithGameParams("buyer-f");
        // The second flow starts while the first is still running and is expected to be dropped.
        // The server sees one trade id request, and Unity gets a single OnPayResult.
        PrideraCenter.launchPurchaseFlow("order-f1", "gem_100", "client-f");
        PrideraCenter.launchPurchaseFlow("order-f2", "gem_100", "client-f");
        settle();
        assertEquals(1, served("GetTradeID").size());
        assertEquals(1, logCount("Unity", "OnPayResult"));
    }

    @Test
    public void revalidationVerifiesAndConsumesOwnedPurchases() throws Exception {
        // The unpaid flow still leaves a trade id. A purchase added with that id goes to
        // AndroidConsume, where the server answers resultCode 1, while the one without a trade id
        // goes to AndroidPromoCode. Both leave the owned list.
        loginWithGameParams("buyer-g");
        PrideraCenter.launchPurchaseFlow("order-g", "gem_100", "client-g");
        settle();
        String tradeId = replies("GetTradeID").get(0).getJSONObject("resultData").getString("tradeID");
        Purchase traded = BillingClient.addOwnedPurchase("gem_100", tradeId);
        Purchase promo = BillingClient.addOwnedPurchase("gem_promo", null);

        PrideraCenter.revalidateReceipt();
        settle();

        assertEquals(traded.getOriginalJson(), served("AndroidConsume").get(0).getString("PurchaseInfo"));
        assertEquals(1, replies("AndroidConsume").get(0).getInt("resultCode"));
        assertEquals(promo.getOriginalJson(), served("AndroidPromoCode").get(0).getString("PurchaseInfo"));
        assertFalse(owned(traded));
        assertFalse(owned(promo));
    }

    @Test
    public void recreatingTheActivityRebuildsBilling() throws Exception {
        // Destroying the activity and building a new one should replace the InAppBilling instance
        // and point the SDK at the new activity. Product queries must still answer through the
        // rebuilt billing.
        InAppBilling before = InAppBilling.Companion.getInstance();
        controller.pause().stop().destroy();
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        assertNotSame(before, InAppBilling.Companion.getInstance());
        assertSame(recreated, ((PrideraSdkImpl) PrideraSdk.Companion.getInstance()).getActivity());
        PrideraCenter.GetChargeInfo("[\"gem_100\"]");
        settle();
        assertEquals("gem_100", unity("OnGetProductsInfo").getJSONObject("gem_100").getString("productId"));
    }
}
