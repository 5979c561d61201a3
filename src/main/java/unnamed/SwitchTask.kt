/*
 * Runs one of many small callbacks through a single function object. invoke casts the captured
 * target and the argument to the types the chosen kind expects, performs that action, and returns
 * either a computed value or Unit. The actions cover translated status and log messages,
 * placeholder substitution in request text, theme colors on a status card, port-list parsing,
 * dependency registration, web view teardown, JavaScript events and a thread watchdog wait. Kinds
 * 0 to 26 each have a branch, and every other kind runs the watchdog wait. A target or argument of
 * the wrong type fails at its cast.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.dtunnel.DtApplication
import google.android.a1.R
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

// One callback class shared by several small actions; [kind] selects the action, [target] is its captured object.
class SwitchTask(@JvmField val kind: Int, @JvmField val target: Any?) : (Any?) -> Any? {

    /**
     * Only the request is kept as the target; action 16 later finishes it with null.
     */
    constructor(request: PendingRequest, callback: RequestCallback) : this(16, request)
    /**
     * Only the spec is kept as the target; action 23 uses it as the fallback spec.
     */
    constructor(owner: SpecOwner, spec: PartialSpec) : this(23, spec)

    /**
     * Kinds that only cause side effects return Unit; the rest return what they compute, which
     * callers use as a mapping, transform or factory result.
     */
    override fun invoke(value: Any?): Any? {
        val unit = Unit
        val target = this.target
        return when (kind) {
            // When a collection's elements are rendered, an element that is the collection itself
            // prints as a marker instead of recursing into its own toString.
            0 -> if (value === target as AbstractCollection<*>?) "(this Collection)" else value.toString()
            1 -> {
                val model = target as StatusModel
                val error = value as Throwable
                val localizedMessage = error.localizedMessage
                val args = arrayOf<Any?>(localizedMessage ?: "")
                // The translated error template is filled with the localized message, or an empty
                // text when there is none; args always holds one element, so format always runs.
                var entry = Translations.table().texts["LBL_ERROR"] as TranslatedText?
                    ?: TranslatedText("LBL_ERROR", "Erro: %s", null)
                if (args.isNotEmpty()) {
                    entry = entry.format(*args)
                }
                // type is fixed to String, so only the first branch runs, and a null text throws.
                val type: KClass<*> = String::class
                var message: String?
                if (type == String::class) {
                    message = entry.text ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                } else {
                    if (type != CharSequence::class) {
                        throw IllegalStateException("Type ${String::class} not supported")
                    }
                    val sequence = entry.spanned() ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                    message = sequence as String
                }
                // Walks the error and its causes looking for failures that must not be reported
                val causes = generateSequence(error, StepFunction(2)).iterator()
                var quiet: Throwable? = null
                while (causes.hasNext()) {
                    val cause = causes.next() as Throwable
                    if (cause is IgnoredError || cause is SilentError) {
                        quiet = cause
                        break
                    }
                }
                // The final text is chosen in order: a quiet cause suppresses the message
                // entirely; otherwise the error's own message wins, then its direct cause's
                // message, and the translated template stays only when both are null. Example: an
                // error with a null message whose cause says "timeout" posts "timeout".
                if (quiet != null) {
                    message = null
                } else {
                    val own = error.message
                    if (own == null) {
                        val causeMessage = error.cause?.message
                        if (causeMessage != null) {
                            message = causeMessage
                        }
                    } else {
                        message = own
                    }
                }
                // Only a non-null message is posted, as an Error level entry on the model's
                // message flow.
                if (message != null) {
                    Flows.post(model.messages, StatusMessage(message, MessageLevel.Error))
                }
                unit
            }
            2 -> {
                val proxy = target as ProxyTarget
                val port = proxy.port
                val host = proxy.host
                val matcher = (value as MatchedText).matcher
                // Tokens are matched without regard to case by lowercasing with the root locale,
                // so "[HOST_PORT]" with host h and port 80 becomes "h:80". The two-character
                // sequences backslash-n and backslash-r become real line breaks, and any unlisted
                // match is returned unchanged.
                when (matcher.group().lowercase(Locale.ROOT)) {
                    "[crlf]" -> "\r\n"
                    "[host]" -> host
                    "[lfcr]" -> "\n\r"
                    "[port]" -> port.toString()
                    "[host_port]" -> "$host:$port"
                    "\\n" -> "\n"
                    "\\r" -> "\r"
                    "[cr]" -> "\r"
                    "[lf]" -> "\n"
                    "[ua]" -> proxy.userAgent
                    "[ssh]" -> "$host:$port"
                    else -> matcher.group()
                }
            }
            3 -> {
                (target as TextForwarder).receiver.submit(value as String?)
                unit
            }
            4 -> BytePacketReader.handleBytes(target as BytePacketReader, value as ByteArray?)
            // Returns a new action bound to the provider and the spec instead of running anything
            // now.
            5 -> SpecAction(0, target as SpecProvider, value as PartialSpec)
            6 -> {
                val binding = target as StatusCardBinding
                val theme = value as ThemeValues
                val cardColor = Colors.parse(theme.get(ThemeKey.cardColor) as String?)
                val textColor = Colors.parse(theme.get(ThemeKey.textColor) as String?)
                val accentColor = Colors.parse(theme.get(ThemeKey.accentColor) as String?)
                val strokeColor = Colors.parse(theme.get(ThemeKey.strokeColor) as String?)
                val widthValue = theme.get(ThemeKey.strokeWidth)
                // Stroke width accepts a number directly or a numeric string; any other value, a
                // non-numeric string or a parse failure gives 0.
                val strokeWidth: Float = if (widthValue is Number) {
                    widthValue.toFloat()
                } else if (widthValue is String) {
                    var parsed: Float? = null
                    try {
                        if (NumberChecks.isNumeric(widthValue)) {
                            parsed = widthValue.toFloat()
                        }
                    } catch (e: NumberFormatException) {
                    }
                    parsed ?: 0.0f
                } else {
                    0.0f
                }
                val card: CardView = binding.card
                val secondary: TextView = binding.secondaryText
                val primary: TextView = binding.primaryText
                // The card background, all texts, the progress tint and the icon tint come from
                // the theme; only the primary and secondary texts also get a stroke color and
                // width.
                card.setCardBackgroundColor(cardColor)
                binding.titleText.setTextColor(textColor)
                binding.subtitleText.setTextColor(textColor)
                binding.progress.setIndeterminateTintList(ColorStateList.valueOf(accentColor))
                primary.setTextColor(textColor)
                secondary.setTextColor(textColor)
                ViewStyles.tint(binding.icon, accentColor)
                ViewStyles.strokeColor(primary, strokeColor)
                ViewStyles.strokeColor(secondary, strokeColor)
                ViewStyles.strokeWidth(primary, strokeWidth)
                ViewStyles.strokeWidth(secondary, strokeWidth)
                unit
            }
            7 -> {
                UiUpdates.render(target as ScreenHost, value as ScreenState)
                unit
            }
            8 -> {
                val fragment = target as MainFragment
                // The dialog is filled only when the fragment is attached, has a context and
                // already holds an assistant dialog; otherwise nothing changes.
                if (fragment.isAttached()) {
                    val context = fragment.currentContext()
                    if (context != null) {
                        val dialog = fragment.assistantDialog as AssistantDialog?
                        if (dialog != null) {
                            // The body's {app_name} placeholder is replaced with the app name from
                            // resources.
                            val body = Translations.lookupWith(
                                TranslationKeys.assistantBody,
                                Collections.singletonMap("{app_name}", context.getString(R.string.app_name))
                            )
                            // The body type is String, so the plain text is used; the title and
                            // button below use CharSequence, so their spanned forms keep markup
                            // such as bold.
                            val bodyType: KClass<*> = String::class
                            val message: String
                            if (bodyType == String::class) {
                                message = body.text ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                            } else {
                                if (bodyType != CharSequence::class) {
                                    throw IllegalStateException("Type ${String::class} not supported")
                                }
                                val sequence = body.spanned() ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                                message = sequence as String
                            }
                            val titleEntry = Translations.table().texts["LBL_ASSISTANT_TITLE"] as TranslatedText?
                                ?: TranslatedText("LBL_ASSISTANT_TITLE", "ATIVAR ASSISTENTE", null)
                            val titleType: KClass<*> = CharSequence::class
                            val title: CharSequence
                            if (titleType == String::class) {
                                title = titleEntry.text ?: throw NullPointerException("null cannot be cast to non-null type kotlin.CharSequence")
                            } else {
                                if (titleType != CharSequence::class) {
                                    throw IllegalStateException("Type ${CharSequence::class} not supported")
                                }
                                title = titleEntry.spanned() ?: throw NullPointerException("null cannot be cast to non-null type kotlin.CharSequence")
                            }
                            dialog.setTitle(title)
                            dialog.setMessageText(message)
                            val buttonEntry = Translations.table().texts["LBL_ASSISTANT_BUTTON"] as TranslatedText?
                                ?: TranslatedText("LBL_ASSISTANT_BUTTON", "<b>ABRIR CONFIGURACOES</b>", null)
                            val buttonType: KClass<*> = CharSequence::class
                            val button: CharSequence
                            if (buttonType == String::class) {
                                button = buttonEntry.text ?: throw NullPointerException("null cannot be cast to non-null type kotlin.CharSequence")
                            } else {
                                if (buttonType != CharSequence::class) {
                                    throw IllegalStateException("Type ${CharSequence::class} not supported")
                                }
                                button = buttonEntry.spanned() ?: throw NullPointerException("null cannot be cast to non-null type kotlin.CharSequence")
                            }
                            dialog.setButtonText(button)
                            // A click on the button is handed to the fragment's action 3.
                            dialog.setOnButtonClick(FragmentAction(fragment, 3))
                        }
                    }
                }
                unit
            }
            9 -> ByteStreamParser.handleBytes(target as ByteStreamParser, value as ByteArray?)
            10 -> {
                val serializer = target as SessionDataSerializer
                // A corrupted session store is logged and answered with a new SessionData that
                // holds a freshly generated session and null for its other two fields.
                Log.w("FirebaseSessions", "CorruptionException in session data DataStore", value as DataCorruptionException)
                SessionData(serializer.sessionGenerator.generate(null), null, null)
            }
            11 -> {
                val parser = target as PortSpecParser
                val spec = value as String
                // The host is the first piece of the spec split by the host pattern, or null when
                // the split yields nothing.
                val host = parser.hostPattern.split(spec).firstOrNull()
                val defaultPort = parser.defaultPort
                val prefix = parser.prefix
                // The prefix is matched case-sensitively and removed once, before the rest is
                // split into entries.
                val entries = parser.entrySplitter.split(
                    if (spec.startsWith(prefix, false)) spec.removePrefix(prefix) else spec
                )
                val ports = ArrayList<Any?>()
                for (entry in entries) {
                    val parsed = ArrayList<Any?>()
                    // Within each entry the first piece is skipped, and only pieces that parse as
                    // integers become ports; an entry with the pieces x, 80, y and 443 adds 80 and
                    // 443.
                    for (part in parser.portSplitter.split(entry).drop(1)) {
                        val number = part.toIntOrNull()
                        if (number != null) {
                            parsed.add(number)
                        }
                    }
                    ports.addAll(parsed)
                }
                // When no entry yields a port, the parser's default port is the only one; each
                // resolved port is then mapped together with the host.
                val resolved: List<*> = if (ports.isEmpty()) Collections.singletonList(defaultPort) else ports
                IndexedItems(1, resolved).map(HostMapper(host, 4))
            }
            12 -> {
                val application = target as DtApplication
                val module = value as DefinitionModule
                // Registers one factory for Application, built by the application's provider. It
                // is also exposed as Context: that type is added to the definition's secondary
                // types, and a key made from the Context type name and the root qualifier is
                // mapped to the same factory.
                val qualifier = RootScope.qualifier
                val provider = ValueProvider(2, application)
                val definition = Definition(Application::class, provider, 1)
                val factory = SingleFactory(definition)
                module.register(factory)
                val contextType: KClass<*> = Context::class
                definition.secondaryTypes.add(contextType)
                val mappingKey = StringBuilder(TypeNames.nameOf(contextType)).append(':').append("").append(':')
                    .append(qualifier).toString()
                module.mappings.put(mappingKey, factory)
                unit
            }
            13 -> {
                val level = target as StatusLevel
                val log = value as ColoredLog
                val entry = Translations.lookup(level.labelKey())
                val type: KClass<*> = String::class
                val text: String
                if (type == String::class) {
                    text = entry.text ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                } else {
                    if (type != CharSequence::class) {
                        throw IllegalStateException("Type ${String::class} not supported")
                    }
                    val sequence = entry.spanned() ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                    text = sequence as String
                }
                val ordinal = level.ordinal
                // Ordinal 0 gives green, ordinal 1 gives red, and every later level gives yellow.
                val color = if (ordinal != 0) (if (ordinal != 1) Color.YELLOW else Color.RED) else Color.GREEN
                ColoredLog.addLine(log, text, color, null, null, null, false, 60)
            }
            14 -> {
                val watcher = target as ConnectionWatcher
                // Any pending retry is cancelled first; a new wait starts only when the connection
                // already reports true or a wait was started before.
                watcher.retryJob.cancel()
                val connected = watcher.connected
                if (connected.value() == true || watcher.started) {
                    watcher.reset()
                    watcher.started = true
                    watcher.progress.show()
                    // The same timeout task is stored on the watcher, handed to the observer and
                    // posted to run after 3000 ms; the observer is tied to the watcher's owner.
                    val timeout = DelayedAction(10, watcher)
                    watcher.timeoutTask = timeout
                    val observer = ConnectionObserver(watcher, timeout)
                    watcher.connectionObserver = observer
                    connected.observe(watcher.owner, observer)
                    watcher.handler.postDelayed(timeout, 3000L)
                }
                unit
            }
            15 -> (target as IndexedSource).itemAt(value as Int)
            16 -> {
                (target as PendingRequest).finish(null)
                unit
            }
            17 -> {
                val descriptor = target as TypeDescriptor
                val index = value as Int
                // Describes one element as its name, a colon and a space, then the serial name of
                // that element's descriptor.
                descriptor.elementNames[index] + ": " + descriptor.elementDescriptor(index).serialName()
            }
            18 -> {
                (target as HandleHolder).handle = value as CallbackHandle?
                unit
            }
            19 -> {
                val page = target as WebPageHost
                val view = value as WebView
                // The view is released from the page's web views before teardown. Plain clients
                // replace the custom ones so the old callbacks get no further events, and destroy
                // comes last because the view cannot be used afterwards.
                page.webViews.release(view)
                view.stopLoading()
                view.webChromeClient = WebChromeClient()
                view.webViewClient = WebViewClient()
                view.loadUrl("about:blank")
                view.clearHistory()
                view.removeAllViews()
                view.destroy()
                unit
            }
            20 -> (target as ValueSource).produce()
            21 -> {
                (target as TextConsumer).accept(value as String?)
                unit
            }
            22 -> ByteMessageDecoder.handleBytes(target as ByteMessageDecoder, value as ByteArray?)
            23 -> {
                // Fields present in the given spec win; missing ones fall back to this spec
                val defaults = target as PartialSpec
                val overrides = value as PartialSpec
                // The fifth field of the merged spec is always null.
                PartialSpec(
                    overrides.type ?: defaults.type,
                    overrides.primary ?: defaults.primary,
                    overrides.secondary ?: defaults.secondary,
                    overrides.tertiary ?: defaults.tertiary,
                    null
                )
            }
            24 -> {
                val webView = target as WebView
                val state = value as CheckUserState
                // The started state calls both the listener and the event function, each wrapped
                // in try/catch so that a missing function only logs to the console. Results send
                // the model as JSON, or null when there is no model, and errors send their
                // message.
                if (state == CheckUserStarted.instance) {
                    webView.evaluateJavascript(
                        "try { " + "dtCheckUserStartedListener" + "()" + " } catch(e) { console.log(e) }", null
                    )
                    webView.evaluateJavascript(
                        "try { " + "DtCheckUserStartedEvent" + "()" + " } catch(e) { console.log(e) }", null
                    )
                } else if (state is CheckUserResult) {
                    val json = state.model?.toJson()
                    WebViews.callJsListener(webView, "dtCheckUserModelListener", "DtCheckUserResultEvent", json)
                } else if (state is CheckUserError) {
                    WebViews.callJsListener(webView, "dtCheckUserErrorListener", "DtCheckUserErrorEvent", state.message)
                } else {
                    // Any other state type throws.
                    throw NoWhenBranchMatchedException()
                }
                unit
            }
            25 -> {
                (target as PageState).status = 2
                unit
            }
            26 -> {
                val context = target as Context
                (value as SettingsStore).load(context, "")
                unit
            }
            else -> {
                val latch = target as CountDownLatch
                val thread = value as Thread
                val state = ThreadWatchdog.state
                // Waits up to 10 seconds for the latch; a timeout, an interruption or any other
                // throwable counts as not released.
                val released = try {
                    latch.await(10L, TimeUnit.SECONDS)
                } catch (e: Throwable) {
                    false
                }
                val pending = ThreadWatchdog.pendingLatch
                // Clears the pending latch unless another one has already replaced it
                while (!pending.compareAndSet(latch, null) && pending.get() === latch) {
                }
                // The watchdog action runs only when the latch was released and the watched state
                // still belongs to this thread. If runFor reports true, a released watchdog posts
                // a main-thread action and an unreleased one updates the flags; every path that
                // fails the first check updates the flags the same way.
                if (released && state.owner.get() === thread) {
                    val watchdog = ThreadWatchdog.instance
                    if (ThreadWatchdog.runFor(ThreadAction(thread, 0))) {
                        if (watchdog.isReleased()) {
                            MainThread.post(SimpleAction(7))
                        } else {
                            state.flags.updateAndGet(FlagUpdate(1))
                        }
                    }
                } else {
                    state.flags.updateAndGet(FlagUpdate(1))
                }
                unit
            }
        }
    }
}
