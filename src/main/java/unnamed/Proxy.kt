package unnamed

import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.regex.Matcher
import java.util.regex.Pattern

class ProxyTarget(val host: String, val port: Int, val userAgent: String) {
    override fun toString() = "$host:$port"
}

class ProxyConfig(private val targets: List<ProxyTarget>) {
    fun entries() = targets
}

/** [settings] holds the chosen proxy as "host:port", read when first needed. */
class AppConfig(val settings: Lazy<String?>)

/** Finds a proxy entry by its "host:port" text. */
class ProxyStore {
    fun lookup(key: Any?, entries: List<*>) = entries.firstOrNull { it.toString() == key }
}

class ConnectionPool(val store: ProxyStore)

/** Reads a proxy's HTTP response: the head (mode 1), then [expected] body bytes (mode 2). */
class HttpParser(var buffer: ByteArray, var length: Int, val range: IntRange, val callback: Callback, val result: Any?) {
    var mode = 1
    var body = ByteArray(0)
    var expected = 0

    /** Drops the head, read one char a byte, from the buffer, keeping what came after it. */
    fun consume(header: String) {
        buffer.copyInto(buffer, 0, header.length, length)
        length -= header.length
    }

    fun interface Callback {
        fun deliver(result: Any?)
    }

    class Compiled(val pattern: Pattern)

    companion object {
        val codePattern = Compiled(Pattern.compile("^HTTP/\\S+\\s+(\\S+)"))

        fun splitHeaders(header: String) = ArrayList(header.lines())
    }
}

val IntRange.end get() = last

class ParsedHeader(val text: String, val contentLength: Int)

object ProxyLog {
    fun report(message: String) = Log.w("Proxy", message)
}

class MatchedText(val matcher: Matcher, input: CharSequence? = null) {
    fun groups() = MatchGroups(matcher)
}

typealias RegexMatch = MatchedText

class MatchGroups(private val matcher: Matcher) {
    fun get(index: Int): String? = matcher.group(index)
}

/** Kind 0: the text after its first line break, null at the end; kind 2: an error's cause. */
class StepFunction(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?) =
        if (kind == 2) (value as Throwable).cause else (value as String).substringAfter('\n', "").ifEmpty { null }
}

typealias LineFilter = StepFunction

/** Kind 6: a line walk starting at the whole text. */
class LineSource(kind: Int, text: String) : () -> Any? by { text }

/** The line at the start of each text a line walk visits. */
class LineIterator(walk: Sequence<*>) : Iterator<Any?> by (walk.map { (it as String).substringBefore('\n').removeSuffix("\r") }.iterator())

/** Kind 1: the items in order. */
class IndexedItems(kind: Int, items: List<*>) : Sequence<Any?> by items.asSequence()

/** Kind 4: a port to "host:port". */
class HostMapper(host: String?, kind: Int) : (Any?) -> Any? by { port: Any? -> "$host:$port" }

class PortSpecParser(val hostPattern: Regex, val entrySplitter: Regex, val portSplitter: Regex, val prefix: String, val defaultPort: Int)

/** Keeps the non-blank lines of the text it gets; submitted text is taken on the main thread. */
class TextConsumer {
    val lines = ArrayList<String>()

    fun accept(text: String?) {
        text?.lines()?.filterTo(lines) { it.isNotBlank() }
    }

    fun submit(text: String?) = MainThread.post { accept(text) }
}

class TextForwarder(val receiver: TextConsumer)

class ByteMessageDecoder(val consumer: TextConsumer) {
    companion object {
        fun handleBytes(self: ByteMessageDecoder, bytes: ByteArray?): Any? = self.consumer.accept(bytes?.toString(Charsets.UTF_8))
    }
}

/** Splits a byte stream into lines for the consumer; null bytes end the stream and hand on the rest. */
class ByteStreamParser(val consumer: TextConsumer) {
    private val line = ByteArrayOutputStream()

    companion object {
        fun handleBytes(self: ByteStreamParser, bytes: ByteArray?): Any? {
            for (byte in bytes ?: byteArrayOf(10)) {
                if (byte.toInt() != 10) {
                    self.line.write(byte.toInt())
                } else {
                    self.consumer.accept(self.line.toString("UTF-8"))
                    self.line.reset()
                }
            }
            return Unit
        }
    }
}

/** Reads packets, each a two-byte big-endian length and that many bytes, and has each decoded. */
class BytePacketReader(val decoder: ByteMessageDecoder) {
    private var pending = ByteArray(0)

    companion object {
        fun handleBytes(self: BytePacketReader, bytes: ByteArray?): Any? {
            var data = self.pending + (bytes ?: return Unit)
            while (data.size >= 2) {
                val size = (data[0].toInt() and 255 shl 8) + (data[1].toInt() and 255) + 2
                if (data.size < size) break
                ByteMessageDecoder.handleBytes(self.decoder, data.copyOfRange(2, size))
                data = data.copyOfRange(size, data.size)
            }
            self.pending = data
            return Unit
        }
    }
}
