/*
 * Holds the fields posted to the FCM token endpoint, plus a signature derived from them once at
 * construction.
 */
package tw.com.pridera.sdk.fcm

import tw.com.pridera.sdk.utility.coding.MD5

data class FCMPostMarker(
    val JBSN: String,                   // 您的悅星玩家序號
    val RegistrationToken: String,      // 您的 registration token
    val OldRegistrationToken: String,   // 您的舊 registration token
    val CarrierID: Int,                 // 通常為 31
    val TargetServer: String,           // 遊戲目標伺服器
    val Game: String,                   // 遊戲名稱
    val apiKey: String,                 // 您的 GAMEKEY
    val TimeStamp: String               // 您的 timestamp
) {
    /**
     * Hash of all eight fields concatenated in declared order, with CarrierID rendered as decimal
     * text (31 becomes "31"). Because it is a body property with a backing field, Gson serializes
     * it alongside the constructor fields.
     */
    val Sign: String? = MD5.toString(
            JBSN
            + RegistrationToken
            + OldRegistrationToken
            + CarrierID
            + TargetServer
            + Game
            + apiKey
            + TimeStamp)
}
