/*
 * Exercises the connection layer: the controller's indicators, username resync and polling on
 * connect, the shared connection status, service and tunnel commands, socket and descriptor
 * cleanup, network callbacks, waiting on tasks and the connect watcher's timeout. Most steps go
 * through ActionRunnable, ActionDispatcher, ConnectionTask or SwitchTask, whose integer case or
 * kind picks the action, so each number below names one behaviour. State lives in the app's
 * settings, in global holders such as ConnectionStateHolder and WorkScheduler, and in
 * Robolectric's shadows, which the assertions read back.
 */
package unnamed

import android.app.Dialog
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.core.hotspot.service.HotSpotService
import com.dtunnel.DtApplication
import com.proto.service.DTunnelVpnService
import com.ssh.service.SshVpnService
import com.xray.service.XrayVpnService
import google.android.a1.R
import java.net.Socket
import java.time.Duration
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val app = RuntimeEnvironment.getApplication() as DtApplication
    /**
     * Counted down by the sync scheduler's poll, so a successful await shows the poll ran at least
     * once.
     */
    private val polled = CountDownLatch(1)
    private val dependencies = ConnectionDependencies(app.settings, app, { UserProfile("ana", null) }, { null }, { true },
        SyncScheduler(60_000, polled::countDown), Notifier(app))
    private val controller = ConnectionController(FeedbackBinding(), dependencies, { true }, SoundPlayer(app)) { true }
    /**
     * Records every indicator in the order it is emitted; observe is given a null owner.
     */
    private val indicators = ArrayList<ConnectionIndicator>().also { controller.binding.indicator.observe(null, it::add) }

    private fun runCase(target: Any?, case: Int) = ActionRunnable(0, target, javaClass, "f", "f()V", 0, case).invoke()

    /**
     * Like runCase, but the kind picks an action that takes argument.
     */
    private fun dispatch(receiver: Any?, kind: Int, argument: Any?) =
        ActionDispatcher(1, receiver, javaClass, "f", "f()V", 0, kind).invoke(argument)

    /**
     * Optionally seeds the saved username and its sync time, runs the connected case 4 and reports
     * whether a new DeviceIdentitySyncWorker entry appeared; get waits for that work to finish, so
     * the next call sees its effect.
     */
    private fun connectingSchedulesSync(savedUsername: String? = null, syncedAt: Long = 0): Boolean {
        savedUsername?.let { username ->
            app.settings.putString("CURRENT_USERNAME_SAVE_IN_SERVER", username)
            app.settings.putLong("CURRENT_USERNAME_SYNCED_AT", syncedAt)
        }
        val previous = WorkScheduler.work["DeviceIdentitySyncWorker"]
        runCase(controller, 4)
        return WorkScheduler.work["DeviceIdentitySyncWorker"]?.apply { get() } !== previous
    }

    @Test
    fun connectedShowsIndicatorsResyncsUsernamePollsOnceAndPlaysSound() {
        val now = System.currentTimeMillis()
        // The profile user is "ana", so a saved "ana" synced 9 ms ago needs no resync.
        assertFalse(connectingSchedulesSync("ana", now - 9))
        assertEquals(listOf(ConnectingState, StatusIndicator(ConnectionStatus.Connected), ConnectedState), indicators)
        val poll = dependencies.sync.future
        assertTrue(polled.await(5, TimeUnit.SECONDS))
        // A different saved name, a sync time of 0, one in the future or one 604_800_000 ms (7
        // days) old each force a resync.
        assertTrue(connectingSchedulesSync("bob", now - 9))
        assertTrue(connectingSchedulesSync("ana"))
        assertTrue(connectingSchedulesSync("ana", now + 60_000))
        assertTrue(connectingSchedulesSync("ana", now - 604_800_000))
        assertTrue(connectingSchedulesSync("bob"))
        // With nothing seeded again, the state left by the previous sync needs no new one.
        assertFalse(connectingSchedulesSync())
        // Every connect reused one poll future, so polling started only once.
        assertSame(poll, dependencies.sync.future)
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
        val sounds = shadowOf(controller.soundPlayer.pool)
        // The sound pool plays only after its resource reports as loaded.
        sounds.notifyResourceLoaded(R.raw.connected, true)
        assertTrue(sounds.wasResourcePlayed(R.raw.connected))
    }

    @Test
    fun resetAndAuthFailureShowTheirIndicators() {
        // Cases 5 and 6, each run after a connect, show Disconnected and cancel the sync poll.
        for (case in 5..6) {
            runCase(controller, 4)
            runCase(controller, case)
            assertEquals(StatusIndicator(ConnectionStatus.Disconnected), indicators.last())
            assertTrue(dependencies.sync.future!!.isCancelled)
        }
        // Case 7 emits the AuthFailed status, then the auth-failed state.
        runCase(controller, 7)
        assertEquals(listOf(StatusIndicator(ConnectionStatus.AuthFailed), AuthFailedState), indicators.takeLast(2))
    }

    @Test
    fun statusWrittenOnChangeIsReadReportedAndReset() {
        // Kind 7 writes the status, case 14 reads it and the diagnostics report shows it; case 15
        // resets it, so case 16 then reads Disconnected.
        dispatch(ConnectionStateHolder.state, 7, ConnectionStatus.Connected)
        assertEquals(ConnectionStatus.Connected, runCase(null, 14))
        assertTrue("Connection: Connected" in DiagnosticsReporter(app).buildReport().asText())
        runCase(null, 15)
        assertEquals(ConnectionStatus.Disconnected, runCase(StatusSource(ConnectionStateHolder.state), 16))
    }

    @Test
    fun serviceAndTunnelCommandsReachTheirCores() {
        val (sshService, xrayService, protoService, hotSpotService) = listOf(SshVpnService::class.java, XrayVpnService::class.java,
            DTunnelVpnService::class.java, HotSpotService::class.java).map { service -> Robolectric.buildService(service).create().get() }
        val tunnel = TunnelController(TunnelCore.Xray)
        // Each pair runs one command case on a service or the tunnel; the Xray core's events
        // record the resulting starts and stops in order.
        for ((target, case) in listOf(sshService to 13, tunnel to 24, xrayService to 26, xrayService to 25, xrayService to 27, tunnel to 28)) {
            runCase(target, case)
        }
        // Case 17 makes the service stop itself and case 18 stops it through the context.
        for (case in 17..18) runCase(ServiceStopper(app, SshVpnService::class.java), case)
        assertTrue(shadowOf(sshService).isStoppedBySelf)
        assertNotNull(shadowOf(app).nextStoppedService)
        assertEquals(listOf("started", "stopped", "started", "stopped", "stopped", "stopped"), TunnelCore.Xray.events)
        dispatch(protoService, 6, "ping")
        // HotSpot events are handled through the main looper, so none are recorded until it is
        // idled below.
        HotSpotEvent.entries.forEach { event -> dispatch(hotSpotService, 11, event) }
        assertEquals(listOf("ping"), TunnelCore.Proto.events + TunnelCore.HotSpot.events)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("started", "stopped"), TunnelCore.HotSpot.events)
    }

    @Test
    fun closesEveryRegisteredSession() {
        val sockets = listOf(Socket(), Socket())
        // Kind 12 closes every socket in the registry, using the given lock.
        dispatch(SessionRegistry(ReentrantLock(), sockets.associateWith(::SessionItem)), 12, null)
        assertTrue(sockets.all { socket -> socket.isClosed })
    }

    @Test
    fun closesSocketAndDescriptorOnce() {
        val (socket, otherSocket, closed) = Triple(Socket(), Socket(), AtomicBoolean())
        val descriptor = ParcelFileDescriptor.createPipe()[0]
        // Both tasks share the closed flag: the first closes the socket and the descriptor, so the
        // second, for another socket, closes nothing.
        ConnectionTask(closed, TunnelSession(), socket, descriptor).invoke()
        ConnectionTask(closed, otherSocket, descriptor, 4).invoke()
        assertTrue(socket.isClosed)
        assertFalse(descriptor.fileDescriptor.valid())
        assertFalse(otherSocket.isClosed)
    }

    @Test
    fun registersNetworkCallbackAndUnregistersItWhenFlagged() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val callback = ConstraintNetworkCallback()
        val flag = ConstraintFlag()
        // Kind 5 registers the callback; kind 1 unregisters it only while the flag is active.
        ConnectionTask(connectivity, NetworkRequest.Builder().build(), callback, 5).invoke()
        for (active in listOf(false, true)) {
            flag.active = active
            ConnectionTask(flag, connectivity, callback, 1).invoke()
            assertEquals(!active, callback in shadowOf(connectivity).networkCallbacks)
        }
    }

    @Test
    fun waitsUntilTaskIsDoneOrNoLongerWaiting() {
        val keepWaiting = { target: Any? -> target }
        // Kind 3 waits on the task for as long as the check says to keep waiting.
        fun waitFor(sleepMillis: Long, waiting: Boolean) = FutureTask { Thread.sleep(sleepMillis) }.let { task ->
            ConnectionTask(CancelCheck(task, keepWaiting, waiting), Completer(task), Waiter(), 3).invoke()
        }
        // A 50 ms task gives true; with waiting off, a 3000 ms task gives false without being
        // waited for.
        assertEquals(true, waitFor(50, true))
        assertEquals(false, waitFor(3000, false))
    }

    @Test
    fun watcherArmsNewAttemptWithThreeSecondTimeout() {
        val mainLooper = Looper.getMainLooper()
        val connected = LiveValue(false)
        val watcher = ConnectionWatcher(null, Handler(mainLooper), Dialog(app), connected, object : TimerTask() { override fun run() {} })
        // Kind 14 arms the watcher, which does nothing unless started is set.
        fun arm(started: Boolean) = SwitchTask(14, watcher.apply { this.started = started }).invoke(null)
        fun busy() = watcher.started || watcher.progress.isShowing
        arm(false)
        assertFalse(busy())
        arm(true)
        // The timeout is 3000 ms: at 2999 ms the watcher is still busy, and one more millisecond
        // ends it.
        shadowOf(mainLooper).idleFor(Duration.ofMillis(2999))
        assertTrue(busy())
        shadowOf(mainLooper).idleFor(Duration.ofMillis(1))
        assertFalse(busy())
        arm(true)
        // Connecting before the timeout ends the wait at once.
        connected.current = true
        assertFalse(busy())
    }
}
