/*
 * Checks rules of the SDK that need no server and no started activity. It covers the Sign each
 * post marker computes, how LoginResult and Response read V5 and V3 replies and decide success,
 * and how PrideraCenter.jsonToMap turns JSON into string-keyed maps. It also covers how
 * PrideraSdkListeners hands out activity results, how game parameters default and encode, and how
 * ErrorCodeMessage picks text by tag, code and language.
 */
package com.velsafen.fairysphere.pridera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.pridera.sdk.av.AVPostMarker;
import tw.com.pridera.sdk.av.AccountVerification;
import tw.com.pridera.sdk.core.PrideraSdk;
import tw.com.pridera.sdk.core.internal.PrideraSdkApiConnection;
import tw.com.pridera.sdk.core.internal.PrideraSdkListeners;
import tw.com.pridera.sdk.fcm.FCMPostMarker;
import tw.com.pridera.sdk.inappbilling.IABPostMarker;
import tw.com.pridera.sdk.login.LoginClient;
import tw.com.pridera.sdk.login.LoginPostMarker;
import tw.com.pridera.sdk.login.LoginResult;
import tw.com.pridera.sdk.utility.coding.MD5;
import tw.com.pridera.sdk.utility.locale.CustomLocale;
import tw.com.pridera.sdk.utility.locale.ErrorCodeMessage;

/**
 * Robolectric supplies the Android classes the tested code uses, such as org.json and the
 * application Context that the message lookup needs.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** The posted JSON of a marker carries Sign, the MD5 of the values of keys in that order. */
    private static void assertSigned(Object marker, String... keys) throws Exception {
        // Serialising with Gson and parsing again yields the names as posted, so each key given
        // must be a name in that JSON.
        JSONObject json = new JSONObject(new Gson().toJson(marker));
        StringBuilder signed = new StringBuilder();
        for (String key : keys) {
            // json.get returns the parsed value, so numbers append as their digits: a SourceType
            // of 20 appends "20".
            signed.append(json.get(key));
        }
        assertEquals(MD5.INSTANCE.toString(signed.toString()), json.getString("Sign"));
    }

    @Test
    public void postMarkersSignTheirFieldsInOrder() throws Exception {
        // Every value differs from the others, so a key that is swapped, dropped or repeated in
        // the marker's signing changes the hash and fails the check.
        assertSigned(new LoginPostMarker.ThirdPartyLogin("FS", 20, "s", 31, "10.0.0.1", "e@x.tw", "x", "TW", "zh", "k", "100"),
                "Game", "SourceType", "SourceID", "CarrierID", "UserIP", "Email", "ExtentInfo", "Country", "Language", "key", "TimeStamp");
        assertSigned(new LoginPostMarker.ThirdPartyBinding("FS", "1", 2, "s", 31, "10.0.0.1", "e@x.tw", "x", "k", "100"),
                "Game", "JBSN", "SourceType", "SourceID", "CarrierID", "UserIP", "Email", "ExtentInfo", "key", "TimeStamp");
        assertSigned(new FCMPostMarker("1", "new", "old", 31, "TW-1", "FS", "k", "100"),
                "JBSN", "RegistrationToken", "OldRegistrationToken", "CarrierID", "TargetServer", "Game", "apiKey", "TimeStamp");
        assertSigned(new IABPostMarker.GetTradeID("1", "o", 31, "p", "TW-1", "r", "pl", "FS", "k", "100"),
                "JBSN", "GameOrderID", "CarrierID", "ProductID", "TargetServer", "TargetRole", "Payload", "Game", "key", "TimeStamp");
        assertSigned(new IABPostMarker.AndroidIABRV("t", "o", "{}", "sig", "FS", "k", "100"),
                "TradeID", "GameOrderID", "PurchaseInfo", "Signature", "Game", "key", "TimeStamp");
        assertSigned(new IABPostMarker.AndroidConsume("{}", "sig", "FS", "k", "100"), "PurchaseInfo", "Signature", "Game", "key", "TimeStamp");
        assertSigned(new IABPostMarker.AndroidPromoCode("1", "TW-1", "r", "{}", "sig", "FS", "k", "100"),
                "JBSN", "TargetServer", "TargetRole", "PurchaseInfo", "Signature", "Game", "key", "TimeStamp");
        // Nineteen keys are signed here. Values are read back from the JSON by name, so the check
        // holds whatever order the constructor takes its arguments in.
        assertSigned(new PrideraSdkApiConnection.JlogcorePostMarker("100", "9002", "1", "FS", "s1", 31, "{}", "d", "m", "mo", "p", "15", "1.0", "ad", "10.0.0.1", "TW", "zh", "100", "k"),
                "RegDatetime", "EVENTID", "JBSN", "Game", "SERVERID", "CarrierID", "JSON", "DeviceID", "Device_Manufacturer", "Device_Model",
                "Device_Product", "Device_OS_Version", "Device_APP_Version", "PromoteAD", "UserIP", "Country", "Language", "apiKey", "TimeStamp");

        List<AccountVerification.UserInfo> accounts = new ArrayList<>();
        // Judging by the expected text below, this entry serialises as SourceID "fb-1" and
        // SourceType 2.
        accounts.add(new AccountVerification.UserInfo(2, "fb-1"));
        JSONObject av = new JSONObject(new Gson().toJson(new AVPostMarker("1", accounts, "FS", "k", "100")));
        // The account list enters the signed text as its JSON array, placed between JBSN "1" and
        // key "k". The expected text is therefore spelled out instead of being built by
        // assertSigned.
        assertEquals(MD5.INSTANCE.toString("FS1[{\"SourceID\":\"fb-1\",\"SourceType\":2}]k100"), av.getString("Sign"));
    }

    @Test
    public void loginResultsParseV5AndV3Replies() throws Exception {
        // A V5 reply lists accounts in resultData. The SN "7" and the token "t7" come from those
        // entries, and both entries are kept.
        LoginResult v5 = new LoginResult("{\"resultCode\":1,\"resultMessage\":\"OK\",\"resultData\":[{\"jbsn\":\"7\",\"sourceType\":20,"
                + "\"sourceID\":\"s\",\"eMail\":\"\",\"token\":\"t7\"},{\"jbsn\":\"7\",\"sourceType\":2,\"sourceID\":\"f\",\"eMail\":\"e\",\"token\":\"t7\"}]}",
                LoginClient.Type.INAPP_GUEST, PrideraSdkApiConnection.Response.ApiVersion.V5);
        assertTrue(v5.isSuccess());
        assertEquals("7", v5.getPrideraSN());
        assertEquals("t7", v5.getPrideraToken());
        assertEquals(2, v5.getResultDataArrayList().size());
        // A successful reply keeps the login type it was given.
        assertEquals(LoginClient.Type.INAPP_GUEST, v5.getLoginType());

        // A V3 reply packs "SN,token" into resultMessage, so "8,t8" splits into SN "8" and token
        // "t8".
        LoginResult v3 = new LoginResult("{\"resultCode\":1,\"resultMessage\":\"8,t8\"}", LoginClient.Type.FACEBOOK,
                PrideraSdkApiConnection.Response.ApiVersion.V3);
        assertEquals("8", v3.getPrideraSN());
        assertEquals("t8", v3.getPrideraToken());
        // V3 still yields one result-data entry, and its source type is 0.
        assertEquals(0, v3.getResultDataArrayList().get(0).getSourceType());

        LoginResult refused = new LoginResult("{\"resultCode\":-2005,\"resultMessage\":\"taken\"}", LoginClient.Type.GOOGLE,
                PrideraSdkApiConnection.Response.ApiVersion.V5);
        assertFalse(refused.isSuccess());
        assertEquals(-2005, refused.getCode());
        // A failed reply reports UNKNOWN instead of the GOOGLE type it was given.
        assertEquals(LoginClient.Type.UNKNOWN, refused.getLoginType());
        // toString puts the tag and code in parentheses after the message, so JB and -3052 give
        // "taken(JB-3052)".
        assertEquals("taken(JB-3052)", new LoginResult(ErrorCodeMessage.Tag.JB, -3052, "taken").toString());
        // Failed replies and results built from a tag carry no SN and no token.
        assertNull(refused.getPrideraSN());
        assertNull(new LoginResult(ErrorCodeMessage.Tag.NET, -3052, "down").getPrideraToken());
    }

    @Test
    public void responsesSucceedOnlyWithCodeOne() throws Exception {
        // Under V5, getData returns resultData as JSON text, here an object that holds tradeID.
        PrideraSdkApiConnection.Response v5 = new PrideraSdkApiConnection.Response(
                "{\"resultCode\":1,\"resultMessage\":\"OK\",\"resultData\":{\"tradeID\":\"T1\"}}", PrideraSdkApiConnection.Response.ApiVersion.V5);
        assertTrue(v5.isSuccess());
        assertEquals("T1", new JSONObject(v5.getData()).getString("tradeID"));
        PrideraSdkApiConnection.Response v3 = new PrideraSdkApiConnection.Response(
                "{\"resultCode\":1,\"resultMessage\":\"OK\",\"resultData\":\"x\"}", PrideraSdkApiConnection.Response.ApiVersion.V3);
        // Under V3, a string resultData yields empty data.
        assertEquals("", v3.getData());
        PrideraSdkApiConnection.Response missing = new PrideraSdkApiConnection.Response(
                "{\"resultMessage\":\"odd\"}", PrideraSdkApiConnection.Response.ApiVersion.V5);
        // A missing resultCode is read as 0, so the reply fails and toString shows "odd(0)".
        assertFalse(missing.isSuccess());
        assertEquals("odd(0)", missing.toString());
        // Only code 1 counts as success, so code 2 fails as well.
        assertFalse(new PrideraSdkApiConnection.Response("{\"resultCode\":2}", PrideraSdkApiConnection.Response.ApiVersion.V5).isSuccess());
    }

    @Test
    public void jsonToMapTurnsArraysAndScalarsIntoStringMaps() {
        // Spaces around the text are ignored, and numbers become strings: 3 becomes "3".
        Map<String, Object> map = PrideraCenter.jsonToMap(" {\"count\":3,\"items\":[5,{\"a\":1}],\"name\":\" x \"} ");
        assertEquals("3", map.get("count"));
        // Arrays become maps keyed by index strings and nested objects are converted the same way,
        // so [5,{"a":1}] becomes {"0":"5","1":{"a":"1"}}.
        assertEquals(Map.of("0", "5", "1", Map.of("a", "1")), map.get("items"));
        // String values are trimmed, so " x " becomes "x".
        assertEquals("x", map.get("name"));
        assertEquals(Map.of("0", "1", "1", "2"), PrideraCenter.jsonToMap("[1,2]"));
        // Empty input and text that is not JSON both give an empty map, but JSON cut short gives
        // null, so callers must handle both results.
        assertTrue(PrideraCenter.jsonToMap("").isEmpty());
        assertTrue(PrideraCenter.jsonToMap("count=3").isEmpty());
        assertNull(PrideraCenter.jsonToMap("{\"count\":"));
    }

    @Test
    public void listenersGetEachDispatchUntilUnregistered() {
        PrideraSdkListeners listeners = new PrideraSdkListeners();
        // Dispatching with no listener registered must not throw.
        listeners.onActivityResult(154, 0, null);
        List<String> calls = new ArrayList<>();
        PrideraSdkListeners.ActivityResultListener first = (requestCode, resultCode, data) -> calls.add("first " + requestCode);
        listeners.register(first);
        listeners.register((PrideraSdkListeners.ActivityResultListener) (requestCode, resultCode, data) -> calls.add("second " + resultCode));
        // Listeners are called in the order they were registered.
        listeners.onActivityResult(155, -1, null);
        listeners.unregister(first);
        // After first is unregistered, only the second listener sees 156 and 0.
        listeners.onActivityResult(156, 0, null);
        assertEquals(List.of("first 155", "second -1", "second 0"), calls);
        // Unregistering a listener of another type that was never registered must not throw.
        listeners.unregister((PrideraSdkListeners.ActivityStartListener) () -> calls.add("start"));
    }

    @Test
    public void gameParametersFallBackAndEncode() {
        PrideraSdk.GameExtraParameters extra = new PrideraSdk.GameExtraParameters();
        // The target server stays null until it is set.
        assertNull(extra.getTargetServer());
        extra.setTargetServer(null);
        extra.setTargetRole("Knight Lv 5/é");
        // Setting null makes the getter return "".
        assertEquals("", extra.getTargetServer());
        // The role comes back form-encoded: spaces become "+", "/" becomes "%2F" and "é" becomes
        // its UTF-8 bytes "%C3%A9".
        assertEquals("Knight+Lv+5%2F%C3%A9", extra.getTargetRole());
        extra.setTargetRole("");
        assertEquals("", extra.getTargetRole());

        PrideraSdk.GameLocaleParameters locale = new PrideraSdk.GameLocaleParameters();
        // The locale server defaults to "TW-1".
        assertEquals("TW-1", locale.getLocaleTargetServer());
        locale.setLocaleTargetServer("JP-2");
        locale.setLocaleTargetServer("");
        // Setting an empty value restores the default; it does not keep the earlier "JP-2".
        assertEquals("TW-1", locale.getLocaleTargetServer());
    }

    @Test
    public void errorMessagesAreLookedUpByTagCodeAndLanguage() {
        // The lookup takes a Context, which Robolectric's application supplies.
        Context context = RuntimeEnvironment.getApplication();
        ErrorCodeMessage messages = ErrorCodeMessage.INSTANCE;
        // The same tag and code give text in the language requested.
        assertEquals("Please log in before binding an account.", messages.getErrorMessage(context, CustomLocale.Language.EN, ErrorCodeMessage.Tag.JB, -3150));
        assertEquals("연동하려면 먼저 로그인해 주세요.", messages.getErrorMessage(context, CustomLocale.Language.KO, ErrorCodeMessage.Tag.JB, -3150));
        assertEquals("Vui lòng đăng nhập trước khi mua.", messages.getErrorMessage(context, CustomLocale.Language.VI, ErrorCodeMessage.Tag.JB, -3201));
        // getDebugMessage takes no language and returns English text here.
        assertEquals("The user cancelled the purchase flow.", messages.getDebugMessage(context, ErrorCodeMessage.Tag.JB, -1005));
        String fallback = "System Error, please update google play service or contact customer support.";
        // A known code under the wrong tag, an unknown code, or a debug lookup under NET each
        // gives one shared English fallback, even when ZH is asked for.
        assertEquals(fallback, messages.getErrorMessage(context, CustomLocale.Language.EN, ErrorCodeMessage.Tag.NET, -3150));
        assertEquals(fallback, messages.getErrorMessage(context, CustomLocale.Language.ZH, ErrorCodeMessage.Tag.JB, 12345));
        assertEquals(fallback, messages.getDebugMessage(context, ErrorCodeMessage.Tag.NET, -1005));
    }
}
