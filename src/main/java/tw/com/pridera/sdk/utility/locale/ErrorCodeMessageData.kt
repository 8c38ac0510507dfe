/*
 * Holds one error-code entry that Gson fills from JSON, with snake_case keys mapped to a numeric
 * code, its define, a developer message and user messages in four languages.
 */
package tw.com.pridera.sdk.utility.locale

import com.google.gson.annotations.SerializedName

data class ErrorCodeMessageData(
    @SerializedName("tag")             val tag: String,
    @SerializedName("feature")         val feature: String,
    @SerializedName("code")            val code: Int,
    @SerializedName("define")          val define: String,
    @SerializedName("message_to_developer")  val messageToDeveloper: String,
    @SerializedName("message_to_user_zh")    val messageToUserZh: String,
    @SerializedName("message_to_user_en")    val messageToUserEn: String,
    @SerializedName("message_to_user_ko")    val messageToUserKo: String,
    @SerializedName("message_to_user_vi")    val messageToUserVi: String

)
