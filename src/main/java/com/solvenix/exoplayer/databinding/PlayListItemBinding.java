/*
 * Binds one play_list_item row, a ConstraintLayout root and its title TextView. bind looks up only
 * title and throws a NullPointerException naming it when it is absent.
 */
package com.solvenix.exoplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvenix.exoplayer.R;

public final class PlayListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; bind fills both from a single cast of the root.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final TextView title;

  private PlayListItemBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout root,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.root = root;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed as false here so the row itself is returned; when
    // attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.play_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayListItemBinding bind(@NonNull View rootView) {
    // The cast runs before the title lookup, so a root that is not a ConstraintLayout fails with
    // ClassCastException even when title is present.
    ConstraintLayout root = (ConstraintLayout) rootView;

    int id = R.id.title;
    TextView title = ViewBindings.findChildViewById(rootView, id);
    if (title == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Reached only when title was found.
    return new PlayListItemBinding((ConstraintLayout) rootView, root, title);
  }
}
