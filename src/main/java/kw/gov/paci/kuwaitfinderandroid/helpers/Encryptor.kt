/*
 * Encrypts a string with triple DES (DESede) in ECB mode with PKCS7 padding and returns the
 * ciphertext as single-line Base64. The key comes from a fixed string in encrypt and is turned
 * into bytes by getKeyAsBytes. The cipher setup throws the exceptions listed on encrypt.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.util.Base64
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.ShortBufferException
import javax.crypto.spec.SecretKeySpec

object Encryptor {
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        ShortBufferException::class
    )
    fun encrypt(text: String): String {
        val encryptKey: String = "ENCRYPTION_KEY_PLACEHOLD"
        val src: ByteArray = text.toByteArray()
        val key: ByteArray = getKeyAsBytes(encryptKey)
        val k: SecretKey = SecretKeySpec(key, "DESede")
        val c: Cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding")
        c.init(Cipher.ENCRYPT_MODE, k)
        // getOutputSize includes padding, for example 8 bytes for a 5-byte input. update fills the
        // start of the buffer and doFinal writes the rest at offset len1.
        val out: ByteArray = ByteArray(c.getOutputSize(src.size))
        val len1: Int = c.update(src, 0, src.size, out, 0)
        c.doFinal(out, len1)
        return Base64.encodeToString(out, Base64.NO_WRAP).trim()
    }

    /**
     * Keeps only the low 8 bits of each char code, so the key length in bytes equals the string
     * length.
     */
    private fun getKeyAsBytes(key: String): ByteArray{
      with (key.toCharArray()){
          val skeyAsBytes = ByteArray(count())
          for (i in indices) skeyAsBytes[i] = get(i).code.toByte()
          return skeyAsBytes
      }
    }
}
