/*
 * Shows the mod titles in a plain ListView that follows AppState.mods; a tap opens a
 * ModDetailFragment for that mod in the child fragment manager. Once its view exists it makes the
 * activity show the action bar, and its one menu item navigates to the settings destination.
 */
package dev.orange.seventyfour.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.core.common.data.AppState
import app.mod.detail.ModDetailFragment
import app.syrop.bikini.bob.R
import dev.orange.seventyfour.MainActivity

/** The mods list: a tap opens the mod's sheet; the menu opens the settings. */
class MainFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the menu callbacks below are not called and the settings item never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(requireContext())
        // Each new mods value replaces the adapter and the click listener together, so a tapped
        // position indexes the same list the rows came from; the observer ends with the view's
        // lifecycle.
        AppState.mods.observe(viewLifecycleOwner) { mods ->
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, mods.map { it.title.rendered })
            list.setOnItemClickListener { _, _, position, _ ->
                ModDetailFragment(mods[position]).show(childFragmentManager, null)
            }
        }
        return list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireActivity() as MainActivity).onFragmentViewCreated()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The item id is the settings destination's id, so one value serves the check and the
        // navigation.
        menu.add(Menu.NONE, R.id.settingsFragment, Menu.NONE, R.string.settings)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.settingsFragment) return super.onOptionsItemSelected(item)
        NavHostFragment.findNavController(this).navigate(R.id.settingsFragment)
        return true
    }
}
