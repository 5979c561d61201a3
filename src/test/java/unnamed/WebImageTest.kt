/*
 * Robolectric tests for clipboard copies, web content and image loading. Clipboard hosts and the
 * tools fragment copy text, a Base64 key and a diagnostics report. A launcher opens URLs in
 * WebViewActivity, and MenuUpdateTask loads either raw markup or a URL into a WebView and records
 * the result in a shared WebState. ImageLoader loads into a retry holder or a bare ImageView and
 * retries failures, which the tests follow by polling with idleUntil. Image loads finish off the
 * test thread, so every check on them waits instead of asserting once.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.app.Fragment
import android.content.ClipboardManager
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.dtunnel.presentation.ui.WebViewActivity
import google.android.a1.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebImageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A file URL relative to the working directory that points at a drawable in the sources; the
     * next one names a file that does not exist.
     */
    private val imageUrl = "file:src/main/res/drawable/ic_lock.png"
    private val missingUrl = "file:x"
    private val pageUrl = "http://a.b/"
    private val lastHash = LastHash(0)
    /**
     * Starts with one entry so that the null-content test can see the entries cleared.
     */
    private val webState = WebState(0, mutableListOf("x"))

    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip
    private fun clipText() = clip()!!.getItemAt(0).text.toString()
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each call puts the new view into its own set-up activity.
     */
    private fun imageView() = ImageView(app).also { view -> activity().setContentView(view) }
    private fun attach(fragment: Fragment) = activity().fragmentManager.beginTransaction().add(fragment, "f").commitNow()
    private fun dispatch(receiver: Any, kind: Int, argument: Any?) = ActionDispatcher(1, receiver, javaClass, "f", "f", 0, kind).invoke(argument)

    /**
     * Case 1 shows the supplied text in the WebView, tracking the last hash and the WebState.
     */
    private fun showContent(content: String, webView: WebView) =
        MenuUpdateTask({ content }, lastHash, webState, webView, 1).invoke(null)

    /**
     * Runs 500 passes. Each pass where the condition is still false sleeps 10 ms and advances the
     * main looper by the given seconds, so delayed retries come due; the final assert fails if the
     * condition never held.
     */
    private fun idleUntil(seconds: Long = 0, done: () -> Boolean) {
        repeat(500) {
            if (!done()) {
                Thread.sleep(10)
                ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
            }
        }
        assertTrue(done())
    }

    @Test
    fun copiesLogTextImportKeyAndDiagnosticsReport() {
        // A host that is not attached to an activity copies nothing, while an attached one puts
        // the text on the clipboard.
        dispatch(ClipboardHost(), 10, "log")
        assertNull(clip())
        dispatch(ClipboardHost().also(::attach), 10, "log")
        assertEquals("log", clipText())
        val tools = ToolsFragment().also(::attach)
        val dialog = Dialog(tools.activity).apply { show() }
        // Case 0 copies the import key's public key as URL-safe Base64, closes the dialog and
        // toasts.
        CopyClickListener(tools, dialog, 0).onClick(null)
        assertArrayEquals(ImportKeys(app).keys.publicKey().encoded, Base64.decode(clipText(), Base64.URL_SAFE))
        assertFalse(dialog.isShowing)
        assertEquals("Import key copied", ShadowToast.getTextOfLatestToast())
        // Case 1 copies a report that includes the version and the current connection state.
        CopyClickListener(tools, dialog, 1).onClick(null)
        assertTrue("Version: 0.1.0" in clipText())
        assertTrue("Connection: ${ConnectionStateHolder.state.get()}" in clipText())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Relatorio"))
    }

    @Test
    fun opensUrlInWebViewScreenAndFinishesIt() {
        val mainActivity = activity()
        // Kind 16 starts WebViewActivity with the URL; the test then builds that activity from the
        // started intent.
        dispatch(WebViewLauncher(mainActivity), 16, pageUrl)
        val webActivity = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(mainActivity).nextStartedActivity).setup().get()
        assertEquals(pageUrl, shadowOf(webActivity.webView).lastLoadedUrl)
        // Case 20 finishes the web activity.
        ActionRunnable(0, webActivity, javaClass, "f", "f", 0, 20).invoke()
        assertTrue(webActivity.isFinishing)
    }

    @Test
    fun loadsWebContentFromTextThenTearsDownAndSetsPageStatus() {
        val page = WebPageHost()
        val webView = page.webViews.obtain(app)
        // Leading whitespace is trimmed and non-URL text is loaded as data.
        showContent(" <b>", webView)
        assertEquals("<b>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        // A URL is loaded directly and sets the state to 2.
        showContent(pageUrl, webView)
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)
        assertEquals(2, webState.state)
        // Kind 19 tears down the WebView and removes it from the live set; kind 25 sets the page
        // status to 2.
        SwitchTask(19, page).invoke(webView)
        assertFalse(webView in page.webViews.live)
        assertEquals(2, PageState().also { pageState -> SwitchTask(25, pageState).invoke(null) }.status)
    }

    @Test
    fun nullContentHidesWebViewAndBlanksIt() {
        val webView = WebView(app)
        showContent(pageUrl, webView)
        // The string "null" hides the view, loads about:blank, sets the state to 1 and clears the
        // entries.
        showContent("null", webView)
        assertEquals(View.GONE, webView.visibility)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertEquals(1, webState.state)
        assertTrue(webState.entries.isEmpty())
    }

    @Test
    fun loadsImagesAndRetriesFailures() {
        val holder = RetryHolder(imageView())
        // With a holder the loader uses the holder's spinner and retry count; with a bare view it
        // keeps the failure flag and retry count in view tags.
        ImageLoader.load(holder, imageUrl)
        idleUntil { holder.view.drawable is BitmapDrawable && !holder.spinner.isRunning }
        ImageLoader.load(holder, missingUrl)
        idleUntil { holder.retryCount == 1 }
        val view = imageView()
        ImageLoader.load(view, imageUrl, AnimatableDrawable())
        idleUntil { view.drawable is BitmapDrawable && view.getTag(R.id.image_loader_failed_tag) == false }
        ImageLoader.load(view, missingUrl, AnimatableDrawable())
        idleUntil { view.getTag(R.id.image_loader_retry_count_tag) == 1 }
    }

    @Test
    fun dropsStaleImageAndGivesUpAfterFiveRetries() {
        val holder = RetryHolder(imageView()).apply { url = "new" }
        // The state belongs to "old" while the holder now wants "new", so the loaded image is
        // dropped.
        ImageLoadState(holder, "old", AnimatableDrawable(), 0).onLoaded(BitmapDrawable())
        ShadowLooper.idleMainLooper()
        assertNull(holder.view.drawable)
        var mostRetries = 0
        ImageLoader.load(holder, missingUrl)
        // Advancing 16 seconds per pass lets the retry delays elapse; the peak count is recorded
        // before the loader gives up and clears the URL.
        idleUntil(16) {
            mostRetries = maxOf(mostRetries, holder.retryCount)
            holder.url == null
        }
        // Giving up after five retries stops the spinner and hides the view.
        assertEquals(5, mostRetries)
        assertFalse(holder.spinner.isRunning)
        assertEquals(View.GONE, holder.view.visibility)
    }
}
