/*
 * Binds the views of the activity_video_player layout to typed fields so callers avoid repeated
 * lookups. Either inflate overload builds the view tree and passes its root to bind. bind looks up
 * each required child by id in a fixed order and stops at the first one absent, reporting it
 * through a NullPointerException that names that id. A successful bind yields one object whose
 * final fields hold the root ConstraintLayout, the player view, three RecyclerView lists, the top
 * bar controls and the brightness, volume and seek overlays.
 */
package com.solvenix.exoplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvenix.exoplayer.R;

/**
 * Every view reference is a final field, so an instance stays tied to the single view tree it was
 * bound to; a new tree needs a new bind call.
 */
public final class ActivityVideoPlayerBinding implements ViewBinding {
  /**
   * The root passed to bind, kept private and exposed only through getRoot; rootLayout refers to
   * the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout brightnessLayout;

  @NonNull
  public final TextView brightnessText;

  @NonNull
  public final ImageButton lockButton;

  @NonNull
  public final RecyclerView playList;

  @NonNull
  public final ImageButton playListBtn;

  @NonNull
  public final RecyclerView playSpeedList;

  @NonNull
  public final PlayerView playerView;

  /**
   * Not looked up by id: bind fills it by casting the root itself, so this field and getRoot
   * return the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final RecyclerView subtitleList;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout topControlLayout;

  /**
   * Bound from tv_seek_progress, the only snake_case id among this layout's lookups.
   */
  @NonNull
  public final TextView tvSeekProgress;

  @NonNull
  public final LinearLayout volumeLayout;

  @NonNull
  public final TextView volumeText;

  /**
   * Private, so instances come only from bind, which has checked every argument for null before
   * calling it.
   */
  private ActivityVideoPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull LinearLayout brightnessLayout,
      @NonNull TextView brightnessText, @NonNull ImageButton lockButton,
      @NonNull RecyclerView playList, @NonNull ImageButton playListBtn,
      @NonNull RecyclerView playSpeedList, @NonNull PlayerView playerView,
      @NonNull ConstraintLayout rootLayout, @NonNull ImageButton settingsButton,
      @NonNull RecyclerView subtitleList, @NonNull TextView titleText,
      @NonNull ConstraintLayout topControlLayout, @NonNull TextView tvSeekProgress,
      @NonNull LinearLayout volumeLayout, @NonNull TextView volumeText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.brightnessLayout = brightnessLayout;
    this.brightnessText = brightnessText;
    this.lockButton = lockButton;
    this.playList = playList;
    this.playListBtn = playListBtn;
    this.playSpeedList = playSpeedList;
    this.playerView = playerView;
    this.rootLayout = rootLayout;
    this.settingsButton = settingsButton;
    this.subtitleList = subtitleList;
    this.titleText = titleText;
    this.topControlLayout = topControlLayout;
    this.tvSeekProgress = tvSeekProgress;
    this.volumeLayout = volumeLayout;
    this.volumeText = volumeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params derived from a parent and is returned
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed as false here so the inflated root, not the parent, comes
    // back; a non-null parent still supplies the root's layout params, and attaching is done by
    // hand below.
    View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    // A true flag needs a non-null parent, otherwise addView is called on null and throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout or the casts throw ClassCastException. Lookups run in
   * declaration order, so when several views are missing only the first one checked is named; for
   * example, if backButton and volumeText are both absent, the message reports backButton.
   */
  @NonNull
  public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call to the error path,
    // with id still holding the failing resource id.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.brightnessLayout;
      LinearLayout brightnessLayout = ViewBindings.findChildViewById(rootView, id);
      if (brightnessLayout == null) {
        break missingId;
      }

      id = R.id.brightnessText;
      TextView brightnessText = ViewBindings.findChildViewById(rootView, id);
      if (brightnessText == null) {
        break missingId;
      }

      id = R.id.lockButton;
      ImageButton lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.playList;
      RecyclerView playList = ViewBindings.findChildViewById(rootView, id);
      if (playList == null) {
        break missingId;
      }

      id = R.id.playListBtn;
      ImageButton playListBtn = ViewBindings.findChildViewById(rootView, id);
      if (playListBtn == null) {
        break missingId;
      }

      id = R.id.playSpeedList;
      RecyclerView playSpeedList = ViewBindings.findChildViewById(rootView, id);
      if (playSpeedList == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      // No lookup happens for rootLayout, because it is the root itself, so id is not updated;
      // nothing on this step can break out of the block.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.subtitleList;
      RecyclerView subtitleList = ViewBindings.findChildViewById(rootView, id);
      if (subtitleList == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.topControlLayout;
      ConstraintLayout topControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (topControlLayout == null) {
        break missingId;
      }

      id = R.id.tv_seek_progress;
      TextView tvSeekProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvSeekProgress == null) {
        break missingId;
      }

      id = R.id.volumeLayout;
      LinearLayout volumeLayout = ViewBindings.findChildViewById(rootView, id);
      if (volumeLayout == null) {
        break missingId;
      }

      id = R.id.volumeText;
      TextView volumeText = ViewBindings.findChildViewById(rootView, id);
      if (volumeText == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeeded; the root is passed twice, as rootView
      // and as rootLayout.
      return new ActivityVideoPlayerBinding((ConstraintLayout) rootView, backButton,
          brightnessLayout, brightnessText, lockButton, playList, playListBtn, playSpeedList,
          playerView, rootLayout, settingsButton, subtitleList, titleText, topControlLayout,
          tvSeekProgress, volumeLayout, volumeText);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so a missing
    // volumeText yields a message ending in id/volumeText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
