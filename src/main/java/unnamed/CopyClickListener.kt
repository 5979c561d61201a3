/*
 * Copies one of two texts to the clipboard when a dialog button is clicked, then dismisses the
 * dialog and shows a confirmation toast. The owning ToolsFragment supplies the context, the
 * strings and the values being copied, and mode chooses the text: 0 copies the public import key,
 * and any other value copies the diagnostic report. Both paths follow the same order: build the
 * text, set the primary clip, dismiss, then toast.
 */
package unnamed

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import android.view.View
import google.android.a1.R
import kotlin.reflect.KClass

class CopyClickListener(
    @JvmField val owner: ToolsFragment,
    @JvmField val dialog: Dialog,
    @JvmField val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // The key holder's value must be ImportKeys, or the cast throws, and only the
                // encoded public key is taken from it.
                val certBytes = (owner.keyHolder.value as ImportKeys).keys.publicKey().encoded
                // The key is encoded as Base64 with the URL-safe alphabet, no line breaks and no
                // '=' padding, so it stays one unbroken token; for example, 32 key bytes give 43
                // characters instead of 44.
                val base64Key = Base64.encodeToString(certBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

                val context = owner.hostContext()
                val label = owner.text(R.string.config_import_key_clip_label)
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(label, base64Key)
                clipboard.setPrimaryClip(clip)
                dialog.dismiss()

                Toasts.show(owner.hostContext(), owner.text(R.string.config_import_key_copied))
            }
            else -> {
                // Any other mode builds a fresh diagnostic report, turns it into text and copies
                // it under a fixed clip label.
                val r = (owner.diagnostics.value as DiagnosticsReporter).buildReport().asText()
                val clipboard = owner.hostContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("SampleVpn Diagnostic", r)
                clipboard.setPrimaryClip(clip)
                dialog.dismiss()

                val context = owner.hostContext()
                // The confirmation is looked up by key in the translation table, and a fallback
                // entry with built-in text is used when the table lacks it.
                val entry = Translations.table().texts["LBL_DIAGNOSTIC_COPIED"] as TranslatedText?
                    ?: TranslatedText("LBL_DIAGNOSTIC_COPIED", "Relatorio de diagnostico copiado com sucesso!", null)
                // type is fixed to CharSequence, so the String branch never runs and the toast
                // shows the entry's spanned form, which keeps any markup; a null spanned result
                // throws.
                val type: KClass<*> = CharSequence::class
                val message: CharSequence
                if (type == String::class) {
                    message = entry.text ?: throw NullPointerException("null cannot be cast to non-null type kotlin.CharSequence")
                } else {
                    if (type != CharSequence::class) {
                        throw IllegalStateException("Type ${CharSequence::class} not supported")
                    }
                    message = entry.spanned() ?: throw NullPointerException("null cannot be cast to non-null type kotlin.CharSequence")
                }
                Toasts.show(context, message)
            }
        }
    }
}
