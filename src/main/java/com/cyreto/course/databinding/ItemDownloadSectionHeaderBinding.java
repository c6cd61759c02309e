/*
 * Binds the item_download_section_header layout, a LinearLayout root with two text views, so
 * callers can set their text without lookups. inflate passes the new root to bind, which finds
 * both views by id and throws a NullPointerException naming the first one missing.
 */
package com.cyreto.course.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyreto.course.R;

public final class ItemDownloadSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvHeaderChapter;

  @NonNull
  public final TextView tvHeaderCourse;

  private ItemDownloadSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvHeaderChapter, @NonNull TextView tvHeaderCourse) {
    this.rootView = rootView;
    this.tvHeaderChapter = tvHeaderChapter;
    this.tvHeaderCourse = tvHeaderCourse;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDownloadSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDownloadSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params to the root; the root is added to that
    // parent below only if attachToParent is true, and then a null parent would fail.
    View root = inflater.inflate(R.layout.item_download_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDownloadSectionHeaderBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.tvHeaderChapter;
      TextView tvHeaderChapter = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderChapter == null) {
        break missingId;
      }

      id = R.id.tvHeaderCourse;
      TextView tvHeaderCourse = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderCourse == null) {
        break missingId;
      }

      // Reached only when both text views were found; a root that is not a LinearLayout throws
      // ClassCastException on this cast.
      return new ItemDownloadSectionHeaderBinding((LinearLayout) rootView, tvHeaderChapter,
          tvHeaderCourse);
    }
    // If both views are missing, id still holds tvHeaderChapter, the one checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
