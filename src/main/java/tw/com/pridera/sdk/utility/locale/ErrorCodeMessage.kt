/*
 * Looks up error messages by tag and numeric code in a JSON table bundled as a raw resource.
 * Either public method loads the table into a shared list if it is null or empty, then scans the
 * list for an entry whose code and tag both match. getErrorMessage returns the user-facing text in
 * the requested language and logs the developer text. getDebugMessage returns only the developer
 * text. If the list is empty or no entry matches, both return the same fixed English message.
 */
package tw.com.pridera.sdk.utility.locale

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray
import tw.com.pridera.sdk.utility.R

object ErrorCodeMessage {
    /**
     * Parsed entries, cached across calls. An empty list counts as unloaded, so an empty resource
     * is read again on every call.
     */
    private var mErrorCodeMessageDataArrayList: ArrayList<ErrorCodeMessageData>?= null
    private val TAG = ErrorCodeMessage::class.java.simpleName

    /**
     * Compared with each entry's tag through toString, so tags in the JSON must be exactly "JB" or
     * "NET".
     */
    enum class Tag {
        JB,
        NET
    }

    fun getErrorMessage(context: Context, languageType: CustomLocale.Language, errorType: Tag, errorCode: Int): String {
        if (mErrorCodeMessageDataArrayList == null || mErrorCodeMessageDataArrayList!!.isEmpty()) {
            setUpJsonArrayFromResources(context)
        }
        return getUserReadableMessage(languageType, errorType, errorCode)
    }

    /**
     * Delegates to the private overload, which takes errorCode before errorType; the differing
     * parameter lists let Kotlin tell the two apart.
     */
    fun getDebugMessage(context: Context, errorType: Tag, errorCode: Int): String {
        if (mErrorCodeMessageDataArrayList == null || mErrorCodeMessageDataArrayList!!.isEmpty()) {
            setUpJsonArrayFromResources(context)
        }
        return getDebugMessage(errorCode, errorType)
    }

    /** Private methods  */
    private fun setUpJsonArrayFromResources(context: Context) {
        val stringBuffer = StringBuffer()
        val stream = context.resources.openRawResource(R.raw.error_code_message)

        val bufferedReader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
        // Lines are joined without separators. JSON does not need whitespace between tokens, so
        // parsing is unaffected.
        bufferedReader.forEachLine { stringBuffer.append(it) }
        bufferedReader.close()

        // org.json throws JSONException unless the text is a JSON array, before Gson maps it.
        val json = JSONArray(stringBuffer.toString())

        val gson = Gson()
        val data = gson.fromJson(json.toString(), JsonElement::class.java)

        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds ErrorCodeMessageData objects rather than plain maps.
        val listType = object : TypeToken<java.util.ArrayList<ErrorCodeMessageData>>() {

        }.type
        mErrorCodeMessageDataArrayList = gson.fromJson(data, listType)
    }

    private fun getUserReadableMessage(languageType: CustomLocale.Language, errorType: Tag, errorCode: Int): String {
        var message = "System Error, please update google play service or contact customer support."
        if (mErrorCodeMessageDataArrayList == null || mErrorCodeMessageDataArrayList!!.isEmpty()) {
            return message
        }

        val errorDataList = mErrorCodeMessageDataArrayList
        for (errorData in errorDataList!!) {
            // The first match wins because break ends the scan. For example, of two entries with
            // code 5 and tag NET, the earlier one's text is used.
            if (errorData.code == errorCode && errorData.tag == errorType.toString()) {
                Log.e(TAG, errorData.messageToDeveloper)
                message = when(languageType) {
                    CustomLocale.Language.EN -> {
                        errorData.messageToUserEn
                    }
                    CustomLocale.Language.ZH -> {
                        errorData.messageToUserZh
                    }
                    CustomLocale.Language.KO -> {
                        errorData.messageToUserKo
                    }
                    CustomLocale.Language.VI -> {
                        errorData.messageToUserVi
                    }
                }
                break
            }
        }
        return message
    }

    private fun getDebugMessage(errorCode: Int, errorType: Tag): String {
        var message = "System Error, please update google play service or contact customer support."
        if (mErrorCodeMessageDataArrayList == null || mErrorCodeMessageDataArrayList!!.isEmpty()) {
            return message
        }

        val errorDataList = mErrorCodeMessageDataArrayList
        for (errorData in errorDataList!!) {
            // There is no break here, so when code and tag are duplicated, the last matching
            // entry's developer text is returned.
            if (errorData.code == errorCode && errorData.tag == errorType.toString()) {
                message = errorData.messageToDeveloper
            }
        }
        return message
    }
}
