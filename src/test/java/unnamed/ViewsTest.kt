/*
 * Robolectric view tests on a plain set-up activity. They cover a progress dialog driven by
 * dispatch objects, theme values and screen state applied to an inflated status card, and coloured
 * status log lines. They also cover filling a menu and opening voice input settings from the
 * assistant dialog. Several steps go through SwitchTask, ActionDispatcher or ActionRunnable with a
 * numbered kind, and the assertions read the resulting widget state back through the views or
 * Robolectric shadows.
 */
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    /**
     * A fully set-up activity, needed for inflation, dialogs and fragments.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A fresh status card for each test, since JUnit creates a new instance per test.
     */
    private val statusCard = StatusCardBinding.inflate(LayoutInflater.from(activity))

    /**
     * Pairs ThemeKey entries in declaration order with the values (background, two further
     * colours, a shadow colour, then stroke width); zip stops at the shorter list.
     */
    private fun applyTheme(strokeWidth: Any) {
        val values = listOf("#112233", "#FFFFFF", "#FF0000", "#00FF00", strokeWidth)
        SwitchTask(6, statusCard).invoke(ThemeValues(ThemeKey.entries.zip(values).toMap()))
    }

    @Test
    fun messageViewShowsProgressAndMessageThenDismisses() {
        val messageView = MessageView(activity)
        // Kind 9 sets the progress and kind 26 sets the message; the message is sent after show().
        ActionDispatcher(1, messageView, MessageView::class.java, "setProgress", "", 0, 9).invoke(42)
        assertEquals(42, messageView.progress)
        messageView.show()
        ActionDispatcher(1, messageView, MessageView::class.java, "setMessage", "", 0, 26).invoke("Wait")
        assertEquals("Wait", shadowOf(messageView as ProgressDialog).message)
        // ActionRunnable case 9 dismisses the dialog.
        ActionRunnable(0, messageView, MessageView::class.java, "dismiss", "", 0, 9).invoke()
        assertFalse(messageView.isShowing)
    }

    @Test
    fun statusCardTakesThemeColoursAndScreenSubtitle() {
        applyTheme(3)
        // The first colour becomes the card background, the third the icon tint, the fourth the
        // secondary text's shadow colour, and stroke width 3 the primary text's shadow radius.
        assertEquals(0xFF112233.toInt(), statusCard.card.cardBackgroundColor.defaultColor)
        assertEquals(Color.RED, statusCard.icon.imageTintList!!.defaultColor)
        assertEquals(Color.GREEN, statusCard.secondaryText.shadowColor)
        assertEquals(3f, statusCard.primaryText.shadowRadius, 0f)
        // Case 7 copies the screen state's first field into the subtitle.
        SwitchTask(7, ScreenHost(statusCard)).invoke(ScreenState("Off", "", "", false))
        assertEquals("Off", "${statusCard.subtitleText.text}")
    }

    @Test
    fun parsesNumericStrokeWidthAndZeroesOtherText() {
        // A numeric string is parsed as the radius (2.5), while any other text gives 0.
        applyTheme("2.5")
        assertEquals(2.5f, statusCard.primaryText.shadowRadius, 0f)
        applyTheme("wide")
        assertEquals(0f, statusCard.primaryText.shadowRadius, 0f)
    }

    @Test
    fun logsEachStatusLevelInItsColour() {
        val log = ColoredLog(TextView(activity))
        // Kind 13 appends one line per level, each in its own colour: connected green,
        // disconnected red, connecting yellow.
        StatusLevel.entries.forEach { level -> SwitchTask(13, level).invoke(log) }
        val text = log.view.text as Spanned
        assertEquals("Conectado\nDesconectado\nConectando...\n", "$text")
        assertEquals(
            listOf(Color.GREEN, Color.RED, Color.YELLOW),
            text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { span -> span.foregroundColor },
        )
    }

    @Test
    fun menuUpdateFillsEntriesAndImportKeyAndHidesHolder() {
        val logsEntry = MenuActionView(activity)
        val importEntry = MenuActionView(activity)
        val title = TextView(activity)
        val holder = MenuHolder(View(activity))
        // The label is HTML, and the assertion expects the tags to be stripped to "Logs".
        val items = listOf(MenuEntry(logsEntry, LabelKey("A", "<b>Logs</b>"), LabelKey("B", ""), R.drawable.ic_calendar))
        val launcher = ResultLauncher(MenuState(false))
        // Expected result: the title reads "MENU", each entry gets its label and icon, the import
        // entry gets its fixed label, and the holder is hidden.
        MenuUpdateTask(MenuScreen(title, importEntry), items, holder, launcher, 0).invoke(null)
        assertEquals("MENU", "${title.text}")
        assertEquals("Logs", "${logsEntry.binding.title.text}")
        assertEquals(R.drawable.ic_calendar, shadowOf(logsEntry.binding.icon.drawable).createdFromResId)
        assertEquals("Config import key", "${importEntry.binding.title.text}")
        assertEquals(View.GONE, holder.root.visibility)
    }

    @Test
    fun assistantDialogOpensVoiceInputSettings() {
        val fragment = MainFragment()
        // commitNow attaches the fragment at once, so it has an activity when case 8 runs.
        activity.fragmentManager.beginTransaction().add(fragment, null).commitNow()
        val dialog = AssistantDialog(activity).apply { show() }
        fragment.assistantDialog = dialog
        // Case 8 fills the dialog's title, message and button; clicking the button must start
        // voice input settings.
        SwitchTask(8, fragment).invoke(null)
        assertEquals("ATIVAR ASSISTENTE", "${shadowOf(dialog).title}")
        assertTrue("${dialog.message.text}".contains("Tunnel VPN"))
        assertEquals("ABRIR CONFIGURACOES", "${dialog.button.text}")
        dialog.button.performClick()
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
