/*
 * Turns a string into the lowercase hexadecimal text of its MD5 digest, or returns null when the
 * platform offers no MD5 algorithm.
 */
package tw.com.pridera.sdk.utility.coding

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object MD5 {
    fun toString(input: String): String? {
        val md: MessageDigest

        try {
            md = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return null
        }

        // Kotlin's toByteArray encodes the text as UTF-8 before hashing.
        md.update(input.toByteArray())
        val buffer = md.digest()
        val sb = StringBuilder()

        buffer.forEach {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes 255, "ff", and byte 10
            // becomes "a", padded to "0a"; the 16 digest bytes give 32 characters.
            var hex = Integer.toHexString(it.toInt() and 0xFF)
            while (hex.length < 2) {
                hex = "0$hex"
            }
            sb.append(hex)
        }
        return sb.toString()
    }
}
