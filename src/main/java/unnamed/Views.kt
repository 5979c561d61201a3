/*
 * Builds and fills the app's Android views: a status card whose subtitle, two text lines and
 * spinner are set together from a ScreenState, themed colours and text outlines, a coloured
 * append-only log, menu visibility, and an assistant dialog whose button opens the voice input
 * settings. Binding classes look up their child views once, when they are built, so a layout that
 * lacks an expected id fails at construction rather than at first use. The dialog's views exist
 * only after its content view is set, which is why its init block comes before its view fields.
 */
package unnamed

import android.app.Dialog
import android.app.Fragment
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.dtunnel.presentation.ui.dialog.MenuActionView
import google.android.a1.R

class MessageView(context: Context) : ProgressDialog(context)

class StatusCardBinding(val card: CardView) {
    val root: View = card
    val titleText = card.findViewById<TextView>(R.id.titleText)!!
    val subtitleText = card.findViewById<TextView>(R.id.subtitleText)!!
    val progress = card.findViewById<ProgressBar>(R.id.progress)!!
    val primaryText = card.findViewById<TextView>(R.id.primaryText)!!
    val secondaryText = card.findViewById<TextView>(R.id.secondaryText)!!
    val icon = card.findViewById<ImageView>(R.id.icon)!!

    companion object {
        /**
         * Inflated with a null parent, so the card gets no layout params from a container until
         * something adds it; the cast fails unless the layout's root is a CardView.
         */
        fun inflate(inflater: LayoutInflater) = StatusCardBinding(inflater.inflate(R.layout.status_card, null) as CardView)
    }
}

enum class ThemeKey { cardColor, textColor, accentColor, strokeColor, strokeWidth }

class ThemeValues(private val values: Map<ThemeKey, Any?>) {
    fun get(key: ThemeKey) = values[key]
}

object Colors {
    /**
     * Any runtime exception from Color.parseColor, such as one for an unknown colour text, gives
     * Color.TRANSPARENT, so a bad theme value hides the element instead of crashing.
     */
    fun parse(value: String?) = try {
        Color.parseColor(value)
    } catch (e: RuntimeException) {
        Color.TRANSPARENT
    }
}

object NumberChecks {
    /**
     * An optional minus, optional digits and dot, then at least one digit: "-3.5" and ".5" match,
     * while "5.", "1e3" and "" do not.
     */
    fun isNumeric(text: String) = text.matches(Regex("-?\\d*\\.?\\d+"))
}

/** Text outline drawn as a shadow layer around the glyphs: its colour and its radius as width. */
object ViewStyles {
    fun tint(view: ImageView, color: Int) {
        view.imageTintList = ColorStateList.valueOf(color)
    }

    /**
     * Android removes the shadow layer when its radius is 0, so a colour set before any width
     * draws nothing until strokeWidth gives a radius; each setter keeps the other's current value,
     * and the zero offsets centre the outline on the glyphs.
     */
    fun strokeColor(view: TextView, color: Int) = view.setShadowLayer(view.shadowRadius, 0f, 0f, color)
    fun strokeWidth(view: TextView, width: Float) = view.setShadowLayer(width, 0f, 0f, view.shadowColor)
}

class ScreenHost(val statusCard: StatusCardBinding)

class ScreenState(val status: CharSequence, val primary: CharSequence, val secondary: CharSequence, val busy: Boolean)

object UiUpdates {
    fun render(host: ScreenHost, state: ScreenState) = with(host.statusCard) {
        subtitleText.text = state.status
        primaryText.text = state.primary
        secondaryText.text = state.secondary
        // GONE rather than INVISIBLE, so the card's layout gives up the spinner's space while
        // nothing is in progress.
        progress.visibility = if (state.busy) View.VISIBLE else View.GONE
    }
}

enum class StatusLevel(private val label: LabelKey) {
    /**
     * Each level pairs a translation key with a Portuguese text.
     */
    Connected(LabelKey("LBL_STATUS_CONNECTED", "Conectado")),
    Disconnected(LabelKey("LBL_STATUS_DISCONNECTED", "Desconectado")),
    Connecting(LabelKey("LBL_STATUS_CONNECTING", "Conectando..."));

    fun labelKey() = label
}

class ColoredLog(val view: TextView) {
    /**
     * The colour span covers only the text, not the added newline, so the next line starts
     * uncoloured.
     */
    fun addLine(text: String, color: Int) = view.append(
        SpannableString("$text\n").apply { setSpan(ForegroundColorSpan(color), 0, text.length, 0) }
    )

    companion object {
        /** Kotlin's addLine$default shape: the trailing arguments stand for parameters left at their defaults. */
        @JvmStatic fun addLine(log: ColoredLog, text: String, color: Int, vararg defaults: Any?) = log.addLine(text, color)
    }
}

class MenuScreen(val titleView: TextView, val importKeyAction: MenuActionView)

class MenuEntry(val actionView: MenuActionView, val titleKey: LabelKey, val descriptionKey: LabelKey, val iconRes: Int)

class MenuHolder(val root: View)

class MenuState(val visible: Boolean)

class ResultLauncher(val state: MenuState) {
    fun current() = state
}

object MenuBindings {
    fun bindState(holder: MenuHolder, state: MenuState) {
        holder.root.visibility = if (state.visible) View.VISIBLE else View.GONE
    }
}

object TranslationKeys {
    val assistantBody = LabelKey(
        "LBL_ASSISTANT_BODY",
        "Para usar o assistente, abra as configuracoes e escolha o {app_name} como app de assistencia e entrada por voz."
    )
}

class MainFragment : Fragment() {
    var assistantDialog: Dialog? = null

    fun isAttached() = isAdded
    /**
     * Null while the fragment is not attached to an activity.
     */
    fun currentContext(): Context? = context
}

class AssistantDialog(context: Context) : Dialog(context) {
    /**
     * Kotlin runs the init block and the property initializers in declaration order, so the
     * content view must be set here, before the findViewById calls below; without it they would
     * return null and the !! would throw.
     */
    init {
        setContentView(R.layout.assistant_dialog)
    }

    val message = findViewById<TextView>(R.id.message)!!
    val button = findViewById<Button>(R.id.button)!!

    fun setMessageText(text: String) {
        message.text = text
    }

    fun setButtonText(text: CharSequence) {
        button.text = text
    }

    fun setOnButtonClick(action: FragmentAction) = button.setOnClickListener(action)
}

class FragmentAction(val fragment: MainFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Only kind 3 does anything; any other kind ignores the click, and startActivity throws if
        // the fragment is no longer attached.
        when (kind) {
            3 -> fragment.startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS))
        }
    }
}
