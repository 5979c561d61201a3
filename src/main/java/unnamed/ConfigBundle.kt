/*
 * Turns JSON into config data. ConfigParser maps a JSON array of objects to Config entries, and
 * JsonArrayMapper maps array elements to Category or Endpoint by kind. ConfigBundleLoader holds
 * fixed byte labels plus two encoders, one for length-prefixed fields and one for DER integers.
 * PublicKeyHolder keeps a Base64 key text as a constant.
 */
package unnamed

import android.content.Context
import org.json.JSONArray
import java.io.DataOutputStream
import java.math.BigInteger

class ConfigBundleLoader(val context: Context, val configParser: ConfigParser) {
    companion object {
        /**
         * Each label is the UTF-8 encoding of its ASCII text, made once when the companion object
         * loads.
         */
        val SIGNATURE_PREFIX = "config-bundle-signature-v1".encodeToByteArray()
        val AAD_PREFIX = "config-bundle-aad-v1".encodeToByteArray()
        val HKDF_SALT = "config-bundle-salt-v1".encodeToByteArray()
        val HKDF_INPUT = "config-bundle-key-v1".encodeToByteArray()

        /**
         * Writes a 4-byte big-endian length and then the bytes, so fields can be read back apart
         * without delimiters. For example, [7, 8] becomes 00 00 00 02 07 08.
         */
        fun writeField(out: DataOutputStream, value: ByteArray) {
            out.writeInt(value.size)
            out.write(value)
        }

        /** Unsigned big-endian [value] as a minimal DER INTEGER (tag, length, content). */
        fun derInteger(value: ByteArray) = BigInteger(1, value).toByteArray().let { byteArrayOf(2, it.size.toByte()) + it }

        /**
         * List(n, mapper) calls mapper with each index from 0 up to n - 1, so the order of the
         * array is kept. The length comes from this array but mapper reads its own, so both must
         * be the same array.
         */
        fun mapArray(array: JSONArray, mapper: JsonArrayMapper): List<Any?> = List(array.length(), mapper)
    }
}

class ConfigParser {
    /**
     * Re-serializes each object to a string. An empty array gives an empty list, and input that is
     * not an array, or an element that is not an object, throws JSONException.
     */
    fun parse(json: String) = JSONArray(json).let { array -> List(array.length()) { Config(array.getJSONObject(it).toString()) } }
}

data class Config(val json: String)

data class Category(val json: String)

data class Endpoint(val json: String)

/**
 * Kind 0 gives a Category and any other kind gives an Endpoint. An element that is not an object
 * throws JSONException.
 */
class JsonArrayMapper(private val array: JSONArray, private val kind: Int) : (Int) -> Any? {
    override fun invoke(index: Int) = array.getJSONObject(index).toString().let { if (kind == 0) Category(it) else Endpoint(it) }
}

/**
 * Categories and endpoints are typed Any? because mapArray returns List<Any?>.
 */
data class ConfigBundle(val configs: List<Config>, val categories: List<Any?>, val endpoints: List<Any?>)

object PublicKeyHolder {
    /**
     * A const, so the compiler inlines this text wherever it is referenced.
     */
    const val PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECdkrLU+xFAQgCcc5KyYFAJnD1rSxkajj/2QTREUmkNVaK+vshLVJbhLLmPgMl7E4aslt+RxqNmKjNGP6cOraQg=="
}
