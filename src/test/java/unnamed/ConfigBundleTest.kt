/*
 * Checks the decoding of signed, encrypted config bundles into configs, categories and endpoints.
 * Bundles come from BundleProducer for a given package name and an optional expiry time. Each
 * rejection is asserted by its exact IllegalArgumentException message.
 */
package unnamed

import com.dtunnel.DtApplication
import com.google.protobuf.ByteString
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigBundleTest {
    private val app = RuntimeEnvironment.getApplication() as DtApplication
    private val decode = ActionDispatcher(1, app.configLoader, ConfigBundleLoader::class.java, "decode", "decode([B)Lunnamed/ConfigBundle;", 0, 4)
    private val empty = ConfigBundle(emptyList(), emptyList(), emptyList())

    private fun build(json: String) = BundleProducer.build(json, app.packageName)

    /**
     * Edits the payload of a valid bundle without signing it again, so the version and nonce
     * failures below must be caught before the signature is checked.
     */
    private fun edited(edit: SignedBundleProto.Payload.Builder.() -> Unit) = SignedBundleProto.parseFrom(build("{}"))
        .let { it.toBuilder().setPayload(it.payload.toBuilder().apply(edit).build()).build().toByteArray() }

    private fun assertFails(message: String, bytes: ByteArray) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { decode(bytes) }.message)

    @Test
    fun importsSignedBundle() {
        // Each JSON array element becomes one item, in the same order.
        val configs = listOf("""{"name":"Home","host":"home.example","port":443}""", """{"name":"Work","host":"work.example","port":80}""")
        val categories = listOf("""{"id":1,"title":"Fast"}""", """{"id":2,"title":"Games"}""")
        val endpoints = listOf("""{"host":"a.example"}""", """{"host":"b.example"}""")
        assertEquals(
            ConfigBundle(configs.map(::Config), categories.map(::Category), endpoints.map(::Endpoint)),
            decode(build("""{"configs":$configs,"categories":$categories,"endpoints":$endpoints}""")),
        )
    }

    @Test
    fun rejectsBundlesNotMadeForThisAppOrExpired() {
        // The size limit runs from 1 to 2_097_152 bytes (2 MiB): an empty array and one byte over
        // the limit both fail.
        assertFails("Invalid bundle size", ByteArray(0))
        assertFails("Invalid bundle size", ByteArray(2_097_153))
        assertFails("Unsupported bundle version", edited { setVersion(2) })
        // A bundle built for another package name carries a key ID this app does not accept.
        assertFails("Bundle key ID mismatch", BundleProducer.build("{}", "other.app"))
        assertFails("Invalid nonce length", edited { setNonce(ByteString.copyFrom(ByteArray(16))) })
        // An expiry one millisecond in the past already counts as expired.
        assertFails("Bundle expired", BundleProducer.build("{}", app.packageName, System.currentTimeMillis() - 1))
    }

    @Test
    fun rejectsForgedAndTamperedBundles() {
        val bundle = SignedBundleProto.parseFrom(build("{}"))
        // A second build of the same payload gets a different signature, so swapping it in must
        // fail.
        val otherSignature = SignedBundleProto.parseFrom(build("{}")).signature
        assertFails("Invalid bundle signature", bundle.toBuilder().setSignature(otherSignature).build().toByteArray())
        val tampered = bundle.payload.ciphertext.toByteArray().also { it[0] = (it[0] + 1).toByte() }
        // Signing again passes the signature check, so only the cipher's authentication tag can
        // catch the changed byte.
        val resigned = BundleProducer.sign(bundle.payload.toBuilder().setCiphertext(ByteString.copyFrom(tampered)).build())
        assertThrows(AEADBadTagException::class.java) { decode(resigned.toByteArray()) }
    }

    @Test
    fun missingArraysAreEmptyAndInflatingIsCapped() {
        assertEquals(empty, decode(build("{}")))
        // {"pad":""} is 10 characters, so the JSON is exactly size bytes: 4_194_304 (4 MiB)
        // decodes to an empty bundle, and one byte more fails Kotlin's require.
        val padded = { size: Int -> build("""{"pad":"${"a".repeat(size - 10)}"}""") }
        assertEquals(empty, decode(padded(4_194_304)))
        assertFails("Failed requirement.", padded(4_194_305))
    }
}
