/*
 * Binds the item_offline_download layout: a MaterialCardView root with an image button, an image
 * view, a progress bar and three text views. inflate creates the tree and passes its root to bind,
 * which finds the six children by id in field order. When all are present they go to the private
 * constructor and are kept in final fields; otherwise a NullPointerException names the first
 * missing id.
 */
package com.cyreto.course.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.cyreto.course.R;

public final class ItemOfflineDownloadBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnItemDelete;

  @NonNull
  public final ImageView ivItemThumb;

  @NonNull
  public final ProgressBar pbItemDownloading;

  @NonNull
  public final TextView tvItemCourse;

  @NonNull
  public final TextView tvItemSize;

  @NonNull
  public final TextView tvItemTitle;

  /**
   * Only bind calls this, after checking every argument for null.
   */
  private ItemOfflineDownloadBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageButton btnItemDelete, @NonNull ImageView ivItemThumb,
      @NonNull ProgressBar pbItemDownloading, @NonNull TextView tvItemCourse,
      @NonNull TextView tvItemSize, @NonNull TextView tvItemTitle) {
    this.rootView = rootView;
    this.btnItemDelete = btnItemDelete;
    this.ivItemThumb = ivItemThumb;
    this.pbItemDownloading = pbItemDownloading;
    this.tvItemCourse = tvItemCourse;
    this.tvItemSize = tvItemSize;
    this.tvItemTitle = tvItemTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Returns the card that contains all six bound views.
    return rootView;
  }

  @NonNull
  public static ItemOfflineDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the card comes back detached and is not added to any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfflineDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent given, the inflater uses it only to make layout params for the card; adding it
    // is left to the attachToParent check, where a null parent with true would fail.
    View root = inflater.inflate(R.layout.item_offline_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfflineDownloadBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Order matters only for the error: if btnItemDelete and tvItemSize are both missing, the
      // block is left here and the message reports btnItemDelete.
      id = R.id.btnItemDelete;
      ImageButton btnItemDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnItemDelete == null) {
        break missingId;
      }

      id = R.id.ivItemThumb;
      ImageView ivItemThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivItemThumb == null) {
        break missingId;
      }

      id = R.id.pbItemDownloading;
      ProgressBar pbItemDownloading = ViewBindings.findChildViewById(rootView, id);
      if (pbItemDownloading == null) {
        break missingId;
      }

      id = R.id.tvItemCourse;
      TextView tvItemCourse = ViewBindings.findChildViewById(rootView, id);
      if (tvItemCourse == null) {
        break missingId;
      }

      id = R.id.tvItemSize;
      TextView tvItemSize = ViewBindings.findChildViewById(rootView, id);
      if (tvItemSize == null) {
        break missingId;
      }

      id = R.id.tvItemTitle;
      TextView tvItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvItemTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when bind is handed a view that is not a
      // MaterialCardView, after every lookup has passed.
      return new ItemOfflineDownloadBinding((MaterialCardView) rootView, btnItemDelete, ivItemThumb,
          pbItemDownloading, tvItemCourse, tvItemSize, tvItemTitle);
    }
    // The message carries the full resource name, e.g. "com.cyreto.course:id/tvItemTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
