/*
 * Builds the signed request body for the account verification call, holding the serial, accounts,
 * game, key and timestamp. The signature is computed once, at construction: the accounts are
 * serialized to a JSON array with a custom adapter, joined with the other fields in a fixed order,
 * and hashed with MD5.
 */
package tw.com.pridera.sdk.av

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import tw.com.pridera.sdk.utility.coding.MD5

data class AVPostMarker(val JBSN: String, val Accounts: List<AccountVerification.UserInfo>,
                        val Game: String, val apiKey: String,
                        val TimeStamp: String) {
    // serialized by Gson together with the other fields
    private val Sign: String

    init {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(AccountVerification.UserInfo::class.java, UserInfoSerializer())
        val gson = gsonBuilder.create()
        // The adapter writes SourceID before SourceType, which is the reverse of the order in
        // UserInfo. For example, an account (1, "a") becomes [{"SourceID":"a","SourceType":1}].
        // The signed text depends on this key order.
        val jsonArray = gson.toJson(Accounts)
        // The concatenation order is Game, JBSN, accounts, apiKey, TimeStamp. If MD5.toString
        // returns null, !! throws and the object is never built.
        Sign = MD5.toString(Game + JBSN + jsonArray + apiKey + TimeStamp)!!
    }

    private inner class UserInfoSerializer : JsonSerializer<AccountVerification.UserInfo> {
        override fun serialize(src: AccountVerification.UserInfo, typeOfSrc: Type,
                               context: JsonSerializationContext): JsonElement {
            val userInfoJson = JsonObject()
            userInfoJson.add("SourceID", context.serialize(src.SourceID))
            userInfoJson.add("SourceType", context.serialize(src.SourceType))
            return userInfoJson
        }
    }
}
