/*
 * Runs a full-screen video player screen: onCreate builds one ExoPlayer through PlayerController,
 * then a UI, brightness/volume, playlist and gesture controller that share the same view binding
 * and call each other through lambdas and method references. UIController is built first because
 * the later controllers receive its methods as callbacks. Player events are wired before the
 * playlist is started from the intent's "data" extra, and the saved playlist index, speed and lock
 * state are then restored from the Bundle. Pausing stops playback and stores progress, resuming
 * plays, and destroying releases the player. Player callbacks drive auto-advance, a software
 * decoder retry and stacking of several subtitle cues.
 */
package com.solvenix.exoplayer

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import com.solvenix.common.db.FileDao
import com.solvenix.common.util.CommonUtil
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.ToastUtils
import com.solvenix.exoplayer.controller.BrightnessVolumeController
import com.solvenix.exoplayer.controller.CustomControlViewBinding
import com.solvenix.exoplayer.controller.GestureController
import com.solvenix.exoplayer.controller.PlayListController
import com.solvenix.exoplayer.controller.PlayerController
import com.solvenix.exoplayer.controller.UIController
import com.solvenix.exoplayer.databinding.ActivityVideoPlayerBinding

/**
 * The opt-in covers the whole class, so media3 members marked UnstableApi can be used in any
 * method without further annotation.
 */
@OptIn(markerClass = [UnstableApi::class])
class VideoPlayerActivity : AppCompatActivity() {

    // 控制器実例
    private lateinit var binding: ActivityVideoPlayerBinding
    /**
     * Wraps views found inside binding.playerView; its buttons are nullable, so the listeners
     * below are attached with safe calls and skipped for any view that is absent.
     */
    private lateinit var controlBinding: CustomControlViewBinding
    /**
     * These controllers are lateinit and all assigned in onCreate; any callback that runs before
     * that would throw UninitializedPropertyAccessException.
     */
    private lateinit var playerController: PlayerController
    private lateinit var uiController: UIController
    private lateinit var bvController: BrightnessVolumeController
    private lateinit var playListController: PlayListController
    private lateinit var gestureController: GestureController

    // -------------------------------------------------------------------------
    // ライフサイクル
    // -------------------------------------------------------------------------

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityVideoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        controlBinding = CustomControlViewBinding(binding.playerView)

        // ExoPlayer を初期化
        playerController = PlayerController(this, binding)
        // The player is set up before the other controllers because playListController.init and
        // the speed restore below use playerController.player directly.
        playerController.setupPlayer(CustomRenderersFactory(this))

        // 各コントローラを初期化
        uiController = UIController(
            activity = this,
            binding = binding,
            controlBinding = controlBinding,
            scope = lifecycleScope,
            isPlayingProvider = { playerController.player.isPlaying }
        )

        // Receives uiController method references, which is why uiController has to exist before
        // this line.
        bvController = BrightnessVolumeController(
            activity = this,
            binding = binding,
            onCancelAutoHide = uiController::cancelAutoHideControls,
            onScheduleHideIndicator = uiController::scheduleHideIndicator,
            lifecycleScope = lifecycleScope
        )

        playListController = PlayListController(
            activity = this,
            binding = binding,
            controlBinding = controlBinding,
            playerController = playerController,
            onHideIndicator = uiController::scheduleHideIndicator
        )

        // getPlayer and isLocked are lambdas, so each call reads the current player and lock state
        // rather than the values at construction time.
        gestureController = GestureController(
            activity = this,
            binding = binding,
            getPlayer = { playerController.player },
            bvController = bvController,
            uiController = uiController,
            isLocked = { uiController.isLocked },
            onShowSeekProgress = { seekPosition -> updateSeekProgress(seekPosition) },
            onHideSeekProgress = { binding.tvSeekProgress.visibility = View.GONE },
            onToggleControls = uiController::toggleControls,
            onTogglePlayPause = { togglePlayPause() }
        )

        // Handlers are attached before playListController.init, so they are already in place when
        // the first item is loaded.
        wirePlayerCallbacks()
        // The status bar callback mirrors its visibility onto all controls: visible shows them,
        // hidden hides them.
        uiController.setStatusBar { visible ->
            if (visible) uiController.showAllControls()
            else uiController.hideAllControls()
        }

        // ① 保存値を確定（負値や未保存なら null に落とす）
        val savedIndex = savedInstanceState?.getInt(KEY_PLAYLIST_INDEX, -1)?.takeIf { it >= 0 }

        // ② intent 取得（非null想定）
        val intentData = intent.getStringExtra("data")!!

        // savedIndex is null on a fresh start or when the stored value is negative; after a
        // rotation with index 3 saved, init receives 3.
        playListController.init(intentData = intentData, index = savedIndex)
        playListController.initPlaySpeedList()
        gestureController.setup()
        setupClickListeners()
        bvController.setup()
        uiController.checkOrientation()

        // 画面回転後に再生速度を Bundle から復元
        savedInstanceState?.let {
            val savedSpeed = it.getFloat(KEY_PLAYBACK_SPEED, 1.0f)
            // Speed is reapplied only when it differs from normal; a saved 1.5 becomes
            // PlaybackParameters(1.5f), while 1.0 or a missing key leaves the player untouched.
            if (savedSpeed != 1.0f) {
                playerController.player.playbackParameters = PlaybackParameters(savedSpeed)
            }
        }

        // 回転後：Bundle に保存しておいたロック状態をすぐ反映
        val wasLocked = savedInstanceState?.getBoolean(KEY_IS_LOCKED) ?: false
        // The lock is reapplied with a single toggleLock call, and only when the Bundle recorded
        // it as true; false or no Bundle leaves the new controller as constructed.
        if (wasLocked) uiController.toggleLock()
    }

    override fun onPause() {
        super.onPause()
        val player = playerController.player
        // Once playback has ended, the STATE_ENDED handler has already deleted the stored
        // position, so skipping the save here keeps it from being written back.
        if (player.playbackState != Player.STATE_ENDED) {
            player.pause()
            playListController.saveProgress(player.currentPosition)
        }
        // Cancelling stops a pending auto-hide from firing while the screen is not in the
        // foreground.
        uiController.cancelAutoHideControls()
    }

    override fun onResume() {
        super.onResume()
        // play is called on every resume, including the first one after onCreate and when
        // returning from the background, even if the user had paused before leaving.
        playerController.player.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released before the auto-hide timer is cancelled.
        playerController.release()
        uiController.cancelAutoHideControls()
    }

    // -------------------------------------------------------------------------
    // UI 初期化・リスナー設定
    // -------------------------------------------------------------------------

    private fun setupClickListeners() {
        binding.lockButton.setOnClickListener { uiController.toggleLock() }
        // Back goes through onBackPressed, so the fullscreen and lock handling there also applies
        // to this button.
        binding.backButton.setOnClickListener { onBackPressed() }
        binding.settingsButton.setOnClickListener { showPopupMenu() }
        controlBinding.fullscreenButton?.setOnClickListener { uiController.toggleFullscreen() }
        controlBinding.playButton?.setOnClickListener { togglePlayPause() }
        controlBinding.nextButton?.setOnClickListener { playListController.nextPlay() }
        controlBinding.prevButton?.setOnClickListener { playListController.previousPlay() }
        binding.playListBtn.setOnClickListener {
            // Each list opener calls hiddenRightControllers before making its own panel visible.
            uiController.hiddenRightControllers()
            binding.playList.visibility = View.VISIBLE
        }
        controlBinding.speedText?.setOnClickListener {
            uiController.hiddenRightControllers()
            binding.playSpeedList.visibility = View.VISIBLE
        }
        controlBinding.subtitleText?.setOnClickListener {
            uiController.hiddenRightControllers()
            binding.subtitleList.visibility = View.VISIBLE
        }
    }

    private fun showPopupMenu() {
        val v = binding.settingsButton
        val popup = PopupMenu(this, v)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.player_options_menu, popup.menu)
        // The listener returns true only for the open-external item, marking it handled; any other
        // item returns false.
        popup.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.action_open_external -> {
                    openInThirdPartyPlayer()
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    private fun openInThirdPartyPlayer() {
        // With no current video URL, nothing happens and no message is shown.
        val videoUrl = playListController.currentVideoUrl ?: return
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = videoUrl.toUri()
            intent.setDataAndType(uri, "video/*") // 任意の形式
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

            if (list.isNotEmpty()) {
                // 対応アプリが存在する場合は選択ダイアログを表示
                val chooser = Intent.createChooser(intent, resources.getString(R.string.open_with))
                // A chooser is shown instead of the bare intent, so the user picks the player each
                // time.
                startActivity(chooser)
            } else {
                // 対応アプリが存在しない場合はトーストを表示
                ToastUtils.showShort(this, resources.getString(R.string.no_available_player))
            }
        } catch (e: Exception) {
            // 例外が発生した場合はログを残す
            LogUtil.e("openInThirdPartyPlayer", e)
            // Any exception from parsing the URI, the query or startActivity ends up here and is
            // logged and reported with the same open-failure toast used for player errors.
            ToastUtils.showShort(this, resources.getString(R.string.open_fail))
        }
    }

    fun togglePlayPause() {
        val player = playerController.player

        if (player.isPlaying) {
            player.pause()
        } else {
            // 再生終了時は先頭からリスタート
            if (player.currentPosition >= player.duration && player.duration > 0) {
                // Playback restarts from the beginning only when the position has reached a known
                // duration; for example, position 60000 with duration 60000 seeks to 0, while an
                // unknown (negative) duration skips the seek.
                player.seekTo(0)
            }
            player.play()
            // Auto-hide is scheduled only when playback starts, not when pausing, so controls stay
            // visible while paused.
            uiController.scheduleAutoHideControls()
        }
    }

    // -------------------------------------------------------------------------
    // プレイヤーコールバック（PlayerController の各 setter をここで接続）
    // -------------------------------------------------------------------------

    private fun updateSeekProgress(seekPosition: Long) {
        // Produces "<seek position> / <total duration>", both formatted by CommonUtil.formatTime,
        // for the overlay shown during a seek gesture.
        val current = CommonUtil.formatTime(seekPosition)
        val duration = CommonUtil.formatTime(playerController.player.duration)
        binding.tvSeekProgress.text = "$current / $duration"
    }

    private fun wirePlayerCallbacks() {
        // STATE_READY and STATE_ENDED both show the status bar unless the screen is locked; READY
        // also rebuilds the subtitle list, and other states are ignored.
        playerController.setOnPlaybackStateChanged { state ->
            when (state) {
                Player.STATE_READY -> {
                    // ロック状態を考慮してステータスバーを表示
                    if (!uiController.isLocked) {
                        uiController.showStatusBar()
                    }
                    playListController.initSubtitleList()
                }
                Player.STATE_ENDED -> {
                    // 再生完了後に保存済みの再生位置を削除
                    val dao = FileDao.getIns(this)
                    // The stored position is deleted before nextPlay, so currentUrl still refers
                    // to the item that just finished.
                    dao.deletePlayPosition(playListController.currentUrl)

                    // ロック状態を考慮してステータスバーを表示
                    if (!uiController.isLocked) {
                        uiController.showStatusBar()
                    }
                    playListController.nextPlay()
                }
            }
        }

        // The second argument chooses the path: true switches to software decoding and replays the
        // current item, while false shows the failure toast on the UI thread.
        playerController.setOnPlayerError { _, retryWithSoftware ->
            if (retryWithSoftware) {
                // ハードウェアデコーダーエラー時のフォールバック
                playerController.switchToSoftwareDecoding()
                playListController.replayCurrentVideo()
            } else {
                // 最終失敗：再生不可
                runOnUiThread {
                    ToastUtils.showShort(
                        this@VideoPlayerActivity,
                        resources.getString(R.string.open_fail)
                    )
                }
            }
        }

        playerController.setOnIsPlayingChanged { isPlaying ->
            controlBinding.updatePlayButton(isPlaying)
        }

        playerController.setOnPlaybackParametersChanged { playbackParameters ->
            controlBinding.updateSpeedText(playbackParameters.speed)
        }

        playerController.setOnCues { cueGroup: CueGroup ->
            LogUtil.d("onCues: ${cueGroup.cues.size}")
            // 多言語字幕の重複を防ぐためy座標を動的設定
            val cueSize = cueGroup.cues.size
            // With several cues, each is placed as a fraction of the view height, starting at the
            // bottom: three cues get 1.0, 0.85 and 0.70. A single cue is passed through unchanged.
            if (cueSize > 1) {
                val modifiedCues = cueGroup.cues.mapIndexed { index, cue ->
                    val lineValue = 1.0f - (index * 0.15f) // 15%の間隔で調整
                    cue.buildUpon()
                        .setLine(lineValue, Cue.LINE_TYPE_FRACTION)
                        .build()
                }
                binding.playerView.subtitleView?.setCues(modifiedCues)
            } else {
                binding.playerView.subtitleView?.setCues(cueGroup.cues)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Back ナビゲーション
    // -------------------------------------------------------------------------

    @Deprecated("Deprecated in Java")
    @SuppressLint("GestureBackNavigation")
    override fun onBackPressed() {
        // The checks run in order, so when the screen is both fullscreen and locked, the first
        // back press leaves fullscreen, the second unlocks, and only the third finishes the
        // activity.
        when {
            // 縦画面に戻す
            uiController.isFullscreen -> uiController.toggleFullscreen()
            // UIロック解除
            uiController.isLocked -> uiController.toggleLock()
            // デフォルトの戻る動作
            else -> super.onBackPressed()
        }
    }

    // -------------------------------------------------------------------------
    // Bundle 保存（画面回転・プロセスキル対応）
    // -------------------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These three values are read back in onCreate under the same keys after a rotation or
        // process recreation.
        outState.putInt(KEY_PLAYLIST_INDEX, playListController.currentIndex)
        outState.putFloat(KEY_PLAYBACK_SPEED, playerController.player.playbackParameters.speed)
        outState.putBoolean(KEY_IS_LOCKED, uiController.isLocked)
    }

    // -------------------------------------------------------------------------
    // Companion
    // -------------------------------------------------------------------------

    companion object {
        /** 画面回転時にロック状態を保持するキー */
        private const val KEY_IS_LOCKED = "is_locked"

        /** 画面回転時に現在再生中のプレイリストインデックスを保持するキー */
        private const val KEY_PLAYLIST_INDEX = "playlist_index"

        /** 再生速度を保持するキー */
        private const val KEY_PLAYBACK_SPEED = "playback_speed"
    }
}
