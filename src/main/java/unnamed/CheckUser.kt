/*
 * Supports the user-account check. CheckUserModel renders a server-reported account into
 * templates, a summary line or JSON. CheckUserDialog shows a spinner until the result arrives as
 * HTML. Notifier posts notices on one shared channel, and AnalyticsLogger writes named events to
 * the log. CheckRequest and CheckSession carry a pending check and the limit callbacks, and
 * Messages holds a shared mute flag.
 */
package unnamed

import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import google.android.a1.R
import org.json.JSONObject

/** The user's account as the check-user server reports it. */
class CheckUserModel(
    val username: String,
    val expirationDate: String,
    val expirationDays: Int,
    val connections: Int,
    val limit: Int,
) {
    /**
     * These keys are both the {placeholders} that format replaces and the JSON keys that toJson
     * writes, so renaming one changes both outputs.
     */
    private fun fields() = mapOf(
        "username" to username,
        "expiration_date" to expirationDate,
        "expiration_days" to expirationDays,
        "count_connections" to connections,
        "limit_connections" to limit,
    )

    /**
     * Replaces each {key} in turn. For example, "{username}:
     * {count_connections}/{limit_connections}" with user1, 2 and 3 gives "user1: 2/3".
     * Placeholders that are not in the map are left unchanged.
     */
    fun format(template: String) = fields().entries.fold(template) { text, (key, value) -> text.replace("{$key}", "$value") }
    /**
     * For example, user1 with 30 days, 2 connections and a limit of 3 gives "user1 30 days 2/3".
     */
    fun summary() = "$username $expirationDays days $connections/$limit"
    /**
     * The Int fields stay JSON numbers and the String fields stay JSON strings.
     */
    fun toJson() = JSONObject(fields()).toString()
}

typealias CheckResult = CheckUserModel

class CheckRequest(val id: Long, val context: Context, val checkLimit: Boolean)

class CheckSession(val notifier: Notifier, val limiterEnabled: () -> Any?, val onLimitExceeded: (Any?) -> Any?) {
    /**
     * The request that is waiting for a result, or null when none is pending.
     */
    var pending: CheckRequest? = null
}

class Notifier(val context: Context) {
    companion object {
        /**
         * Every notice uses this channel id. On API 26 and later the channel is created on each
         * show; once it exists, the platform only updates its name.
         */
        private const val CHANNEL = "notices"
        /**
         * Used whenever a caller passes id 0.
         */
        private const val DEFAULT_ID = 1002

        /** Text given as a plain String is read as HTML, so its `<br>` breaks lines. */
        @JvmStatic fun show(notifier: Notifier, title: CharSequence, text: CharSequence, largeIcon: Any?, icon: Int, id: Int, mask: Int) {
            val context = notifier.context
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist from API 26, so older versions build without one.
            val builder = if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT),
                )
                Notification.Builder(context, CHANNEL)
            } else {
                Notification.Builder(context)
            }
            // Spanned text keeps its styling. Any other CharSequence is flattened to a String and
            // parsed as HTML, so a literal < or & in plain text has to be escaped.
            val body = if (text is Spanned) text else Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY)
            builder.setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setSmallIcon(if (icon == 0) R.drawable.ic_warning else icon)
                .setAutoCancel(true)
            // Posting again with the same id replaces the earlier notice instead of adding
            // another.
            manager.notify(if (id == 0) DEFAULT_ID else id, builder.build())
        }
    }
}

/** Stands in for the outside analytics service: events go to the app's log. */
enum class AnalyticsLogger {
    VoiceInteraction, CheckUserResult, LimitExceeded, CheckUserFailed;

    /**
     * Only routes to log with this constant; the context plays no part in the result.
     */
    fun send(context: Context, detail: String) = log(this, detail)

    companion object {
        @JvmStatic fun log(event: AnalyticsLogger, detail: String?) {
            // Logs at info level under the Analytics tag, e.g. "CheckUserFailed: timeout". A null
            // detail prints as null.
            Log.i("Analytics", "$event: $detail")
        }
    }
}

object Messages {
    /**
     * Starts unmuted. Every reader shares this one LiveValue, so a change reaches all of its
     * observers.
     */
    val muted = LiveValue(false)
}

/**
 * The dialog may be null, so callers check it before use.
 */
class DialogPresenter(val checkUserDialog: CheckUserDialog?)

/**
 * The check-user dialog: a progress bar above a message, in a vertical layout. The title comes
 * from the active label table, or from the key's built-in text when the table lacks it.
 */
class CheckUserDialog(context: Context) : Dialog(context) {
    val progress = ProgressBar(context)
    val message = TextView(context)

    init {
        // formatted() parses the label as HTML, so markup in a translated title renders.
        setTitle(LabelStore.resolve(LabelKey("LBL_CHECK_USER_TITLE", "INFO. DO USUARIO")).formatted())
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(progress)
            addView(message)
        })
    }

    /**
     * Shows the spinner and hides any earlier message until showResult is called.
     */
    fun startLoading() {
        progress.visibility = View.VISIBLE
        message.visibility = View.GONE
    }

    /**
     * Hides only the spinner; the message stays hidden until showResult makes it visible.
     */
    fun stopLoading() {
        progress.visibility = View.GONE
    }

    fun showResult(text: String?) {
        // A null text clears the message but still makes it visible.
        message.text = text?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) }
        message.visibility = View.VISIBLE
    }
}
