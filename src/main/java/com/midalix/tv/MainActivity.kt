/*
 * Starts the fragment that suits the device and registers itself as that fragment's interaction
 * and loading-status listener. It shows the fragment's loading text and progress until told to
 * hide the loading view, and it offers key presses to the fragment first.
 */
package com.midalix.tv

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the loading screen over the fragment that fits the device: LargeScreenFragment on a
 * television or a large screen, else PortraitFragment or LandscapeFragment by orientation.
 */
class MainActivity : AppCompatActivity(), FragmentInteractionListener, LoadingStatusListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val configuration = resources.configuration
        val fragment = when {
            // uiMode is masked to its type bits because it also carries night-mode flags. The
            // television and large-layout case is tested first, so it wins over landscape.
            configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION ||
                configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE) -> LargeScreenFragment()
            configuration.orientation == Configuration.ORIENTATION_LANDSCAPE -> LandscapeFragment()
            else -> PortraitFragment()
        }
        fragment.interactionListener = this
        fragment.loadingStatusListener = this
        // replace removes any fragment already in the container, such as one restored after
        // recreation, and puts the new one in its place.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    override fun onHideLoading() {
        findViewById<View>(R.id.loadingView).visibility = View.GONE
    }

    override fun updateLoadingStatus(status: String, progress: Int) {
        findViewById<TextView>(R.id.loadingText).text = status
        findViewById<ProgressBar>(R.id.progressBar).progress = progress
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // The fragment's onKeyDown runs only when the fragment implements
        // RemoteControlKeyListener. A true result from it skips the activity's default handling.
        return (fragment is RemoteControlKeyListener && fragment.onKeyDown(keyCode, event)) ||
            super.onKeyDown(keyCode, event)
    }
}
