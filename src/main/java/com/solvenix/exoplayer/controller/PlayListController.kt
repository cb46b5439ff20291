/*
 * Holds a video playlist read from a JSON string whose "urls" array gives each entry a "name" and
 * a "url", and drives the shared player through it. It also fills the speed and subtitle lists
 * beside the playlist. The playlist adapter's selected position is the current index, and
 * previous, next, replay and the currentIndex and currentVideoUrl getters all read it. init must
 * run before any playback call, since the list is set up there. Resume points are stored in
 * FileDao and looked up by the rewritten play URL.
 */
package com.solvenix.exoplayer.controller

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.solvenix.common.db.FileDao
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.OkHttpUtil
import com.solvenix.exoplayer.R
import com.solvenix.exoplayer.UnsafeSSLHelper
import com.solvenix.exoplayer.adapter.PlayListAdapter
import com.solvenix.exoplayer.adapter.PlaySpeedListAdapter
import com.solvenix.exoplayer.adapter.SubtitleListAdapter
import com.solvenix.exoplayer.bean.SubtitleInfo
import com.solvenix.exoplayer.databinding.ActivityVideoPlayerBinding
import java.net.URLEncoder

/**
 * 播放列表管理控制器
 */
@UnstableApi
class PlayListController(
    private val activity: AppCompatActivity,
    private val binding: ActivityVideoPlayerBinding,
    private val controlBinding: CustomControlViewBinding,
    private val playerController: PlayerController,
    private val onHideIndicator: (View) -> Unit
) {
    
    private lateinit var videos: JSONArray
    var currentUrl: String = ""
        private set
    
    /**
     * Returns null when init has not run, the playlist has no PlayListAdapter, or the selection is
     * outside the list. Otherwise it rebuilds the URL from the selected entry, so it matches
     * currentUrl only while the selection agrees with what is playing.
     */
    val currentVideoUrl: String?
        get() {
            if (!::videos.isInitialized) return null
            val adapter = binding.playList.adapter as? PlayListAdapter ?: return null
            val index = adapter.getSelectedItem()
            return if (index in 0 until videos.size) {
                val obj = videos.getJSONObject(index)
                playUrl(obj.getString("url"))
            } else null
        }
    
    /**
     * Falls back to 0 when no PlayListAdapter is attached yet.
     */
    val currentIndex: Int
        get() = (binding.playList.adapter as? PlayListAdapter)?.getSelectedItem() ?: 0
    
    /**
     * 初始化播放列表
     */
    fun init(intentData: String, index: Int? = null) {
        val obj = JSON.parseObject(intentData)
        videos = obj.getJSONArray("urls")
        // An index passed by the caller wins over the JSON "index" field. If both are null, the
        // idx!! below throws.
        val idx = index ?: obj.getInteger("index")
        
        // 提取名称列表
        val names = List(videos.size) { i ->
            videos.getJSONObject(i).getString("name") ?: activity.resources.getString(R.string.unknown)
        }
        
        // 设置适配器
        binding.playList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        PlayListAdapter(names).apply {
            setOnItemClickListener(object : PlayListAdapter.OnItemClickListener {
                override fun onItemClick(position: Int, item: String) {
                    playVideoAtPosition(position)
                    onHideIndicator(binding.playList)
                }
            })
            // The highlight is set before playback starts, so currentIndex is already right when
            // playVideoAtPosition runs.
            updateSelectedItem(idx!!)
        }.also { binding.playList.adapter = it }
        
        // 播放当前视频
        playVideoAtPosition(idx!!)
    }
    
    /**
     * 初始化播放速度列表
     */
    fun initPlaySpeedList() {
        binding.playSpeedList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // Position 2 in this list is 1.0f, the speed selected by default below.
        val speeds = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).toList()
        
        PlaySpeedListAdapter(speeds) { speed ->
            playerController.player.playbackParameters = PlaybackParameters(speed)
            controlBinding.updateSpeedText(speed)
            onHideIndicator(binding.playSpeedList)
        }.also { 
            it.updateSelectedItem(2) // 默认1.0x
            binding.playSpeedList.adapter = it 
        }
    }
    
    /**
     * 初始化字幕列表
     */
    fun initSubtitleList() {
        val subtitles = mutableListOf<SubtitleInfo>()
        // Tracks are read when this is called. Called before the player knows its tracks, the list
        // comes out empty and the subtitle control is set up as unavailable.
        val currentTracks = playerController.player.currentTracks
        
        // 收集字幕
        currentTracks.groups.forEachIndexed { groupIdx, group ->
            if (group.type == C.TRACK_TYPE_TEXT) {
                repeat(group.length) { trackIdx ->
                    val track = group.getTrackFormat(trackIdx)
                    // Unlabelled tracks are numbered across all text groups. For example, a third
                    // text track overall with no label gets the suffix 3, even if it is the first
                    // track of its group.
                    val name = track.label ?: "${activity.resources.getString(R.string.subtitle_text)}${subtitles.size + 1}"
                    subtitles.add(SubtitleInfo(groupIdx, trackIdx, name))
                }
            }
        }
        
        // 更新UI
        controlBinding.initSubtitle(activity, subtitles.isNotEmpty())
        if (subtitles.isEmpty()) return
        
        // 设置列表
        binding.subtitleList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        SubtitleListAdapter(subtitles) { _, subtitle ->
            val mediaGroup = playerController.player.currentTracks.groups[subtitle.groupIndex].mediaTrackGroup
            // Text overrides are cleared first, so only the picked track is forced on.
            playerController.trackSelector.parameters = playerController.trackSelector.buildUponParameters()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .addOverride(TrackSelectionOverride(mediaGroup, listOf(subtitle.trackIndex)))
                .build()
            controlBinding.updateSubtitleText(subtitle.name)
            onHideIndicator(binding.subtitleList)
        }.also { binding.subtitleList.adapter = it }
    }
    
    /**
     * 播放指定位置的视频
     */
    fun playVideoAtPosition(index: Int) {
        // An index outside the list throws here, so callers check the bounds before calling.
        val video = videos.getJSONObject(index)
        currentUrl = playUrl(video.getString("url"))
        LogUtil.d("play url: $currentUrl")
        binding.titleText.text = video.getString("name")
        
        // 设置MediaSource
        val mediaSource = ProgressiveMediaSource.Factory(UnsafeSSLHelper.createUnsafeDataSourceFactory())
            .createMediaSource(MediaItem.fromUri(currentUrl.toUri()))
        playerController.player.run {
            setMediaSource(mediaSource)
            prepare()
            // The saved resume point is keyed by the rewritten URL, not the raw JSON value.
            seekTo(FileDao.getIns(activity).getPlayPosition(currentUrl))
            play()
        }
        
        // 更新按钮
        controlBinding.enablePrevBtn(index > 0)
        // The last entry disables next, and index 0 disables previous.
        controlBinding.enableNextBtn(index < videos.size - 1)
    }
    
    // 去掉首字符，并对 path 参数进行编码
    private fun playUrl(url: String): String {
        // An empty url throws here. Example: "/play?path=a b/c.mp4" becomes "play?path=a b/c.mp4",
        // and its path part is encoded to "a+b%2Fc.mp4".
        val p = url.substring(1)
        val s = p.split("?path=")
        // When "?path=" occurs more than once, the split yields more than two parts and the string
        // is left unencoded.
        val enc = if (s.size == 2) s[0] + "?path=" + URLEncoder.encode(s[1], "UTF-8") else p
        // The relative path is appended to the shared base URL, and a localhost host is rewritten
        // to 127.0.0.1.
        return (OkHttpUtil.baseUrl + enc).replace("://localhost:", "://127.0.0.1:")
    }

    /**
     * 上一个视频
     */
    fun previousPlay() {
        (binding.playList.adapter as? PlayListAdapter)?.run {
            if (getSelectedItem() > 0) {
                // Playback comes first while getSelectedItem still returns the old index. Swapping
                // these two lines would make the play call use the already moved index and skip an
                // entry.
                playVideoAtPosition(getSelectedItem() - 1)
                updateSelectedItem(getSelectedItem() - 1)
            }
        }
    }
    
    /**
     * 下一个视频
     */
    fun nextPlay() {
        (binding.playList.adapter as? PlayListAdapter)?.run {
            if (getSelectedItem() < videos.size - 1) {
                playVideoAtPosition(getSelectedItem() + 1)
                updateSelectedItem(getSelectedItem() + 1)
            }
        }
    }
    
    /**
     * 重播当前视频
     */
    fun replayCurrentVideo() {
        (binding.playList.adapter as? PlayListAdapter)?.run {
            // The source is reloaded and seeked to the saved position, so this does not always
            // restart from zero.
            playVideoAtPosition(getSelectedItem())
        }
    }
    
    /**
     * 保存进度
     */
    fun saveProgress(progress: Long) {
        // The position is stored under the URL last passed to playVideoAtPosition, and that same
        // key is read back there.
        FileDao.getIns(activity).insertPlayPosition(currentUrl, progress)
    }
}
