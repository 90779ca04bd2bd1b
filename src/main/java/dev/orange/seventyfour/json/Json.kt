package dev.orange.seventyfour.json

import java.io.Serializable

/** The WordPress posts of the mods list. */
class ModsList : ArrayList<ModData>()

class ModData(
    val id: Int,
    val title: Title,
    val jetpack_featured_media_url: String,
    val meta_box: MetaBox
) : Serializable {
    var tagOne = ""
    var tagTwo = ""
    var fav = false

    class Title(val rendered: String) : Serializable
    class MetaBox(val download_files: List<DownloadFile>) : Serializable
    /** [file] is the page that links to the file. */
    class DownloadFile(val name: String, val file: String) : Serializable
}

/** The partner apps. */
class AdsAppList : ArrayList<AdsAppList.App>() {
    class App(val name: String, val link: String)
}
