package unnamed

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Color
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dtunnel.presentation.ui.dialog.MenuActionView
import google.android.a1.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val card = StatusCardBinding.inflate(LayoutInflater.from(act))

    private fun theme(width: Any) =
        SwitchTask(6, card).invoke(ThemeValues(ThemeKey.entries.zip(listOf("#112233", "#FFFFFF", "#FF0000", "#00FF00", width)).toMap()))

    @Test fun messageView() {
        val view = MessageView(act)
        ActionDispatcher(1, view, MessageView::class.java, "setProgress", "", 0, 9).invoke(42)
        assertEquals(42, view.progress)
        view.show()
        ActionDispatcher(1, view, MessageView::class.java, "setMessage", "", 0, 26).invoke("Wait")
        assertEquals("Wait", shadowOf(view as ProgressDialog).message)
        ActionRunnable(0, view, MessageView::class.java, "dismiss", "", 0, 9).execute()
        assertFalse(view.isShowing)
    }

    @Test fun statusCard() {
        theme(3)
        assertEquals(0xFF112233.toInt(), card.card.cardBackgroundColor.defaultColor)
        assertEquals(Color.RED, card.icon.imageTintList!!.defaultColor)
        assertEquals(Color.GREEN, card.secondaryText.shadowColor)
        assertEquals(3f, card.primaryText.shadowRadius, 0f)
        SwitchTask(7, ScreenHost(card)).invoke(ScreenState("Off", "", "", false))
        assertEquals("Off", "${card.subtitleText.text}")
    }

    @Test fun strokeWidths() {
        theme("2.5")
        assertEquals(2.5f, card.primaryText.shadowRadius, 0f)
        theme("wide")
        assertEquals(0f, card.primaryText.shadowRadius, 0f)
    }

    @Test fun levelColours() {
        val log = ColoredLog(TextView(act))
        StatusLevel.entries.forEach { SwitchTask(13, it).invoke(log) }
        val text = log.view.text as Spanned
        assertEquals("Conectado\nDesconectado\nConectando...\n", "$text")
        assertEquals(listOf(Color.GREEN, Color.RED, Color.YELLOW),
            text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { it.foregroundColor })
    }

    @Test fun menu() {
        val (entry, import, title) = Triple(MenuActionView(act), MenuActionView(act), TextView(act))
        val holder = MenuHolder(View(act))
        val items = listOf(MenuEntry(entry, LabelKey("A", "<b>Logs</b>"), LabelKey("B", ""), R.drawable.ic_calendar))
        MenuUpdateTask(MenuScreen(title, import), items, holder, ResultLauncher(MenuState(false)), 0).dispatch(null)
        assertEquals("MENU", "${title.text}")
        assertEquals("Logs", "${entry.binding.title.text}")
        assertEquals(R.drawable.ic_calendar, shadowOf(entry.binding.icon.drawable).createdFromResId)
        assertEquals("Config import key", "${import.binding.title.text}")
        assertEquals(View.GONE, holder.root.visibility)
    }

    @Test fun assistantDialog() {
        val f = MainFragment()
        act.fragmentManager.beginTransaction().add(f, null).commitNow()
        val d = AssistantDialog(act).apply { show() }
        f.assistantDialog = d
        SwitchTask(8, f).invoke(null)
        assertEquals("ATIVAR ASSISTENTE", "${shadowOf(d).title}")
        assertTrue("${d.message.text}".contains("Tunnel VPN"))
        assertEquals("ABRIR CONFIGURACOES", "${d.button.text}")
        d.button.performClick()
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(act).nextStartedActivity.action)
    }
}
