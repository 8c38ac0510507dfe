/*
 * Static bridge that Unity calls into for login, account binding, sharing, in-app billing, account
 * verification, analytics and announcements, with results sent back as strings to the Unity object
 * named Target_Camera through UnitySendMessage. InitSdk must run first: it stores the MainActivity
 * that the login, bind, share, error-message and announcement calls use, and initialises the
 * Pridera SDK with the enabled features. OnLoginFinished and OnBindResult turn login and bind
 * results into the same JSON shape; a successful login also starts IronSource for the user, sets
 * the AppsFlyer customer id and keeps the result for checkAccountVerification. Verification
 * outcomes land in static flags that the getters read later, and jsonToMap converts event JSON for
 * AppsFlyer.
 */
package com.velsafen.fairysphere.pridera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pridera.sdk.av.AccountVerification;
import tw.com.pridera.sdk.core.PrideraSdk;
import tw.com.pridera.sdk.inappbilling.InAppBilling;
import tw.com.pridera.sdk.inappbilling.InAppBillingPurchaseResult;
import tw.com.pridera.sdk.login.LoginClient;
import tw.com.pridera.sdk.login.LoginResult;
import tw.com.pridera.sdk.social.FacebookAdapter;
import tw.com.pridera.sdk.utility.announcement.Announcement;
import tw.com.pridera.sdk.utility.locale.CustomLocale;
import tw.com.pridera.sdk.utility.locale.ErrorCodeMessage;

public class PrideraCenter {

    private static final String TAG = "Unity3DCallback";
    /**
     * OnBindResult treats this bind failure code specially, sending the SDK's own message to Unity
     * instead of the whole result text.
     */
    private static final int BIND_ERROR_2005 = -2005;

    //pridera 遊戲資訊---------------W
    private static final String gameName = "FS";
    /**
     * gameName and gameKey are handed to the SDK once, inside InitSdk.
     */
    private static final String gameKey = "YOUR_GAME_KEY";
    //pridera 遊戲資訊---------------E

    public static final String Target_Camera = "SDKListerner";

    /**
     * Set by InitSdk and shared by the login, bind, share and announcement calls; OnLoginFinished
     * calls methods on it directly, so it has to be set before any login result arrives.
     */
    private static MainActivity activity;



    /**
     * Pridera SDK初始化
     *
     * @param activity
     */

    public static void InitSdk(MainActivity activity) {

        // The activity is stored before initialise so the field is already in place when any SDK
        // callback reaches this class.
        PrideraCenter.activity = activity;

        // prideraSdk Debug flag
        PrideraSdk.Companion.getInstance().enableDebugLogging(false);

        // 初始化Joybomb SDK
        PrideraSdk.InitializeParameters lInitializeParameters = new PrideraSdk.InitializeParameters(
                activity,
                gameName,                       // 遊戲名稱
                gameKey,                        // 遊戲key值
                false,                           // 遊戲區域
                CustomLocale.Language.ZH,// 使用語系
                EnumSet.of(                     // 供遊戲決定要開啟哪些SDK功能
                        PrideraSdk.EnableFlag.Social,           // Facebook 社群串接功能(分享連結、照片、邀請)
                        PrideraSdk.EnableFlag.LoginClient,      // Login功能用來取得使用者 JBSN、Token
                        PrideraSdk.EnableFlag.InAppBilling,     // 進行遊戲內購買時需要開啟
                        PrideraSdk.EnableFlag.FcmClient,  //開 Firebase Cloud Messaging 串接
                        PrideraSdk.EnableFlag.AccountVerify  //開啟 Account verify
                )
        );

        PrideraSdk.Companion.getInstance().initialize(lInitializeParameters);
        Log.i(TAG, "PrideraSDK 初始化完成");
    }

    /**
     * IronSource開廣告的按鈕
     *
     * @param placementName 廣告類別
     */
    public static void showIronSourceRewardedVideo(String placementName) {

        Log.d("ironSoure", "on click showIronSourceRewardedVideo: " + placementName);

        // 詢問廣告駐站情況
        if (IronSource.isRewardedVideoAvailable()) {
            // 展示影片廣告
            Log.i("ironSoure", "rewarded video is available");
            // placementName selects the IronSource placement; the outcome comes back through the
            // listener set in MainActivity.initIronSrouce, which exists only after a successful
            // login.
            IronSource.showRewardedVideo(placementName);
        } else {
            // When no ad is ready the request is only logged and nothing is sent to Unity; Unity
            // can follow onRewardedVideoAvailabilityChanged instead.
            Log.i("ironSoure", "rewarded video is not available");
        }
    }

    /**
     * 訪客登入
     *
     * @param guestId
     */
    public static void GuestLogin(String guestId) {
        Log.i(TAG, "GuestLogin");
        // A null or empty guestId is replaced by a fresh random UUID, so each such call logs in as
        // a new guest unless Unity keeps and resends the id.
        if (guestId == null || guestId.isEmpty()) {
            guestId = UUID.randomUUID().toString();
        }

        Log.i(TAG, "GuestLogin:GuestId:" + guestId);
        // The result goes to OnLoginFinished, the same handler that third-party login uses.
        LoginClient.Companion.getInstance().guestLogin(guestId, new LoginClient.OnLoginFinishedListener() {
            @Override
            public void onResult(@NotNull LoginResult result) {
                OnLoginFinished(result);
            }
        });
    }

    /**
     * 第三方登入
     *
     * @param loginType
     */
    public static void ThirdPartyLogin(int loginType) {
        Log.i(TAG, "ThirdPartyLogin");

        // loginType is a position in LoginClient.Type.values(), e.g. 0 picks the first declared
        // type; a negative or too large number throws ArrayIndexOutOfBoundsException before any
        // login starts.
        LoginClient.Type type = LoginClient.Type.values()[loginType];

        LoginClient.Companion.getInstance().thirdPartyLogin(activity, type, new LoginClient.OnLoginFinishedListener() {
            @Override
            public void onResult(@NotNull LoginResult result) {
                OnLoginFinished(result);
            }
        });
    }

    /**
     * 登出
     */
    public static void LogOut() {
        Log.i(TAG, "LogOut");
        // Only the Pridera login client is logged out; the stored login result, the verification
        // flags and the IronSource user id set at login stay as they were.
        LoginClient.Companion.getInstance().logout();
    }

    //Apps flyer user id
    public static void setCustomerUserId(String jbsn) {

        // OnLoginFinished calls this with the Pridera serial so AppsFlyer events are tied to the
        // logged-in user; Unity may also call it directly.
        AppsFlyerLib.getInstance().setCustomerUserId(jbsn);

    }

    public static void loginWithToken(String jbsn, String token) {
        Log.i(TAG, "loginWithToken");
        // No listener is passed here, so this path does not go through OnLoginFinished and this
        // class sends nothing to Unity for it.
        LoginClient.Companion.getInstance().tokenLogin(jbsn, token);
    }

    /**
     * Builds the JSON for Unity's OnLoginResult: isSuccess is always present; success adds
     * loginType, token, jbsn, userDisplayName and a resultdata array of linked accounts; failure
     * adds errorCode and a Chinese errorMessage. A successful login with one linked account sends
     * {"isSuccess":true,"loginType":…,"token":…,"jbsn":…,"userDisplayName":…,"resultdata":[{…}]}.
     * A JSONException on any put is only printed, so that field is dropped and the rest is still
     * sent.
     */
    private static void OnLoginFinished(LoginResult result) {
        Log.i(TAG, "OnLoginFinished_result:" + result.toString());

        JSONObject responseToUnity = new JSONObject();

        boolean isSuccess = result.isSuccess();
        try {
            responseToUnity.put("isSuccess", isSuccess);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (result.isSuccess()) {

            // IronSource is initialised on every successful login, with the Pridera serial as its
            // user id.
            activity.initIronSrouce(result.getPrideraSN());
            // Kept so checkAccountVerification queries the linked accounts of the latest
            // successful login; a failed login leaves the earlier value in place.
            mResultForVerification = result;

            LoginClient.Type loginType = result.getLoginType();
            setCustomerUserId(result.getPrideraSN());

            int loginTypeValue = loginType.getValue();

            try {
                responseToUnity.put("loginType", loginTypeValue);
                responseToUnity.put("token", result.getPrideraToken());
                responseToUnity.put("jbsn", result.getPrideraSN());
                responseToUnity.put("userDisplayName", result.getDisplayName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<LoginResult.ResultData> resultModelList = result.getResultDataArrayList();

            // resultdata is added only when there is at least one linked account, so Unity must
            // cope with the key being absent.
            if (resultModelList != null && resultModelList.size() > 0) {

                JSONArray arrayToUnity = new JSONArray();

                for (int i = 0; i < resultModelList.size(); i++) {
                    JSONObject jsonObject = new JSONObject();

                    // 取出 ResultData
                    LoginResult.ResultData resultData = resultModelList.get(i);
                    try {
                        jsonObject.put("jbsn", resultData.getJbsn());
                        jsonObject.put("sourceType", resultData.getSourceType());
                        jsonObject.put("sourceID", resultData.getSourceID());
                        jsonObject.put("eMail", resultData.getEMail());
                        jsonObject.put("token", resultData.getToken());
                        // An account is appended only after all five puts succeed; if one of them
                        // throws, that account is left out of the array entirely.
                        arrayToUnity.put(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    responseToUnity.put("resultdata", arrayToUnity);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        } else {
            // Unity gets only the ZH message.
            String lErrorMessage_ZH = ErrorCodeMessage.INSTANCE.getErrorMessage(activity.getApplicationContext(), CustomLocale.Language.ZH, result.getTag(), result.getCode());
            // The debug message is only logged, never sent to Unity.
            String lErrorMessage_Debug = ErrorCodeMessage.INSTANCE.getDebugMessage(activity.getApplicationContext(), result.getTag(), result.getCode());

            try {
                // errorCode carries result.toString(), the whole result text, rather than only the
                // numeric code.
                responseToUnity.put("errorCode", result.toString());
                responseToUnity.put("errorMessage", lErrorMessage_ZH);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, lErrorMessage_Debug);
        }

        //call back to listener
        UnityPlayer.UnitySendMessage(Target_Camera, "OnLoginResult", responseToUnity.toString());
    }

    //map 轉換json obj
    private static JSONObject toJsonObj(Map<String, Object> map) {
        // Copies every map entry into a new JSONObject; a value that JSONObject.put rejects is
        // printed and left out.
        Iterator<String> keys = map.keySet().iterator();
        JSONObject json = new JSONObject();
        while (keys.hasNext()) {
            String key = keys.next();
            Object resultObj = map.get(key);
            try {
                json.put(key, resultObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return json;
    }

    /**
     * 設定遊戲參數
     *
     * @param server 登入伺服器名稱
     * @param role   登入角色名稱
     */

    public static void SetGameParams(String server, String role) {

        // The target server and role are stored in the SDK as extra game parameters; nothing is
        // sent back to Unity.
        PrideraSdk.GameExtraParameters lGameExtraParams = new PrideraSdk.GameExtraParameters();
        lGameExtraParams.setTargetServer(server);
        lGameExtraParams.setTargetRole(role);

        PrideraSdk.Companion.getInstance().setGameExtraParams(lGameExtraParams);
    }

    //----------------------BIND-------------------//

    /**
     * ＦaceBook 綁定，結果交由 OnBindResult 處理
     */
    public static void FaceBookBind() {

        // Result handling is shared with GoogleBind through OnBindResult; only the
        // LoginClient.Type passed to bind differs.
        Log.i(TAG, "FaceBookBind:");
        LoginClient.Companion.getInstance().bind(activity, LoginClient.Type.FACEBOOK, new LoginClient.OnBindFinishedListener() {
            @Override
            public void onResult(@NotNull LoginResult result) {
                OnBindResult(result);
            }
        });

    }

    /**
     * google 綁定，結果交由 OnBindResult 處理
     */

    public static void GoogleBind() {

        Log.i(TAG, "GoogleBind:");
        LoginClient.Companion.getInstance().bind(activity, LoginClient.Type.GOOGLE, new LoginClient.OnBindFinishedListener() {
            @Override
            public void onResult(@NotNull LoginResult result) {
                OnBindResult(result);
            }
        });

    }

    /**
     * Builds the same success JSON as OnLoginFinished but sends it to Unity's OnBindResult, and it
     * starts no IronSource, AppsFlyer or verification setup. On failure only errorMessage is
     * added: for code -2005 it is the SDK's message, for any other code the whole result text,
     * e.g. a -2005 failure sends {"isSuccess":false,"errorMessage":<result.getMessage()>}.
     */
    public static void OnBindResult(LoginResult result) {
        Log.i(TAG, "OnBindResult:result:" + result.toString());

        JSONObject responseToUnity = new JSONObject();
        boolean isSuccess = result.isSuccess();

        try {
            responseToUnity.put("isSuccess", isSuccess);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (result.isSuccess()) {

            int loginTypeValue = result.getLoginType().getValue();

            try {
                responseToUnity.put("loginType", loginTypeValue);
                responseToUnity.put("token", result.getPrideraToken());
                responseToUnity.put("jbsn", result.getPrideraSN());
                responseToUnity.put("userDisplayName", result.getDisplayName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //binding success
            ArrayList<LoginResult.ResultData> resultModelList = result.getResultDataArrayList();

            if (resultModelList != null && resultModelList.size() > 0) {

                JSONArray arrayToUnity = new JSONArray();

                for (int i = 0; i < resultModelList.size(); i++) {
                    JSONObject jsonObject = new JSONObject();

                    // 取出 ResultData
                    LoginResult.ResultData resultData = resultModelList.get(i);
                    try {
                        jsonObject.put("jbsn", resultData.getJbsn());
                        jsonObject.put("sourceType", resultData.getSourceType());
                        jsonObject.put("sourceID", resultData.getSourceID());
                        jsonObject.put("eMail", resultData.getEMail());
                        jsonObject.put("token", resultData.getToken());
                        // As in OnLoginFinished, an account whose fields fail to serialise is left
                        // out of the array.
                        arrayToUnity.put(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    responseToUnity.put("resultdata", arrayToUnity);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } else {
            // -2005 時回傳 SDK 提供的訊息，其他錯誤回傳整個結果
            if (BIND_ERROR_2005 == result.getCode()) {
                String errorMsg = result.getMessage();
                try {
                    responseToUnity.put("errorMessage", errorMsg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the -2005 message is logged here; other failures appear only in the log
                // line at the top of this method, through result.toString().
                Log.i(TAG, errorMsg);
            } else {

                try {
                    responseToUnity.put("errorMessage", result.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        //call back to listener
        UnityPlayer.UnitySendMessage(Target_Camera, "OnBindResult", responseToUnity.toString());
    }


    //====================SHARE========================

    /**
     * FaceBook分享
     */

    public static void onClickPublishButton() {

        // All three share outcomes are ignored, so Unity gets no reply for this link share; the
        // photo share below reports each outcome.
        FacebookAdapter.Companion.getInstance().publishWithLoginCheck(activity, "https://www.pridera.com.tw/", new FacebookAdapter.OnShareFinishedListener() {
            @Override
            public void onError() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess() {

            }
        });

    }

    /**
     * publishPhotoWithLoginCheck
     *
     * @param path
     */

    public static void onClickPublishPhotoButton(String path) {

        // decodeFile returns null when the file is missing or cannot be decoded; the check below
        // only logs which case happened and the bitmap goes to the share call either way.
        Bitmap bm = BitmapFactory.decodeFile(path);


        Log.i("path", path);

        if (bm == null) {
            Log.e("path", "bitmap is null");
        } else {
            Log.e("path", "bitmap is not null");
        }

        // Each outcome sends its own method name to Unity with an empty payload, so
        // OnPublishPhotoSucc, OnPublishPhotoFaile and OnPublishPhotoCanel must match the Unity
        // methods exactly as spelled.
        FacebookAdapter.Companion.getInstance().publishPhotoWithLoginCheck(activity, bm, new FacebookAdapter.OnShareFinishedListener() {
            @Override
            public void onSuccess() {

                //此處可以回傳到 unity
                UnityPlayer.UnitySendMessage(Target_Camera, "OnPublishPhotoSucc", "");
            }

            @Override
            public void onError() {
                //此處可以回傳到 unity
                UnityPlayer.UnitySendMessage(Target_Camera, "OnPublishPhotoFaile", "");
            }

            @Override
            public void onCancel() {

                //此處可以回傳到 unity
                UnityPlayer.UnitySendMessage(Target_Camera, "OnPublishPhotoCanel", "");
            }
        });

    }

    /**
     * 邀請朋友
     */
    public void onClickInviteButton() {

        // Unlike the rest of the class this is an instance method, so it needs a PrideraCenter
        // object; its invite outcomes are ignored.
        FacebookAdapter.Companion.getInstance().invite(activity, "Message", new FacebookAdapter.OnInviteFinishedListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onSuccess() {

            }
        });

    }

    //====================InApp========================

    public static void GetChargeInfo(String productIds) {

        // productIds must be a JSON array of SKU strings such as ["gem_100","gem_500"]; text that
        // does not start with '[' is ignored without any reply, and malformed JSON is only logged.
        try {
            if (productIds.charAt(0) == '[') {

                // strings是由skuId組成的集合
                List<String> strings = new ArrayList<>();


                JSONArray jsonArray = new JSONArray(productIds);

                for (int i = 0; i < jsonArray.length(); i++) {
                    strings.add(jsonArray.getString(i));
                }
                // Details are queried as in-app products (SkuType.INAPP) and arrive later in the
                // listener below.
                InAppBilling.Companion.getInstance().querySkuDetailsAsync(BillingClient.SkuType.INAPP, strings, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull @NotNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                        // A null list sends nothing, so a failed query leaves Unity with no reply;
                        // otherwise OnGetProductsInfo gets one object keyed by SKU, e.g.
                        // {"gem_100":{…}}.
                        if (list != null) {
                            JSONObject dataMap = new JSONObject();

                            for (int i = 0; i < list.size(); i++) {
                                SkuDetails skuDetails = list.get(i);
                                try {
                                    // getOriginalJson is parsed back into a JSONObject so the
                                    // value nests as an object rather than an escaped string; a
                                    // SKU whose JSON fails to parse is logged and left out.
                                    dataMap.put(skuDetails.getSku(), new JSONObject(skuDetails.getOriginalJson()));
                                } catch (JSONException e) {
                                    Log.e("异常", "json2Map: ", e);
                                }
                            }

                            UnityPlayer.UnitySendMessage(Target_Camera, "OnGetProductsInfo", dataMap.toString());
                        }

                    }
                });

            }
        } catch (JSONException e) {
            Log.e("异常", "json2Map: ", e);
        }

    }

    /**
     * 開啟購物車
     *
     * @param orderID
     * @param productID
     * @param clientData
     */
    public static void launchPurchaseFlow(String orderID, String productID,String clientData) {
        // The success reply reports the result's gameOrderId, productId and payload, which Unity
        // can match against the order id, product id and clientData sent here.
        Log.i(TAG, "launchPurchaseFlow,orderId:" + orderID + ",productId:" + productID);
        InAppBilling.PurchaseParameters purchaseParameters = new InAppBilling.PurchaseParameters();
        purchaseParameters.setGameOrderId(orderID);
        purchaseParameters.setProductId(productID);
        purchaseParameters.setSkuType(BillingClient.SkuType.INAPP);
        purchaseParameters.setPayload(clientData);
        purchaseParameters.setListener(new InAppBilling.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(@NotNull InAppBillingPurchaseResult inAppBillingPurchaseResult) {
                // 將購買結果傳回 unity
                Log.i(TAG, "onIabPurchaseFinished");
                // This map becomes the OnPayResult JSON: success carries gameOrderId, productId
                // and payLoad, failure carries message plus the billing response as code, e.g.
                // {"isSuccess":false,"message":…,"code":<response>}.
                Map<Object, Object> dataMap = new HashMap<>();
                dataMap.put("isSuccess", inAppBillingPurchaseResult.isSuccess());
                if (inAppBillingPurchaseResult.isSuccess()) {
                    dataMap.put("gameOrderId", inAppBillingPurchaseResult.getGameOrderId());
                    dataMap.put("productId", inAppBillingPurchaseResult.getProductId());
                    dataMap.put("payLoad", inAppBillingPurchaseResult.getPayload());
                } else {

                    dataMap.put("message", inAppBillingPurchaseResult.getMessage());
                    dataMap.put("code", inAppBillingPurchaseResult.getResponse());

                    Log.e("Billing", inAppBillingPurchaseResult.toString());
                }

                UnityPlayer.UnitySendMessage(Target_Camera, "OnPayResult", new JSONObject(dataMap).toString());

            }
        });//Once user finish pay flow, the listener will be called.
        InAppBilling.Companion.getInstance().launchPurchaseFlow(purchaseParameters);
    }


    /**
     * 重核對訂單
     */

    public static void revalidateReceipt() {
        // No listener is given, so nothing from this receipt check passes back through this class
        // to Unity.
        InAppBilling.Companion.getInstance().revalidateReceipt();

    }
    //=============================Account verifiy==========================

    static private boolean mIsEmailVerification = false;
    /**
     * Both flags start false and change only when onAccountVerificationResult sees a matching key;
     * nothing resets them, so logout or a new login keeps the earlier values until the next query
     * answers.
     */
    static private boolean mIsMobilePhoneVerification = false;
    /**
     * Written by OnLoginFinished on each successful login and read only by
     * checkAccountVerification.
     */
    static private LoginResult mResultForVerification = null;

    public static void checkAccountVerification() {

        // These two strings are the keys requested, and onAccountVerificationResult matches the
        // returned keys against the same strings, so renaming one here without the other leaves
        // its flag unchanged.
        Set<String> set = new HashSet<>();
        set.add("isMobilePhoneVerification");
        set.add("mIsEmailVerification");

        List<AccountVerification.UserInfo> queriedUserInfos = new ArrayList<>();

        // Each linked account of the stored login becomes one UserInfo of source type and source
        // id; a result with two ResultData entries queries two UserInfo entries.
        if (mResultForVerification != null && mResultForVerification.getResultDataArrayList().size() != 0) {
            for (int i = 0; i < mResultForVerification.getResultDataArrayList().size(); i++) {
                LoginResult.ResultData data = mResultForVerification.getResultDataArrayList().get(i);
                AccountVerification.UserInfo userInfo = new AccountVerification.UserInfo(data.getSourceType(), data.getSourceID());
                queriedUserInfos.add(userInfo);
            }
        }

        // Before a login, or with no linked accounts, no query is made and the stored flags keep
        // their previous values.
        if (queriedUserInfos.isEmpty()) {
            return;
        }

        // The listener only stores the outcome in the static flags and does not notify Unity,
        // which has to read the getters once the check has finished.
        AccountVerification.AVParameters aVParameters = new AccountVerification.AVParameters(queriedUserInfos, set, new AccountVerification.OnVerificationFinishedListener() {
            @Override
            public void onResult(@NotNull Set<AccountVerification.VerificationStatus> verificationStatusSet) {
                onAccountVerificationResult(verificationStatusSet);
            }
        });

        AccountVerification.Companion.getInstance().checkVerificationStatus(aVParameters);

    }

    private static void onAccountVerificationResult(Set<AccountVerification.VerificationStatus> verificationStatusSet) {
        // Keys other than the two requested are ignored; if one key appears twice, the item met
        // later in the set's iteration wins.
        for (AccountVerification.VerificationStatus item : verificationStatusSet) {
            final String key = item.getVerification();
            if ("isMobilePhoneVerification".equals(key)) {
                mIsMobilePhoneVerification = item.getVerifyStatus();
            } else if ("mIsEmailVerification".equals(key)) {
                mIsEmailVerification = item.getVerifyStatus();
            }
        }
    }

    public static boolean getMobilePhoneVerificationStatus(){
        return mIsMobilePhoneVerification;
    }

    public static boolean getEmailVerificationStatus(){
        return mIsEmailVerification;
    }

    /**
     * True when either flag is set, e.g. email false and phone true gives true; both stay false
     * until a verification result says otherwise.
     */
    public static boolean getAnyVerification(){
        return mIsEmailVerification || mIsMobilePhoneVerification;
    }


    public static void sendLog(String eventId, String serverId, String jsonData, String appVersion) {

        Log.i(TAG, "sendLog");

        // The arguments reach the SDK unchanged; jsonData is not parsed here.
        PrideraSdk.Companion.getInstance().sendLog(eventId, serverId, jsonData, appVersion);

    }

    public static void show() {

        // Opens the announcement in portrait at 90 percent scale in the SDK's current language
        // code, using the activity stored by InitSdk.
        Announcement.INSTANCE.show(activity, "https://www.pridera.com.tw", CustomLocale.INSTANCE.getLanguageCode(), Announcement.OrientationType.Portrait, Announcement.ScalePercent.Percent90, false);


    }

    public static void logToFireBase(String log) {
        // The text is added to the Crashlytics log that goes out with the next crash report.
        FirebaseCrashlytics.getInstance().log(log);

    }

    public static void SetUserId(String info) {

        // The Crashlytics user id is separate from the AppsFlyer customer id and the IronSource
        // user id set at login.
        FirebaseCrashlytics.getInstance().setUserId(info);


    }

    public static void AFEvent(String eventId, String eventValues) {

        // Whatever jsonToMap returns is sent as the event values, with numbers already turned into
        // strings; text that is not JSON sends none.
        Map<String, Object> map = jsonToMap(eventValues);


        // The application context comes from FacebookSdk here, not from the stored activity.
        AppsFlyerLib.getInstance().trackEvent(FacebookSdk.getApplicationContext(), eventId, map);

        Log.i("AFEvent", "eventId:"+eventId +" count:"+map);
    }


    /**
     * Turns JSON text into nested maps: an object keeps its keys, an array gets the keys "0", "1",
     * and so on, nested arrays and objects recurse, and every other value becomes a trimmed
     * string. E.g. {"price":1.5,"items":[3,"a"]} gives {price="1.5", items={0="3", 1="a"}}. Text
     * that starts with neither '{' nor '[' is logged and returns an empty map, while a parse error
     * returns null.
     */
    public static Map<String, Object> jsonToMap(String jsonData2Map) {
        // Trimming first keeps leading whitespace from hiding the '[' or '{' that the checks below
        // look at.
        jsonData2Map = jsonData2Map.trim();
        Map<String, Object> map = new HashMap<>();
        if (jsonData2Map == null || jsonData2Map.isEmpty()) {
            return map;
        }
        try {
            if (jsonData2Map.charAt(0) == '[') {
                JSONArray jsonArray = new JSONArray(jsonData2Map);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object o = jsonArray.get(i);
                    if (o instanceof JSONArray || o instanceof JSONObject) {
                        // The index becomes a string key, so the array order survives only through
                        // the numeric keys and not through HashMap iteration.
                        map.put(i + "", jsonToMap(o.toString().trim()));
                    } else {
                        map.put(i + "", jsonArray.getString(i));
                    }
                }
            } else if (jsonData2Map.charAt(0) == '{') {
                JSONObject jsonObject = new JSONObject(jsonData2Map);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object o = jsonObject.get(key);
                    if (o instanceof JSONArray || o instanceof JSONObject) {
                        map.put(key, jsonToMap(o.toString().trim()));
                    } else {
                        map.put(key, o.toString().trim());
                    }
                }
            } else {
                Log.e("异常", "json2Map: 字符串格式错误");
            }
        } catch (JSONException e) {
            Log.e("异常", "json2Map: ", e);
            map = null;
        }
        return map;
    }
}
