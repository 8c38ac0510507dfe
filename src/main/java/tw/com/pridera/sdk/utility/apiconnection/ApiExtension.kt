/*
 * Loads a raw resource named japi_connection once, parses it into a list of ApiExtensionData that
 * is cached for the process, and finds the entry that matches a given ApiType.
 * getApiConnectionInfo first calls isApiJsonExist, which loads the cache on first use. It then
 * scans the list for an entry whose name equals the type's value. A null result tells the caller
 * to use its default API.
 */
package tw.com.pridera.sdk.utility.apiconnection

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.Charsets
import org.json.JSONArray
import tw.com.pridera.sdk.utility.R

/**
 * API Extension
 */
object ApiExtension {

    private const val TAG = "ApiExtension"
    /**
     * Stays null until the resource is first found, and once loaded it is never reloaded.
     */
    private var mApiExtensionDataArrayList: ArrayList<ApiExtensionData>? = null

    fun isApiJsonExist(context: Context): Boolean{
        // The resource is resolved by name, so 0 means the app has no such raw resource and
        // nothing is loaded.
        val apiJsonID = context.resources.getIdentifier("japi_connection", "raw", context.packageName)
        return if (apiJsonID != 0) {
            if (mApiExtensionDataArrayList == null) getDataFromResources(context)
            true
        } else false
    }

    fun getApiConnectionInfo(context: Context, type: ApiType): ApiExtensionData? {
        if (!isApiJsonExist(context)) return null
        if(mApiExtensionDataArrayList == null || mApiExtensionDataArrayList?.isEmpty() == true) {
            Log.d("apiExtensionData", "${type.name} array is null, use default api.")
            return null
        }
        // The first match is returned, so if names repeat, later entries are never used.
        mApiExtensionDataArrayList!!.forEach { apiExtensionData ->
            if (apiExtensionData.name == type.value)
                return apiExtensionData
        }
        return null
    }

    private fun getDataFromResources(context: Context) {
        val inputStream = context.resources.openRawResource(R.raw.japi_connection)
        val stringBuilder = StringBuffer()
        var line: String?

        val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        // Lines are joined without their line breaks, which still leaves valid JSON text.
        while (bufferedReader.readLine().also { line = it } != null) {
            stringBuilder.append(line)
        }
        bufferedReader.close()
        val gson = Gson()
        // Parsing through JSONArray first throws if the text is not a JSON array.
        val element = gson.fromJson(JSONArray(stringBuilder.toString()).toString(), JsonElement::class.java)
        mApiExtensionDataArrayList =
            gson.fromJson(element, object : TypeToken<java.util.ArrayList<ApiExtensionData>>() {}.type)
        Log.e("tag",mApiExtensionDataArrayList?.size.toString())
    }

    /**
     * Each value must equal the "name" field of an entry in the resource for getApiConnectionInfo
     * to find it.
     */
    enum class ApiType(val value: String) {

        /** 登入相關API */
        LoginByGuest("login_guest"),
        LoginByFacebook("login_fb"),
        LoginByGoogle("login_google"),
        LoginByToken("login_token"),
        BindByFacebook("bind_fb"),
        BindByGoogle("bind_google"),

        /** IAP相關API */
        GetTradeId("get_trade_id"),
        Iabrv("iabrv"),
        Consume("consume"),

        /** 兌換碼相關API */
        PromoCode("promo_code"),

        /** FCM Token相關API */
        FcmToken("fcm_token"),

        /** JLog相關API */
        JLog("jlog")
    }
}
