/*
 * Shared UI helpers. LabelStore resolves label keys against the active LabelTable and falls back
 * to each key's built-in text. LocalizedLabel renders its text as HTML or fills in format
 * arguments. The CheckUserState types mark the loading, loaded and error steps of a check.
 * MainThreadRunner queues work on the main looper, and LiveValue holds a value and calls its
 * observers on every set.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.widget.Toast

/** A label key with the built-in text used when the active table lacks it. */
class LabelKey(val key: String, val default: String)

/**
 * A null text means there is nothing to show, and every rendering then returns null. args records
 * what format was called with.
 */
class LocalizedLabel(val key: String, val text: String?, val args: Array<out Any?>?) {
    val value get() = text

    fun formatted(): CharSequence? = text?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) }
    fun textSequence() = formatted()
    fun spanned() = formatted()
    /**
     * Formats with String.format in the default locale; for example, "%d left" with 3 gives "3
     * left". A missing argument throws an IllegalFormatException, and a null text stays null.
     */
    fun format(vararg args: Any?) = LocalizedLabel(key, text?.format(*args), args)
}

typealias TranslatedText = LocalizedLabel

class LabelTable(val labels: Map<String, LocalizedLabel>) {
    val texts get() = labels
}

object LabelStore {
    @Volatile var active = LabelTable(emptyMap())

    fun current() = active
    fun table() = active
    /**
     * For example, with the empty table, LabelKey("LBL_CONNECTED", "Conectado") resolves to a
     * label whose text is Conectado.
     */
    fun resolve(key: LabelKey) = active.labels[key.key] ?: LocalizedLabel(key.key, key.default, null)
    fun lookup(key: LabelKey) = resolve(key)

    fun lookupWith(key: LabelKey, replacements: Map<String, String>): LocalizedLabel {
        val label = resolve(key)
        // Applies plain substring replacements in map order; for example, "{n}" to "5" turns "{n}
        // days" into "5 days". A null text becomes "" first, and the result records no args.
        return LocalizedLabel(label.key, replacements.entries.fold(label.text ?: "") { text, (from, to) -> text.replace(from, to) }, null)
    }
}

typealias Translations = LabelStore

sealed interface CheckUserState

object CheckUserLoading : CheckUserState {
    val instance get() = this
}

typealias CheckUserStarted = CheckUserLoading

class CheckUserLoaded(val user: CheckUserModel?) : CheckUserState {
    val model get() = user
}

typealias CheckUserResult = CheckUserLoaded

class CheckUserError(val message: String?) : CheckUserState

object MainThreadRunner {
    /**
     * Lazy, so the Handler is made on first use and is always bound to the main looper, whatever
     * thread asks.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Drops the lambda's result and returns whether the task was queued.
     */
    fun run(task: () -> Any?) = post { task() }
    fun post(task: Runnable) = handler.post(task)
}

typealias MainThread = MainThreadRunner

object ToastHelper {
    fun show(context: Context, text: CharSequence) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

typealias Toasts = ToastHelper

class ConstraintFlag(@JvmField var active: Boolean = false)

/** A value that observers follow, in the manner of LiveData. */
class LiveValue<T>(initial: T) {
    /**
     * Keys are the observer functions and values their owners. The LinkedHashMap calls observers
     * in the order they registered, and observing again with the same function only replaces its
     * owner.
     */
    private val observers = LinkedHashMap<(T) -> Unit, Any?>()

    var current = initial
        set(value) {
            field = value
            // Copies the keys first, so an observer may add or remove observers while being
            // notified. All observers run synchronously on the setter's thread, even when the
            // value is unchanged.
            observers.keys.toList().forEach { it(value) }
        }

    fun value() = current
    /**
     * The owner is only stored and nothing removes the observer on its own, so callers must call
     * removeObserver.
     */
    fun observe(owner: Any?, observer: (T) -> Unit) = observers.put(observer, owner)
    fun removeObserver(observer: (T) -> Unit) = observers.remove(observer)
}
