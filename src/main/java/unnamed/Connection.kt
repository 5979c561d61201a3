/*
 * Connection plumbing. A lock-guarded ConnectionState sits behind a global holder, and a
 * FeedbackBinding exposes the connection indicator through a LiveValue. ConnectionController
 * resets that indicator and cancels the sync job. Around these are SharedPreferences-backed
 * settings, a WorkScheduler that runs one worker per name on a daemon thread, a notice refresher,
 * and a sound player that plays clips once they load. A ConnectionWatcher dismisses a progress
 * dialog on the first connected value or on timeout.
 */
package unnamed

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.SoundPool
import android.net.ConnectivityManager
import android.os.Handler
import android.util.Log
import androidx.work.Worker
import google.android.a1.R
import java.io.Closeable
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.locks.Lock
import java.util.function.Supplier
import kotlin.concurrent.thread

enum class ConnectionStatus { Disconnected, Connected, AuthFailed }

class ConnectionState {
    /**
     * Each read locks on this instance, the same monitor that ConnectionStateHolder.reset holds
     * while it writes.
     */
    var status = ConnectionStatus.Disconnected
        get() = synchronized(this) { field }

    /**
     * Equivalent to reading status, so it takes the same lock.
     */
    fun get() = status
}

object ConnectionStateHolder {
    @JvmField val state = ConnectionState()

    /**
     * Writes Disconnected while holding the state's monitor, so a concurrent reader sees either
     * the old value or Disconnected.
     */
    @JvmStatic fun reset() = synchronized(state) { state.status = ConnectionStatus.Disconnected }
}

class StatusSource(@JvmField val status: ConnectionState)

/**
 * Sealed, so a when over an indicator must cover the three objects and StatusIndicator.
 */
sealed interface ConnectionIndicator
object ConnectingState : ConnectionIndicator
object ConnectedState : ConnectionIndicator
object AuthFailedState : ConnectionIndicator
data class StatusIndicator(val status: ConnectionStatus) : ConnectionIndicator

class FeedbackBinding {
    /**
     * Starts at Disconnected, so observers have a status before any connection attempt.
     */
    val indicator = LiveValue<ConnectionIndicator>(StatusIndicator(ConnectionStatus.Disconnected))

    fun setConnectionIndicator(state: ConnectionIndicator) {
        // Setting current calls every observer synchronously, on the caller's thread.
        indicator.current = state
    }
}

class ConnectionController(
    @JvmField val binding: FeedbackBinding,
    @JvmField val deps: ConnectionDependencies,
    @JvmField val soundEnabled: Supplier<Boolean>,
    @JvmField val soundPlayer: SoundPlayer,
    @JvmField val connectedIndicatorEnabled: Supplier<Boolean>,
) {
    /**
     * Puts the indicator back to Disconnected, then cancels the sync job and interrupts it if it
     * is running. A null future means nothing is scheduled, and the call does nothing.
     */
    fun reset() {
        binding.setConnectionIndicator(StatusIndicator(ConnectionStatus.Disconnected))
        deps.sync.future?.cancel(true)
    }
}

/**
 * Profile, session and poll are Suppliers, so each get reads their current value instead of one
 * captured at construction.
 */
class ConnectionDependencies(
    @JvmField val settings: SettingsStore,
    @JvmField val app: Application,
    @JvmField val profileProvider: Supplier<UserProfile>,
    @JvmField val sessionProvider: Supplier<Session?>,
    @JvmField val poll: Supplier<Boolean>,
    @JvmField val sync: SyncScheduler,
    @JvmField val notifications: Notifier,
)

class UserProfile(private val name: String?, private val mail: String?) {
    fun username() = name
    fun email() = mail
}

class Session(private val user: SessionUser?) {
    fun user() = user
}

class SessionUser(@JvmField val email: String?, @JvmField val username: String?)

/** Key/value settings in the app's SharedPreferences; the name "" is the default store. */
class SettingsStore {
    /**
     * lateinit: load must run before any get or put, or they throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun load(context: Context, name: String) {
        // An empty name opens <package>_preferences, the file the platform's default preferences
        // use; for example, package com.dtunnel opens com.dtunnel_preferences.
        prefs = context.getSharedPreferences(name.ifEmpty { context.packageName + "_preferences" }, Context.MODE_PRIVATE)
    }

    /**
     * Returns null when the key is missing.
     */
    fun getString(key: String): String? = prefs.getString(key, null)
    fun getLong(key: String, default: Long) = prefs.getLong(key, default)
    /**
     * apply updates memory at once and writes to disk in the background, so a read right after
     * sees the new value.
     */
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}

/** Runs named workers once in the background; while one runs, requests under its name keep it. */
object WorkScheduler {
    /**
     * Holds one entry per unique name. A finished entry stays until a later request under that
     * name replaces it.
     */
    val work = ConcurrentHashMap<String, Future<*>>()

    /**
     * compute runs atomically for each key, so two callers with the same name cannot both start a
     * worker. A caller gets the running future when one exists; once it is done, a new task is
     * made and started.
     */
    @JvmStatic
    fun schedule(app: Context, workerClass: Class<out Worker>, uniqueName: String, policy: Int, data: Any?, mask: Int): Future<*> =
        work.compute(uniqueName) { _, running ->
            running?.takeUnless { it.isDone } ?: FutureTask {
                // The worker needs a public constructor that takes a Context. Reflection failures
                // and exceptions from doWork stay in the future and surface from get() as
                // ExecutionException.
                workerClass.getConstructor(Context::class.java).newInstance(app).doWork()
            }.also { thread(isDaemon = true, name = uniqueName, block = it::run) }
        }!!
}

/**
 * interval and poll are fixed at construction. future is set by the scheduling code and is what
 * ConnectionController.reset cancels.
 */
class SyncScheduler(@JvmField val interval: Long, @JvmField val poll: Runnable) {
    @JvmField var future: Future<*>? = null
    @JvmField var executor: ScheduledExecutorService? = null
}

class PollTask(kind: Int, private val scheduler: SyncScheduler) : Runnable {
    /**
     * Each run hands off to the scheduler's poll Runnable.
     */
    override fun run() = scheduler.poll.run()
}

class NamedThreadFactory(private val kind: Int) : ThreadFactory {
    /**
     * Daemon threads, so pending polls never keep the process alive. Names read sync-poll-<kind>.
     */
    override fun newThread(task: Runnable) = Thread(task, "sync-poll-$kind").apply { isDaemon = true }
}

object NotificationHelper {
    private const val ID = 1

    /** Posts the connection notice again; the same id replaces the one already shown. */
    @JvmStatic
    fun refresh(app: Application, settings: SettingsStore, notifications: Notifier) {
        // Uses the built-in text when the active table lacks the key, and an empty string when the
        // label's text is null.
        val text = LabelStore.resolve(LabelKey("LBL_CONNECTED", "Conectado")).text ?: ""
        // Uses the lock icon and no large icon; the text then goes through Notifier's HTML
        // parsing.
        Notifier.show(notifications, app.getString(R.string.app_name), text, null, R.drawable.ic_lock, ID, 0)
    }
}

class SoundPlayer(private val context: Context) {
    /**
     * Plays each clip as soon as it loads with status 0 (success), so the first play request is
     * heard when loading ends.
     */
    val pool: SoundPool = SoundPool.Builder().build().apply {
        setOnLoadCompleteListener { pool, id, status -> if (status == 0) pool.play(id, 1f, 1f, 1, 0, 1f) }
    }
    /**
     * Maps a resource id to its SoundPool sample id.
     */
    private val loaded = HashMap<Int, Int>()

    fun play(resId: Int) {
        // The first call for a resource loads it and records its sample id, and the load listener
        // then plays it. Later calls play the stored sample at once, at full volume with no loop.
        // For example, two calls for the same clip load it once and play it twice.
        loaded[resId]?.let { pool.play(it, 1f, 1f, 1, 0, 1f) } ?: loaded.put(resId, pool.load(context, resId, 1))
    }
}

class ServiceStopper(private val context: Context, private val service: Class<*>) {
    /**
     * Calls stopService with an explicit intent for the given class and returns whether a running
     * service was stopped.
     */
    fun stop() = context.stopService(Intent(context, service))
}

class TunnelController(private val core: TunnelCore) {
    fun start() = core.start()
    fun stop() = core.stop()
}

enum class HotSpotEvent { Started, Stopped }

interface ProfileEvent

fun interface ProfileEventHandler {
    fun handle(event: ProfileEvent)
}

class SessionRegistry(val lock: Lock, val sessions: Map<*, SessionItem>)

class SessionItem(private val connection: Closeable) {
    fun close() = connection.close()
}

class TunnelSession

class ConstraintNetworkCallback : ConnectivityManager.NetworkCallback()

object Logs {
    /**
     * Returns the object itself, so Logs.get().debug(...) and Logs.debug(...) make the same call.
     */
    @JvmStatic fun get() = this
    fun debug(tag: String, message: String) = Log.d(tag, message)
}

object LogTag {
    const val TAG = "NetworkConstraint"
}

class CancelCheck(private val task: Future<*>, val condition: (Any?) -> Any?, val argument: Any?) {
    fun isDone() = task.isDone
}

class Completer(private val task: Runnable) {
    /**
     * Each call starts a new daemon thread that runs the task once, so two calls run it twice.
     */
    fun start() = thread(isDaemon = true, block = task::run)
}

class Waiter {
    /**
     * Reports whether the current thread is interrupted, without clearing the flag.
     */
    fun poll() = Thread.currentThread().isInterrupted
}

/**
 * Tracks one wait for a connection while a progress dialog is shown; started marks that a wait is
 * in progress.
 */
class ConnectionWatcher(
    val owner: Any?,
    val handler: Handler,
    val progress: Dialog,
    val connected: LiveValue<Boolean>,
    var retryJob: TimerTask,
) {
    var started = false
    /**
     * Posted on handler to end the wait; reset removes it again.
     */
    var timeoutTask: DelayedAction? = null
    var connectionObserver: ConnectionObserver? = null

    /**
     * Removes the pending timeout and the connection observer, each only if set. Both fields keep
     * their references afterwards.
     */
    fun reset() {
        timeoutTask?.let(handler::removeCallbacks)
        connectionObserver?.let(connected::removeObserver)
    }

    /**
     * Detaches both callbacks before dismissing, so neither can fire once the dialog is gone.
     */
    fun end() {
        reset()
        started = false
        progress.dismiss()
    }

    /**
     * A timeout ends the wait in the same way a successful connection does.
     */
    fun onTimeout() = end()
}

/**
 * Ends the watch on the first true value. False values are ignored, so the timeout stays armed.
 */
class ConnectionObserver(private val watcher: ConnectionWatcher, private val timeout: DelayedAction) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        if (connected) {
            // Cancels this observer's own timeout, which may not be the one stored in timeoutTask
            // that end() also removes.
            watcher.handler.removeCallbacks(timeout)
            watcher.end()
        }
    }
}
