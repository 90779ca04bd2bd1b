package dev.orange.seventyfour

import android.content.Context
import android.os.Looper
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.core.common.data.AppState
import app.mod.detail.ModDetailFragment
import app.syrop.bikini.bob.R
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.Socket

/** Test helpers: the stub server, a fresh start of the app, and waiting for the main looper. */
object TestApp {
    private var server: Process? = null
    lateinit var controller: ActivityController<MainActivity>

    fun serverUp() {
        if (server == null) server = ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1")
            .directory(File("stubs")).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
            .also { Runtime.getRuntime().addShutdownHook(Thread(::serverDown)) }
        waitFor("the stub server") { runCatching { Socket("127.0.0.1", 8765).close() }.isSuccess }
    }

    fun serverDown() {
        // python3 may be a launcher script: the server is then its child.
        server?.run { descendants().forEach { it.destroy() }; destroy(); waitFor() }
        server = null
    }

    val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(MainActivity::class.java.name, Context.MODE_PRIVATE)

    /** A new start over the saved preferences: AppState as a new process has it. */
    fun start(): MainActivity {
        AppState.settingsList = null
        AppState.favorites = arrayListOf()
        AppState.downloads = arrayListOf()
        AppState.viewed = mutableSetOf()
        AppState.mods.value = emptyList()
        AppState.adsAppList = null
        AppState.loadAdsBoolean.value = false
        // Android creates the manifest's providers at process start; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "app.syrop.bikini.bob.com.squareup.picasso")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    fun screen(activity: MainActivity): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
            .childFragmentManager.fragments.last()

    fun modsList(activity: MainActivity): ListView {
        waitFor("the mods") { (screen(activity).view as? ListView)?.adapter?.count == 3 }
        return screen(activity).view as ListView
    }

    fun openSheet(activity: MainActivity, position: Int): ModDetailFragment {
        modsList(activity).performItemClick(null, position, 0)
        return shownSheet(activity)
    }

    /** The one mod sheet over the main screen. */
    fun shownSheet(activity: MainActivity): ModDetailFragment {
        waitFor("the sheet") { screen(activity).childFragmentManager.fragments.isNotEmpty() }
        return screen(activity).childFragmentManager.fragments.single() as ModDetailFragment
    }
}
