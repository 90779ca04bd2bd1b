/*
 * Gives the settings screen's four switches as fields, each looked up once when the binding is
 * built over an inflated root; inflate builds the layout and the binding in one call.
 */
package app.core.common.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import app.syrop.bikini.bob.R

/** The views of fragment_settings, written by hand as no view-binding generator runs here. */
class FragmentSettingsBinding(val root: View) {
    /**
     * Each lookup runs in the constructor, so root must already hold all four ids.
     */
    val switch1: Switch = root.findViewById(R.id.switch1)
    val switch2: Switch = root.findViewById(R.id.switch2)
    val switch3: Switch = root.findViewById(R.id.switch3)
    val switch4: Switch = root.findViewById(R.id.switch4)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentSettingsBinding(inflater.inflate(R.layout.fragment_settings, parent, attachToParent))
    }
}
