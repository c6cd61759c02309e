/*
 * Binds the activity_offline_downloads layout, whose root is a LinearLayout, to five typed child
 * views. inflate builds the tree without attaching it by default and passes the root to bind. bind
 * finds each child by id and builds the instance only once all five are present; otherwise it
 * throws with the name of the first missing id.
 */
package com.cyreto.course.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.cyreto.course.R;

public final class ActivityOfflineDownloadsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout emptyDownloadsView;

  @NonNull
  public final RecyclerView rvDownloadedLessons;

  @NonNull
  public final LinearLayout storageBanner;

  @NonNull
  public final MaterialToolbar toolbarDownloads;

  @NonNull
  public final TextView tvStorageInfo;

  /**
   * Private, so bind is the only way to get an instance, and every field stored here has already
   * been checked for null.
   */
  private ActivityOfflineDownloadsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout emptyDownloadsView, @NonNull RecyclerView rvDownloadedLessons,
      @NonNull LinearLayout storageBanner, @NonNull MaterialToolbar toolbarDownloads,
      @NonNull TextView tvStorageInfo) {
    this.rootView = rootView;
    this.emptyDownloadsView = emptyDownloadsView;
    this.rvDownloadedLessons = rvDownloadedLessons;
    this.storageBanner = storageBanner;
    this.toolbarDownloads = toolbarDownloads;
    this.tvStorageInfo = tvStorageInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOfflineDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfflineDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params at this point; the view joins it on the next lines
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_offline_downloads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOfflineDownloadsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups go in field order, emptyDownloadsView first, so if it and tvStorageInfo are both
      // missing the error names emptyDownloadsView.
      id = R.id.emptyDownloadsView;
      LinearLayout emptyDownloadsView = ViewBindings.findChildViewById(rootView, id);
      if (emptyDownloadsView == null) {
        break missingId;
      }

      id = R.id.rvDownloadedLessons;
      RecyclerView rvDownloadedLessons = ViewBindings.findChildViewById(rootView, id);
      if (rvDownloadedLessons == null) {
        break missingId;
      }

      id = R.id.storageBanner;
      LinearLayout storageBanner = ViewBindings.findChildViewById(rootView, id);
      if (storageBanner == null) {
        break missingId;
      }

      id = R.id.toolbarDownloads;
      MaterialToolbar toolbarDownloads = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDownloads == null) {
        break missingId;
      }

      id = R.id.tvStorageInfo;
      TextView tvStorageInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvStorageInfo == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when bind is given a view that is not a
      // LinearLayout, after all five lookups have succeeded.
      return new ActivityOfflineDownloadsBinding((LinearLayout) rootView, emptyDownloadsView,
          rvDownloadedLessons, storageBanner, toolbarDownloads, tvStorageInfo);
    }
    // Each failure leaves the block at once, so id holds the first lookup that came back null and
    // no later id overwrites it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
