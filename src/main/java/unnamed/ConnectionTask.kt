/*
 * Bundles several unrelated zero-argument operations into one callable, choosing the body by kind
 * and casting the three stored slots to the types that body expects. The operations are a pool
 * lookup, registering and unregistering a connectivity callback, checking a parsed HTTP response
 * header, a polling wait loop, a one-shot close of a socket and descriptor, and reporting the
 * success or failure of a user check through analytics and notifications. The two user-check paths
 * act only while the session's pending request still carries the caller's id, and they clear it
 * afterwards, so a result for a request that was replaced is dropped.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.ParcelFileDescriptor

import google.android.a1.R

import java.net.Socket
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Matcher

import kotlin.reflect.KClass

/**
 * Callers must put values in the slots that match the kind. A mismatch is not caught when the
 * object is built; it fails with a ClassCastException when the task is invoked.
 */
class ConnectionTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    // selects which of the bundled operations runs
    val kind: Int
): () -> Any? {
    // the session argument is not kept
    constructor(
        closed: AtomicBoolean,
        session: TunnelSession,
        socket: Socket,
        descriptor: ParcelFileDescriptor
    ) : this(closed, socket, descriptor, 4)

    /**
     * Returns the chosen branch's value: the store's answer for kind 0, a Boolean for kind 3, null
     * when kind 2 rejects a line, and Unit in every other case.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val pool = first as ConnectionPool
                val proxyConfig = second as ProxyConfig
                val applicationConfig = third as AppConfig
                val store = pool.store
                val list: List<*> = proxyConfig.entries()
                // Looks up the application's setting value against the proxy's entry list in the
                // pool's store and returns the answer unchanged.
                store.lookup(applicationConfig.settings.value, list)
            }
            1 -> {
                val constraintFlag = first as ConstraintFlag
                val connectivityManager = second as ConnectivityManager
                val networkCallback = third as ConstraintNetworkCallback
                // The callback is unregistered only while the flag is set. Kind 2 writes a flag of
                // the same type from its header check.
                if (constraintFlag.active) {
                    Logs.get().debug(LogTag.TAG, "NetworkRequestConstraintController unregister callback")
                    connectivityManager.unregisterNetworkCallback(networkCallback)
                }
                Unit
            }
            2 -> {
                val httpParser = first as HttpParser
                val parsedHeader = second as ParsedHeader
                val constraintFlag = third as ConstraintFlag
                val header = parsedHeader.text
                val contentLength = parsedHeader.contentLength
                // The parser consumes the header text before any of its lines are scanned.
                httpParser.consume(header)
                // Every header line is checked before any parser field changes. A line longer than
                // 512 characters ends the whole branch with null, and its first 50 characters are
                // logged; that substring is always in range because the line is longer than 50.
                val seq = generateSequence(LineSource(6, header), LineFilter(0))
                val iter = LineIterator(seq)

                while (iter.hasNext()) {
                    val line = iter.next() as String
                    if (line.length > 512) {
                        ProxyLog.report("The server sent a too long line - ${line.substring(0, 50)}")
                        return null
                    }
                }
                // A known Content-Length switches the parser to mode 2, copies the bytes buffered
                // so far into body, sets expected and resets length to 0. For example, a
                // contentLength of 300 leaves expected at 300 and length at 0.
                if (contentLength != -1) {
                    httpParser.mode = 2
                    httpParser.body = Arrays.copyOf(httpParser.buffer, httpParser.length)
                    httpParser.expected = contentLength
                    httpParser.length = 0
                }
                // without a length the response is accepted only for a status code inside the range
                var z = contentLength != -1
                if (contentLength == -1) {
                    // Each header line is matched against the status-code pattern, and group 1 is
                    // parsed as an integer. Lines that do not match or do not parse are skipped.
                    // The first value inside the range, with both ends inclusive, accepts the
                    // response. With a range of 200..299, a line giving 204 accepts it, while 404
                    // leaves z false.
                    val list: ArrayList<*> = HttpParser.splitHeaders(header)
                    if (!list.isEmpty()) {
                        val iter2 = list.iterator()

                        while (iter2.hasNext()) {
                            val headerLine = iter2.next() as String
                            val match: Matcher = HttpParser.codePattern.pattern.matcher(headerLine)
                            val regex = if (match.find(0)) RegexMatch(match, headerLine) else null
                            val regexValue: String? = if (regex != null) (regex.groups() as MatchGroups).get(1) as String? else null
                            val valU: Int? = regexValue?.toIntOrNull()
                            if (valU != null) {
                                val range = httpParser.range
                                if (range.start <= valU && valU <= range.end) {
                                    z = true
                                    break
                                }
                            }
                        }
                    }
                }
                // The flag always ends up equal to the acceptance decision, and the parser's
                // result is delivered only when the response is accepted.
                constraintFlag.active = z
                if (z) {
                    httpParser.callback.deliver(httpParser.result)
                }
                Unit
            }
            3 -> {
                val cancelCheck = first as CancelCheck
                val completer = second as Completer
                val waiter = third as Waiter
                // Returns true when the check is already done at entry, or becomes done while poll
                // keeps returning false. Returns false as soon as poll returns true or the
                // condition on the argument returns false. The completer is started only when the
                // check was not done at entry. While poll is false and the condition holds, the
                // loop repeats with no pause between passes.
                var z = true
                if (!cancelCheck.isDone()) {
                    completer.start()
                    while (true) {
                        if (!(waiter.poll() as Boolean)) {
                            if (cancelCheck.isDone()) {
                                break
                            }
                            if (cancelCheck.condition(cancelCheck.argument) as Boolean) {
                                continue
                            }
                        }
                        z = false
                        break
                    }
                }
                z
            }
            4 -> {
                val atomicBoolean = first as AtomicBoolean
                val socket = second as Socket
                val descriptor = third as ParcelFileDescriptor
                // compareAndSet lets the closing run at most once among all callers that share
                // this flag, even when they run at the same time.
                if (atomicBoolean.compareAndSet(false, true)) {
                    // closing is best effort
                    try {
                        socket.close()
                    } catch (e: Throwable) {
                    }
                    // The descriptor is still closed when closing the socket threw, because each
                    // close has its own catch.
                    try {
                        descriptor.close()
                    } catch (e: Throwable) {
                    }
                }
                Unit
            }
            5 -> {
                val connectivityManager = first as ConnectivityManager
                val networkRequest = second as NetworkRequest
                val networkCallback = third as ConstraintNetworkCallback
                // Registers the callback for the request. Kind 1 performs the matching unregister.
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
                Unit
            }
            6 -> {
                val session = first as CheckSession
                val request = second as CheckRequest
                val requestId: Long = request.id
                val result = third as CheckResult
                val pending = session.pending
                val notifier = session.notifier
                // The result counts only if it answers the request the session is still waiting
                // for. Otherwise nothing is sent, shown or cleared.
                if (pending != null && pending.id == requestId) {
                    val context: Context = request.context
                    AnalyticsLogger.CheckUserResult.send(context, result.summary())
                    val muted = Messages.muted
                    // Notifications are skipped while muted, but the analytics event above and the
                    // limit check below still run.
                    if (!(muted.value() as Boolean)) {
                        // Each label comes from the current store and falls back to a built-in
                        // default when its key is absent. Because the type selector is fixed, the
                        // formatted branch always runs and the other branches never do.
                        val titleLabel = LabelStore.current().labels["LBL_CHECK_USER_TITLE"] as LocalizedLabel?
                            ?: LocalizedLabel("LBL_CHECK_USER_TITLE", "INFO. DO USUARIO", null)
                        val titleType: KClass<*> = CharSequence::class
                        val title: CharSequence = when (titleType) {
                            String::class -> titleLabel.value as CharSequence
                            CharSequence::class -> titleLabel.formatted() as CharSequence
                            else -> {
                                throw IllegalStateException("Type ${CharSequence::class} not supported")
                            }
                        }
                        val messageLabel = LabelStore.current().labels["LBL_CHECK_USER_MESSAGE"] as LocalizedLabel?
                            ?: LocalizedLabel(
                                "LBL_CHECK_USER_MESSAGE",
                                "\ud83d\udc64 Nome de usuario: {username}<br>\ud83d\udcc6 Expira em: {expiration_date}<br>\ud83d\udcc5 Dias restantes: {expiration_days}<br>\ud83d\udeab Conexoes: {count_connections}|{limit_connections}",
                                null
                            )
                        val messageType: KClass<*> = String::class
                        // Unlike the title, the message selector is String, so the raw label value
                        // is used without formatting.
                        val message: String = when (messageType) {
                            String::class -> messageLabel.value as String
                            CharSequence::class -> messageLabel.formatted() as String
                            else -> {
                                throw IllegalStateException("Type ${String::class} not supported")
                            }
                        }
                        // The message template goes through result.format before it is shown.
                        Notifier.show(notifier, title, result.format(message), null, R.drawable.ic_calendar, 1000, 12)
                    }
                    // The limiter applies only when the request asked for it, the session's
                    // limiter is enabled, and connections strictly exceed the limit. With a limit
                    // of 3, 3 connections pass and 4 trigger it.
                    if (request.checkLimit && session.limiterEnabled() as Boolean && result.connections > result.limit) {
                        // The session's limit handling and the analytics event run whether or not
                        // notifications are muted.
                        session.onLimitExceeded(context)
                        AnalyticsLogger.LimitExceeded.send(context, "")
                        if (!(muted.value() as Boolean)) {
                            val lbl = LabelStore.current().labels["LBL_LIMITER_TITLE"] as LocalizedLabel?
                                ?: LocalizedLabel("LBL_LIMITER_TITLE", "LIMITER", null)
                            val limiterTitleType: KClass<*> = CharSequence::class
                            val limiterTitle: CharSequence = when (limiterTitleType) {
                                String::class -> lbl.value as CharSequence
                                CharSequence::class -> lbl.formatted() as CharSequence
                                else -> {
                                    throw IllegalStateException("Type ${CharSequence::class} not supported")
                                }
                            }
                            val messageLbl = LabelStore.current().labels["LBL_LIMITER_TEXT"] as LocalizedLabel?
                                ?: LocalizedLabel("LBL_LIMITER_TEXT", "Desculpe, mas atualmente o numero maximo de conexoes permitidas foi atingido. Por favor, tente novamente mais tarde ou entre em contato com o suporte para obter mais informacoes. Obrigado", null)
                            val limiterTextType: KClass<*> = CharSequence::class
                            val limiterText: CharSequence = when (limiterTextType) {
                                String::class -> messageLbl.value as CharSequence
                                CharSequence::class -> messageLbl.formatted() as CharSequence
                                else -> {
                                    throw IllegalStateException("Type ${CharSequence::class} not supported")
                                }
                            }
                            Notifier.show(notifier, limiterTitle, limiterText, null, R.drawable.ic_warning, 1001, 12)
                        }
                    }
                    // Pending is read again rather than reusing the earlier value, so a different
                    // request that replaced it in the meantime is not cleared.
                    val current = session.pending
                    if (current != null && current.id == requestId) {
                        session.pending = null
                    }
                }
                Unit
            }
            else -> {
                // Any kind outside 0 to 6 lands here. It is treated as a failed user check, with
                // the third slot holding the error.
                val session = first as CheckSession
                val request = second as CheckRequest
                val requestId: Long = request.id
                val throwable = third as Throwable
                val pending = session.pending
                if (pending != null && pending.id == requestId) {
                    val context: Context = request.context
                    // An error without a message gives an empty string, which serves as both the
                    // analytics payload and the notification body.
                    val message = throwable.message ?: ""
                    AnalyticsLogger.CheckUserFailed.send(context, message)
                    if (!(Messages.muted.value() as Boolean)) {
                        val notifier = session.notifier
                        val lbl = LabelStore.current().labels["LBL_CHECKING_USER_FAILED"] as LocalizedLabel?
                            ?: LocalizedLabel("LBL_CHECKING_USER_FAILED", "Falha ao verificar usuario", null)
                        val titleType: KClass<*> = CharSequence::class
                        val title: CharSequence = when (titleType) {
                            String::class -> lbl.value as CharSequence
                            CharSequence::class -> lbl.formatted() as CharSequence
                            else -> {
                                throw IllegalStateException("Type ${CharSequence::class} not supported")
                            }
                        }
                        Notifier.show(notifier, title, message, null, 0, 0, 60)
                    }
                    // The same re-check as the success path: pending is cleared only if it still
                    // holds this request.
                    val current = session.pending
                    if (current != null && current.id == requestId) {
                        session.pending = null
                    }
                }
                Unit
            }
        }
    }
}
