package com.solvenix.exoplayer.controller

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import com.solvenix.exoplayer.databinding.ActivityVideoPlayerBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BrightnessVolumeController(
    private val activity: Activity,
    private val binding: ActivityVideoPlayerBinding,
    private val onCancelAutoHide: () -> Unit,
    private val onScheduleHideIndicator: (View) -> Unit,
    private val lifecycleScope: CoroutineScope
) {
    private var currentBrightness = 50
    private var currentVolume = 50
    private var startBrightness = 50
    private var startVolume = 0
    private var audioManager: AudioManager? = null
    private var maxVolume = 100
    private var volumeJob: Job? = null
    private var lastChangeVolumeTimeMills = 0L


    fun setup() {
        audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 100
        // The volume is kept as a percentage of the stream maximum. For example, step 7 of 15
        // gives 7 * 100 / 15 = 46.
        currentVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)?.times(100)?.div(maxVolume) ?: 50
        // A window that follows the system default brightness has a negative value here, so the
        // system's own setting (0..255) is the starting level then.
        val windowBrightness = activity.window.attributes.screenBrightness
        currentBrightness = if (windowBrightness < 0) Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) * 100 / 255
            else (windowBrightness * 100 ).toInt()
        updateBrightnessText()
        updateVolumeText()
    }

    /** Called when a drag starts: its whole distance is then applied to the levels it started from. */
    fun startAdjust() {
        startBrightness = currentBrightness
        startVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
    }

    fun adjustBrightness(distanceY: Float) {
        // distanceY is the drag's distance since it started, upward positive. Dragging the full
        // view height changes brightness by 50 percentage points.
        val brightnessChange = (distanceY / binding.playerView.height * 100).toInt() / 2
        changeBrightness(brightnessChange)
    }

    fun adjustVolume(distanceY: Float) {
        // This delta is in stream steps, not percent. With a maximum of 15, a full-height drag
        // gives 7 steps, and short drags truncate to 0.
        val volumeChange = (distanceY / binding.playerView.height * maxVolume).toInt() / 2
        changeVolume(volumeChange)
    }

    private fun changeBrightness(delta: Int) {
        // The floor of 5 keeps the screen from going fully dark.
        currentBrightness = (startBrightness + delta).coerceIn(5, 100)
        val layoutParams = activity.window.attributes
        layoutParams.screenBrightness = currentBrightness / 100f
        // The attributes object must be assigned back to the window, or the new brightness is not
        // applied.
        activity.window.attributes = layoutParams
        showBrightnessIndicator()
    }

    private fun changeVolume(delta: Int) {
        // Calls within 50 ms of the last accepted one are dropped; the next accepted one carries
        // the drag's whole distance.
        if (System.currentTimeMillis() - lastChangeVolumeTimeMills < 50) {
            return
        }
        lastChangeVolumeTimeMills = System.currentTimeMillis()

        volumeJob = lifecycleScope.launch {
            audioManager?.let { am ->
                val newVolume = (startVolume + delta).coerceIn(0, maxVolume)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                currentVolume = newVolume * 100 / maxVolume
                showVolumeIndicator()
            }
        }
    }

    private fun showBrightnessIndicator() {
        updateBrightnessText()
        binding.brightnessLayout.visibility = View.VISIBLE
        onCancelAutoHide()
        onScheduleHideIndicator(binding.brightnessLayout)
    }

    private fun showVolumeIndicator() {
        updateVolumeText()
        binding.volumeLayout.visibility = View.VISIBLE
        onCancelAutoHide()
        onScheduleHideIndicator(binding.volumeLayout)
    }

    private fun updateBrightnessText() {
        binding.brightnessText.text = "$currentBrightness%"
    }

    private fun updateVolumeText() {
        binding.volumeText.text = "$currentVolume%"
    }
}
