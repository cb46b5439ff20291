/*
 * Looks up the custom player controls inside a PlayerView once, at construction, and offers
 * setters that change their icon, text or visibility. Each lookup goes into a non-null property,
 * so a layout missing any of these IDs fails with an exception when the binding is built.
 */
package com.solvenix.exoplayer

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView

@UnstableApi
class CustomControlViewBinding(playerView: PlayerView) {
    val playButton: ImageButton = playerView.findViewById(R.id.btn_play)
    val fastForwardButton: ImageButton = playerView.findViewById(R.id.btn_next)
    val rewindButton: ImageButton = playerView.findViewById(R.id.btn_prev)
    val fullscreenButton: ImageButton = playerView.findViewById(R.id.fullscreenButton)
    val speedText: TextView = playerView.findViewById(R.id.speedText)
    val subtitleText: TextView = playerView.findViewById(R.id.subtitleText)
    val durationText: TextView = playerView.findViewById(R.id.exo_duration)

    fun updatePlayButton(isPlaying: Boolean) {
        val resId = if (isPlaying) R.drawable.exo_ic_pause else R.drawable.exo_ic_play
        playButton.setImageResource(resId)
    }

    fun updateSpeedText(currentSpeed: Float) {
        // Appends X to the float's string form, so 1.5f shows as 1.5X and 1f as 1.0X.
        speedText.text = "${currentSpeed}X"
    }

    fun updateSubtitleText(subtitleName: String) {
        subtitleText.text = subtitleName
    }

    fun updateTotalTime(totalTime: String) {
        durationText.text = totalTime
    }

    fun hiddenSubtitle() {
        subtitleText.visibility = View.GONE
    }
}
