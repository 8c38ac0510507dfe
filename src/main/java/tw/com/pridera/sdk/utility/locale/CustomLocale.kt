/*
 * Captures the device's preferred locale once, when the object is first used, and exposes its
 * country and language codes. It maps each supported Language value to a two-letter code and
 * checks strings against simple country-code and language-code patterns. mLocale is a public var,
 * so a caller can replace it, and the getters then report the new locale.
 */
package tw.com.pridera.sdk.utility.locale

import android.os.Build
import android.os.LocaleList
import java.util.Locale
import java.util.regex.Pattern

object CustomLocale {

    var mLocale: Locale

    enum class Language {
        EN,
        ZH,
        KO,
        VI
    }

    init {
        // From API 24 (N), the first entry of the user's locale list is taken. Older versions use
        // the JVM default locale.
        mLocale = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault().get(0)
        } else {
            Locale.getDefault()
        }
    }

    fun getCountryCode(): String {
        return mLocale.country
    }

    fun getLanguageCode(): String {
        return mLocale.language
    }

    /**
     * For example, Language.KO gives "ko". The when covers every enum constant, so adding a
     * constant requires a new branch here.
     */
    fun getString(type: Language): String {
        return when(type) {
            Language.EN -> {
                "en"
            }
            Language.ZH -> {
                "zh"
            }
            Language.KO -> {
                "ko"
            }
            Language.VI -> {
                "vi"
            }
        }
    }

    fun isValidCountryCode(data: String): Boolean {
        // The whole string must be two letters or three digits; "USA1" is refused.
        val pattern = Pattern.compile("[a-zA-Z]{2}|[0-9]{3}")
        val matcher = pattern.matcher(data)
        return matcher.matches()
    }

    fun isValidLanguageCode(data: String): Boolean {
        // The whole string must be two to eight letters; "e n-us" is refused.
        val pattern = Pattern.compile("[a-zA-Z]{2,8}")
        val matcher = pattern.matcher(data)
        return matcher.matches()
    }
}
