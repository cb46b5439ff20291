package com.solvenix.exoplayer.controller

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.solvenix.exoplayer.FfmpegRenderersFactory
import com.solvenix.exoplayer.databinding.ActivityVideoPlayerBinding

/**
 * Owns the ExoPlayer shown in playerView. The player and its track selector are replaced when
 * decoding switches to software, and the callbacks set here carry over to the new player.
 */
@UnstableApi
class PlayerController(
    private val activity: AppCompatActivity,
    private val binding: ActivityVideoPlayerBinding
) {
    /**
     * Replaced by each setupPlayer; a reference kept across a switch points at a released player.
     */
    lateinit var player: ExoPlayer
        private set
    lateinit var trackSelector: DefaultTrackSelector
        private set

    /**
     * Once true it stays true, so the FFmpeg retry is offered at most once per controller.
     */
    private var softwareDecoding = false
    private var onPlaybackStateChanged: (Int) -> Unit = {}
    /**
     * The Boolean tells whether a retry on software decoding is offered.
     */
    private var onPlayerError: (PlaybackException, Boolean) -> Unit = { _, _ -> }
    private var onIsPlayingChanged: (Boolean) -> Unit = {}
    private var onPlaybackParametersChanged: (PlaybackParameters) -> Unit = {}
    private var onCues: (CueGroup) -> Unit = {}

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) = onPlaybackStateChanged.invoke(playbackState)

        // Only a decoder failure can be retried, and only once: on the FFmpeg software decoder.
        override fun onPlayerError(error: PlaybackException) = onPlayerError.invoke(error, !softwareDecoding &&
            error.errorCode in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)

        override fun onIsPlayingChanged(isPlaying: Boolean) = onIsPlayingChanged.invoke(isPlaying)

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) =
            onPlaybackParametersChanged.invoke(playbackParameters)

        override fun onCues(cueGroup: CueGroup) = onCues.invoke(cueGroup)
    }

    fun setupPlayer(renderersFactory: RenderersFactory) {
        // A new track selector comes with each player, so choices made on the old one don't carry
        // over.
        trackSelector = DefaultTrackSelector(activity)
        player = ExoPlayer.Builder(activity, renderersFactory).setTrackSelector(trackSelector).build()
        binding.playerView.player = player
        // Added after PlayerView's own listener, so the re-positioned cues are set last.
        player.addListener(listener)
    }

    fun switchToSoftwareDecoding() {
        softwareDecoding = true
        // Read before release. Only the speed carries over; the new player starts with no media,
        // and the caller sets it again.
        val speed = player.playbackParameters
        release()
        setupPlayer(FfmpegRenderersFactory(activity))
        player.playbackParameters = speed
    }

    fun release() {
        // setupPlayer must have run: an uninitialized player throws
        // UninitializedPropertyAccessException.
        player.release()
    }

    /**
     * The listener reads these fields at each event, so callbacks set before or after setupPlayer
     * apply to every player.
     */
    fun setOnPlaybackStateChanged(listener: (Int) -> Unit) {
        onPlaybackStateChanged = listener
    }

    fun setOnPlayerError(listener: (PlaybackException, Boolean) -> Unit) {
        onPlayerError = listener
    }

    fun setOnIsPlayingChanged(listener: (Boolean) -> Unit) {
        onIsPlayingChanged = listener
    }

    fun setOnPlaybackParametersChanged(listener: (PlaybackParameters) -> Unit) {
        onPlaybackParametersChanged = listener
    }

    fun setOnCues(listener: (CueGroup) -> Unit) {
        onCues = listener
    }
}
