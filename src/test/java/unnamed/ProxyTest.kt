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
    private val flag = ConstraintFlag()

    private fun parser(bytes: ByteArray) = HttpParser(bytes, bytes.size, 200..299, { delivered += it }, "socket")

    private fun accepted(head: String): Boolean? {
        flag.active = false
        ConnectionTask(parser(head.toByteArray()), ParsedHeader(head, -1), flag, 2).execute() ?: return null
        return flag.active
    }

    private fun expand(payload: String): String {
        val task = SwitchTask(2, ProxyTarget("h", 80, "UA"))
        val m = Pattern.compile("\\[\\w+]|\\\\[nrNR]").matcher(payload)
        val out = StringBuffer()
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(task(MatchedText(m)) as String))
        return m.appendTail(out).toString()
    }

    private fun ports(spec: String) =
        (SwitchTask(11, PortSpecParser(Regex(":"), Regex(","), Regex(":"), "tcp:", 443))(spec) as Sequence<*>).toList()

    @Test fun findsProxyEntry() {
        val b = ProxyTarget("b", 8080, "UA")
        val config = ProxyConfig(listOf(ProxyTarget("a", 8080, "UA"), b))
        assertSame(b, ConnectionTask(ConnectionPool(ProxyStore()), config, AppConfig(lazyOf("b:8080")), 0).execute())
    }

    @Test fun readsResponseHead() {
        val head = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n"
        val p = parser((head + "hello").toByteArray())
        ConnectionTask(p, ParsedHeader(head, 5), flag, 2).execute()
        assertEquals(listOf(2, "hello", 5, 0, true), listOf(p.mode, String(p.body), p.expected, p.length, flag.active))
        assertEquals(listOf("socket"), delivered)
    }

    @Test fun headEdges() {
        assertEquals(null, accepted("HTTP/1.1 200 OK\r\nX: ${"a".repeat(510)}\r\n\r\n"))
        val codes = listOf("200", "299", "199", "300", "abc").map { accepted("HTTP/1.1 $it x\r\n\r\n") }
        assertEquals(listOf(true, true, false, false, false), codes)
        assertEquals(2, delivered.size)
    }

    @Test fun expandsPayloadTokens() = assertEquals(
        "CONNECT h:80 HTTP/1.1\r\nHost: h:80\r\nX-Host: h:80\r\nUser-Agent: UA\n\r[x]",
        expand("CONNECT [ssh] HTTP/1.1[crlf]Host: [host]:[port][cr][lf]X-Host: [host_port]\\r\\nUser-Agent: [ua][lfcr][x]")
    )

    @Test fun upperCaseTokens() = assertEquals("h:80\r\n\n[Unknown]", expand("[HOST]:[Port][CRLF]\\N[Unknown]"))

    @Test fun parsesPortSpec() = assertEquals(listOf("host:80", "host:8080"), ports("host:80:8080"))

    @Test fun portSpecEdges() {
        assertEquals(listOf("tcp:80", "tcp:81"), ports("tcp:h:80,h:81"))
        assertEquals(listOf("host:443"), ports("host"))
    }

    @Test fun handlesBytesAndText() {
        val text = TextConsumer()
        val packets = SwitchTask(4, BytePacketReader(ByteMessageDecoder(text)))
        packets(byteArrayOf(0, 3, 97))
        packets(byteArrayOf(98, 99, 0, 1, 100, 0))
        val stream = SwitchTask(9, ByteStreamParser(text))
        for (chunk in listOf("e\r\nf", "g\n", "h")) stream(chunk.toByteArray())
        stream(null)
        SwitchTask(22, ByteMessageDecoder(text))("é".toByteArray())
        SwitchTask(21, text)("i\n\nj")
        SwitchTask(3, TextForwarder(text))("k")
        assertEquals(listOf("abc", "d", "e", "fg", "h", "é", "i", "j"), text.lines)
        ShadowLooper.idleMainLooper()
        assertEquals("k", text.lines.last())
    }
}
