/*
 * Regex checks for email shape and plain alphanumeric input.
 */
package tw.com.pridera.sdk.utility.string

import java.util.regex.Pattern

object FormatChecker
{
    fun isEmailFormat(data: String): Boolean
    {
        return Pattern.compile("^.+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2}[A-Za-z]*\$").matcher(data).find()
    }

    fun justAlphabetMixNumber(data: String): Boolean
    {
        // An empty string also matches.
        return Pattern.compile("^[A-Za-z0-9]*\$").matcher(data).find()
    }
}
