/*
 * Robolectric tests for the app's infrastructure: application module registration and settings,
 * recovery from corrupt session data, merging of partial specs, provider lambdas, the WorkDatabase
 * close path, SafeInvoker, the thread watchdog and a collection's toString. Two helpers wrap the
 * shared dispatch objects: ActionRunnable for zero-argument cases and SwitchTask for one-argument
 * kinds. The watchdog state and ThreadWatchdog.pendingLatch are static, so each watchdog test sets
 * every field it reads before acting. Close callbacks increment closeCount, which the tests
 * compare with the number of runs that should have reached them.
 */
package unnamed

import androidx.work.impl.WorkDatabase
import com.dtunnel.DtApplication
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class InfraTest {
    /**
     * The watchdog's static state object; the tests set its owner and flags explicitly rather than
     * relying on earlier values.
     */
    private val watchdog = ThreadWatchdog.state
    /**
     * The test thread serves as the watchdog owner.
     */
    private val thread = Thread.currentThread()
    private var closeCount = 0

    /**
     * The class and name arguments are left empty; only the target and the case affect these
     * calls.
     */
    private fun runnable(target: Any, case: Int) = ActionRunnable(0, target, Any::class.java, "", "", 0, case)

    private fun runCase(target: Any, case: Int) = runnable(target, case).invoke()

    private fun switchTask(kind: Int, target: Any, argument: Any? = null) = SwitchTask(kind, target).invoke(argument)

    @Test
    fun registersApplicationAndLoadsSettings() {
        val app = RuntimeEnvironment.getApplication() as DtApplication
        // The module maps the Context key to a provider that returns the application itself.
        assertSame(app, app.module.mappings["android.content.Context::_root_"]!!.get())
        // An unknown key yields null from the settings.
        assertNull(app.settings.getString("x"))
    }

    @Test
    fun recoversSessionDataAfterCorruption() {
        // Kind 10 answers a corruption exception with fresh SessionData. Two calls giving
        // different session ids shows that a new id is generated on every recovery.
        val sessionId = { (switchTask(10, SessionDataSerializer(), DataCorruptionException("")) as SessionData).details.sessionId }
        assertNotEquals(sessionId(), sessionId())
    }

    @Test
    fun mergesSpecsAndCompletesCallbacks() {
        // The argument's non-null fields override the base: (1, 2, 3, 4) merged with (null, 9,
        // null, 8) gives (1, 9, 3, 8).
        val merged = SwitchTask(object : SpecOwner {}, PartialSpec(1, 2, 3, 4, 0)).invoke(PartialSpec(null, 9, null, 8, 0)) as PartialSpec
        val request = PendingRequest()
        // Invoking with a callback is expected to complete the pending request.
        SwitchTask(request, object : RequestCallback {}).invoke(null)
        val holder = HandleHolder(null)
        switchTask(18, holder, object : CallbackHandle {})
        // Kind 5 binds the provider to the merged spec and returns a SpecAction; invoking it
        // applies the lambda, giving primary 9.
        val primary = (switchTask(5, SpecProvider { spec -> spec.primary }, merged) as SpecAction).invoke()
        assertEquals(listOf(1, 9, 3, 8), listOf(merged.type, merged.primary, merged.secondary, merged.tertiary))
        assertEquals(9, primary)
        assertTrue(request.isDone)
        assertNotNull(holder.handle)
    }

    @Test
    fun providersReturnTheirValues() {
        // Each entry must equal its position in the expected list. For example, IndexedSource
        // receives index 1 and adds 3 to give 4, and TypeDescriptor formats its field at index 0
        // as "id: Int".
        val values = listOf(
            runCase(ProviderSource(::ProviderResult), 12) is ProviderResult,
            runCase(ConfigProvider { 1 }, 19),
            runCase(ResultSource { 2 }, 21),
            runCase(ProviderHolder { ProviderItem(3) }, 23),
            switchTask(15, IndexedSource { index -> index + 3 }, 1),
            switchTask(20, ValueSource { 5 }),
            switchTask(17, TypeDescriptor("U", mapOf("id" to TypeDescriptor("Int"))), 0),
        )
        assertEquals(listOf(true, 1, 2, 3, 4, 5, "id: Int"), values)
    }

    @Test
    fun closesWorkDatabaseOnlyWhenScopeHasJob() {
        val job = PendingRequest()
        // The scope's context map holds a job, and the connection manager's callback counts
        // closes.
        val database = WorkDatabase(CoroutineScopeHolder(mapOf(ContextKeys.JOB to JobHandle(job))), ConnectionManager { closeCount++ })
        // With a job present, case 11 returns Unit, cancels the job, stops the tracker and calls
        // the close callback once.
        assertSame(Unit, runCase(database, 11))
        assertTrue(job.isCancelled && database.trackerStopped && closeCount == 1)
        // Without a job in the scope, the same case returns null.
        assertNull(runCase(WorkDatabase(CoroutineScopeHolder(emptyMap()), null), 11))
    }

    @Test
    fun safeInvokerRunsOnlyWhenEnabledAndSwallowsFailures() {
        // A disabled invoker never runs its runnable. The enabled one runs it, increments the
        // count and has its exception swallowed, so the total is 1.
        runCase(SafeInvoker(runnable(ClosableHandle { closeCount++ }, 22), false), 99)
        runCase(SafeInvoker(runnable(ClosableHandle { closeCount++; error("") }, 22), true), 99)
        assertEquals(1, closeCount)
    }

    @Test
    fun watchdogReleasesOwnerWhenLatchOpens() {
        // A latch with count 0 is already open, so waiting on it returns at once.
        val latch = CountDownLatch(0)
        watchdog.owner.set(thread)
        watchdog.flags.set(1)
        ThreadWatchdog.pendingLatch.set(latch)
        // Kind 99 waits on the latch for the thread; after the idle, the pending latch and the
        // owner are cleared and the flags reset to 0.
        switchTask(99, latch, thread)
        idleMainLooper()
        assertEquals(listOf(null, null, 0), listOf(ThreadWatchdog.pendingLatch.get(), watchdog.owner.get(), watchdog.flags.get()))
    }

    @Test
    fun watchdogFlagsOwnerWhenLatchTimesOut() {
        watchdog.owner.set(thread)
        watchdog.flags.set(0)
        // The overridden await reports a timeout, which makes kind 99 set the flags to 1.
        switchTask(99, object : CountDownLatch(1) { override fun await(timeout: Long, unit: TimeUnit) = false }, thread)
        assertEquals(1, watchdog.flags.get())
    }

    @Test
    fun collectionPrintsItselfAsMarker() {
        // A collection whose only element is itself prints the marker "(this Collection)" instead
        // of recursing.
        val collection = object : BaseCollection() {
            override val size = 1
            override fun iterator() = listOf(this).iterator()
        }
        assertEquals("[(this Collection)]", "$collection")
    }
}
