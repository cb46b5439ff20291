/*
 * Turns touches on the player view into player actions: a tap toggles the controls, a double tap
 * toggles play and pause unless locked, a horizontal drag seeks, and a vertical drag changes
 * brightness on the left or volume on the right through BrightnessVolumeController. Each gesture
 * starts in onDown, which records the start point and playback position and calls
 * bvController.startAdjust, so later distances apply to those starting values. setup must run
 * before any of this works.
 */
package com.solvenix.exoplayer.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.solvenix.exoplayer.databinding.ActivityVideoPlayerBinding
import kotlin.math.abs

@UnstableApi
class GestureController(
    private val activity: Activity,
    val binding: ActivityVideoPlayerBinding,
    val getPlayer: () -> ExoPlayer,
    val bvController: BrightnessVolumeController,
    val uiController: UIController,
    val isLocked: () -> Boolean,
    val onShowSeekProgress: (Long) -> Unit,
    private val onHideSeekProgress: () -> Unit,
    val onToggleControls: () -> Unit,
    val onTogglePlayPause: () -> Unit
) {
    private var gestureDetector: GestureDetector? = null


    @SuppressLint("ClickableViewAccessibility")
    fun setup() {
        // These locals are captured by both listeners and hold one gesture's state; onDown resets
        // them.
        var isHorizontalScroll = false
        var startX = 0f
        var startY = 0f
        var startPosition = 0L
        // Pixels the finger must move along the dominant axis before the drag counts as horizontal
        // or vertical.
        val scrollThreshold = 20

        gestureDetector = GestureDetector(
            activity,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean {
                    isHorizontalScroll = false
                    startX = e.x
                    startY = e.y
                    startPosition = getPlayer().currentPosition
                    bvController.startAdjust()
                    // The touch listener returns this result, so true keeps the view receiving the
                    // rest of the gesture.
                    return true
                }

                // No isLocked check here, so taps toggle the controls even while locked.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    onToggleControls()
                    return true
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    if (!isLocked()) {
                        onTogglePlayPause()
                    }
                    return true
                }



                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {

                    if (isLocked())
                        return false
                    // 检测是否是水平滑动
                    if (!isHorizontalScroll) {
                        val deltaX = abs(e2.x - startX)
                        val deltaY = abs(e2.y - startY)
                        // 水平滑动
                        if (deltaX > deltaY && deltaX > scrollThreshold) {
                            // Once set, the direction holds until the next down. Example: 30 px
                            // across and 10 px down passes both tests, so the drag becomes a seek.
                            isHorizontalScroll = true
                            binding.tvSeekProgress.visibility = View.VISIBLE
                            uiController.showAllControls()
                        } else if (deltaY > deltaX && deltaY > scrollThreshold) {
                            // 垂直滑动使用亮度和音量
                            val width = binding.playerView.width
                            // e1 is the down event, so e1.y - e2.y is the total upward travel.
                            // Here the halves decide, and returning true skips the thirds branch
                            // below.
                            e1?.let { e1 ->
                                when {
                                    e1.x < width / 2 -> bvController.adjustBrightness(e1.y - e2.y)
                                    e1.x > width / 2 -> bvController.adjustVolume(e1.y - e2.y)
                                }
                            }
                            return true
                        }
                    }

                    // A full-width drag spans the whole duration. Example: 1000 px wide, 600000 ms
                    // long, start 100000 ms, 250 px right gives 0.25 and 250000 ms, clamped to
                    // 0..duration.
                    if (isHorizontalScroll && getPlayer().duration > 0) {
                        val deltaX = e2.x - startX
                        val percentage = deltaX / binding.playerView.width
                        val newPosition =
                            (startPosition + percentage * getPlayer().duration).toLong()
                        val seekTo = newPosition.coerceIn(0, getPlayer().duration)
                        onShowSeekProgress(seekTo)
                        getPlayer().seekTo(seekTo)
                        return true
                    } else if (!isHorizontalScroll) { // 垂直滑动使用亮度和音量
                        // Reached while the move is under the threshold or neither axis dominates;
                        // only the outer thirds react, the middle third does nothing.
                        val width = binding.playerView.width
                        e1?.let { e1 ->
                            when {
                                e1.x < width / 3 -> bvController.adjustBrightness(e1.y - e2.y)
                                e1.x > width * 2 / 3 -> bvController.adjustVolume(e1.y - e2.y)
                            }
                        }
                    }

                    return true
                }
            })

        binding.playerView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // A horizontal drag showed all controls, so lifting the finger restarts their
                    // auto-hide timer if they are visible and playback is running.
                    isHorizontalScroll = false
                    onHideSeekProgress()
                    if (uiController.isControlsVisible() && getPlayer().isPlaying) {
                        uiController.scheduleAutoHideControls()
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    isHorizontalScroll = false
                }
            }
            gestureDetector?.onTouchEvent(event) ?: false
        }
    }
}
