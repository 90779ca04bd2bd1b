/*
 * Shows four switches backed by a four-entry Boolean list. That list comes from
 * AppState.settingsList when it is non-empty, and otherwise from the default in which only the
 * fourth switch is on. Each switch gets a SwitchCheckListener holding its list index and this
 * fragment. saveSettings copies the fragment's configList into AppState and writes it as JSON to
 * the activity's private preferences.
 */
package dev.orange.seventyfour.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.core.common.data.AppState
import app.core.common.databinding.FragmentSettingsBinding
import com.google.gson.Gson
import dev.orange.seventyfour.MainActivity
import unnamed.SwitchCheckListener

class SettingsFragment : Fragment() {

    companion object {

        /**
         * Takes the fragment rather than a list, so it always saves whatever configList currently
         * holds.
         */
        fun saveSettings(fragment: SettingsFragment) {
            //save settingsList to object and sharedPrefs
            AppState.settingsList = fragment.configList

            Gson().toJson(fragment.configList).also { settingsJson ->
                val sharedPrefs = fragment.requireActivity().getPreferences(Context.MODE_PRIVATE)
                // The "settings" key matches the one SplashFragment reads at startup, and apply()
                // commits the edit asynchronously.
                sharedPrefs?.let { with(it.edit()) { putString("settings", settingsJson); apply() } }
            }
        }
    }

    val binding by lazy { FragmentSettingsBinding.inflate(layoutInflater, null, false) }
    var configList = arrayListOf(false, false, false, true)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        //load fresh data from objects or defaults

        AppState.settingsList?.let { saved ->
            if (saved.isNotEmpty()) configList = saved
        }
        // Needs at least four entries, because a saved list replaces the default whenever it is
        // merely non-empty.
        binding.switch1.isChecked = configList[0]
        binding.switch2.isChecked = configList[1]
        binding.switch3.isChecked = configList[2]
        binding.switch4.isChecked = configList[3]

        //register listeners for all switches in the view
        binding.switch1.setOnCheckedChangeListener(SwitchCheckListener(0,this))
        // Each index matches the configList position read for the same switch above.
        binding.switch2.setOnCheckedChangeListener(SwitchCheckListener(1,this))
        binding.switch3.setOnCheckedChangeListener(SwitchCheckListener(2,this))
        binding.switch4.setOnCheckedChangeListener(SwitchCheckListener(3,this))

        return binding.root
    }

    /**
     * Casting requires the host activity to be a MainActivity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireActivity() as MainActivity).onFragmentViewCreated()
    }

}
