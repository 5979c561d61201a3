/*
 * Bundles two one-argument operations into one callable chosen by kind; neither operation uses its
 * argument. Kind 0 fills a menu screen: it sets the localized menu title, gives each entry its
 * icon and localized texts, sets up the import-key action from string resources, and then binds
 * the launcher's current state to the holder. Any other kind reads text from a supplier and
 * touches the web view only when the text's hash differs from the last one stored. Empty text
 * hides and blanks the view, and any other text is loaded into it.
 */
package unnamed

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.dtunnel.presentation.ui.dialog.MenuActionView

import google.android.a1.R

import kotlin.reflect.KClass

class MenuUpdateTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    // selects which of the bundled operations runs
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                val screen = first as MenuScreen
                val items = second as List<*>
                val holder = third as MenuHolder
                val root: View = holder.root
                val launcher = fourth as ResultLauncher
                val titleView: TextView = screen.titleView
                val menuLabel = LabelStore.current().labels["LBL_MENU"] as LocalizedLabel?
                    ?: LocalizedLabel("LBL_MENU", "MENU", null)
                val menuType: KClass<*> = CharSequence::class
                // The type selector is fixed, so the title always comes from the formatted label.
                val menuTitle: CharSequence = when (menuType) {
                    String::class -> menuLabel.value as CharSequence
                    CharSequence::class -> menuLabel.formatted() as CharSequence
                    else -> {
                        throw IllegalStateException("Type ${CharSequence::class} not supported")
                    }
                }
                titleView.text = menuTitle
                val iter = items.iterator()

                while (iter.hasNext()) {
                    val entry = iter.next() as MenuEntry
                    val actionView: MenuActionView = entry.actionView
                    // Entry keys are resolved through the label store. As with the menu title, the
                    // formatted branch is always taken for both the title and the description.
                    val titleLabel = LabelStore.resolve(entry.titleKey)
                    val titleType: KClass<*> = CharSequence::class
                    val entryTitle: CharSequence = when (titleType) {
                        String::class -> titleLabel.value as CharSequence
                        CharSequence::class -> titleLabel.formatted() as CharSequence
                        else -> {
                            throw IllegalStateException("Type ${CharSequence::class} not supported")
                        }
                    }
                    val descriptionLabel = LabelStore.resolve(entry.descriptionKey)
                    val descriptionType: KClass<*> = CharSequence::class
                    val entryDescription: CharSequence = when (descriptionType) {
                        String::class -> descriptionLabel.value as CharSequence
                        CharSequence::class -> descriptionLabel.formatted() as CharSequence
                        else -> {
                            throw IllegalStateException("Type ${CharSequence::class} not supported")
                        }
                    }
                    val iconRes = entry.iconRes
                    (actionView.binding.icon as ImageView).setImageResource(iconRes)
                    actionView.setTexts(entryTitle, entryDescription)
                }
                // The import-key action is not part of the entry list. Its texts come from the
                // app's string resources instead of the label store, and it always shows the lock
                // icon.
                val importAction: MenuActionView = screen.importKeyAction
                val importTitle = root.context.getString(R.string.config_import_key_title)
                val importDescription = root.context.getString(R.string.config_import_key_description)
                (importAction.binding.icon as ImageView).setImageResource(R.drawable.ic_lock)
                importAction.setTexts(importTitle, importDescription)
                // The state is bound last, after every text and icon has been set.
                MenuBindings.bindState(holder, launcher.current() as MenuState)
                Unit
            }
            else -> {
                val source = first as () -> Any?
                val lastHash = second as LastHash
                val webState = third as WebState
                val webView = fourth as WebView
                // Both a null result and the literal text null become an empty url, so either one
                // counts as cleared content. For example, " null " trims to null and leaves url
                // empty.
                val input = source() as String?
                var url = ""
                val trimmed = (input ?: "").trim()
                if (trimmed != "null") {
                    url = trimmed
                }
                val hash = url.hashCode()
                // only react when the content actually changed
                if (lastHash.hash != hash) {
                    lastHash.hash = hash
                    if (url.isEmpty()) {
                        webState.state = 1
                        webState.entries.clear()
                        // 8 is View.GONE and 0 below is View.VISIBLE. Loading about:blank after
                        // stopLoading replaces whatever page was showing.
                        webView.visibility = 8
                        webView.stopLoading()
                        webView.loadUrl("about:blank")
                    } else {
                        webState.state = 2
                        webView.visibility = 0
                        // The state is set to 2 and the view is made visible before the content
                        // starts loading.
                        WebViews.loadContent(webView, url)
                    }
                }
                Unit
            }
        }
    }
}
