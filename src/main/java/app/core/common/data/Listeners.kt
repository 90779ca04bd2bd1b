package app.core.common.data

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import dev.orange.seventyfour.json.AdsAppList
import dev.orange.seventyfour.json.ModsList

/** Gives each mod two of [tags] by its id and its favourite flag, then publishes the list. */
class ModsResponseListener(private val tags: Array<String>) : Response.Listener<ModsList> {
    override fun onResponse(response: ModsList) {
        response.forEach {
            it.tagOne = tags[it.id % tags.size]
            it.tagTwo = tags[(it.id + 1) % tags.size]
            it.fav = AppState.favorites.contains(it.id)
        }
        AppState.mods.value = response
    }
}

/** The mods list could not be had: the main screen stays empty. */
object ModsErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Log.w("ModsErrorListener", "mods list failed", error)
    }
}

object AdsResponseListener : Response.Listener<AdsAppList> {
    override fun onResponse(response: AdsAppList) {
        AppState.adsAppList = response
        AppState.loadAdsBoolean.value = true
    }
}

object AdsErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        AppState.loadAdsBoolean.value = false
    }
}
