/*
 * Robolectric tests of the app's start against the stub server: the splash restoring saved
 * preferences into AppState, the mods arriving with tags and favourite flags, the main screen's
 * sheet and settings menu, a start with the server down, and the settings switches kept across
 * restarts.
 */
package dev.orange.seventyfour

import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.core.common.data.AppState
import app.syrop.bikini.bob.R
import dev.orange.seventyfour.TestApp.prefs
import dev.orange.seventyfour.TestApp.screen
import dev.orange.seventyfour.TestApp.waitFor
import dev.orange.seventyfour.ui.MainFragment
import dev.orange.seventyfour.ui.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before
    fun server() = TestApp.serverUp()

    @Test
    fun start() {
        // The viewed list holds a duplicate and comes back as a set with one 4.
        prefs.edit().putString("favorites", "[12]").putString("downloads", "[3]")
            .putString("settings", "[true,false,false,false]").putString("viewed", "[4,4,5]").commit()
        val activity = TestApp.start()
        assertEquals(listOf(12), AppState.favorites)
        assertEquals(listOf(3), AppState.downloads)
        assertEquals(listOf(true, false, false, false), AppState.settingsList)
        assertEquals(setOf(4, 5), AppState.viewed)
        val nav = NavHostFragment.findNavController(screen(activity))
        assertEquals(R.id.mainFragment, nav.currentDestination!!.id)
        // Nothing is left beneath the main screen after the splash.
        assertEquals(null, nav.previousBackStackEntry)
        val list = TestApp.modsList(activity)
        // The titles are only printed; modsList has already waited for three rows.
        for (i in 0 until list.adapter.count) println("main screen: ${list.adapter.getItem(i)}")
    }

    @Test
    fun modsArriveWithTagsAndFavourites() {
        prefs.edit().putString("favorites", "[12]").commit()
        TestApp.start()
        waitFor("the mods") { AppState.mods.value!!.isNotEmpty() }
        // Each string is title, tagOne, tagTwo and fav. With ids 11, 12 and 13 the tag index moves
        // by one per id, so each mod's second tag is the next mod's first, and only the saved id
        // 12 is a favourite.
        assertEquals(listOf("Castle Map Texture Addon false", "Dragon Addon Addon Map true", "Robot Skin Map Skin false"),
            AppState.mods.value!!.map { "${it.title.rendered} ${it.tagOne} ${it.tagTwo} ${it.fav}" })
    }

    @Test
    fun mainScreenOpensSheetAndSettings() {
        val activity = TestApp.start()
        // The action bar hidden in MainActivity.onCreate shows once MainFragment's view exists.
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals("Dragon Addon", TestApp.openSheet(activity, 1).requireView().findViewById<TextView>(R.id.mod_title).text)
        // The menu item's id is the settings destination that MainFragment navigates to.
        shadowOf(activity).clickMenuItem(R.id.settingsFragment)
        waitFor("the settings") { screen(activity) is SettingsFragment }
    }

    @Test
    fun withoutServerModsErrorIsReachedAndMainOpens() {
        // With no server the mods request fails, ModsErrorListener logs under its tag, and the
        // main screen still opens with an empty list.
        TestApp.serverDown()
        val activity = TestApp.start()
        waitFor("the error") { ShadowLog.getLogsForTag("ModsErrorListener").isNotEmpty() }
        assertTrue(screen(activity) is MainFragment)
        assertEquals(0, (screen(activity).view as ListView).adapter.count)
    }

    @Test
    fun settingsSavedAndRestored() {
        // On a first start only the fourth switch is on.
        var expected = listOf(false, false, false, true)
        repeat(2) {
            val activity = TestApp.start()
            shadowOf(activity).clickMenuItem(R.id.settingsFragment)
            waitFor("the settings") { screen(activity) is SettingsFragment }
            val switches = listOf(R.id.switch1, R.id.switch2, R.id.switch3, R.id.switch4)
                .map { screen(activity).requireView().findViewById<Switch>(it) }
            assertEquals(expected, switches.map { it.isChecked })
            // Toggling switches 1 and 4 flips the state, and the second pass starts the app anew,
            // so it must read the flipped values back from the saved settings.
            switches[0].performClick()
            switches[3].performClick()
            expected = listOf(true, false, false, false)
            // Back returns to the main screen before the next start.
            activity.onBackPressedDispatcher.onBackPressed()
            waitFor("the main screen") { screen(activity) is MainFragment }
        }
    }
}
