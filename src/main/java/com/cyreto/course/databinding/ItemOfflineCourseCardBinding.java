/*
 * Binds the item_offline_course_card layout, whose root is a MaterialCardView holding three text
 * views. Either inflate overload builds the tree and passes the root to bind. bind finds each text
 * view by id in field order and builds the instance once all three are present. Otherwise it
 * throws a NullPointerException with the resource name of the first missing id.
 */
package com.cyreto.course.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.cyreto.course.R;

public final class ItemOfflineCourseCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvCourseCardLessonCount;

  @NonNull
  public final TextView tvCourseCardTitle;

  @NonNull
  public final TextView tvCourseCardTotalSize;

  /**
   * Private and called only from bind, so none of the three text views is null when stored.
   */
  private ItemOfflineCourseCardBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView tvCourseCardLessonCount, @NonNull TextView tvCourseCardTitle,
      @NonNull TextView tvCourseCardTotalSize) {
    this.rootView = rootView;
    this.tvCourseCardLessonCount = tvCourseCardLessonCount;
    this.tvCourseCardTitle = tvCourseCardTitle;
    this.tvCourseCardTotalSize = tvCourseCardTotalSize;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfflineCourseCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the card comes back detached, with no parent to
    // derive its layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfflineCourseCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; the check below adds the card to parent only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_offline_course_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfflineCourseCardBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.tvCourseCardLessonCount;
      TextView tvCourseCardLessonCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseCardLessonCount == null) {
        break missingId;
      }

      id = R.id.tvCourseCardTitle;
      TextView tvCourseCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseCardTitle == null) {
        break missingId;
      }

      id = R.id.tvCourseCardTotalSize;
      TextView tvCourseCardTotalSize = ViewBindings.findChildViewById(rootView, id);
      if (tvCourseCardTotalSize == null) {
        break missingId;
      }

      // The card cast throws ClassCastException if bind receives a root of another type, after all
      // three lookups have succeeded.
      return new ItemOfflineCourseCardBinding((MaterialCardView) rootView, tvCourseCardLessonCount,
          tvCourseCardTitle, tvCourseCardTotalSize);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
