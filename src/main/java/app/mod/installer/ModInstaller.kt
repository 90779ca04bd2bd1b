package app.mod.installer

import android.content.Context
import android.os.Environment
import androidx.lifecycle.MutableLiveData
import app.mod.databinding.ModDetailBinding
import app.mod.installer.InstallState.*
import app.syrop.bikini.bob.R
import dev.orange.seventyfour.ui.stopLoadingDots
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL
import java.util.zip.ZipFile

/**
 * Downloads a mod's file into the app's external Downloads folder and checks it. Every state
 * change happens on the main thread, so the sheet sees each one.
 */
class ModInstaller(private val binding: ModDetailBinding, val context: Context) {
    val installState = MutableLiveData(NOT_INITIALIZED)
    /** The downloaded file's name in the Downloads folder; empty until a download completes. */
    var fileName = ""

    private fun downloads() = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

    /** DOWNLOAD once the file at [link] answers, the file saved under its own name, then DOWNLOAD_COMPLETE. */
    suspend fun download(link: String) {
        val name = link.substringAfterLast('/')
        val input = withContext(Dispatchers.IO) { runCatching { URL(link).openStream() }.getOrNull() } ?: return failed()
        installState.value = DOWNLOAD
        val saved = withContext(Dispatchers.IO) {
            runCatching { input.use { i -> File(downloads(), name).outputStream().use { i.copyTo(it) } } }.isSuccess
        }
        if (saved) {
            fileName = name
            installState.value = DOWNLOAD_COMPLETE
        } else failed()
    }

    /**
     * Checks that the downloaded file is a mod package (a zip archive with entries), then moves
     * INSTALL to INSTALL_COMPLETE and CHECK to FINISH.
     */
    fun startInstallCheck() = MainScope().launch {
        val valid = withContext(Dispatchers.IO) {
            runCatching { ZipFile(File(downloads(), fileName)).use { it.size() > 0 } }.getOrDefault(false)
        }
        when {
            !valid -> failed()
            installState.value == INSTALL -> installState.value = INSTALL_COMPLETE
            installState.value == CHECK -> installState.value = FINISH
        }
    }

    /** Shows the failure and lets the button start over with a new choice. */
    fun failed() {
        binding.modInstallBtn.stopLoadingDots()
        binding.modInstallThreeDots.stopLoadingDots()
        binding.modInstallThreeDots.text = ""
        binding.modInstallBtn.setText(R.string.install_btn)
        installState.value = NOT_INITIALIZED
        binding.modInstallStatus.setText(R.string.status_failed)
        binding.modInstallBtn.isEnabled = true
    }
}
