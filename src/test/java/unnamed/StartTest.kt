/*
 * A smoke test that starts the application and the main activity, checks that the application is
 * registered in its module and that the status card's root is the first content view, and then
 * prints the view tree for inspection.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dtunnel.DtApplication
import com.dtunnel.presentation.ui.MainActivity
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsAndShowsTheStatusCard() {
        val app = RuntimeEnvironment.getApplication() as DtApplication
        // The module maps the Application key to a provider that returns the running application.
        assertSame(app, app.module.mappings["android.app.Application::_root_"]!!.get())
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // The first child of the content frame is the view that the activity set as its content.
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertSame(activity.statusCard.root, screen)
        println("Main screen: " + describe(screen))
    }

    /**
     * Renders a view tree recursively: groups as their class name with their children in brackets,
     * text views as their quoted text, and other views as their class name.
     */
    private fun describe(view: View): String = when (view) {
        is ViewGroup -> view.javaClass.simpleName + (0 until view.childCount).joinToString(", ", "[", "]") { describe(view.getChildAt(it)) }
        is TextView -> "\"${view.text}\""
        else -> view.javaClass.simpleName
    }
}
