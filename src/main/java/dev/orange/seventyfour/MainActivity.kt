package dev.orange.seventyfour

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.syrop.bikini.bob.R

/** Hosts the navigation graph; the splash shows without the action bar. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
    }

    /** A screen's view exists: it shows under the action bar. */
    fun onFragmentViewCreated() {
        supportActionBar?.show()
    }
}
