// Stands in for the outside bundle producer: signs and encrypts config bundles for one package.
package unnamed

import android.util.Base64
import com.google.protobuf.ByteString
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object BundleProducer {
    private const val PRIVATE_KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCAGpd05X51+axpEHkUi98fRjND5449AcP/UygWwfGMZ2Q=="

    /** A version 1 bundle of [json] for [packageName], valid for a day unless [expiresAt] is given. */
    fun build(json: String, packageName: String, expiresAt: Long = System.currentTimeMillis() + 86_400_000) = with(ConfigBundleLoader) {
        val keyId = MessageDigest.getInstance("SHA-256").digest(packageName.encodeToByteArray()).copyOf(8)
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val aesKey = hmac(hmac(HKDF_SALT, HKDF_INPUT), "dtunnel-config-bundle-v1:$packageName".encodeToByteArray() + 1)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(bytes { it.write(AAD_PREFIX); it.writeInt(1); writeField(it, keyId); it.writeLong(expiresAt) })
        val deflated = ByteArrayOutputStream().also { DeflaterOutputStream(it, Deflater(9, true)).use { out -> out.write(json.encodeToByteArray()) } }
        sign(SignedBundleProto.Payload.newBuilder().setVersion(1).setRecipientKeyId(ByteString.copyFrom(keyId))
            .setNonce(ByteString.copyFrom(nonce)).setExpiresAt(expiresAt)
            .setCiphertext(ByteString.copyFrom(cipher.doFinal(deflated.toByteArray()))).build()).toByteArray()
    }

    /** Signs [payload] the way the loader verifies it; the signature is raw r||s. */
    fun sign(payload: SignedBundleProto.Payload): SignedBundleProto = with(payload) {
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, 0))))
        signer.update(bytes {
            it.write(ConfigBundleLoader.SIGNATURE_PREFIX)
            it.writeInt(version)
            for (field in listOf(recipientKeyId, if (wrappedKey.isEmpty) ByteString.copyFrom(byteArrayOf(0)) else wrappedKey, nonce)) {
                ConfigBundleLoader.writeField(it, field.toByteArray())
            }
            it.writeLong(expiresAt)
            ConfigBundleLoader.writeField(it, ciphertext.toByteArray())
        })
        val der = signer.sign()
        val rEnd = der[3] + 4
        fun raw(from: Int, to: Int) = der.copyOfRange(from, to).takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        SignedBundleProto.newBuilder().setPayload(payload).setSignature(ByteString.copyFrom(raw(4, rEnd) + raw(rEnd + 2, der.size))).build()
    }

    private fun hmac(key: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    private fun bytes(write: (DataOutputStream) -> Unit) = ByteArrayOutputStream().also { DataOutputStream(it).use(write) }.toByteArray()
}
