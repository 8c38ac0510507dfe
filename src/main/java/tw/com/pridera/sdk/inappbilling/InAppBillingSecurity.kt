package tw.com.pridera.sdk.inappbilling

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that purchase data was signed by the store with the app's RSA key.
 */
object InAppBillingSecurity {

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the
     * base64-encoded X.509 public key; a key that cannot be read throws IOException.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // An empty argument gives false before the key is read, so an empty key never throws
        // IOException.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false
        }
        // Kept outside the try, so an unreadable key surfaces as IOException instead of being
        // folded into false.
        val key = generatePublicKey(base64PublicKey)
        return try {
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            // Kotlin's toByteArray() encodes as UTF-8, so the bytes must match the UTF-8 form the
            // store signed.
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            // Any failure here, including a signature that is not valid base64, reads as "not
            // verified".
            false
        }
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: InvalidKeySpecException) {
            // Both failure kinds become IOException, so callers handle a single exception type.
            throw IOException("Invalid key specification: $e")
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key encoding: $e")
        }
    }
}
