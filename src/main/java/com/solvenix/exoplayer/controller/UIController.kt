package com.solvenix.exoplayer.controller

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.util.UnstableApi
import com.solvenix.exoplayer.R
import com.solvenix.exoplayer.databinding.ActivityVideoPlayerBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows and hides the screen's controls with the system bars, and keeps the lock and full-screen
 * states. While locked, only the lock button comes and goes.
 */
@UnstableApi
class UIController(
    private val activity: AppCompatActivity,
    private val binding: ActivityVideoPlayerBinding,
    private val controlBinding: CustomControlViewBinding,
    private val scope: CoroutineScope,
    private val isPlayingProvider: () -> Boolean
) {
    var isLocked = false
        private set
    var isFullscreen = false
        private set

    /**
     * A swipe shows the system bars only for a while, over the video.
     */
    private val insetsController = WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    private var statusBarListener: (Boolean) -> Unit = {}
    /**
     * Null until the first report, so that report always reaches the listener.
     */
    private var statusBarVisible: Boolean? = null
    private var autoHideJob: Job? = null
    /**
     * One pending hide per view. Finished jobs stay in the map; cancelling one does nothing.
     */
    private val indicatorJobs = HashMap<View, Job>()

    fun toggleLock() {
        // Locking cancels the auto-hide, and only the lock button stays; a tap shows it again and
        // schedules its hide.
        isLocked = !isLocked
        binding.lockButton.setImageResource(if (isLocked) R.drawable.ic_lock_closed else R.drawable.ic_lock_open)
        if (isLocked) {
            hideAllControls()
            binding.lockButton.visibility = View.VISIBLE
        } else {
            showAllControls()
        }
    }

    /** Turns to landscape or back to portrait; the activity is then recreated and calls checkOrientation. */
    fun toggleFullscreen() {
        isFullscreen = !isFullscreen
        // isFullscreen flips before the activity is recreated; checkOrientation then sets it from
        // the real orientation.
        activity.requestedOrientation =
            if (isFullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        updateFullscreenIcon()
    }

    /** Syncs isFullscreen, and the controls, with the orientation that the activity was (re)created in. */
    fun checkOrientation() {
        // Read from the configuration, so a landscape start or a sensor turn also counts as full
        // screen.
        isFullscreen = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        updateFullscreenIcon()
        showAllControls()
    }

    private fun updateFullscreenIcon() {
        // The layout may have no full-screen button; then nothing is set.
        controlBinding.fullscreenButton?.setImageResource(
            if (isFullscreen) R.drawable.ic_full_screen_exit else R.drawable.ic_full_screen
        )
    }

    fun toggleControls() {
        if (isControlsVisible()) hideAllControls() else showAllControls()
    }

    /**
     * The lock button shows whenever any control does, locked or not, so its visibility stands for
     * all of them.
     */
    fun isControlsVisible(): Boolean = binding.lockButton.visibility == View.VISIBLE

    fun showAllControls() {
        binding.lockButton.visibility = View.VISIBLE
        // While locked, the status bar stays hidden too.
        if (!isLocked) {
            binding.topControlLayout.visibility = View.VISIBLE
            binding.playerView.showController()
            showStatusBar()
        }
        // This is scheduled while locked as well, so the lock button goes after 3 s of playing.
        scheduleAutoHideControls()
    }

    fun hideAllControls() {
        // This is also reached from the auto-hide job itself; that job has no step left after this
        // call.
        cancelAutoHideControls()
        binding.lockButton.visibility = View.GONE
        binding.topControlLayout.visibility = View.GONE
        binding.playerView.hideController()
        hiddenRightControllers()
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Reported at once; the insets that follow report the same value and are dropped.
        onStatusBar(false)
    }

    /** Hides the controls after a while, if the video is still playing then. */
    fun scheduleAutoHideControls() {
        cancelAutoHideControls()
        autoHideJob = scope.launch {
            delay(AUTO_HIDE_MS)
            // This is checked when the delay ends, so a paused video keeps its controls.
            if (isPlayingProvider()) hideAllControls()
        }
    }

    fun cancelAutoHideControls() {
        autoHideJob?.cancel()
        autoHideJob = null
    }

    fun scheduleHideIndicator(view: View) {
        indicatorJobs[view]?.cancel()
        indicatorJobs[view] = scope.launch {
            delay(INDICATOR_HIDE_MS)
            view.visibility = View.GONE
        }
    }

    fun hiddenRightControllers() {
        binding.playList.visibility = View.GONE
        binding.playSpeedList.visibility = View.GONE
        binding.subtitleList.visibility = View.GONE
    }

    fun showStatusBar() {
        insetsController.show(WindowInsetsCompat.Type.systemBars())
        onStatusBar(true)
    }

    /** [listener] hears when the status bar comes or goes, from these calls or from the user's swipe. */
    fun setStatusBar(listener: (Boolean) -> Unit) {
        statusBarListener = listener
        // This replaces any earlier insets listener on the root. The insets go on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            onStatusBar(insets.isVisible(WindowInsetsCompat.Type.statusBars()))
            insets
        }
    }

    // Fires only on a change, so a listener that shows or hides the controls again ends here.
    private fun onStatusBar(visible: Boolean) {
        // A first call compares with null, so it always passes on.
        if (statusBarVisible == visible) return
        statusBarVisible = visible
        statusBarListener(visible)
    }

    private companion object {
        const val AUTO_HIDE_MS = 3000L
        const val INDICATOR_HIDE_MS = 1500L
    }
}
