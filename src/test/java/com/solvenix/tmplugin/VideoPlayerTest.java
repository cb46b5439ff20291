package com.solvenix.tmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.solvenix.common.bean.MultiArrayListMap;
import com.solvenix.exoplayer.R;
import com.solvenix.exoplayer.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends ModuleTestBase {
    private static final String PLAYED = "http://127.0.0.1:9/file/stream?path=%2FVideos%2Fb+c.mp4";
    private ActivityController<VideoPlayerActivity> controller;

    /** Opens the player through the module on the second of three videos, as the host would. */
    private VideoPlayerActivity open() {
        // The session comes first; the player builds its URLs from this baseUrl.
        module.setSession(options("baseUrl", "http://localhost:9"), new Recorder());
        JSONArray urls = JSONArray.parseArray("[{name:'One',url:'/file/a.mp4'},"
                + "{name:'Two',url:'/file/stream?path=/Videos/b c.mp4'},{name:'Three',url:'/file/c.mp4'}]");
        module.openVideoPlayer(options("urls", urls, "index", 1));
        // The activity is built from the intent the module started, so it sees the module's
        // extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
        return controller.get();
    }

    @After
    public void close() {
        // controller stays null when open() failed before building the activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static PlayerView playerView(VideoPlayerActivity a) {
        return a.findViewById(R.id.playerView);
    }

    private static String text(VideoPlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(VideoPlayerActivity a, int id) {
        a.findViewById(id).performClick();
        // Runs the UI work the click posted before anything is asserted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensOnTheSecondItemWithItsTitleAndListsAll() {
        VideoPlayerActivity player = open();

        assertEquals("Two", text(player, R.id.titleText));
        click(player, R.id.playListBtn);
        RecyclerView list = player.findViewById(R.id.playList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // All three rows are laid out, so the child count is the item count.
        assertEquals(3, list.getChildCount());
        assertEquals("Three", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());
        assertEquals(PLAYED, playerView(player).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void nextMovesToTheLastItemAndIsThenDisabled() {
        VideoPlayerActivity player = open();

        click(player, R.id.btn_next);

        assertEquals("Three", text(player, R.id.titleText));
        assertFalse(player.findViewById(R.id.btn_next).isEnabled());
        assertTrue(player.findViewById(R.id.btn_prev).isEnabled());
        assertTrue(playerView(player).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/file/c.mp4"));
    }

    @Test
    public void speedPickedInThePanelReachesThePlayer() {
        VideoPlayerActivity player = open();

        click(player, R.id.speedText);
        RecyclerView speeds = player.findViewById(R.id.playSpeedList);
        // The fifth row is the 1.5X speed.
        speeds.getChildAt(4).performClick();

        assertEquals(1.5f, playerView(player).getPlayer().getPlaybackParameters().speed, 0f);
        assertEquals("1.5X", text(player, R.id.speedText));
    }

    @Test
    public void lockHidesTheControlsAndTapsDoNotActWhileLocked() {
        VideoPlayerActivity player = open();
        PlayerView view = playerView(player);
        // Paused first, so a double tap that toggled playback would show in getPlayWhenReady.
        view.getPlayer().pause();

        click(player, R.id.lockButton);
        assertEquals(View.GONE, player.findViewById(R.id.topControlLayout).getVisibility());
        assertFalse(view.isControllerFullyVisible());

        // Two taps 100 ms apart, close enough to count as a double tap.
        tap(view, 0);
        tap(view, 100);
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, player.findViewById(R.id.topControlLayout).getVisibility());
        assertFalse(view.isControllerFullyVisible());
        assertFalse("a double tap played", view.getPlayer().getPlayWhenReady());
    }

    private static void tap(View view, long offset) {
        long t = SystemClock.uptimeMillis() + offset;
        // Down and up 30 ms apart make a single tap, not a press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void positionSavedOnPauseIsWhereTheSameUrlResumes() {
        VideoPlayerActivity player = open();
        playerView(player).getPlayer().seekTo(42_000);
        // Destroying runs onPause, which saves 42 s for this URL. The second open of the same URL
        // must resume there.
        controller.pause().stop().destroy();

        VideoPlayerActivity again = open();

        assertEquals(42_000, playerView(again).getPlayer().getCurrentPosition());
    }

    @Test
    public void openWithSendsTheUrlThatPlays() throws Exception {
        VideoPlayerActivity player = open();
        // Adds an activity that accepts http video, so the chooser has a target to wrap.
        ComponentName other = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(player.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(player.getPackageManager()).addIntentFilterForActivity(other, filter);

        click(player, R.id.settingsButton);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_open_external));

        Intent chooser = shadowOf(player).getNextStartedActivity();
        // The chooser carries the view intent in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PLAYED, view.getData().toString());
        assertEquals(PLAYED, playerView(player).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** Drags a finger up on the player from (x, 300) by [up] pixels, 4 pixels each 20 ms, as a slow drag does. */
    private static void dragUp(View view, float x, int up) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        // Moves are 4 px apart and 20 ms of looper time apart, so the drag reads as slow.
        for (int dy = 4; dy <= up; dy += 4) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The volume takes one change in each 50 ms of the wall clock: the last move comes after that.
            if (dy + 4 > up) Thread.sleep(60);
            // Every event keeps down time t, so they form one gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 300 - dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 300 - up, 0));
    }

    @Test
    public void brightnessStartsAtTheSystemLevelWhenTheWindowFollowsIt() throws Exception {
        // 204 of 255 is 80%.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
        VideoPlayerActivity player = open();
        assertEquals("80%", text(player, R.id.brightnessText));

        // A short left-side drag. Brightness staying near 0.8 shows the window started from the
        // system level, not a default.
        dragUp(playerView(player), 20, 24);

        assertEquals(0.8f, player.getWindow().getAttributes().screenBrightness, 0.03f);
    }

    @Test
    public void aSlowVerticalDragChangesBrightnessAndVolumeByItsLength() throws Exception {
        VideoPlayerActivity player = open();
        PlayerView view = playerView(player);
        AudioManager audio = (AudioManager) player.getSystemService(android.content.Context.AUDIO_SERVICE);
        int h = view.getHeight();
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // A full-height drag is 50 brightness points on the left, half the volume steps on the right.
        dragUp(view, 20, 96);
        dragUp(view, view.getWidth() - 20, 232);

        // Starts at 50%. If h were 960, 96 px is 10 percent of the height, half is 5, giving 55%.
        assertEquals((50 + (int) (96f / h * 100) / 2) + "%", text(player, R.id.brightnessText));
        // If h were 960 and max 15, 232 px gives 3.625, cast to 3, and integer halving gives 1
        // step.
        assertEquals(volume + (int) (232f / h * max) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void multiArrayListMapKeepsEveryValueAddedForAKeyFromTwoThreads() throws Exception {
        MultiArrayListMap<Integer> map = new MultiArrayListMap<>();
        // Both threads add 100,000 values to the same key at once. A lost add would leave fewer
        // than 200,000.
        Runnable adds = () -> { for (int i = 0; i < 100_000; i++) map.add("tag", i); };
        Thread other = new Thread(adds);
        other.start();
        adds.run();
        other.join();

        assertEquals(200_000, map.getAndRemove("tag").size());
    }

    @Test
    public void multiArrayListMapAnswersNullForANullKey() {
        // A null key answers null rather than throwing.
        assertNull(new MultiArrayListMap<String>().getAndRemove(null));
    }
}
