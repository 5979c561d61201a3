package unnamed

import android.app.*
import android.content.ClipboardManager
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.widget.ImageView
import com.dtunnel.presentation.ui.WebViewActivity
import google.android.a1.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit.SECONDS

@org.junit.runner.RunWith(RobolectricTestRunner::class)
class WebImageTest {
    val app = RuntimeEnvironment.getApplication()
    val png = "file:src/main/res/drawable/ic_lock.png"
    val bad = "file:x"
    val url = "http://a.b/"
    val hash = LastHash(0)
    val state = WebState(0, mutableListOf("x"))
    fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip
    fun text() = clip()!!.getItemAt(0).text.toString()
    fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()
    fun image() = ImageView(app).also { activity().setContentView(it) }
    fun attach(f: Fragment) = activity().fragmentManager.beginTransaction().add(f, "f").commitNow()
    fun ad(r: Any, k: Int, p: Any?) = ActionDispatcher(1, r, javaClass, "f", "f", 0, k).invoke(p)
    fun mu(t: String, v: Any) = MenuUpdateTask(object : Invocable { override fun execute() = t }, hash, state, v, 1).dispatch(null)
    fun pump(s: Long = 0, ok: () -> Boolean) {
        repeat(500) { if (!ok()) { Thread.sleep(10); ShadowLooper.idleMainLooper(s, SECONDS) } }
        assertTrue(ok())
    }

    @Test fun copy() {
        ad(ClipboardHost().also(::attach), 10, "log")
        assertEquals("log", text())
        val tools = ToolsFragment().also(::attach)
        val dialog = Dialog(tools.activity).apply { show() }
        CopyClickListener(tools, dialog, 0).onClick(null)
        assertArrayEquals(ImportKeys(app).keys.publicKey().encoded, Base64.decode(text(), Base64.URL_SAFE))
        assertEquals("false Import key copied", "${dialog.isShowing} ${ShadowToast.getTextOfLatestToast()}")
        CopyClickListener(tools, dialog, 1).onClick(null)
        assertTrue("Connection: ${ConnectionStateHolder.state.get()}" in text() && ShadowToast.getTextOfLatestToast().startsWith("Relatorio"))
    }

    @Test fun page() {
        val main = activity()
        ad(WebViewLauncher(main), 16, url)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(url, shadowOf(web.webView).lastLoadedUrl)
        ActionRunnable(0, web, javaClass, "f", "f", 0, 20).execute()
        assertTrue(web.isFinishing)
    }

    @Test fun content() {
        val page = WebPageHost()
        val view = page.webViews.obtain(app)
        mu(" <b>", view)
        assertEquals("<b>", shadowOf(view).lastLoadDataWithBaseURL.data)
        mu(url, view)
        assertEquals("$url 2", "${shadowOf(view).lastLoadedUrl} ${state.state}")
        SwitchTask(19, page).invoke(view)
        assertFalse(view in page.webViews.live)
        assertEquals(2, PageState().also { SwitchTask(25, it).invoke(null) }.status)
    }

    @Test fun images() {
        val h = RetryHolder(image())
        ImageLoader.load(h, png)
        pump { h.view.drawable is BitmapDrawable && !h.spinner.isRunning }
        ImageLoader.load(h, bad)
        pump { h.retryCount == 1 }
        val view = image()
        ImageLoader.load(view, png, AnimatableDrawable())
        pump { view.drawable is BitmapDrawable && view.getTag(R.id.image_loader_failed_tag) == false }
        ImageLoader.load(view, bad, AnimatableDrawable())
        pump { view.getTag(R.id.image_loader_retry_count_tag) == 1 }
    }

    @Test fun edges() {
        ad(ClipboardHost(), 10, "log")
        assertNull(clip())
        val web = android.webkit.WebView(app)
        mu(url, web)
        mu("null", web)
        assertEquals("8 about:blank 1 []", "${web.visibility} ${shadowOf(web).lastLoadedUrl} ${state.state} ${state.entries}")
        val h = RetryHolder(image()).apply { url = "new" }
        ImageLoadState(h, "old", AnimatableDrawable(), 0).onLoaded(BitmapDrawable())
        ShadowLooper.idleMainLooper()
        assertNull(h.view.drawable)
        var most = 0
        ImageLoader.load(h, bad)
        pump(16) { most = maxOf(most, h.retryCount); h.url == null }
        assertEquals("5 false 8", "$most ${h.spinner.isRunning} ${h.view.visibility}")
    }
}
