package unnamed

import android.os.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val b = MainViewModelBinder()
    private var log = ""

    private fun ad(r: Any?, kind: Int, arg: Any?) = ActionDispatcher(1, r, Any::class.java, "f", "f", 0, kind).invoke(arg)
    private fun ar(r: Any?, case: Int) = ActionRunnable(0, r, Any::class.java, "f", "f", 0, case).execute()
    private fun idle() = ShadowLooper.idleMainLooper()
    private fun activity() = Robolectric.buildActivity(com.dtunnel.presentation.ui.MainActivity::class.java).get()
    private fun watch(vararg s: ViewModelSignal<*>) = s.forEachIndexed { i, x -> x.events.observe(null) { log += 'a' + i } }
    private fun display(n: Int, ago: Long) =
        ErrorDisplay(ViewEventSink(LiveValue(null)), FeedbackPresenter(UpdateTimer(RetryCounter(n), SystemClock.elapsedRealtime() - ago)), VoiceInputHelper("mic"))

    @Test fun taskThreads() {
        val task = object : Invocable { override fun execute() { log += Looper.getMainLooper().isCurrentThread } }
        listOf(0, 2).forEach { ad(null, it, task) }
        ConfigRepository.schedule(0, task).future.get()
        ad(null, 1, task)
        log += "|"
        idle()
        assertEquals("falsefalsefalse|true", log)
    }

    @Test fun errorsAndFallbacks() {
        val cause = IllegalStateException("inner")
        val error = RuntimeException("wrapped", cause)
        ad(ErrorLogger(), 3, error)
        assertSame(error, ShadowLog.getLogsForTag("Errors").single().throwable)
        assertSame(error, ThrowableHost().also { ad(it, 13, error) }.error.value())
        val model = StatusModel()
        model.messages.observe(null) { log += it!!.text }
        listOf(error, RuntimeException("x", SilentError("s")), IgnoredError("i")).forEach { SwitchTask(1, model).invoke(it) }
        idle()
        assertEquals("wrapped", log)
        val h = ErrorHandler(ErrorLogger(), ErrorScreenState(), activity())
        listOf(RuntimeException(null, cause), RuntimeException(), RuntimeException("x", NetworkException("n")), ConnectionTimeoutException("t"), error)
            .forEach { ad(h, 27, it) }
        assertTrue(h.screenState.errorDetails.text.value.value().startsWith("$cause"))
        assertEquals(3, ShadowToast.shownToastCount())
        listOf("inner", "Ocorreu um erro inesperado", "wrapped").forEach { assertTrue(ShadowToast.showedToast(it)) }
    }

    @Test fun toolbarAndNavigation() {
        with(b) { watch(onAbout, onSettings, onHelp, onLogs, onStatus, onStop, onRestart, onOpenUrl, navigateHome, navigateConfigs, navigateLogs,
            navigateSettings, navigateTools, navigateAbout) }
        (listOf(ActionAbout, ActionSettings, ActionHelp, ActionLogs, ActionStatus, ActionStop, ActionRestart, ActionOpenUrl("u"))
            + NavigationTarget.entries).forEach { ad(b, if (it is ToolbarAction) 21 else 23, it) }
        assertEquals("abcdefghijklmn", log)
        assertEquals("u", b.onOpenUrl.events.value())
        assertThrows(NoWhenBranchMatchedException::class.java) { ad(b, 21, object : ToolbarAction {}) }
    }

    @Test fun connectionEvents() {
        with(b) { watch(onConnectionUpdate, onConnected, onRetry, onFailure) }
        listOf(ConnectionEventConnected, ConnectionEventConnecting, ConnectionEventRetry, ConnectionEventFailed)
            .forEach { ad(b, 22, it); log += "|" }
        assertEquals("ab|a|c|d|", log)
    }

    @Test fun feedbackAndOneShot() {
        val once = ActionHandlerHost(ChangeMessage("c"))
        listOf(15 to ChangeMessage("a"), 25 to ChangeMessage("b"), 20 to once, 20 to once).forEach { (k, m) -> ad(FeedbackMessageSink(app), k, m) }
        activity().let { ad(it, 18, "d"); ad(it, 19, "e") }
        assertEquals(5, ShadowToast.shownToastCount())
        "abcde".forEach { assertTrue(ShadowToast.showedToast("$it")) }
        ad(NotificationPresenter(Notifier(app)), 24, ActionHandlerHost(ChangeMessage("n")))
        val shown = Shadows.shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("n", "${Shadows.shadowOf(shown).contentText}")
    }

    @Test fun updateFlagAndWindow() {
        for (ago in listOf(-1L, 900L, 0L)) {
            val d = display(if (ago < 0) 2 else 1, ago)
            if (ago < 0) ad(d.feedback, 28, true)
            d.feedback.checkingAppUpdate.observe(null) { log += it }
            ar(d, 8)
            idle()
            log += "|"
            d.feedback.timer.pendingTask?.future?.get()
            idle()
        }
        assertEquals("truetrue|false||false", log)
    }

    @Test fun screenEvents() {
        val d = display(0, 0)
        d.viewEvents.channel.observe(null) { log += it }
        listOf(0, 1, 2, 10).forEach { ar(d, it) }
        idle()
        assertEquals("OpenPageWebViewShowMenuShowAdsRewardedOpenVoiceInputSettingsDialog", log)
        assertTrue(ShadowLog.getLogs().any { "mic" in it.msg })
    }

    @Test fun destroyedOnce() {
        val parent = LifecycleParent()
        val host = LifecycleHost(parent, StateRegistry(LifecycleState.RESUMED))
        host.stateRegistry.changes.observe(null) { log += it }
        ar(host, 3)
        ar(host, 3)
        assertEquals("DESTROYED[]", log + parent.children)
    }
}
