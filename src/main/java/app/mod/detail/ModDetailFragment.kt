/*
 * Shows one mod's details in a bottom sheet and drives its download and install flow from a single
 * button. The mod is read from the fragment arguments, and the view is inflated once through a
 * lazy binding that onCreateView fills and hands to a ModInstaller. The installer's installState
 * LiveData is observed to switch the status text, the button label, the loading animation and
 * whether the sheet can be dismissed. The nested click listener reads the same state to pick the
 * button's next step, so the observer and listener must agree on the state order. Favourites live
 * in AppState and are also saved to the activity preferences as JSON.
 */
package app.mod.detail

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import app.syrop.bikini.bob.R

import app.mod.adapter.AdsAppAdapter
import app.core.common.data.AppState
import app.mod.databinding.ModDetailBinding
import app.mod.installer.InstallState.*
import app.mod.installer.ModInstaller
import app.mod.listener.ModLinkListener

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import dev.orange.seventyfour.json.ModData

import kotlinx.coroutines.Job

import java.io.File

class ModDetailFragment() : BottomSheetDialogFragment(), ModLinkListener {
    /** The mod travels in the arguments, so the sheet can be made again after a recreation. */
    constructor(mod: ModData) : this() { arguments = bundleOf("mod" to mod) }
    /**
     * Read lazily on first use, so the arguments must already hold "mod" from the secondary
     * constructor; with the no-argument constructor alone, requireArguments throws, and a value of
     * another type fails the cast.
     */
    private val mod by lazy { requireArguments().getSerializable("mod") as ModData }

    /**
     * Built by hand: each view is looked up and cast, and a missing or wrongly typed view throws
     * NullPointerException naming its resource, so a layout change fails on first access. Being
     * lazy, the same inflated view is returned every time binding is read.
     */
    private val binding by lazy {
        val view = layoutInflater.inflate(R.layout.fragment_bottom_mod, null, false)
        val adsAppRv = view.findViewById(R.id.ads_app_rv) as? RecyclerView ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.ads_app_rv)}")
		val adsAppTitleBar = view.findViewById(R.id.ads_app_title_bar) as? LinearLayout ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.ads_app_title_bar)}")
		val modFav = view.findViewById(R.id.mod_fav) as? ImageView ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.mod_fav)}")
		val modInstallBtn = view.findViewById(R.id.mod_install_btn) as? Button ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.mod_install_btn)}")
		val modInstallStatus = view.findViewById(R.id.mod_install_status) as? TextView ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.mod_install_status)}")
		val modInstallThreeDots = view.findViewById(R.id.mod_install_three_dots) as? TextView ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.mod_install_three_dots)}")
		val modPictures = view.findViewById(R.id.mod_pictures) as? ImageView ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.mod_pictures)}")
		val modTagOne = view.findViewById(R.id.mod_tag_one) as? TextView ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.mod_tag_one)}")
		val modTagTwo = view.findViewById(R.id.mod_tag_two) as? TextView ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.mod_tag_two)}")
		val modTitle = view.findViewById(R.id.mod_title) as? TextView ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.mod_title)}")
		val textView = view.findViewById(R.id.textView) as? TextView ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.textView)}")
		// The layout root is cast to LinearLayout, so a different root type throws
		// ClassCastException here.
		ModDetailBinding(view as LinearLayout, adsAppRv, adsAppTitleBar, modFav, modInstallBtn, modInstallStatus, modInstallThreeDots, modPictures, modTagOne, modTagTwo, modTitle, textView)
    }
    /**
     * Assigned in onCreateView; the click listener and startLoadingAnimation read it, so neither
     * may run before the view is created.
     */
    private lateinit var installer: ModInstaller
    /**
     * Handles to the two running dot animations, kept so stopLoadingAnimation can cancel them.
     */
    private var dotsJob: Job? = null
    private var buttonDotsJob: Job? = null

    /**
     * Disables the button so no second action starts while one runs, then animates dots on the
     * dots text and on the button, one step every 500 ms.
     */
    private fun startLoadingAnimation() {
        binding.modInstallBtn.isEnabled = false
        val loadingDots: Array<String?> = resources.getStringArray(R.array.loading_dots)
        dotsJob = animateTextAppearToUp(binding.modInstallThreeDots, loadingDots, 500L)
        // The button's base label is the check text only in CHECK; DOWNLOAD and INSTALL both use
        // the install text.
        buttonDotsJob = if (installer.installState.value != CHECK) {
            animateButtonTextAppearAndUp(binding.modInstallBtn, getString(R.string.install_btn), loadingDots, 500L)
        } else {
            animateButtonTextAppearAndUp(binding.modInstallBtn, getString(R.string.check_btn), loadingDots, 500L)
        }
    }

    /**
     * Re-enables the button, cancels both animations and clears the dots text. The button label is
     * not restored here; the observer sets the next label right after calling this.
     */
    private fun stopLoadingAnimation() {
        binding.modInstallBtn.isEnabled = true
        dotsJob?.cancelDotsAnimation()
        buttonDotsJob?.cancelDotsAnimation()
        binding.modInstallThreeDots.text = ""
    }

    /**
     * The adapter is set only when the list is non-null and non-empty; otherwise the list keeps no
     * adapter. The fragment is passed as the ModLinkListener, so items can reach openUrl.
     */
    private fun setupAppAds() {
        if (!AppState.adsAppList.isNullOrEmpty()) {
            binding.adsAppRv.adapter = AdsAppAdapter(AppState.adsAppList!!, this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding.apply {
            modTitle.text = mod.title.rendered
            // The installer gets this binding and the context; its installState drives the
            // observer below.
            installer = ModInstaller(this, requireContext())
            // Picasso is skipped for an empty URL, leaving the image view as the layout defines
            // it.
            if (mod.jetpack_featured_media_url.isNotEmpty())
                Picasso.get()
                    .load(mod.jetpack_featured_media_url)
                    .into(modPictures)
            modTagOne.text = mod.tagOne
            modTagTwo.text = mod.tagTwo
            // Only an existing favourite gets the filled icon; otherwise the layout's icon stays.
            if (mod.fav)
                modFav.setImageResource(R.drawable.ic_fav_fill)
            modFav.setOnClickListener(ActionClickListener(0, this@ModDetailFragment))
            modInstallBtn.setOnClickListener(ActionClickListener(1, this@ModDetailFragment))
        }
        // Each true value shows the ads title bar and sets up the list again; false hides the bar.
        // Tying the observer to viewLifecycleOwner stops updates once the view is destroyed.
        AppState.loadAdsBoolean.observe(viewLifecycleOwner) {
            if (it) {
                binding.adsAppTitleBar.visibility = View.VISIBLE
                setupAppAds()
            } else binding.adsAppTitleBar.visibility = View.GONE
        }
        // Busy states (DOWNLOAD, INSTALL, CHECK) make the sheet non-cancelable and start the
        // animation; finished states (DOWNLOAD_COMPLETE, INSTALL_COMPLETE, FINISH) make it
        // cancelable again, stop the animation and set the label. A null value is ignored and
        // NOT_INITIALIZED changes nothing.
        installer.installState.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            when (it) {
                NOT_INITIALIZED -> {}
                DOWNLOAD -> {
                    isCancelable = false
                    binding.modInstallStatus.text =
                        getString(R.string.status_download)
                    startLoadingAnimation()
                }
                DOWNLOAD_COMPLETE -> {
                    isCancelable = true
                    stopLoadingAnimation()
                    binding.modInstallStatus.text = getString(R.string.status_d_complete)
                    // Shows the next label; the listener then moves DOWNLOAD_COMPLETE on to
                    // INSTALL.
                    binding.modInstallBtn.text = getString(R.string.btn_next)
                }
                INSTALL -> {
                    isCancelable = false
                    binding.modInstallStatus.text = getString(R.string.status_install)
                    startLoadingAnimation()
                }
                INSTALL_COMPLETE -> {
                    isCancelable = true
                    stopLoadingAnimation()
                    binding.modInstallStatus.text = getString(R.string.status_i_complete)
                    binding.modInstallBtn.text = getString(R.string.btn_next)
                }
                CHECK -> {
                    isCancelable = false
                    binding.modInstallStatus.text = getString(R.string.status_check)
                    startLoadingAnimation()
                }
                FINISH -> {
                    isCancelable = true
                    stopLoadingAnimation()
                    binding.modInstallStatus.text = getString(R.string.status_finish)
                    // After this label, the next tap opens the file and dismisses the sheet.
                    binding.modInstallBtn.text = getString(R.string.btn_open)
                }
            }

        }
        return binding.root
    }

    /**
     * Action 0 is the favourite icon and 1 is the install button of [fragment].
     */
    class ActionClickListener(private val action: Int, private val fragment: ModDetailFragment) : View.OnClickListener {
        /**
         * Action 0 marks the mod as a favourite once; action 1 advances by current state:
         * DOWNLOAD_COMPLETE goes to INSTALL, INSTALL_COMPLETE goes to CHECK, FINISH opens the file
         * and dismisses, and any other state, null included, goes to the permission check or the
         * file list. Any other action number throws NullPointerException.
         */
        override fun onClick(v: View?) {
            when (action) {
                0 -> {
                    // A second tap on a favourite only shows a toast; no id is added again.
                    if (fragment.mod.fav) {
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.already_in_fav), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.added_to_fav), Toast.LENGTH_LONG).show()
                        fragment.mod.fav = true
                        fragment.binding.modFav.setImageResource(R.drawable.ic_fav_fill)
                        // The whole list is serialized after the add and saved under "favorites"
                        // in the activity's private preferences, replacing the earlier value.
                        AppState.favoritesList.add(fragment.mod.id)
                        val json = Gson().toJson(AppState.favoritesList)
                        val sharedPref = fragment.requireActivity().getPreferences(Context.MODE_PRIVATE)
                        sharedPref.edit { putString("favorites", json) }
                    }
                }

                1 -> {
                    when (fragment.installer.installState.value) {
                        DOWNLOAD_COMPLETE -> {
                            // The state is set before the check starts, so the observer switches
                            // to the busy UI first.
                            fragment.installer.installState.value = INSTALL
                            fragment.installer.startInstallCheck()
                        }
                        INSTALL_COMPLETE -> {
                            fragment.installer.installState.value = CHECK
                            fragment.installer.startInstallCheck()
                        }
                        FINISH -> {
                            val installer = fragment.installer
                            // With an empty fileName nothing is opened, but the sheet is still
                            // dismissed below.
                            if (installer.fileName.isNotEmpty()) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                // The file is looked up in the app's external downloads directory
                                // by the installer's fileName. getUriForFile throws
                                // IllegalArgumentException if the authority has no FileProvider or
                                // the file is outside its configured paths.
                                val file = File(installer.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), installer.fileName)
                                val uri = FileProvider.getUriForFile(installer.context, "app.syrop.bikini.bob.provider", file)
                                intent.type = ".mcpack"
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                intent.putExtra(Intent.EXTRA_STREAM, uri)
                                // The type comes from the URI's extension; an extension with no
                                // known type gives null, so "text/plain" is used.
                                val mimeType = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
                                intent.setDataAndType(uri, mimeType ?: "text/plain")
                                intent.setPackage("com.mojang.minecraftpe")
                                installer.context.startActivity(Intent.createChooser(intent, "Open with"))
                            }
                            fragment.dismiss()
                        }
                        else -> if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Permissions are requested only when both are denied, with request
                            // code 1; nothing else happens on this tap, so the user taps again to
                            // reach the file list.
                            ActivityCompat.requestPermissions(
                                fragment.requireActivity(),
                                arrayOf(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                ),
                                1
                            )
                        } else {
                            val builder: AlertDialog.Builder = AlertDialog.Builder(fragment.requireContext())
                            // Names are copied in the order of download_files, so the chosen index
                            // maps straight back into that list; an empty list gives a dialog with
                            // no items.
                            val files = arrayOfNulls<String>(fragment.mod.meta_box.download_files.size)
                            fragment.mod.meta_box.download_files.forEachIndexed{ i, it -> files[i] = it.name}
                            builder.setTitle(fragment.getString(R.string.choose_download_file))
                                .setItems(files) { _, which ->
                                    fragment.binding.modInstallStatus.text = fragment.getString(R.string.status_parsing_link)
                                    fragment.startLoadingAnimation()
                                    // The status text and animation are set before the chosen
                                    // file, the installer and the fragment are handed to
                                    // JsoupWorker.
                                    JsoupWorker(fragment.mod.meta_box.download_files[which].file, fragment.installer, fragment).run()
                                }
                            builder.create().show()
                        }
                    }
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * ModLinkListener callback, reached from the ads list; with no app to handle the URL,
     * startActivity throws ActivityNotFoundException.
     */
    override fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Builds the dialog with the style from getTheme, so the sheet uses R.style.BottomSheetDialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme() = R.style.BottomSheetDialog
}
