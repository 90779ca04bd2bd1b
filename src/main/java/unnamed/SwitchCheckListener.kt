package unnamed

import android.widget.CompoundButton
import dev.orange.seventyfour.ui.SettingsFragment

/** Stores switch [index]'s state in the fragment's configList and saves the list. */
class SwitchCheckListener(private val index: Int, private val fragment: SettingsFragment) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fragment.configList[index] = isChecked
        SettingsFragment.saveSettings(fragment)
    }
}
