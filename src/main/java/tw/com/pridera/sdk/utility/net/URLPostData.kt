/*
 * Builds a form-style body by joining key=value pairs with '&'; toString returns the text as
 * built.
 */
package tw.com.pridera.sdk.utility.net

import android.text.TextUtils

class URLPostData {

    private var mData: String = ""

    fun append(key: String, value: String) {
        val item = "$key=$value"
        // Only the first pair has no leading '&', so append("a","1") then append("b","2") gives
        // "a=1&b=2"; keys and values are inserted unchanged.
        mData = if (TextUtils.isEmpty(mData)) item else "$mData&$item"
    }

    override fun toString(): String {
        return mData
    }
}
