package app.mod.detail

import app.mod.installer.ModInstaller
import app.mod.listener.ModLinkListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/** Finds the file's link in the download page at [url] and hands it to the installer. */
class JsoupWorker(private val url: String, private val installer: ModInstaller, private val listener: ModLinkListener) {
    fun run() = MainScope().launch {
        val link = withContext(Dispatchers.IO) {
            runCatching { Jsoup.connect(url).get().selectFirst(FILE_LINK)?.absUrl("href") }.getOrNull()
        }
        if (link.isNullOrEmpty()) {
            // No file to download: the page itself is opened, for the file to be had there.
            installer.failed()
            listener.openUrl(url)
        } else installer.download(link)
    }

    private companion object {
        const val FILE_LINK = "a[href~=(?i)\\.(mcpack|mcaddon|mcworld|mctemplate|zip)$]"
    }
}
