package ru.syneren.eshop

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.eshop.vesna.R
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.server.ShopServer
import ru.syneren.eshop.ui.main.MainActivity

/** The stand-in server on a free port, the app's setting pointed at it, and MainActivity started. */
class ShopRun : AutoCloseable {
    val server = ShopServer()
    val serverUrl = server.start()
    val activity: MainActivity

    init {
        RuntimeEnvironment.getApplication().getSharedPreferences(ShopApi.SETTINGS, Context.MODE_PRIVATE).edit().putString(ShopApi.SERVER_URL, serverUrl).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    val screen: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.container)

    fun open(args: FragmentArgs<*>): Fragment {
        activity.router.navigate(NavigateCommand(args, true))
        idle()
        return screen!!
    }

    /** Runs the main looper until [done] holds (the presenters' I/O runs on other threads), then lays the views out. */
    fun idle(done: () -> Boolean = { true }) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(10)
        }
        throw AssertionError("The app did not finish its work in time")
    }

    /** The texts shown under [root] (the screen's view when not given), in layout order. */
    fun texts(root: View = screen!!.requireView()): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString().replace('\u00A0', ' ').replace('\u202F', ' ')).filter { it.isNotEmpty() }
        root is ViewGroup -> root.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }

    fun tap(view: View) {
        view.performClick()
        idle()
    }

    override fun close() = server.stop()
}
