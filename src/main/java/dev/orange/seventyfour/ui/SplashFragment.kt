/*
 * Serves as the start screen. While its view is created, it reads the saved favorites, downloads,
 * settings and viewed lists from the activity's private preferences into AppState. It then queues
 * two Volley requests, one for the mod list and one for the ads app list, and moves the progress
 * bar through 10, 33, 67 and 100. The requests are only queued, not awaited, and their results go
 * to the listener objects. Once loading finishes, dataLoaded is set and navigateWhenReady replaces
 * the splash with the main screen; onResume calls it again.
 */
package dev.orange.seventyfour.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.core.common.data.AdsErrorListener
import app.core.common.data.AdsResponseListener
import app.core.common.data.AppState
import app.core.common.data.ModsErrorListener
import app.core.common.data.ModsResponseListener
import app.core.common.network.GsonRequest
import app.syrop.bikini.bob.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dev.orange.seventyfour.json.AdsAppList
import dev.orange.seventyfour.json.ModsList
import kotlinx.coroutines.Job
import l.q.v.VolleyQueue

class SplashFragment : Fragment() {
    /**
     * Cancelled both when loading ends and in onPause; cancelling an already finished Job has no
     * effect.
     */
    private lateinit var animJob: Job
    private lateinit var progressBar: ProgressBar
    private lateinit var tags: Array<String>
    private var favorites = arrayListOf<Int>()
    private var downloads = arrayListOf<Int>()
    private var viewed = arrayListOf<Int>()

    /**
     * Gate for navigateWhenReady, which stays false until onCreateView has run loadSavedData.
     */
    private var dataLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_splash, container, false)
        progressBar = view.findViewById(R.id.progressBar)
        progressBar.progress = 10
        // These tags are later handed to ModsResponseListener when the mod request is built.
        tags = resources.getStringArray(R.array.mod_tags)

        //start loading dots animation
        animJob = view.findViewById<TextView>(R.id.loading_dots_tv).animateLoadingDots(resources.getStringArray(R.array.loading_dots), 500L)

        // Preferences are read here, but the network calls are only added to the queue, so this
        // returns before any response arrives.
        loadSavedData()

        // Reaching 100 reflects queued requests, not finished ones.
        progressBar.progress = 100
        //loading dots done
        animJob.cancel()
        dataLoaded = true
        //when data is loaded, navigate
        navigateWhenReady()

        return view
    }

    override fun onPause() {
        animJob.cancel()
        super.onPause()
    }

    /**
     * Navigation is tried again on resume. It only happens once dataLoaded has been set in
     * onCreateView, and while the splash is still the current destination.
     */
    override fun onResume() {
        super.onResume()
        navigateWhenReady()
    }

    private fun loadSavedData() {
        val sharedPrefs = requireActivity().getPreferences(Context.MODE_PRIVATE)

        sharedPrefs?.let { rawSharedPrefs ->
            val gson = Gson()
            //favorites
            val favoritesJson = rawSharedPrefs.getString("favorites", "")

            // A missing key yields the "" default, so parsing is skipped and the empty local list
            // stays.
            if (!favoritesJson.isNullOrBlank()) {
                favorites = gson.fromJson(favoritesJson, object : TypeToken<ArrayList<Int>>() {}.type)
                AppState.favorites = favorites
            }

            //downloads
            val downloadsJson = rawSharedPrefs.getString("downloads", "")

            if (!downloadsJson.isNullOrBlank()) {
                downloads = gson.fromJson(downloadsJson, object : TypeToken<ArrayList<Int>>() {}.type)
                AppState.downloads = downloads
            }

            //settings
            val settingsJson = rawSharedPrefs.getString("settings", "")

            if (!settingsJson.isNullOrBlank()) {
                // Settings go straight into AppState with no local copy, and SettingsFragment
                // takes them from there.
                AppState.settingsList = gson.fromJson(settingsJson, object : TypeToken<ArrayList<Boolean>>() {}.type)
            }

            //viewed
            val viewedJson = rawSharedPrefs.getString("viewed", "")

            if (!viewedJson.isNullOrBlank()) {
                viewed = gson.fromJson(viewedJson, object : TypeToken<ArrayList<Int>>() {}.type)
                // Saved as a list but exposed as a set, so duplicate ids collapse into one.
                AppState.viewed = viewed.toMutableSet()
            }

            progressBar.progress = 33

            //main_list request
            val modsUrl = getString(R.string.api_link) + getString(R.string.api_request) + getString(R.string.api_ending)
            // The URL is three string resources joined together, and a parsed ModsList goes to
            // ModsResponseListener with the tags.
            val modsRequest = GsonRequest(modsUrl, ModsList::class.java, null, ModsResponseListener(tags), ModsErrorListener)
            VolleyQueue.getInstance(requireContext()).add(modsRequest)

            progressBar.progress = 67

            //load ads_app_list
            val adsRequest = GsonRequest(getString(R.string.api_ads_app) + getString(R.string.api_ads_app_request), AdsAppList::class.java, null, AdsResponseListener, AdsErrorListener)
            // Uses the same queue instance as the mod request.
            VolleyQueue.getInstance(requireContext()).add(adsRequest)
        }
    }

    private fun navigateWhenReady() {
        val navController = NavHostFragment.findNavController(this)
        // Checking the current destination stops a second navigation, because after the first one
        // the splash is no longer current, for example when onResume follows onCreateView.
        if (dataLoaded && navController.currentDestination?.id == R.id.splashFragment) {
            //back stack clearing
            // Popping inclusively removes the splash from the back stack, so Back from the main
            // screen does not return here.
            navController.popBackStack(R.id.splashFragment, true)

            //now navigate
            navController.navigate(R.id.mainFragment, null, null)
        }
    }
}
