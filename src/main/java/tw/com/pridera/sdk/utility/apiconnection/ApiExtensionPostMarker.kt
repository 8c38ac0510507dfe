package tw.com.pridera.sdk.utility.apiconnection

import android.os.Build
import java.net.URLEncoder
import tw.com.pridera.sdk.utility.coding.MD5
import tw.com.pridera.sdk.utility.net.URLPostData

/**
 * 產生JoyBomb SDk Api Post Data
 *
 * This is a singleton object.
 *
 */
object ApiExtensionPostMarker {

    /**
     * 回傳:POST資料
     * @param carrierID 聯盟代碼
     * @param fbScopeID Facebook的FBScopeID
     * @param email 用戶email. Can be empty string.
     * @param userIP 用戶IP
     * @param idsForBusiness Facebook的IDs for business
     * @param tokenForBusiness Facebook的token for business
     * @param game 遊戲代碼
     * @param key sign金鑰
     * @param timeStamp 防呆代碼
     */
    fun getLoginByFacebookV3Post(
        carrierID: String, fbScopeID: String,
        email: String, userIP: String, idsForBusiness: String,
        tokenForBusiness: String, game: String, key: String, timeStamp: String
    ): String {
        val iEncodeUserIP = URLEncoder.encode(userIP, "utf-8")

        // Sign hashes the encoded ids_for_business rather than the raw value, so the string that
        // is signed and the string that is sent are identical.
        val iEncodeIdsForBusiness = URLEncoder.encode(idsForBusiness, "utf-8")

        // Sign=md5(CarrierID + FBScopeID + Email + UserIP + ids_for_business + token_for_business + Game + 遊戲經銷商金鑰 + TimeStamp)
        val iSign = MD5.toString("$carrierID$fbScopeID$email$userIP$iEncodeIdsForBusiness" +
            "$tokenForBusiness$game$key$timeStamp")!!

        // key is only hashed into Sign and is never appended, so it never travels in the request
        // body. timeStamp is both signed and sent, so the receiver can recompute the hash.
        val postData = URLPostData().apply {
            append("CarrierID", carrierID)
            append("FBScopeID", fbScopeID)
            append("Email", email)
            append("UserIP", iEncodeUserIP)
            append("ids_for_business", iEncodeIdsForBusiness)
            append("token_for_business", tokenForBusiness)
            append("Game", game)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()
    }

    /**
     * 回傳:POST資料
     * @param carrierID 聯盟代碼
     * @param googleID Google的GoogleID
     * @param email 用戶email. Can be empty string.
     * @param userIP 用戶IP
     * @param playerId Google的playerID
     * @param game 遊戲代碼
     * @param key sign金鑰
     * @param timeStamp 防呆代碼
     */
    fun getLoginByGoogleV3Post(
        carrierID: String, googleID: String,
        email: String, userIP: String, playerId: String, game: String, key: String, timeStamp: String
    ): String {
        // As with Facebook login, Sign hashes the raw userIP while the body carries the encoded
        // one. An empty email adds nothing to the hashed string.
        val iEncodeUserIP = URLEncoder.encode(userIP, "utf-8")

        // Sign=md5(CarrierID + GoogleID + Email + UserIP + Google_Player_ID + Game + 遊戲經銷商金鑰 + TimeStamp)
        val iSign = MD5.toString("$carrierID$googleID$email$userIP" +
                "$playerId$game$key$timeStamp")!!

        // The !! on the MD5 result throws NullPointerException if it returns null, so a body
        // without a Sign value is never built.
        val postData = URLPostData().apply {
            append("CarrierID", carrierID)
            append("GoogleID", googleID)
            append("Email", email)
            append("UserIP", iEncodeUserIP)
            append("PlayerID", playerId)
            append("Game", game)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()
    }

    /**
     * 回傳:POST資料
     * @param account 訪客id.
     * @param carrierID 聯盟代碼
     * @param game 遊戲代碼
     * @param key sign金鑰
     * @param timeStamp 防呆代碼
     */
    fun getLoginByGuestV3Post(
        account: String, carrierID: String,
        game: String, key: String, timeStamp: String
    ): String {

        // Sign=md5(Account + CarrierID + Game + 經銷商金鑰 + TimeStamp)
        val iSign = MD5.toString("$account$carrierID$game$key$timeStamp")!!

        // Nothing here is URL-encoded before signing, so Sign covers account, carrierID and game
        // exactly as passed.
        val postData = URLPostData().apply {
            append("Account", account)
            append("CarrierID", carrierID)
            append("Game", game)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()
    }

    /**
     * 回傳:POST資料
     * @param game 遊戲代碼
     * @param prideraSN PrideRa SN
     * @param fbScopeID Facebook的FBScopeID
     * @param tokenForBusiness Facebook的token for business
     * @param email 用戶email. Can be empty string.
     * @param userIP 用戶IP
     * @param idsForBusiness Facebook的IDs for business
     * @param key sign金鑰
     * @param timeStamp 防呆代碼
     */
    fun getBindByFacebookV3Post(
        game: String, prideraSN: String, fbScopeID: String,
        tokenForBusiness: String, email: String, userIP: String,
        idsForBusiness: String, key: String, timeStamp: String
    ): String {

        // The Sign order here begins with Game and then JBSN, unlike login. It again hashes the
        // raw userIP alongside the encoded ids_for_business.
        val iEncodeUserIP = URLEncoder.encode(userIP, "utf-8")
        val iEncodeIdsForBusiness = URLEncoder.encode(idsForBusiness, "utf-8")

        // Sign = md5(Game + JBSN + FBScopeID + token_for_business + email + UserIP + ids_for_business + 遊戲經銷商金鑰 + TimeStamp)
        val iSign = MD5.toString("$game$prideraSN$fbScopeID$tokenForBusiness$email" +
            "$userIP$iEncodeIdsForBusiness$key$timeStamp")!!

        val postData = URLPostData().apply {
            append("Game", game)
            append("JBSN", prideraSN)
            append("FBScopeID", fbScopeID)
            append("token_for_business", tokenForBusiness)
            append("Email", email)
            append("UserIP", iEncodeUserIP)
            append("ids_for_business", iEncodeIdsForBusiness)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()
    }

    /**
     * 回傳:POST資料
     * @param prideraSN PrideRa SN
     * @param gameOrderId 訂單id:遊戲方的訂單id.
     * @param carrierID 聯盟代碼
     * @param productID 遊戲的產品id
     * @param targetServer 目標伺服器. Can be empty string.
     * @param targetRole 目標角色. Can be empty string.
     * @param game 遊戲代碼.
     * @param key 金鑰
     * @param timeStamp 防呆代碼.
     */
    fun getTradeIDV3Post(
        prideraSN: String, gameOrderId: String,
        carrierID: String, productID: String, targetServer: String, targetRole: String,
        game: String, key: String, timeStamp: String
    ): String {
        // Sign=md5(JBSN + GameOrderID + CarrierID + ProductID + TargetServer + TargetRole + Game + 遊戲經銷商金鑰 + TimeStamp)
        val iSign = MD5.toString("$prideraSN$gameOrderId$carrierID$productID" +
                "$targetServer$targetRole$game$key$timeStamp")!!

        // Fields are concatenated without separators. An empty targetServer followed by targetRole
        // "ab" hashes the same as targetServer "ab" followed by an empty targetRole, though the
        // separate parameters still differ.
        val postData = URLPostData().apply {
            append("JBSN", prideraSN)
            append("GameOrderID", gameOrderId)
            append("CarrierID", carrierID)
            append("ProductID", productID)
            append("TargetServer", targetServer)
            append("TargetRole", targetRole)
            append("Game", game)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()
    }

    /**
     * 回傳:POST資料
     * @param tradeID 交易id
     * @param gameOrderId 訂單id:遊戲方的訂單id.
     * @param purchaseDataEncode 編碼後的purchaseData.
     * @param dataSignatureEncode 編碼後的dataSignature.
     * @param game 遊戲代碼
     * @param key 金鑰
     * @param timeStamp 防呆代碼.
     */
    fun getIabrvV3Post(
        tradeID: String, gameOrderId: String,
        purchaseDataEncode: String, dataSignatureEncode: String, game: String, key: String,
        timeStamp: String
    ): String {

        // Sign = md5(TradeID + GameOrderID + PurchaseInfo + Signature + Game + 遊戲經銷商金鑰 + TimeStamp)
        val iSign = MD5.toString("$tradeID$gameOrderId$purchaseDataEncode$dataSignatureEncode" +
            "$game$key$timeStamp")!!

        // purchaseDataEncode and dataSignatureEncode are signed and sent exactly as passed, with
        // no further encoding applied here.
        val postData = URLPostData().apply {
            append("TradeID", tradeID)
            append("GameOrderID", gameOrderId)
            append("PurchaseInfo", purchaseDataEncode)
            append("Signature", dataSignatureEncode)
            append("Game", game)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()
    }

    /**
     * 回傳:POST資料
     * @param purchaseDataEncode 編碼後的purchaseData.
     * @param dataSignatureEncode 編碼後的dataSignature.
     * @param game 遊戲代碼
     * @param key 金鑰
     * @param timeStamp 防呆代碼.
     */
    fun getConsumeV3Post(
        purchaseDataEncode: String, dataSignatureEncode: String,
        game: String, key: String, timeStamp: String
    ): String {

        // Sign = md5(PurchaseInfo + Signature + Game + 遊戲經銷商金鑰 + TimeStamp)
        val iSign = MD5.toString("$purchaseDataEncode$dataSignatureEncode$game$key$timeStamp")!!

        // The hashed string is purchaseDataEncode, dataSignatureEncode, game, key and timeStamp in
        // that order, and only the key is left out of the body.
        val postData = URLPostData().apply {
            append("PurchaseInfo", purchaseDataEncode)
            append("Signature", dataSignatureEncode)
            append("Game", game)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()
    }

    /**
     * 回傳:POST資料
     * @param prideraSN PrideRa SN
     * @param targetServer 目標伺服器. Can be empty string.
     * @param targetRole 目標角色. Can be empty string.
     * @param purchaseDataEncode 編碼後的purchaseData.
     * @param dataSignatureEncode 編碼後的dataSignature.
     * @param game 遊戲代碼
     * @param key 金鑰
     * @param timeStamp 防呆代碼.
     */
    fun getPromoCodeV3Post(
        prideraSN: String, targetServer: String,
        targetRole: String,
        purchaseDataEncode: String, dataSignatureEncode: String, game: String, key: String,
        timeStamp: String
    ): String {

        // Sign = md5(JBSN + TargetServer + TargetRole + PurchaseInfo + Signature + Game + 遊戲經銷商金鑰 + TimeStamp)
        val iSign = MD5.toString("$prideraSN$targetServer$targetRole$purchaseDataEncode$dataSignatureEncode" +
                "$game$key$timeStamp")!!

        // This method signs JBSN, target fields and purchase data in the same order in which they
        // are appended, with the key inserted before TimeStamp.
        val postData = URLPostData().apply {
            append("JBSN", prideraSN)
            append("TargetServer", targetServer)
            append("TargetRole", targetRole)
            append("PurchaseInfo", purchaseDataEncode)
            append("Signature", dataSignatureEncode)
            append("Game", game)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()
    }

    /**
     * 回傳:POST 資料
     * 用於更新該使用者裝置之 Token。
     * @param prideraSN PrideRa SN
     * @param token FCM Token
     * @param carrierID 聯盟代碼
     * @param game 遊戲代碼
     * @param key Key
     * @param timeStamp 防呆代碼
     */
    fun getFcmTokenV3Post(
        prideraSN: String, token: String, carrierID: String,
        game: String, key: String, timeStamp: String
    ): String {
        // Sign = md5(JBSN + RegistrationToken + CarrierID + Game + 經銷商金鑰 + TimeStamp)
        val iSign = MD5.toString("$prideraSN$token$carrierID$game$key$timeStamp")!!

        // The token is signed and sent unencoded, exactly as passed.
        val postData = URLPostData().apply {
            append("JBSN", prideraSN)
            append("RegistrationToken", token)
            append("CarrierID", carrierID)
            append("Game", game)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()

    }

    /**
     * 回傳:POST 資料
     * 送出事件紀錄JLOG
     * @param prideraSN String(該使用者的鑑別碼, 問JoyBomb取得, 可空值)
     * @param eventID String(必填)
     * @param serverID String(!=null)
     * @param carrierID String(必填)
     * @param jsonUrlEncode JSON格式的AppPlayMap物件 encode.(必填)
     * @param deviceID String(!=null)
     * @param appVersion String(!=null)
     * @param promoteAD String(!=null)
     * @param userIP String(必填)
     * @param game String(必填)
     * @param key Key
     * @param timeStamp loggin当下时间(必填)
     */
    fun getJlogV3Post(
        prideraSN: String, eventID: String, serverID: String,
        carrierID: String, jsonUrlEncode: String, deviceID: String,
        appVersion: String, promoteAD: String, userIP: String, game: String,
        key: String, timeStamp: String
    ): String {
        // Sign begins and ends with timeStamp because the same value is sent twice, as RegDatetime
        // and as TimeStamp. The Build fields are read again for the body, and since they are fixed
        // for the process, the signed and sent values match.
        val iEncodeUserIP = URLEncoder.encode(userIP, "utf-8")

        // Sign = md5(RegDatetime + EVENTID + JBSN + Game + SERVERID + CarrierID + JSON + DeviceID + Device_Manufacturer + Device_Model + Device_Product + Device_OS_Version + Device_APP_Version + PromoteAD + UserIP + 金鑰 + TimeStamp)
        val iSign = MD5.toString("$timeStamp$eventID$prideraSN$game$serverID$carrierID$jsonUrlEncode" +
                "$deviceID${Build.MANUFACTURER}${Build.MODEL}${Build.PRODUCT}${Build.VERSION.RELEASE}$appVersion$promoteAD" +
                "$userIP$key$timeStamp")!!

        // In the body, only UserIP is encoded here, while JSON is used as passed in jsonUrlEncode.
        // The signed userIP stays raw.
        val postData = URLPostData().apply {
            append("RegDatetime", timeStamp)
            append("EVENTID", eventID)
            append("JBSN", prideraSN)
            append("Game", game)
            append("SERVERID", serverID)
            append("CarrierID", carrierID)
            append("JSON", jsonUrlEncode)
            append("DeviceID", deviceID)
            append("Device_Manufacturer", Build.MANUFACTURER)
            append("Device_Model", Build.MODEL)
            append("Device_Product", Build.PRODUCT)
            append("Device_OS_Version", Build.VERSION.RELEASE)
            append("Device_APP_Version", appVersion)
            append("PromoteAD", promoteAD)
            append("UserIP", iEncodeUserIP)
            append("TimeStamp", timeStamp)
            append("Sign", iSign)
        }
        return postData.toString()
    }


}
