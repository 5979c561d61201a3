/*
 * Robolectric tests that feed the app's generic dispatch objects (ActionDispatcher, ActionRunnable
 * and SwitchTask, each chosen by a numbered kind or case) and check the feedback that results:
 * which thread a task runs on, logged and posted errors, toasts, notifications, signals and view
 * events. Most tests append to the shared string `log` from observers or tasks and compare it with
 * one expected string at the end, so the order of appends is part of what they check. Observers
 * are registered with a null owner. Anything posted to the main looper only arrives after
 * idleMainLooper, which is why several tests idle before asserting.
 */
package unnamed

import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import com.dtunnel.presentation.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    /**
     * The Robolectric application, used to build presenters and sinks that need a context.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared by the two signal tests; JUnit builds a new test instance for each test, so its
     * signals start unfired.
     */
    private val binder = MainViewModelBinder()
    /**
     * Accumulates observer and task output so that one assertion can check both what happened and
     * in which order.
     */
    private var log = ""

    /**
     * Builds a one-argument ActionDispatcher and invokes it. The class and name arguments are
     * fixed dummies; only the receiver, the kind and the argument vary between calls.
     */
    private fun dispatch(receiver: Any?, kind: Int, argument: Any?) =
        ActionDispatcher(1, receiver, Any::class.java, "f", "f", 0, kind).invoke(argument)

    /**
     * The zero-argument counterpart of dispatch: an ActionRunnable selected by case and invoked on
     * the target.
     */
    private fun runCase(target: Any?, case: Int) = ActionRunnable(0, target, Any::class.java, "f", "f", 0, case).invoke()

    /**
     * Only constructs the activity without running its lifecycle, which is enough for handlers
     * that take it as a context.
     */
    private fun mainActivity() = Robolectric.buildActivity(MainActivity::class.java).get()

    /**
     * Each signal appends the letter at its position ('a' for the first, 'c' for the third), so
     * the log reads as the list of signals that fired, in firing order.
     */
    private fun watch(vararg signals: ViewModelSignal<*>) =
        signals.forEachIndexed { index, signal -> signal.events.observe(null) { log += 'a' + index } }

    /**
     * The timer's start is taken relative to elapsedRealtime, so a negative startedMillisAgo puts
     * the start slightly in the future.
     */
    private fun errorDisplay(retries: Int, startedMillisAgo: Long) = ErrorDisplay(
        ViewEventSink(LiveValue(null)),
        FeedbackPresenter(UpdateTimer(RetryCounter(retries), SystemClock.elapsedRealtime() - startedMillisAgo)),
        VoiceInputHelper("mic"),
    )

    @Test
    fun tasksRunInBackgroundOrOnMainThread() {
        // Records whether the task ran on the main looper's thread.
        val task = { log += Looper.getMainLooper().isCurrentThread }
        listOf(0, 2).forEach { kind -> dispatch(null, kind, task) }
        ConfigRepository.schedule(0, task).future.get()
        // Kind 1 posts to the main looper, so it has appended nothing before the marker; the
        // expected string shows its true only after idling.
        dispatch(null, 1, task)
        log += "|"
        idleMainLooper()
        assertEquals("falsefalsefalse|true", log)
    }

    @Test
    fun errorsAreLoggedAndPostedUnlessSilenced() {
        // The outer exception carries a cause, so the assertions can tell whether the outer
        // throwable or the inner cause is kept.
        val error = RuntimeException("wrapped", IllegalStateException("inner"))
        dispatch(ErrorLogger(), 3, error)
        // Kind 3 writes exactly one entry under the tag "Errors", holding the same throwable
        // instance.
        assertSame(error, ShadowLog.getLogsForTag("Errors").single().throwable)
        assertSame(error, ThrowableHost().also { host -> dispatch(host, 13, error) }.error.value())
        val model = StatusModel()
        model.messages.observe(null) { message -> log += message!!.text }
        // Only the first error yields a message. The expected log shows that an error caused by
        // SilentError and an IgnoredError post nothing, and that the text is the outer message
        // rather than the cause's.
        listOf(error, RuntimeException("x", SilentError("s")), IgnoredError("i")).forEach { SwitchTask(1, model).invoke(it) }
        idleMainLooper()
        assertEquals("wrapped", log)
    }

    @Test
    fun errorHandlerShowsCauseAndToastsUnlessNetworkFailed() {
        val cause = IllegalStateException("inner")
        // The handler is given a constructed activity, which it uses for toasts.
        val handler = ErrorHandler(ErrorLogger(), ErrorScreenState(), mainActivity())
        // Expected outcome by entry: a null message falls back to the cause's "inner", a bare
        // exception shows the fallback text, a NetworkException cause and a
        // ConnectionTimeoutException show no toast, and "wrapped" shows its own message, giving
        // three toasts.
        listOf(
            RuntimeException(null, cause),
            RuntimeException(),
            RuntimeException("x", NetworkException("n")),
            ConnectionTimeoutException("t"),
            RuntimeException("wrapped", cause),
        ).forEach { error -> dispatch(handler, 27, error) }
        // After the loop the details text begins with the cause's toString, such as
        // "java.lang.IllegalStateException: inner".
        assertTrue(handler.screenState.errorDetails.text.value.value().startsWith("$cause"))
        assertEquals(3, ShadowToast.shownToastCount())
        listOf("inner", "Ocorreu um erro inesperado", "wrapped").forEach { text -> assertTrue(ShadowToast.showedToast(text)) }
    }

    @Test
    fun toolbarActionsAndNavigationFireTheirSignals() {
        with(binder) {
            // Fourteen signals receive the letters a to n in this order.
            watch(onAbout, onSettings, onHelp, onLogs, onStatus, onStop, onRestart, onOpenUrl,
                navigateHome, navigateConfigs, navigateLogs, navigateSettings, navigateTools, navigateAbout)
        }
        // The eight toolbar actions go through kind 21 and must fire a to h; the navigation
        // targets go through kind 23 and must fire i to n.
        listOf(ActionAbout, ActionSettings, ActionHelp, ActionLogs, ActionStatus, ActionStop, ActionRestart, ActionOpenUrl("u"))
            .forEach { action -> dispatch(binder, 21, action) }
        NavigationTarget.entries.forEach { target -> dispatch(binder, 23, target) }
        assertEquals("abcdefghijklmn", log)
        assertEquals("u", binder.onOpenUrl.events.value())
        // A ToolbarAction implementation that no branch names reaches the exhaustive when and
        // throws.
        assertThrows(NoWhenBranchMatchedException::class.java) { dispatch(binder, 21, object : ToolbarAction {}) }
    }

    @Test
    fun connectionEventsFireMatchingSignals() {
        // Letters: a is the update signal, b connected, c retry and d failure.
        with(binder) { watch(onConnectionUpdate, onConnected, onRetry, onFailure) }
        // The expected "ab|a|c|d|" shows that Connected fires both the update and the connected
        // signal, Connecting only the update, and Retry and Failed one signal each.
        listOf(ConnectionEventConnected, ConnectionEventConnecting, ConnectionEventRetry, ConnectionEventFailed).forEach { event ->
            dispatch(binder, 22, event)
            log += "|"
        }
        assertEquals("ab|a|c|d|", log)
    }

    @Test
    fun messagesToastOnceAndNotify() {
        // The same wrapper is sent twice with kind 20, yet "c" is counted only once among the five
        // toasts, so the wrapper yields its message a single time.
        val oneShot = ActionHandlerHost(ChangeMessage("c"))
        val sink = FeedbackMessageSink(app)
        listOf(15 to ChangeMessage("a"), 25 to ChangeMessage("b"), 20 to oneShot, 20 to oneShot)
            .forEach { (kind, message) -> dispatch(sink, kind, message) }
        val activity = mainActivity()
        // Kinds 18 and 19 toast plain strings through the activity.
        dispatch(activity, 18, "d")
        dispatch(activity, 19, "e")
        assertEquals(5, ShadowToast.shownToastCount())
        "abcde".forEach { text -> assertTrue(ShadowToast.showedToast("$text")) }
        // Kind 24 posts a notification whose content text is the wrapped message's text.
        dispatch(NotificationPresenter(Notifier(app)), 24, ActionHandlerHost(ChangeMessage("n")))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("n", "${shadowOf(notification).contentText}")
    }

    @Test
    fun updateCheckEndsAfterRetriesAndTheWindow() {
        // Three cases as retries paired with start offset: a start 1 ms in the future with two
        // retries, one retry started 900 ms ago, and one retry started just now.
        for ((retries, startedMillisAgo) in listOf(2 to -1L, 1 to 900L, 1 to 0L)) {
            val display = errorDisplay(retries, startedMillisAgo)
            // Only the first case sets the checking flag to true beforehand, through kind 28.
            if (retries > 1) dispatch(display.feedback, 28, true)
            display.feedback.checkingAppUpdate.observe(null) { checking -> log += checking }
            // Case 8 starts the update check. The marker appended after the first idle separates
            // what it posts at once from what the timer posts later.
            runCase(display, 8)
            idleMainLooper()
            log += "|"
            // Waits for the timer's pending task when one was scheduled, then idles so that its
            // main-looper posts are delivered before the next case.
            display.feedback.timer.pendingTask?.future?.get()
            idleMainLooper()
        }
        assertEquals("truetrue|false||false", log)
    }

    @Test
    fun screenActionsPostViewEvents() {
        val display = errorDisplay(0, 0)
        display.viewEvents.channel.observe(null) { event -> log += event }
        // Cases 0, 1, 2 and 10 each post one view event; the expected log is their toString values
        // concatenated in that order.
        listOf(0, 1, 2, 10).forEach { case -> runCase(display, case) }
        idleMainLooper()
        assertEquals("OpenPageWebViewShowMenuShowAdsRewardedOpenVoiceInputSettingsDialog", log)
        // Some log entry must mention the voice helper's "mic" argument.
        assertTrue(ShadowLog.getLogs().any { entry -> "mic" in entry.msg })
    }

    @Test
    fun lifecycleIsDestroyedOnlyOnce() {
        val parent = LifecycleParent()
        val host = LifecycleHost(parent, StateRegistry(LifecycleState.RESUMED))
        host.stateRegistry.changes.observe(null) { state -> log += state }
        // Case 3 is run twice. The expected log has a single DESTROYED and the parent's children
        // end empty, so the second run changes nothing.
        runCase(host, 3)
        runCase(host, 3)
        assertEquals("DESTROYED[]", log + parent.children)
    }
}
