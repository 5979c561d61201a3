/*
 * Checks how a user check's states reach three places: a progress dialog, system notifications and
 * JavaScript events in a web view. Each case builds the same user model and drives the code
 * through dispatcher or task objects whose integer kinds pick the action. The results are then
 * read back through Robolectric's shadows of the notification manager and the web view.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.webkit.WebView
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckUserTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The fourth argument is the current connection count and the last is the limit, as the "2|3"
     * shown for user(2) proves; 12 is the days left.
     */
    private fun user(connections: Int) = CheckUserModel("ana", "2030-01-31", 12, connections, 3)

    @Test
    fun dialogFollowsCheckStates() {
        val dialog = CheckUserDialog(app)
        val render = ActionDispatcher(1, DialogPresenter(dialog), DialogPresenter::class.java, "render", "render(Lunnamed/CheckUserState;)V", 0, 8)

        render(CheckUserLoading)
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, dialog.progress.visibility)

        // A loaded user hides the spinner and fills four lines: name, expiry, days left and
        // count|limit.
        render(CheckUserLoaded(user(2)))
        assertEquals(View.GONE, dialog.progress.visibility)
        assertEquals(
            "\ud83d\udc64 Nome de usuario: ana\n\ud83d\udcc6 Expira em: 2030-01-31\n\ud83d\udcc5 Dias restantes: 12\n\ud83d\udeab Conexoes: 2|3",
            dialog.message.text.toString(),
        )
        // A null user is shown as a failed check.
        render(CheckUserLoaded(null))
        assertEquals("Falha ao verificar usuario", dialog.message.text.toString())
        render(CheckUserError("timeout"))
        assertEquals("timeout", dialog.message.text.toString())
    }

    @Test
    fun noticesFollowCheckOutcome() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notices = shadowOf(manager)
        val exceeded = ArrayList<Any?>()
        // The lambda records each target it is passed when a user is over the connection limit.
        val session = CheckSession(
            Notifier(app),
            { true },
            { target: Any? -> exceeded.add(target) },
        )
        val request = CheckRequest(1, app, true)
        // Kind 6 delivers a result and kind 7 an error; each finished check must clear the
        // session's pending request.
        fun check(outcome: Any, kind: Int = 6) {
            session.pending = request
            ConnectionTask(session, request, outcome, kind).invoke()
            assertNull(session.pending)
        }
        fun text(id: Int, key: String) = notices.getNotification(id).extras.getCharSequence(key).toString()

        // Three connections at a limit of three is not over it, so only info notice 1000 is posted
        // and the limit callback is not called.
        check(user(3))
        assertTrue(text(1000, Notification.EXTRA_TEXT).endsWith("Dias restantes: 12\n\ud83d\udeab Conexoes: 3|3"))
        assertEquals("INFO. DO USUARIO", text(1000, Notification.EXTRA_TITLE))
        assertEquals(1, notices.size())
        assertTrue(exceeded.isEmpty())

        // Four connections against a limit of three is over it, so the callback gets the app and
        // notice 1001 is posted.
        check(user(4))
        assertEquals(listOf<Any?>(app), exceeded)
        assertEquals("LIMITER", text(1001, Notification.EXTRA_TITLE))

        check(IOException("timeout"), 7)
        assertEquals("Falha ao verificar usuario", text(1002, Notification.EXTRA_TITLE))
        assertEquals("timeout", text(1002, Notification.EXTRA_TEXT))

        val newer = CheckRequest(2, app, true)
        session.pending = newer
        manager.cancelAll()
        // Both outcomes belong to request 1 while request 2 is pending, so they are dropped: no
        // notice, and pending stays at the newer request.
        ConnectionTask(session, request, user(4), 6).invoke()
        ConnectionTask(session, request, IOException(), 7).invoke()
        assertEquals(newer, session.pending)
        assertEquals(0, notices.size())

        // The flag is global, so the finally block restores it for later tests.
        Messages.muted.current = true
        try {
            check(user(4))
            check(IOException(), 7)
        } finally {
            Messages.muted.current = false
        }
        assertEquals(0, notices.size())
        // Muting stops the notices but not the limit callback: one call from the first user(4)
        // check and one from the muted one make two.
        assertEquals(2, exceeded.size)
    }

    @Test
    fun pageHearsCheckStates() {
        val web = WebView(app)
        // Kind 24 turns check states into page events; each one is read back as the last script
        // the web view evaluated.
        val send = SwitchTask(24, web)
        fun last() = shadowOf(web).lastEvaluatedJavascript

        send(CheckUserStarted.instance)
        assertEquals("try { DtCheckUserStartedEvent() } catch(e) { console.log(e) }", last())
        send(CheckUserResult(user(2)))
        // The user reaches the page as a JSON string literal with snake_case keys, not as an
        // object.
        assertEquals(
            """try { DtCheckUserResultEvent("{\"username\":\"ana\",\"expiration_date\":\"2030-01-31\",""" +
                """\"expiration_days\":12,\"count_connections\":2,\"limit_connections\":3}") } catch(e) { console.log(e) }""",
            last(),
        )
        send(CheckUserError("timeout"))
        assertEquals("try { DtCheckUserErrorEvent(\"timeout\") } catch(e) { console.log(e) }", last())
    }
}
