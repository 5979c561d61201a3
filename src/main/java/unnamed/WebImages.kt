/*
 * Supports the tools screen and web pages: it keeps a lasting EC key pair for config import,
 * builds a plain-text diagnostics report, loads text or URLs into web views and calls page
 * JavaScript, and loads images from URLs with a spinner and retries. Image loading has two entry
 * points: an ImageView that keeps its URL and retry count in view tags, or a RetryHolder that
 * keeps them in fields and shows its own spinner. Both build an ImageLoadState for fetch, which
 * decodes on a worker thread and hands success or failure back to that state on the main thread.
 * DelayedAction and ImageRetryTask are the runnables that later swap in an image or fetch again.
 */
package unnamed

import android.app.Fragment
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.ImageView
import google.android.a1.R
import java.io.IOException
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import kotlin.concurrent.thread
import org.json.JSONObject

class ClipboardHost : Fragment()

class ToolsFragment : Fragment() {
    /**
     * Both lazy values read the fragment's context the first time they are used, so that first
     * read must happen while it is attached; later reads reuse the same instance.
     */
    val keyHolder = lazy { ImportKeys(hostContext()) }
    val diagnostics = lazy { DiagnosticsReporter(hostContext()) }

    fun hostContext(): Context = context
    fun text(resId: Int): CharSequence = getText(resId)
}

/** The app's own EC key pair for config import: made on first use, then kept in its preferences. */
class ImportKeys(context: Context) {
    val keys: ImportKeyPair

    init {
        val prefs = context.getSharedPreferences("import_keys", Context.MODE_PRIVATE)
        val public = prefs.getString("public", null)
        val private = prefs.getString("private", null)
        // Both halves must be stored; if either is missing, a fresh pair is made and both entries
        // are overwritten.
        keys = if (public != null && private != null) {
            // getEncoded on these keys gives X.509 for the public half and PKCS#8 for the private
            // half, the same specs used here to rebuild them; Base64 flag 0 also reads the NO_WRAP
            // text written below.
            val factory = KeyFactory.getInstance("EC")
            ImportKeyPair(KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.decode(public, 0))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(private, 0))),
            ))
        } else {
            // A 256-bit EC key, with the curve left to the provider's default for that size.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            // apply writes to disk asynchronously, so the new pair is used at once without waiting
            // for the save.
            prefs.edit()
                .putString("public", Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
                .putString("private", Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
                .apply()
            ImportKeyPair(pair)
        }
    }
}

class ImportKeyPair(private val pair: KeyPair) {
    fun publicKey(): PublicKey = pair.public
}

class DiagnosticsReporter(private val context: Context) {
    /**
     * A linked map keeps insertion order, so the report lists Package, Version, Android, Device
     * and Connection in that order.
     */
    fun buildReport() = DiagnosticsReport(linkedMapOf(
        "Package" to context.packageName,
        "Version" to context.packageManager.getPackageInfo(context.packageName, 0).versionName,
        "Android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        "Device" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "Connection" to ConnectionStateHolder.state.get(),
    ))
}

class DiagnosticsReport(private val entries: Map<String, Any?>) {
    /**
     * One "key: value" line per entry, such as "Connection: Connected"; a null value prints as
     * "null".
     */
    fun asText() = entries.entries.joinToString("\n") { "${it.key}: ${it.value}" }
}

class WebViewLauncher(val context: Context)

class LastHash(var hash: Int)

class WebState(var state: Int, val entries: MutableList<String>)

class PageState {
    var status = 0
}

object WebViews {
    /** A URL loads as a URL; any other text loads as an HTML document. */
    fun loadContent(webView: WebView, content: String) =
        if (URLUtil.isValidUrl(content)) webView.loadUrl(content)
        else webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)

    /** Calls both page functions with [argument] as a JavaScript literal. */
    fun callJsListener(view: WebView, listener: String, event: String, argument: String?) {
        // JSONObject.quote turns the text into a double-quoted literal with its quotes and
        // newlines escaped, so an argument a"b is passed as "a\"b" and stays one string.
        val literal = if (argument == null) "null" else JSONObject.quote(argument)
        for (function in listOf(listener, event)) {
            // Each call has its own try/catch, so if a page lacks one function the error is logged
            // and the other is still called; the null callback discards the result.
            view.evaluateJavascript("try { $function($literal) } catch(e) { console.log(e) }", null)
        }
    }
}

class WebPageHost {
    val webViews = WebViewSet()
}

/** The page's live web views: each is made new, and a released one is forgotten for good. */
class WebViewSet {
    val live = HashSet<WebView>()

    /**
     * Each call makes a new WebView; views compare by identity, so release removes exactly the
     * instance it is given.
     */
    fun obtain(context: Context) = WebView(context).also { live += it }
    fun release(view: WebView) {
        live -= view
    }
}

class RetryHolder(@JvmField val view: ImageView) {
    @JvmField var url: String? = null
    @JvmField var retryCount = 0
    lateinit var spinner: AnimatableDrawable

    fun reset() {
        // Clearing url makes any pending DelayedAction 13 for the old URL see a mismatch and skip
        // its fetch.
        url = null
        retryCount = 0
        view.visibility = View.GONE
    }
}

/** A spinning arc shown while an image loads. */
class AnimatableDrawable : Drawable(), Animatable, Runnable {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    private var angle = 0f
    private var running = false

    /**
     * Sweeps 270 degrees from the current angle inside the drawable's bounds; the quarter gap is
     * what makes the turning visible.
     */
    override fun draw(canvas: Canvas) = canvas.drawArc(RectF(bounds), angle, 270f, false, paint)

    override fun run() {
        // 30 degrees every 50 ms is 12 frames, or 600 ms, per full turn; the modulo keeps angle at
        // a multiple of 30 from 0 to 330.
        angle = (angle + 30f) % 360f
        invalidateSelf()
        // scheduleSelf does nothing without a Callback, so the arc only turns once the drawable is
        // set on a view, which ImageLoader.load does before calling start.
        scheduleSelf(this, SystemClock.uptimeMillis() + 50)
    }

    override fun start() {
        // The guard keeps a second start from scheduling a second frame chain, which would double
        // the speed.
        if (!running) {
            running = true
            run()
        }
    }

    override fun stop() {
        running = false
        // Removes the queued frame, so run is not called again.
        unscheduleSelf(this)
    }

    override fun isRunning() = running
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }
    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
    }
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

class DelayedAction(private val kind: Int, private val first: Any?, private val second: Any? = null) : Runnable {
    override fun run() {
        when (kind) {
            10 -> (first as ConnectionWatcher).onTimeout()
            12 -> (first as RetryHolder).view.setImageDrawable(second as Drawable)
            13 -> {
                val holder = first as RetryHolder
                // Only the holder's current URL is fetched again; its spinner belongs to that URL.
                if (holder.url == second) ImageLoader.fetch(ImageLoadState(holder, holder.url, holder.spinner, 0))
            }
        }
    }
}

class ImageRetryTask(
    private val view: ImageView,
    private val url: String,
    private val drawable: Drawable,
    kind: Int,
) : Runnable {
    /**
     * kind is not used; the refetch always goes through the ImageView path, with the same last
     * argument 1 that load(view, ...) passes.
     */
    override fun run() = ImageLoader.fetch(ImageLoadState(view, url, drawable, 1))
}

/** Reads each image URL with the JDK off the main thread and reports to its ImageLoadState on the main thread. */
object ImageLoader {
    fun load(holder: RetryHolder, url: String) {
        // A new load resets the retry count and replaces the spinner; the url field is what later
        // retries and DelayedAction 13 compare against.
        holder.url = url
        holder.retryCount = 0
        holder.spinner = AnimatableDrawable().also {
            holder.view.setImageDrawable(it)
            it.start()
        }
        fetch(ImageLoadState(holder, url, holder.spinner, 0))
    }

    fun load(view: ImageView, url: String, placeholder: Drawable) {
        // The tags keep the URL and retry count on the view itself, so a view reused for another
        // URL is recognised when an older fetch finishes.
        view.setTag(R.id.image_loader_url_tag, url)
        view.setTag(R.id.image_loader_retry_count_tag, 0)
        // A placeholder that is not Animatable is shown as it is.
        view.setImageDrawable(placeholder)
        (placeholder as? Animatable)?.start()
        fetch(ImageLoadState(view, url, placeholder, 1))
    }

    fun fetch(state: ImageLoadState) {
        // A state's target is either an ImageView or a RetryHolder; anything else fails this cast.
        val view = state.target as? ImageView ?: (state.target as RetryHolder).view
        // Each fetch gets its own thread, so several images load in parallel with no queue.
        thread {
            val bitmap = try {
                // BitmapFactory returns null for data it cannot decode, so an unreadable image and
                // an IOException both lead to a retry.
                URL(state.url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
            // Views may only be changed on the main thread, so both outcomes are handed back
            // there.
            MainThread.post {
                if (bitmap == null) {
                    state.retry()
                } else {
                    val image = BitmapDrawable(view.resources, bitmap)
                    // A view rebound to another URL keeps that image; a holder gets its image from DelayedAction 12.
                    if (view.getTag(R.id.image_loader_url_tag) == state.url) view.setImageDrawable(image)
                    state.onLoaded(image)
                }
            }
        }
    }
}
