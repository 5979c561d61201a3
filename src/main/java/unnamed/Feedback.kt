/*
 * UI feedback plumbing. A single background thread runs tasks at once or after a delay.
 * LiveValue-backed holders carry errors, status messages, view-model signals and UI events, and
 * Flows.post moves value changes onto the main thread before observers see them. Small task
 * classes choose their action by an integer kind and throw for any other. StateRegistry moves a
 * lifecycle through its states and reports each move, and LifecycleParent keeps the hosts created
 * under it.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Log
import com.core.hotspot.service.HotSpotService
import google.android.a1.R
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Runs tasks on a background thread, at once or after a delay. */
object ConfigRepository {
    /**
     * A single daemon thread, so tasks run one at a time in submission order and never keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "background").apply { isDaemon = true } }

    @JvmStatic fun run(task: () -> Any?) {
        // The executor wraps the task in its own future, so an exception the task throws stays
        // there and never reaches the caller or ends the thread.
        executor.execute { task() }
    }

    /**
     * Returns a handle for cancel. For example, a delay of 500 runs the task half a second later
     * on the same thread, after any work queued before it.
     */
    @JvmStatic fun schedule(delayMs: Long, task: () -> Any?) =
        ScheduledTask(executor.schedule(Callable { task() }, delayMs, TimeUnit.MILLISECONDS))

    @JvmStatic fun cancel(task: ScheduledTask?) {
        // cancel(false) stops only a task that has not started yet; a running one finishes. A null
        // task does nothing.
        task?.future?.cancel(false)
    }
}

class ScheduledTask(val future: Future<*>)

class ErrorLogger {
    /**
     * Logs at error level under the Errors tag, with the stack trace.
     */
    fun log(error: Throwable) = Log.e("Errors", error.message, error)
}

/** Holds the last error reported to the screen. */
class ThrowableHost {
    val error = LiveValue<Throwable?>(null)

    fun onError(error: Throwable) {
        // Each error replaces the last one, and observers run on the caller's thread.
        this.error.current = error
    }
}

class ErrorText {
    /**
     * Starts as an empty string.
     */
    val value = LiveValue("")

    fun update(text: String) {
        value.current = text
    }
}

class ErrorDetails {
    val text = ErrorText()
}

class ErrorScreenState {
    val errorDetails = ErrorDetails()
}

class ErrorHandler(val errorReporter: ErrorLogger, val screenState: ErrorScreenState, val activity: Activity)

object Throwables {
    /**
     * Returns the full stack trace as text, causes included.
     */
    fun describe(error: Throwable) = error.stackTraceToString()
}

class ConnectionTimeoutException(message: String?) : IOException(message)

class NetworkException(message: String?) : IOException(message)

class IgnoredError(message: String?) : RuntimeException(message)

class SilentError(message: String?) : RuntimeException(message)

enum class MessageLevel { Error }

class StatusMessage(val text: String, val level: MessageLevel)

class StatusModel {
    /**
     * Null until the first message is set.
     */
    val messages = LiveValue<StatusMessage?>(null)
}

/**
 * Applies the value later on the main looper, so observers run there even when post is called from
 * a background thread. The value applied is the one passed at call time.
 */
object Flows {
    /** Sets the value on the main thread, as LiveData.postValue does. */
    fun <T> post(flow: LiveValue<T>, value: T) = MainThreadRunner.post { flow.current = value }
}

/** A view-model event; observers follow [events]. */
class ViewModelSignal<T> {
    /**
     * Holds only the latest value and does not replay it, so an observer added after a send misses
     * it. Null before the first send.
     */
    val events = LiveValue<T?>(null)

    fun send(value: T) {
        // Every send notifies observers, even for a repeated value, because LiveValue does not
        // compare values.
        events.current = value
    }
}

/**
 * For Unit signals, so callers pass no argument.
 */
fun ViewModelSignal<Unit>.fire() = send(Unit)

/**
 * Each call makes a separate signal, so every property below has its own observers.
 */
private fun signal() = ViewModelSignal<Unit>()

/**
 * One signal per toolbar action, connection event and navigation target; only onOpenUrl carries a
 * value, the URL.
 */
class MainViewModelBinder {
    val onAbout = signal()
    val onSettings = signal()
    val onHelp = signal()
    val onLogs = signal()
    val onStatus = signal()
    val onStop = signal()
    val onRestart = signal()
    val onOpenUrl = ViewModelSignal<String>()
    val onConnectionUpdate = signal()
    val onConnected = signal()
    val onRetry = signal()
    val onFailure = signal()
    val navigateHome = signal()
    val navigateConfigs = signal()
    val navigateLogs = signal()
    val navigateSettings = signal()
    val navigateTools = signal()
    val navigateAbout = signal()
}

interface ToolbarAction

object ActionAbout : ToolbarAction
object ActionSettings : ToolbarAction
object ActionHelp : ToolbarAction
object ActionLogs : ToolbarAction
object ActionStatus : ToolbarAction
object ActionStop : ToolbarAction
object ActionRestart : ToolbarAction

class ActionOpenUrl(val url: String) : ToolbarAction

enum class NavigationTarget { Home, Configs, Logs, Settings, Tools, About }

interface ConnectionEvent

object ConnectionEventConnected : ConnectionEvent
object ConnectionEventConnecting : ConnectionEvent
object ConnectionEventRetry : ConnectionEvent
object ConnectionEventFailed : ConnectionEvent

class ChangeMessage(val text: CharSequence)

class FeedbackMessageSink(private val context: Context) {
    /**
     * A short toast. Toast.makeText needs a thread with a Looper, normally the main one.
     */
    fun show(message: ChangeMessage) = ToastHelper.show(context, message.text)
}

/** An event whose content is handled once. */
class ActionHandlerHost(private val content: ChangeMessage) {
    /**
     * compareAndSet lets exactly one handle call through, even when two threads race.
     */
    private val handled = AtomicBoolean()

    fun handle(handler: (ChangeMessage) -> Any?) {
        // Any later call does nothing, so the handler sees this content at most once.
        if (handled.compareAndSet(false, true)) handler(content)
    }
}

class NotificationPresenter(private val notifier: Notifier) {
    /**
     * Uses the app name as title, with icon 0 and id 0, so Notifier's warning icon and default id
     * apply and each message replaces the previous one.
     */
    fun present(message: ChangeMessage) =
        Notifier.show(notifier, notifier.context.getString(R.string.app_name), message.text, null, 0, 0, 0)
}

class BoundCallback(private val kind: Int, private val target: Any?) : (ChangeMessage) -> Any? {
    override fun invoke(message: ChangeMessage): Any? {
        // Only kind 14 has an action; any other kind throws when invoked, not when built.
        when (kind) {
            14 -> (target as NotificationPresenter).present(message)
            else -> throw NoWhenBranchMatchedException()
        }
        return Unit
    }
}

class ToggleChange(val enabled: Boolean)

class RetryCounter(@JvmField var count: Int)

class UpdateTimer(
    @JvmField val counter: RetryCounter,
    @JvmField val startedAt: Long,
    @JvmField @Volatile var pendingTask: ScheduledTask? = null,
)

class FeedbackPresenter(@JvmField val timer: UpdateTimer) {
    /**
     * False until a kind 27 BoundTask sets it.
     */
    val checkingAppUpdate = LiveValue(false)
}

class BoundTask(private val kind: Int, private val first: Any?, private val second: Any?) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            // Kind 21 passes the event to the hotspot service, and kind 27 sets checkingAppUpdate
            // from the toggle. A first or second value of the wrong type throws
            // ClassCastException.
            21 -> (first as HotSpotService).onEvent(second as HotSpotEvent)
            27 -> (first as FeedbackPresenter).checkingAppUpdate.current = (second as ToggleChange).enabled
            else -> throw NoWhenBranchMatchedException()
        }
        return Unit
    }
}

class CallbackTask(private val kind: Int, private val callback: ActionDispatcher, private val timer: UpdateTimer) : () -> Any? {
    override fun invoke(): Any? {
        // Any kind other than 29 throws. Kind 29 passes false to the callback first and only then
        // clears the timer's pending task.
        if (kind != 29) throw NoWhenBranchMatchedException()
        callback(false)
        timer.pendingTask = null
        return Unit
    }
}

interface UiEvent

enum class ViewEvents : UiEvent { OpenPageWebView, OpenVoiceInputSettingsDialog }

enum class MenuType : UiEvent { ShowMenu, ShowAdsRewarded }

object EventDispatcher {
    /**
     * Goes through Flows.post, so the event reaches observers on the main thread even when sent
     * from the background.
     */
    @JvmStatic fun dispatch(channel: LiveValue<UiEvent?>, event: UiEvent) = Flows.post(channel, event)
}

class ViewEventSink(@JvmField val channel: LiveValue<UiEvent?>) {
    fun post(event: UiEvent) = EventDispatcher.dispatch(channel, event)
}

class VoiceInputHelper(@JvmField val label: String)

class ErrorDisplay(
    @JvmField val viewEvents: ViewEventSink,
    @JvmField val feedback: FeedbackPresenter,
    @JvmField val voiceInput: VoiceInputHelper,
)

/**
 * Declared in rising order, so ordinal comparisons such as state >= STARTED follow the lifecycle.
 */
enum class LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

/** Moves a lifecycle between states; observers follow [changes]. */
class StateRegistry(@JvmField var state: LifecycleState) {
    /**
     * Starts from the constructor's state. A change made straight to the state field does not
     * reach observers; moveTo updates both.
     */
    val changes = LiveValue(state)

    /**
     * Throws IllegalStateException naming the method when called off the main thread.
     */
    fun checkThread(name: String) = check(Looper.getMainLooper().isCurrentThread) { "Method $name must be called on the main thread" }

    fun moveTo(next: LifecycleState) {
        // Sets the field before notifying, so observers that read state see the new value.
        state = next
        changes.current = next
    }
}

/** Keeps the child lifecycles that live while it does. */
class LifecycleParent {
    /**
     * Keeps insertion order and no duplicates, so a host is held once until it is unregistered.
     */
    val children = LinkedHashSet<LifecycleHost>()

    fun registry() = this
    /**
     * Returns whether the child was present.
     */
    fun unregister(child: LifecycleHost) = children.remove(child)
}

class LifecycleHost(@JvmField val parent: LifecycleParent, @JvmField val stateRegistry: StateRegistry) {
    init {
        // Every new host adds itself to its parent, which keeps it until unregister is called.
        parent.children += this
    }
}
