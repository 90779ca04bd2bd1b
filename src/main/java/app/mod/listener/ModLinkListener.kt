package app.mod.listener

/** Opens a link outside the app. */
interface ModLinkListener {
    fun openUrl(url: String)
}
