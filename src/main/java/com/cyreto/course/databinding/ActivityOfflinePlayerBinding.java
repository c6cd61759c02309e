/*
 * Binds the activity_offline_player layout: a FrameLayout root, a media3 PlayerView, two buttons,
 * a LinearLayout and two text views. inflate makes the tree and hands it to bind. bind resolves
 * each child by id in field order and throws a NullPointerException naming the first one missing.
 * Once all are found, the private constructor stores them in final fields.
 */
package com.cyreto.course.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyreto.course.R;

public final class ActivityOfflinePlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnPlaybackSpeed;

  @NonNull
  public final ImageButton btnPlayerBack;

  /**
   * Same object as the private root: bind casts the root into this field instead of looking it up.
   */
  @NonNull
  public final FrameLayout playerRoot;

  @NonNull
  public final LinearLayout playerTopBar;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView tvPlayerSubtitle;

  @NonNull
  public final TextView tvPlayerTitle;

  /**
   * Reached only from bind, once every lookup has returned a view.
   */
  private ActivityOfflinePlayerBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnPlaybackSpeed, @NonNull ImageButton btnPlayerBack,
      @NonNull FrameLayout playerRoot, @NonNull LinearLayout playerTopBar,
      @NonNull PlayerView playerView, @NonNull TextView tvPlayerSubtitle,
      @NonNull TextView tvPlayerTitle) {
    this.rootView = rootView;
    this.btnPlaybackSpeed = btnPlaybackSpeed;
    this.btnPlayerBack = btnPlayerBack;
    this.playerRoot = playerRoot;
    this.playerTopBar = playerTopBar;
    this.playerView = playerView;
    this.tvPlayerSubtitle = tvPlayerSubtitle;
    this.tvPlayerTitle = tvPlayerTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout at the top of the bound tree, the same object held in playerRoot.
    return rootView;
  }

  @NonNull
  public static ActivityOfflinePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching, so the returned root is detached and gets no
    // layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfflinePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; the parent, if given, only shapes the root's layout
    // params, and the addView below attaches it when asked.
    View root = inflater.inflate(R.layout.activity_offline_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOfflinePlayerBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnPlaybackSpeed;
      MaterialButton btnPlaybackSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaybackSpeed == null) {
        break missingId;
      }

      id = R.id.btnPlayerBack;
      ImageButton btnPlayerBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerBack == null) {
        break missingId;
      }

      // Cast before the remaining lookups, so a root that is not a FrameLayout fails here with
      // ClassCastException once the two button lookups have passed.
      FrameLayout playerRoot = (FrameLayout) rootView;

      id = R.id.playerTopBar;
      LinearLayout playerTopBar = ViewBindings.findChildViewById(rootView, id);
      if (playerTopBar == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.tvPlayerSubtitle;
      TextView tvPlayerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerSubtitle == null) {
        break missingId;
      }

      id = R.id.tvPlayerTitle;
      TextView tvPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerTitle == null) {
        break missingId;
      }

      return new ActivityOfflinePlayerBinding((FrameLayout) rootView, btnPlaybackSpeed, btnPlayerBack,
          playerRoot, playerTopBar, playerView, tvPlayerSubtitle, tvPlayerTitle);
    }
    // The message carries the full resource name, e.g. "com.cyreto.course:id/playerView".
    String missingId = rootView.getResources().getResourceName(id);
    // With playerView and tvPlayerTitle both absent, the block is left at the playerView check, so
    // the message names playerView only.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
