package unnamed

import androidx.work.impl.WorkDatabase
import com.dtunnel.DtApplication
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InfraTest {
    private fun act(o: Any, c: Int) = ActionRunnable(0, o, Any::class.java, "", "", 0, c)
    private fun ar(o: Any, c: Int) = act(o, c).execute()
    private fun st(k: Int, o: Any, v: Any? = null) = SwitchTask(k, o).invoke(v)
    private val w = ThreadWatchdog.state
    private val t = Thread.currentThread()
    private var n = 0

    @Test fun j32() {
        val app = RuntimeEnvironment.getApplication() as DtApplication
        assertSame(app, app.module.mappings["android.content.Context::_root_"]!!.get())
        assertNull(app.settings.getString("x"))
    }

    @Test fun j33() {
        val id = { (st(10, SessionDataSerializer(), DataCorruptionException("")) as SessionData).details.sessionId }
        assertNotEquals(id(), id())
    }

    @Test fun j34() {
        val s = SwitchTask(object : SpecOwner {}, PartialSpec(1, 2, 3, 4, 0)).invoke(PartialSpec(null, 9, null, 8, 0))
        s as PartialSpec
        val q = PendingRequest()
        SwitchTask(q, object : RequestCallback {}).invoke(null)
        val h = HandleHolder(null)
        st(18, h, object : CallbackHandle {})
        val x = (st(5, SpecProvider { it.primary }, s) as SpecAction).execute()
        assertEquals(listOf(1, 9, 3, 8, 9, true), listOf(s.type, s.primary, s.secondary, s.tertiary, x, q.isDone))
        assertNotNull(h.handle)
    }

    @Test fun j35() {
        val v = listOf(
            ar(ProviderSource(::ProviderResult), 12) is ProviderResult, ar(ConfigProvider { 1 }, 19),
            ar(ResultSource { 2 }, 21), ar(ProviderHolder { ProviderItem(3) }, 23), st(15, IndexedSource { it + 3 }, 1),
            st(20, ValueSource { 5 }), st(17, TypeDescriptor("U", mapOf("id" to TypeDescriptor("Int"))), 0)
        )
        assertEquals(listOf(true, 1, 2, 3, 4, 5, "id: Int"), v)
    }

    @Test fun j36() {
        val job = PendingRequest()
        val db = WorkDatabase(CoroutineScopeHolder(mapOf(ContextKeys.JOB to JobHandle(job))), ConnectionManager { n++ })
        assertSame(Unit, ar(db, 11))
        assertTrue(job.isCancelled && db.trackerStopped && n == 1)
    }

    @Test fun j37() {
        val l = CountDownLatch(0)
        w.owner.set(t)
        w.flags.set(1)
        ThreadWatchdog.pendingLatch.set(l)
        st(99, l, t)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(null, null, 0), listOf(ThreadWatchdog.pendingLatch.get(), w.owner.get(), w.flags.get()))
        val c = object : BaseCollection() { override val size = 1; override fun iterator() = listOf(this).iterator() }
        assertEquals("[(this Collection)]", "$c")
    }

    @Test fun edges() {
        ar(SafeInvoker(act(ClosableHandle { n++ }, 22), false), 99)
        ar(SafeInvoker(act(ClosableHandle { n++; error("") }, 22), true), 99)
        assertNull(ar(WorkDatabase(CoroutineScopeHolder(emptyMap()), null), 11))
        w.owner.set(t)
        w.flags.set(0)
        st(99, object : CountDownLatch(1) { override fun await(l: Long, u: TimeUnit) = false }, t)
        assertEquals(listOf(1, 1), listOf(n, w.flags.get()))
    }
}
