/*
 * Robolectric tests for the proxy path. They cover how HttpParser reads a response head and body
 * when ConnectionTask drives it, and how payload templates are expanded token by token. They also
 * cover how port specs become host:port strings and how packets, byte streams and text are split
 * into lines for a consumer. Parsers report results through a callback that appends to
 * `delivered`. ConnectionTask sets the shared `accepted` flag when a status falls inside the
 * parser's range.
 */
package unnamed

import java.util.regex.Matcher
import java.util.regex.Pattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProxyTest {
    private val delivered = ArrayList<Any?>()
    private val accepted = ConstraintFlag()

    /**
     * Accepts statuses 200 to 299; every delivered result is appended to `delivered`, and "socket"
     * is the value expected there.
     */
    private fun parser(bytes: ByteArray) = HttpParser(bytes, bytes.size, 200..299, { result -> delivered += result }, "socket")

    /**
     * Returns null when ConnectionTask returns null, otherwise the accepted flag. The flag is
     * reset first so that a true from an earlier head cannot carry over; -1 is passed as the
     * content length.
     */
    private fun acceptsHead(head: String): Boolean? {
        accepted.active = false
        ConnectionTask(parser(head.toByteArray()), ParsedHeader(head, -1), accepted, 2).invoke() ?: return null
        return accepted.active
    }

    private fun expand(payload: String): String {
        // Kind 2 maps one matched token to its replacement text for this target.
        val replaceToken = SwitchTask(2, ProxyTarget("h", 80, "UA"))
        // Matches bracketed word tokens and the escapes \n and \r in either case.
        val matcher = Pattern.compile("\\[\\w+]|\\\\[nrNR]").matcher(payload)
        val expanded = StringBuffer()
        while (matcher.find()) {
            // quoteReplacement makes any $ or \ in the replacement literal instead of a group
            // reference.
            matcher.appendReplacement(expanded, Matcher.quoteReplacement(replaceToken(MatchedText(matcher)) as String))
        }
        return matcher.appendTail(expanded).toString()
    }

    /**
     * Kind 11 turns a spec into a sequence of host:port strings, using the given separators, the
     * "tcp:" prefix and default port 443.
     */
    private fun ports(spec: String) =
        (SwitchTask(11, PortSpecParser(Regex(":"), Regex(","), Regex(":"), "tcp:", 443))(spec) as Sequence<*>).toList()

    @Test
    fun findsProxyMatchingSavedHostAndPort() {
        val saved = ProxyTarget("b", 8080, "UA")
        val config = ProxyConfig(listOf(ProxyTarget("a", 8080, "UA"), saved))
        // Case 0 returns the configured target whose host and port match the lazily supplied
        // "b:8080", and it must be the same instance.
        val found = ConnectionTask(ConnectionPool(ProxyStore()), config, AppConfig(lazyOf("b:8080")), 0).invoke()
        assertSame(saved, found)
    }

    @Test
    fun readsContentLengthBodyAfterHead() {
        val head = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n"
        val parser = parser((head + "hello").toByteArray())
        // The head is followed by a 5-byte body. The parser must end in mode 2 with body "hello",
        // 5 expected, 0 remaining and the status accepted, and it must deliver exactly once.
        ConnectionTask(parser, ParsedHeader(head, 5), accepted, 2).invoke()
        assertEquals(
            listOf(2, "hello", 5, 0, true),
            listOf(parser.mode, String(parser.body), parser.expected, parser.length, accepted.active),
        )
        assertEquals(listOf("socket"), delivered)
    }

    @Test
    fun abortsLongLinesAndChecksStatusRange() {
        // A header line padded with 510 characters makes the task abort and return null.
        assertEquals(null, acceptsHead("HTTP/1.1 200 OK\r\nX: ${"a".repeat(510)}\r\n\r\n"))
        // Only 200 and 299 fall in range; 199, 300 and a non-numeric status are rejected.
        val statuses = listOf("200", "299", "199", "300", "abc").map { status -> acceptsHead("HTTP/1.1 $status x\r\n\r\n") }
        assertEquals(listOf(true, true, false, false, false), statuses)
        // Only the two accepted heads delivered a result; neither the aborted head nor the
        // rejected ones did.
        assertEquals(2, delivered.size)
    }

    @Test
    fun expandsPayloadTokensAndKeepsUnknownOnes() = assertEquals(
        "CONNECT h:80 HTTP/1.1\r\nHost: h:80\r\nX-Host: h:80\r\nUser-Agent: UA\n\r[x]",
        expand("CONNECT [ssh] HTTP/1.1[crlf]Host: [host]:[port][cr][lf]X-Host: [host_port]\\r\\nUser-Agent: [ua][lfcr][x]"),
    )

    @Test
    fun matchesTokensIgnoringCase() = assertEquals("h:80\r\n\n[Unknown]", expand("[HOST]:[Port][CRLF]\\N[Unknown]"))

    /**
     * Every port listed after the host yields its own entry.
     */
    @Test
    fun mapsEveryPortOfEntryToHost() = assertEquals(listOf("host:80", "host:8080"), ports("host:80:8080"))

    @Test
    fun stripsPrefixAndFallsBackToDefaultPort() {
        // Comma-separated entries each yield one result, and a bare host takes the default port
        // 443.
        assertEquals(listOf("tcp:80", "tcp:81"), ports("tcp:h:80,h:81"))
        assertEquals(listOf("host:443"), ports("host"))
    }

    @Test
    fun splitsPacketsStreamsAndTextIntoLines() {
        val consumer = TextConsumer()
        val packets = SwitchTask(4, BytePacketReader(ByteMessageDecoder(consumer)))
        // One packet is split across two calls. The expected lines show that the reader buffers
        // partial input until a packet is complete.
        packets(byteArrayOf(0, 3, 97))
        packets(byteArrayOf(98, 99, 0, 1, 100, 0))
        val stream = SwitchTask(9, ByteStreamParser(consumer))
        // "f" and "g" arrive in separate chunks but join into "fg"; CR LF and LF both end a line.
        for (chunk in listOf("e\r\nf", "g\n", "h")) stream(chunk.toByteArray())
        // null flushes the unterminated "h".
        stream(null)
        // Kind 22 decodes the bytes as UTF-8, so "é" arrives as one character.
        SwitchTask(22, ByteMessageDecoder(consumer))("é".toByteArray())
        // Kind 21 splits text on newlines and drops the empty line.
        SwitchTask(21, consumer)("i\n\nj")
        // Kind 3 forwards through the main looper, so "k" only appears after the idle below.
        SwitchTask(3, TextForwarder(consumer))("k")
        assertEquals(listOf("abc", "d", "e", "fg", "h", "é", "i", "j"), consumer.lines)
        ShadowLooper.idleMainLooper()
        assertEquals("k", consumer.lines.last())
    }
}
