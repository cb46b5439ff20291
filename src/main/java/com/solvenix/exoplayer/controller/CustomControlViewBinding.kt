/*
 * Looks up the player's custom control widgets in the PlayerView once and offers small setters
 * that update them. Each lookup yields null when the inflated layout has no view with that id, and
 * every setter uses a safe call, so a missing widget makes its setter do nothing.
 */
package com.solvenix.exoplayer.controller

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.solvenix.exoplayer.R

@UnstableApi
class CustomControlViewBinding(
    playerView: PlayerView,
) {

    /**
     * Lookups run once in the constructor, so a widget not yet inside playerView at that moment
     * stays null for this object's lifetime.
     */
    val playButton: ImageButton? = playerView.findViewById(R.id.btn_play)
    val nextButton: ImageButton? = playerView.findViewById(R.id.btn_next)
    val prevButton: ImageButton? = playerView.findViewById(R.id.btn_prev)
    val fullscreenButton: ImageButton? = playerView.findViewById(R.id.fullscreenButton)
    val speedText: TextView? = playerView.findViewById(R.id.speedText)
    val subtitleText: TextView? = playerView.findViewById(R.id.subtitleText)
    val durationText: TextView? = playerView.findViewById(R.id.exo_duration)

    fun enableNextBtn(isEnabled: Boolean) {
        nextButton?.isEnabled = isEnabled
    }

    fun enablePrevBtn(isEnabled: Boolean) {
        prevButton?.isEnabled = isEnabled
    }

    fun initSubtitle(context: Context, isEnable: Boolean) {
        subtitleText?.text =  context.resources.getString(R.string.subtitle_text)
        // GONE hides the label without keeping its layout space.
        subtitleText?.visibility = if (isEnable) View.VISIBLE else View.GONE
    }

    fun updatePlayButton(isPlaying: Boolean) {
        val iconRes = if (isPlaying) R.drawable.exo_ic_pause else R.drawable.exo_ic_play
        playButton?.setImageResource(iconRes)
    }

    fun updateSpeedText(speed: Float) {
        // The float prints as Kotlin formats it, e.g. 1.5f gives "1.5X" and 1f gives "1.0X".
        speedText?.text = "${speed}X"
    }

    fun updateSubtitleText(subtitleName: String) {
        subtitleText?.text = subtitleName
    }

    fun updateDurationText(duration: String) {
        durationText?.text = duration
    }

}
