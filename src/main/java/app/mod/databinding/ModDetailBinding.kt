package app.mod.databinding

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The views of fragment_bottom_mod, written by hand as no view-binding generator runs here. */
class ModDetailBinding(
    val root: LinearLayout,
    val adsAppRv: RecyclerView,
    val adsAppTitleBar: LinearLayout,
    val modFav: ImageView,
    val modInstallBtn: Button,
    val modInstallStatus: TextView,
    val modInstallThreeDots: TextView,
    val modPictures: ImageView,
    val modTagOne: TextView,
    val modTagTwo: TextView,
    val modTitle: TextView,
    val textView: TextView
)
