/*
 * Routes one argument to one of several targets, chosen by the integer kind fixed at construction,
 * so a single function-reference type can stand in for many different callbacks. For most kinds,
 * invoke casts p1, and usually the bound receiver, to the types that kind expects, makes one call
 * and returns Unit. A kind given the wrong argument type fails with ClassCastException. Kind 4 is
 * the exception: it verifies, decrypts, inflates and parses a signed configuration bundle and
 * returns a ConfigBundle. Several kinds hand work to MainThreadRunner or ConfigRepository, and the
 * MainViewModelBinder kinds turn an event value into a fire or send on one binder member.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.util.Base64
import android.view.View

import com.core.hotspot.service.HotSpotService
import com.dtunnel.presentation.ui.MainActivity
import com.dtunnel.presentation.ui.WebViewActivity
import com.proto.service.DTunnelVpnService

import google.android.a1.R

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.concurrent.withLock
import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bound function reference; [kind] selects which target call [invoke] performs.
 */
class ActionDispatcher(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(
    arity, receiver, owner, name, signature, flags,
), (Any?) -> Any? {

    /**
     * The receiver cast in each branch is the object bound through the constructor; kinds 0, 1 and
     * 2 ignore it and use only p1.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            // Kinds 0 and 2 both pass p1 as a no-argument lambda to ConfigRepository.run, while
            // kind 1 passes it to MainThreadRunner.run instead.
            0 -> {
                ConfigRepository.run(p1 as () -> Any?)
                return Unit
            }

            1 -> {
                MainThreadRunner.run(p1 as () -> Any?)
                return Unit
            }

            2 -> {
                ConfigRepository.run(p1 as () -> Any?)
                return Unit
            }

            3 -> {
                (receiver as ErrorLogger).log(p1 as Throwable)
                return Unit
            }

            // Every failed check throws IllegalArgumentException, so a caller gets one exception
            // type for a malformed, foreign, wrongly signed or expired bundle. Nothing is
            // decrypted until the size, version, key ID, nonce and signature checks have all
            // passed.
            4 -> {
                val bytes = p1 as ByteArray
                val loader = receiver as ConfigBundleLoader
                val context = loader.context
                val length = bytes.size
                // Accepts 1 to 2097152 bytes (2 MiB) inclusive, so an empty array and one of
                // 2097153 bytes both fail before any parsing.
                if (!(1 <= length && length < 2097153)) {
                    throw IllegalArgumentException("Invalid bundle size")
                }
                val bundle = SignedBundleProto.parseFrom(bytes)
                val payload = bundle.payload
                if (payload.version != 1) {
                    throw IllegalArgumentException("Unsupported bundle version")
                }
                // The recipient key ID is the first 8 bytes of SHA-256 over the package name.
                val packageBytes = context.packageName.toByteArray(Charsets.UTF_8)
                val keyId = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(packageBytes), 8)
                // MessageDigest.isEqual compares the two arrays in full, so a stored ID of any
                // length other than 8 also fails.
                if (!MessageDigest.isEqual(payload.recipientKeyId.toByteArray(), keyId)) {
                    throw IllegalArgumentException("Bundle key ID mismatch")
                }
                // GCM uses this 12-byte value as its IV when the cipher is set up below.
                if (payload.nonce.size() != 12) {
                    throw IllegalArgumentException("Invalid nonce length")
                }
                // The ciphertext is held to the same 1 to 2097152 byte range as the whole bundle.
                val size = payload.ciphertext.size()
                if (!(1 <= size && size < 2097153)) {
                    throw IllegalArgumentException("Invalid ciphertext size")
                }
                // The EC public key is read from a Base64 X.509 SubjectPublicKeyInfo encoding;
                // flag 0 is Base64.DEFAULT.
                val keyBytes = Base64.decode(PublicKeyHolder.PUBLIC_KEY, 0)
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes))
                val verifier = Signature.getInstance("SHA256withECDSA")
                verifier.initVerify(key)
                val signedData = ByteArrayOutputStream()
                // The signed message is a fixed prefix, then version, recipient key ID, wrapped
                // key, nonce, expiry and ciphertext, in that order. Changing the order or the
                // field encoding makes every existing signature fail. An empty wrapped key is
                // signed as the single byte 0, so the signer must encode it the same way.
                DataOutputStream(signedData).use { out ->
                    out.write(ConfigBundleLoader.SIGNATURE_PREFIX)
                    out.writeInt(payload.version)
                    ConfigBundleLoader.writeField(out, payload.recipientKeyId.toByteArray())
                    ConfigBundleLoader.writeField(
                        out,
                        if (payload.wrappedKey.size() == 0) byteArrayOf(0) else payload.wrappedKey.toByteArray(),
                    )
                    ConfigBundleLoader.writeField(out, payload.nonce.toByteArray())
                    out.writeLong(payload.expiresAt)
                    ConfigBundleLoader.writeField(out, payload.ciphertext.toByteArray())
                }
                verifier.update(signedData.toByteArray())
                val rawSignature = bundle.signature.toByteArray()
                // The raw form is r and s as two 32-byte halves, and any other length is rejected
                // before the split.
                if (rawSignature.size != 64) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                // Re-encode the raw r||s signature as a DER sequence.
                val r = ConfigBundleLoader.derInteger(rawSignature.copyOfRange(0, 32))
                val s = ConfigBundleLoader.derInteger(rawSignature.copyOfRange(32, 64))
                // 48 is the DER SEQUENCE tag, and the next byte is the combined length of the
                // encoded r and s, written in short form.
                if (!verifier.verify(byteArrayOf(48, (r.size + s.size).toByte()) + r + s)) {
                    throw IllegalArgumentException("Invalid bundle signature")
                }
                // Expiry is checked only after the signature, so the expiresAt compared here is
                // one the signature covers. A value equal to the current time in milliseconds
                // already counts as expired.
                if (payload.expiresAt <= System.currentTimeMillis()) {
                    throw IllegalArgumentException("Bundle expired")
                }
                // The info string binds the derived key to the package name, so the same bundle
                // yields a different AES key under another package.
                val info = "dtunnel-config-bundle-v1:".plus(context.packageName).toByteArray(Charsets.UTF_8)
                // HKDF-SHA256 extract and single-block expand for the AES key.
                val extract = Mac.getInstance("HmacSHA256")
                extract.init(SecretKeySpec(ConfigBundleLoader.HKDF_SALT, "HmacSHA256"))
                val pseudoKey = extract.doFinal(ConfigBundleLoader.HKDF_INPUT)
                val expandInput = info + byteArrayOf(1)
                val expand = Mac.getInstance("HmacSHA256")
                expand.init(SecretKeySpec(pseudoKey, "HmacSHA256"))
                // One expand block gives HMAC-SHA256's 32 bytes, which is exactly the AES-256 key
                // length, so copyOf keeps the whole block.
                val aesKey = Arrays.copyOf(expand.doFinal(expandInput), 32)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // doFinal checks a 128-bit tag. A changed ciphertext, nonce or AAD makes doFinal
                // throw AEADBadTagException instead of returning data.
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(aesKey, "AES"),
                    GCMParameterSpec(128, payload.nonce.toByteArray()),
                )
                val aad = ByteArrayOutputStream()
                // The AAD repeats prefix, version, key ID and expiry but not the nonce or wrapped
                // key, and it must match what the encryptor used byte for byte.
                DataOutputStream(aad).use { out ->
                    out.write(ConfigBundleLoader.AAD_PREFIX)
                    out.writeInt(payload.version)
                    ConfigBundleLoader.writeField(out, payload.recipientKeyId.toByteArray())
                    out.writeLong(payload.expiresAt)
                }
                cipher.updateAAD(aad.toByteArray())
                val compressed = cipher.doFinal(payload.ciphertext.toByteArray())
                // true selects raw deflate with no zlib header or checksum, so the data must have
                // been compressed the same way.
                val inflater = Inflater(true)
                val inflated = try {
                    InflaterInputStream(ByteArrayInputStream(compressed), inflater).use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            // read returns -1 at end of stream, which ends the loop; a read of 0
                            // simply loops again.
                            val read = input.read(buffer)
                            if (read < 0) {
                                break
                            }
                            // Caps the inflated output at 4194304 bytes (4 MiB). A small
                            // ciphertext cannot expand without bound.
                            require(output.size() + read <= 4194304)
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                } finally {
                    // end releases the inflater's native memory. It sits in finally so it also
                    // runs when the size cap or a corrupt stream throws.
                    inflater.end()
                }
                // decodeToString decodes UTF-8 and replaces malformed bytes rather than failing. A
                // top level that is not an object makes JSONObject throw JSONException.
                val root = JSONObject(inflated.decodeToString())
                val configsArray = root.optJSONArray("configs")
                // A missing or empty configs array skips the parser and yields an empty list.
                // Otherwise the array is turned back into text for loader.configParser.
                val configs = if (configsArray != null && configsArray.length() > 0) {
                    loader.configParser.parse(configsArray.toString())
                } else {
                    emptyList()
                }
                // A missing categories or endpoints key becomes an empty JSONArray, so mapArray
                // always receives an array. The second JsonArrayMapper argument is 0 for
                // categories and 1 for endpoints.
                val categoriesArray = root.optJSONArray("categories") ?: JSONArray()
                val categories = ConfigBundleLoader.mapArray(categoriesArray, JsonArrayMapper(categoriesArray, 0))
                val endpointsArray = root.optJSONArray("endpoints") ?: JSONArray()
                val endpoints = ConfigBundleLoader.mapArray(endpointsArray, JsonArrayMapper(endpointsArray, 1))
                return ConfigBundle(configs, categories, endpoints)
            }

            5 -> {
                (receiver as ProfileEventHandler).handle(p1 as ProfileEvent)
                return Unit
            }

            6 -> {
                (receiver as DTunnelVpnService).onMessage(p1 as String)
                return Unit
            }

            7 -> {
                val status = p1 as ConnectionStatus
                val state = receiver as ConnectionState
                // The write holds the state object's monitor, so readers that synchronize on the
                // same object see the new status.
                synchronized(state) {
                    state.status = status
                }
                return Unit
            }

            8 -> {
                val state = p1 as CheckUserState
                val presenter = receiver as DialogPresenter
                // CheckUserLoading opens the dialog in loading mode, CheckUserLoaded and
                // CheckUserError stop loading and show text, and any other state throws. A null
                // dialog turns each call into a no-op.
                if (state == CheckUserLoading) {
                    (presenter.checkUserDialog as CheckUserDialog?)?.startLoading()
                    (presenter.checkUserDialog as CheckUserDialog?)?.show()
                } else if (state is CheckUserLoaded) {
                    val failedLabel = LabelStore.current().labels["LBL_CHECKING_USER_FAILED"] as LocalizedLabel?
                        ?: LocalizedLabel("LBL_CHECKING_USER_FAILED", "Falha ao verificar usuario", null)
                    // Because the when subject is String::class, the first branch is always taken
                    // and the label's text is used.
                    var text: String = when (String::class) {
                        String::class -> failedLabel.text as String
                        CharSequence::class -> failedLabel.textSequence() as String
                        else -> {
                            throw IllegalStateException("Type ${String::class} not supported")
                        }
                    }
                    val templateLabel = LabelStore.current().labels["LBL_CHECK_USER_MESSAGE"] as LocalizedLabel?
                        ?: LocalizedLabel(
                            "LBL_CHECK_USER_MESSAGE",
                            "\ud83d\udc64 Nome de usuario: {username}<br>\ud83d\udcc6 Expira em: {expiration_date}<br>\ud83d\udcc5 Dias restantes: {expiration_days}<br>\ud83d\udeab Conexoes: {count_connections}|{limit_connections}",
                            null,
                        )
                    val template: String = when (String::class) {
                        String::class -> templateLabel.text as String
                        CharSequence::class -> templateLabel.textSequence() as String
                        else -> {
                            throw IllegalStateException("Type ${String::class} not supported")
                        }
                    }
                    val user = state.user
                    // With no user, the dialog shows the failed-check label text. Otherwise
                    // user.format fills the template, whose fallback holds the {username},
                    // {expiration_date}, {expiration_days}, {count_connections} and
                    // {limit_connections} placeholders.
                    if (user != null) {
                        text = user.format(template)
                    }
                    (presenter.checkUserDialog as CheckUserDialog?)?.stopLoading()
                    (presenter.checkUserDialog as CheckUserDialog?)?.showResult(text)
                } else {
                    if (state !is CheckUserError) {
                        throw NoWhenBranchMatchedException()
                    }
                    (presenter.checkUserDialog as CheckUserDialog?)?.stopLoading()
                    (presenter.checkUserDialog as CheckUserDialog?)?.showResult(state.message)
                }
                return Unit
            }

            9 -> {
                (receiver as MessageView).setProgress((p1 as Number).toInt())
                return Unit
            }

            10 -> {
                val text = p1 as String
                val host = receiver as ClipboardHost
                val context = host.context
                // With no context, nothing is copied and no error is raised.
                if (context != null) {
                    val label = host.getString(R.string.log_clip_label)
                    (context.getSystemService("clipboard") as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText(label, text))
                }
                return Unit
            }

            11 -> {
                val event = p1 as HotSpotEvent
                val service = receiver as HotSpotService
                // The event is not handled here; it is wrapped with the service in BoundTask and
                // posted through MainThreadRunner.
                MainThreadRunner.run(BoundTask(21, service, event))
                return Unit
            }

            12 -> {
                val registry = receiver as SessionRegistry
                // The sessions are copied under the lock and closed after it is released. close
                // therefore runs without the lock held, over a list that later changes to the map
                // do not affect.
                val snapshot = registry.lock.withLock {
                    registry.sessions.values.toList()
                }
                val iterator = snapshot.iterator()
                while (iterator.hasNext()) {
                    (iterator.next() as SessionItem).close()
                }
                return Unit
            }

            13 -> {
                (receiver as ThrowableHost).onError(p1 as Throwable)
                return Unit
            }

            14 -> {
                (receiver as MainActivity).setContentView(p1 as View)
                return Unit
            }

            15 -> {
                (receiver as FeedbackMessageSink).show(p1 as ChangeMessage)
                return Unit
            }

            16 -> {
                val url = p1 as String
                val launcher = receiver as WebViewLauncher
                val context = launcher.context
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("URL", url)
                // The URL travels as the URL extra, and startActivity is called on
                // launcher.context as given, with no flags added.
                context.startActivity(intent)
                return Unit
            }

            17 -> {
                // The bound call has no effect.
                return Unit
            }

            18 -> {
                // Kinds 18 and 19 both show p1 as a toast on the bound MainActivity.
                ToastHelper.show(receiver as MainActivity, p1 as CharSequence)
                return Unit
            }

            19 -> {
                ToastHelper.show(receiver as MainActivity, p1 as CharSequence)
                return Unit
            }

            20 -> {
                // A null p1 does nothing; otherwise the host is handed a reference to sink.show.
                val event = p1 as ActionHandlerHost?
                val sink = receiver as FeedbackMessageSink
                event?.handle(sink::show)
                return Unit
            }

            21 -> {
                val action = p1 as ToolbarAction
                val binder = receiver as MainViewModelBinder
                // Each fixed action fires its own binder member, and ActionOpenUrl is the only one
                // that carries data, sent as its url. Anything else throws
                // NoWhenBranchMatchedException.
                if (action == ActionAbout) {
                    binder.onAbout.fire()
                } else if (action == ActionSettings) {
                    binder.onSettings.fire()
                } else if (action == ActionHelp) {
                    binder.onHelp.fire()
                } else if (action == ActionLogs) {
                    binder.onLogs.fire()
                } else if (action == ActionStatus) {
                    binder.onStatus.fire()
                } else if (action == ActionStop) {
                    binder.onStop.fire()
                } else if (action == ActionRestart) {
                    binder.onRestart.fire()
                } else {
                    if (action !is ActionOpenUrl) {
                        throw NoWhenBranchMatchedException()
                    }
                    binder.onOpenUrl.send(action.url)
                }
                return Unit
            }

            22 -> {
                val event = p1 as ConnectionEvent
                val binder = receiver as MainViewModelBinder
                val update = binder.onConnectionUpdate
                // Connected fires both onConnectionUpdate and onConnected, and Connecting fires
                // only the update. Retry and Failed fire their own members without the update.
                if (event == ConnectionEventConnected) {
                    update.fire()
                    binder.onConnected.fire()
                } else if (event == ConnectionEventConnecting) {
                    update.fire()
                } else if (event == ConnectionEventRetry) {
                    binder.onRetry.fire()
                } else {
                    if (event != ConnectionEventFailed) {
                        throw NoWhenBranchMatchedException()
                    }
                    binder.onFailure.fire()
                }
                return Unit
            }

            23 -> {
                val target = p1 as NavigationTarget
                val binder = receiver as MainViewModelBinder
                // Dispatch is by ordinal, so reordering the NavigationTarget constants changes
                // which member fires. Ordinals 0 to 5 are mapped and any other throws.
                when (target.ordinal) {
                    0 -> binder.navigateHome.fire()
                    1 -> binder.navigateConfigs.fire()
                    2 -> binder.navigateLogs.fire()
                    3 -> binder.navigateSettings.fire()
                    4 -> binder.navigateTools.fire()
                    5 -> binder.navigateAbout.fire()
                    else -> {
                        throw NoWhenBranchMatchedException()
                    }
                }
                return Unit
            }

            24 -> {
                val event = p1 as ActionHandlerHost
                val presenter = receiver as NotificationPresenter
                // The presenter is wrapped in BoundCallback with selector 14 and passed to the
                // host's handle.
                event.handle(BoundCallback(14, presenter))
                return Unit
            }

            25 -> {
                (receiver as FeedbackMessageSink).show(p1 as ChangeMessage)
                return Unit
            }

            26 -> {
                (receiver as MessageView).setMessage(p1 as CharSequence)
                return Unit
            }

            27 -> {
                val error = p1 as Throwable
                val handler = receiver as ErrorHandler
                (handler.errorReporter as ErrorLogger).log(error)
                val screenState = handler.screenState
                val cause = error.cause
                // The details come from the direct cause when there is one, else from the error
                // itself; only one level of the chain is used.
                val details = if (cause != null) Throwables.describe(cause) else Throwables.describe(error)
                screenState.errorDetails.text.update(details)
                val fallbackLabel = LabelStore.current().labels["LBL_UNEXPECTED_ERROR"] as LocalizedLabel?
                    ?: LocalizedLabel("LBL_UNEXPECTED_ERROR", "Ocorreu um erro inesperado", null)
                val fallback: String = when (String::class) {
                    String::class -> fallbackLabel.text as String
                    CharSequence::class -> fallbackLabel.textSequence() as String
                    else -> {
                        throw IllegalStateException("Type ${String::class} not supported")
                    }
                }
                // No toast when the cause chain holds a timeout or network failure.
                val expected = generateSequence(error) { it.cause }
                    .firstOrNull { it is ConnectionTimeoutException || it is NetworkException }
                // The message comes first from the error itself, then from its cause, then from
                // the localized fallback. For example, an IOException with a null message whose
                // cause says "refused" shows "refused".
                val message = if (expected == null) {
                    error.message ?: error.cause?.message ?: fallback
                } else {
                    null
                }
                // message is null only when the chain held a timeout or network failure.
                if (message != null) {
                    ToastHelper.show(handler.activity, message)
                }
                return Unit
            }

            28 -> {
                val enabled = p1 as Boolean
                val presenter = receiver as FeedbackPresenter
                val change = ToggleChange(enabled)
                // The change is built here and applied on the main thread through BoundTask with
                // selector 27.
                MainThreadRunner.run(BoundTask(27, presenter, change))
                return Unit
            }

            else -> {
                // Any kind outside 0 to 28 takes this path and treats p1 as a Boolean, the same as
                // kind 28.
                val enabled = p1 as Boolean
                val presenter = receiver as FeedbackPresenter
                val change = ToggleChange(enabled)
                MainThreadRunner.run(BoundTask(27, presenter, change))
                return Unit
            }
        }
    }
}
