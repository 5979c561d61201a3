package unnamed

import android.app.*
import android.net.*
import android.os.*
import com.core.hotspot.service.HotSpotService
import com.dtunnel.DtApplication
import com.proto.service.DTunnelVpnService
import com.ssh.service.SshVpnService
import com.xray.service.XrayVpnService
import google.android.a1.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.net.Socket
import java.time.Duration.ofMillis
import java.util.TimerTask
import java.util.concurrent.*
import java.util.concurrent.atomic.*
import java.util.concurrent.locks.*
import unnamed.ConnectionStatus.*
import unnamed.TunnelCore.*

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val app = RuntimeEnvironment.getApplication() as DtApplication
    private val polled = CountDownLatch(1)
    private val deps = ConnectionDependencies(app.settings, app, { UserProfile("ana", null) }, { null }, { true },
        SyncScheduler(60_000, polled::countDown), Notifier(app))
    private val conn = ConnectionController(FeedbackBinding(), deps, { true }, SoundPlayer(app)) { true }
    private val seen = ArrayList<ConnectionIndicator>().also { conn.binding.indicator.observe(null, it::add) }

    private fun ar(target: Any?, case: Int) = ActionRunnable(0, target, javaClass, "f", "f()V", 0, case).execute()
    private fun ad(target: Any?, kind: Int, arg: Any?) = ActionDispatcher(1, target, javaClass, "f", "f()V", 0, kind).invoke(arg)

    private fun syncs(name: String? = null, at: Long = 0): Boolean {
        name?.let { with(app.settings) { putString("CURRENT_USERNAME_SAVE_IN_SERVER", it); putLong("CURRENT_USERNAME_SYNCED_AT", at) } }
        val work = WorkScheduler.work
        val last = work["DeviceIdentitySyncWorker"]
        ar(conn, 4)
        return work["DeviceIdentitySyncWorker"]?.apply { get() } !== last
    }

    @Test fun onConnected() {
        val now = System.currentTimeMillis()
        assertFalse(syncs("ana", now - 9))
        assertEquals(listOf(ConnectingState, StatusIndicator(Connected), ConnectedState), seen)
        val poll = deps.sync.future
        assertTrue(polled.await(5, TimeUnit.SECONDS))
        assertTrue(syncs("bob", now - 9) && syncs("ana") && syncs("ana", now + 60_000))
        assertTrue(syncs("ana", now - 604800000) && syncs("bob") && !syncs())
        assertSame(poll, deps.sync.future)
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
        shadowOf(conn.soundPlayer.pool).run { notifyResourceLoaded(R.raw.connected, true); assertTrue(wasResourcePlayed(R.raw.connected)) }
    }

    @Test fun resetAndAuth() {
        for (case in 5..6) {
            ar(conn, 4)
            ar(conn, case)
            assertTrue(seen.last() == StatusIndicator(Disconnected) && deps.sync.future!!.isCancelled)
        }
        ar(conn, 7)
        assertEquals(listOf(StatusIndicator(AuthFailed), AuthFailedState), seen.takeLast(2))
    }

    @Test fun status() {
        val state = ConnectionState().also { ad(it, 7, Connected) }
        ConnectionStateHolder.state.set(AuthFailed)
        assertEquals(listOf(Connected, AuthFailed, Unit, Disconnected),
            listOf(state.status, ar(null, 14), ar(null, 15), ar(StatusSource(ConnectionStateHolder.state), 16)))
    }

    @Test fun commands() {
        val (ssh, xray, proto, hotspot) = listOf(SshVpnService::class.java, XrayVpnService::class.java,
            DTunnelVpnService::class.java, HotSpotService::class.java).map { Robolectric.buildService(it).create().get() }
        val tunnel = TunnelController(Xray)
        for ((target, case) in listOf(ssh to 13, tunnel to 24, xray to 26, xray to 25, xray to 27, tunnel to 28)) ar(target, case)
        for (case in 17..18) ar(ServiceStopper(app, SshVpnService::class.java), case)
        assertTrue(shadowOf(ssh).isStoppedBySelf && shadowOf(app).nextStoppedService != null)
        assertEquals("[started, stopped, started, stopped, stopped, stopped]", "${Xray.events}")
        ad(proto, 6, "ping")
        HotSpotEvent.values().forEach { ad(hotspot, 11, it) }
        assertEquals(listOf("ping"), Proto.events + HotSpot.events)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("started", "stopped"), HotSpot.events)
    }

    @Test fun closeAll() {
        val sockets = listOf(Socket(), Socket())
        ad(SessionRegistry(ReentrantLock(), sockets.associateWith(::SessionItem)), 12, null)
        assertTrue(sockets.all { it.isClosed })
    }

    @Test fun closeOnce() {
        val (socket, other, flag) = Triple(Socket(), Socket(), AtomicBoolean())
        val fd = ParcelFileDescriptor.createPipe()[0]
        ConnectionTask(flag, TunnelSession(), socket, fd).execute()
        ConnectionTask(flag, other, fd, 4).execute()
        assertTrue(socket.isClosed && !fd.fileDescriptor.valid() && !other.isClosed)
    }

    @Test fun netCallback() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val (callback, flag) = ConstraintNetworkCallback() to ConstraintFlag()
        ConnectionTask(cm, NetworkRequest.Builder().build(), callback, 5).execute()
        for (active in listOf(false, true)) {
            flag.active = active
            ConnectionTask(flag, cm, callback, 1).execute()
            assertEquals(!active, callback in shadowOf(cm).networkCallbacks)
        }
    }

    @Test fun waitLoop() {
        val keepWaiting = object : Action { override fun dispatch(target: Any?) = target }
        fun wait(ms: Long, waiting: Boolean) = FutureTask { Thread.sleep(ms) }.let {
            ConnectionTask(CancelCheck(it, keepWaiting, waiting), Completer(it), Waiter(), 3).execute()
        }
        assertEquals(listOf(true, false), listOf(wait(50, true), wait(3000, false)))
    }

    @Test fun watcher() {
        val (main, connected) = Looper.getMainLooper() to LiveValue(false)
        val w = ConnectionWatcher(null, Handler(main), Dialog(app), connected, object : TimerTask() { override fun run() {} })
        fun arm(started: Boolean) = SwitchTask(14, w.apply { this.started = started }).invoke(null)
        fun busy() = w.started || w.progress.isShowing
        arm(false)
        assertFalse(busy())
        arm(true)
        assertEquals(listOf(true, false), listOf(2999L, 1L).map { shadowOf(main).idleFor(ofMillis(it)); busy() })
        arm(true)
        connected.current = true
        assertFalse(busy())
    }
}
