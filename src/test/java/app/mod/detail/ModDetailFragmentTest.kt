/*
 * Robolectric tests of the mod sheet against the stub server. Each open restarts the app from the
 * saved preferences and opens the sheet for one list position, and views are read by id. Waits go
 * through TestApp.waitFor, which idles the main looper until a condition holds, because the
 * picture, the partner apps, downloads and zip checks finish on other threads.
 */
package app.mod.detail

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.common.data.AdsErrorListener
import app.core.common.data.AppState
import app.syrop.bikini.bob.R
import com.android.volley.VolleyError
import dev.orange.seventyfour.MainActivity
import dev.orange.seventyfour.TestApp
import dev.orange.seventyfour.TestApp.prefs
import dev.orange.seventyfour.TestApp.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModDetailFragmentTest {
    private lateinit var activity: MainActivity
    private lateinit var sheet: View

    /**
     * serverUp starts the server process once and then only waits for its port.
     */
    @Before
    fun server() = TestApp.serverUp()

    private fun open(position: Int) {
        activity = TestApp.start()
        // TestApp.start resets AppState and builds a new activity, so each open begins from a new
        // sheet.
        sheet = TestApp.openSheet(activity, position).requireView()
    }

    private fun text(id: Int) = sheet.findViewById<TextView>(id).text.toString()

    /**
     * Compares the resource the fav icon was created from, as Robolectric records it.
     */
    private fun favIcon() = shadowOf(sheet.findViewById<ImageView>(R.id.mod_fav).drawable).createdFromResId

    private fun click(id: Int) = sheet.findViewById<View>(id).performClick()

    /** Install, then the dialog's entry [which]. */
    private fun install(which: Int) {
        // With both storage permissions granted, the install tap shows the choice dialog instead
        // of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        click(R.id.mod_install_btn)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
    }

    /**
     * Passes only on that exact status text.
     */
    private fun waitForStatus(status: Int) = waitFor(activity.getString(status)) { text(R.id.mod_install_status) == activity.getString(status) }

    @Test
    fun sheetShowsModAndPartnerApps() {
        open(0)
        waitFor("the picture") { sheet.findViewById<ImageView>(R.id.mod_pictures).drawable != null }
        // The tags are the ones ModsResponseListener picked by the mod's id.
        assertEquals(listOf("Castle Map", "Texture", "Addon"), listOf(R.id.mod_title, R.id.mod_tag_one, R.id.mod_tag_two).map(::text))
        // No favourites are saved in this test, so the outline icon shows.
        assertEquals(R.drawable.ic_fav, favIcon())
        val titleBar = sheet.findViewById<View>(R.id.ads_app_title_bar)
        // The bar follows AppState.loadAdsBoolean: the ads response shows it, and
        // AdsErrorListener's false further down hides it again.
        waitFor("the partner apps") { titleBar.visibility == View.VISIBLE }
        val apps = sheet.findViewById<RecyclerView>(R.id.ads_app_rv)
        // Building and binding a holder by hand reads row 1 without depending on how the list lays
        // out.
        val holder = apps.adapter!!.createViewHolder(apps, 0).also { apps.adapter!!.bindViewHolder(it, 1) }
        assertEquals("Pixel Painter", (holder.itemView as TextView).text)
        holder.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // The row's click goes through ModLinkListener, which starts a VIEW intent on the app's
        // link.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.example.pixelpainter", opened.action to opened.dataString)
        AdsErrorListener.onErrorResponse(VolleyError())
        waitFor("the partner apps to hide") { titleBar.visibility == View.GONE }
    }

    @Test
    fun sheetComesBackAfterRecreation() {
        open(1)
        // The sheet must be found again after recreation and still show the mod of position 1.
        activity = TestApp.controller.recreate().get()
        sheet = TestApp.shownSheet(activity).requireView()
        assertEquals("Dragon Addon", text(R.id.mod_title))
    }

    @Test
    fun favouritesSavedAndRestored() {
        // Mod 13 is saved before the taps, so the ids added below follow it in tap order.
        prefs.edit().putString("favorites", "[13]").commit()
        for (position in 0..1) {
            open(position)
            // Positions 0 and 1 are added: each tap shows the added toast and fills the icon.
            click(R.id.mod_fav)
            assertEquals(activity.getString(R.string.added_to_fav), ShadowToast.getTextOfLatestToast())
            assertEquals(R.drawable.ic_fav_fill, favIcon())
        }
        // A second tap on position 1's sheet adds nothing and reports that the mod is already a
        // favourite.
        click(R.id.mod_fav)
        assertEquals(activity.getString(R.string.already_in_fav), ShadowToast.getTextOfLatestToast())
        // The preset id first, then ids 11 and 12 in tap order, with no duplicate from the
        // repeated tap.
        assertEquals("[13,11,12]", prefs.getString("favorites", null))
        // Each open restarts the app, so the filled icons can only come from the saved preference;
        // 13 is position 2's mod.
        for (position in 0..2) {
            open(position)
            assertEquals(R.drawable.ic_fav_fill, favIcon())
        }
    }

    @Test
    fun installDownloadsChecksAndOpens() {
        open(2)
        // Dialog entry 0 for mod 2 leads to a page whose file link serves robot.mcpack.
        install(0)
        // The parsing status shows at once, before JsoupWorker's IO work returns.
        assertEquals(activity.getString(R.string.status_parsing_link), text(R.id.mod_install_status))
        waitForStatus(R.string.status_d_complete)
        // ModInstaller saves under the link's last path segment in the app's external Downloads
        // folder.
        val file = File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), "robot.mcpack")
        assertArrayEquals(File("stubs/files/robot.mcpack").readBytes(), file.readBytes())
        // Each further tap steps the install on, and startInstallCheck's zip check runs before
        // both the install-complete and the finish status.
        click(R.id.mod_install_btn)
        waitForStatus(R.string.status_i_complete)
        click(R.id.mod_install_btn)
        waitForStatus(R.string.status_finish)
        assertEquals(activity.getString(R.string.btn_open), text(R.id.mod_install_btn))
        click(R.id.mod_install_btn)
        // The started activity carries the game's intent in EXTRA_INTENT: it must target the game
        // package with a content URI from the app's provider and grant read access.
        val game = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.mojang.minecraftpe", game.`package`)
        assertEquals("content://app.syrop.bikini.bob.provider/downloads/robot.mcpack", game.dataString)
        assertTrue(game.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Opening the game also closes the sheet.
        waitFor("the sheet to close") { !sheet.isAttachedToWindow }
    }

    @Test
    fun installWithoutPermissionRequestsThem() {
        open(2)
        // Without granted permissions the tap shows no dialog and asks for both storage
        // permissions.
        click(R.id.mod_install_btn)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun installFailuresStartOver() {
        // A page without a file link is opened for the user.
        open(0)
        // Entry 1 of mod 0 is a page with no file link, so JsoupWorker calls failed and opens the
        // page itself.
        install(1)
        waitForStatus(R.string.status_failed)
        assertEquals("http://127.0.0.1:8765/dl/info.html", shadowOf(activity).nextStartedActivity.dataString)
        // A link to a file that is gone.
        open(1)
        // The file link is found but its file is gone, so ModInstaller.download fails, and failed
        // re-enables the button with the install text.
        install(1)
        waitForStatus(R.string.status_failed)
        assertEquals(true to "Install", sheet.findViewById<View>(R.id.mod_install_btn).isEnabled to text(R.id.mod_install_btn))
        // A download that isn't a mod package fails the check.
        open(2)
        install(0)
        waitForStatus(R.string.status_d_complete)
        // The overwritten file is no zip, so ZipFile throws in startInstallCheck, the file counts
        // as invalid and failed runs.
        File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), "robot.mcpack").writeText("not a zip")
        click(R.id.mod_install_btn)
        waitForStatus(R.string.status_failed)
    }
}
