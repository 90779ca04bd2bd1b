package app.core.common.data

import androidx.lifecycle.MutableLiveData
import dev.orange.seventyfour.json.AdsAppList
import dev.orange.seventyfour.json.ModData

/** What the screens share while the app runs; the splash restores the saved parts into it. */
object AppState {
    var settingsList: ArrayList<Boolean>? = null
    var favorites = arrayListOf<Int>()
    /** The same favourites list as [favorites], under the name the mod sheet uses. */
    val favoritesList get() = favorites
    var downloads = arrayListOf<Int>()
    var viewed = mutableSetOf<Int>()
    val mods = MutableLiveData<List<ModData>>(emptyList())
    var adsAppList: AdsAppList? = null
    val loadAdsBoolean = MutableLiveData(false)
}
