/*
 * Builds request bodies for third-party login and account binding, where each data class signs its
 * own fields with MD5 once, at construction.
 */
package tw.com.pridera.sdk.login

import tw.com.pridera.sdk.utility.coding.MD5

class LoginPostMarker {

    /**
     * Sign is declared in the body, not the constructor, so it stays out of equals, hashCode,
     * toString and copy, and copy recomputes it.
     */
    data class ThirdPartyLogin(
        val Game: String,
        val SourceType: Int,
        val SourceID: String,
        val CarrierID: Int,
        val UserIP: String,
        val Email: String,
        val ExtentInfo:String,
        val Country: String,
        val Language: String,
        val key : String,
        val TimeStamp: String
    ) {
        // MD5 over all fields concatenated in declaration order
        private val Sign: String = MD5.toString("${Game}${SourceType}${SourceID}${CarrierID}${UserIP}${Email}${ExtentInfo}${Country}${Language}${key}${TimeStamp}")!!
    }

    /**
     * Signed like ThirdPartyLogin, but JBSN comes second in the signed string and Country and
     * Language are absent.
     */
    data class ThirdPartyBinding(
        val Game: String,
        val JBSN: String,
        val SourceType: Int,
        val SourceID: String,
        val CarrierID: Int,
        val UserIP: String,
        val Email: String,
        val ExtentInfo:String,
        val key : String,
        val TimeStamp: String
    ) {
        // MD5 over all fields concatenated in declaration order
        private val Sign: String = MD5.toString("${Game}${JBSN}${SourceType}${SourceID}${CarrierID}${UserIP}${Email}${ExtentInfo}${key}${TimeStamp}")!!
    }

}
