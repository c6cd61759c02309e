/*
 * Holds typed references to the views of the activity_main layout, so callers reach them without
 * their own lookups. Either inflate overload builds the view tree and hands its root to bind. bind
 * looks up each required child by id and, when all are found, passes them to the private
 * constructor. The first one absent ends the lookup with a NullPointerException naming that id.
 * All fields are final and set once, so an instance keeps referring to the tree it was bound to.
 */
package com.cyreto.course.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyreto.course.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnGoDownloads;

  @NonNull
  public final MaterialButton btnRetryInternet;

  @NonNull
  public final FloatingActionButton fabOfflineDownloads;

  /**
   * mainCoordinator is the same object as the private root, not a separate child: bind casts the
   * root itself into this field.
   */
  @NonNull
  public final CoordinatorLayout mainCoordinator;

  @NonNull
  public final LinearLayout offlineScreen;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final ProgressBar webProgressBar;

  @NonNull
  public final WebView webView;

  /**
   * Only bind calls this, after every view has been found, so no argument reaches it as null.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnGoDownloads, @NonNull MaterialButton btnRetryInternet,
      @NonNull FloatingActionButton fabOfflineDownloads,
      @NonNull CoordinatorLayout mainCoordinator, @NonNull LinearLayout offlineScreen,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull ProgressBar webProgressBar,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnGoDownloads = btnGoDownloads;
    this.btnRetryInternet = btnRetryInternet;
    this.fabOfflineDownloads = fabOfflineDownloads;
    this.mainCoordinator = mainCoordinator;
    this.offlineScreen = offlineScreen;
    this.swipeRefresh = swipeRefresh;
    this.webProgressBar = webProgressBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here lets the inflater give the root layout params that fit that parent,
    // while false keeps it detached so that attaching stays under the attachToParent check below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must not be null, or this call fails; the one-argument
      // inflate passes null with false, so it never gets here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnGoDownloads;
      MaterialButton btnGoDownloads = ViewBindings.findChildViewById(rootView, id);
      if (btnGoDownloads == null) {
        break missingId;
      }

      id = R.id.btnRetryInternet;
      MaterialButton btnRetryInternet = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryInternet == null) {
        break missingId;
      }

      id = R.id.fabOfflineDownloads;
      FloatingActionButton fabOfflineDownloads = ViewBindings.findChildViewById(rootView, id);
      if (fabOfflineDownloads == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a CoordinatorLayout throws
      // ClassCastException here, before the later lookups run.
      CoordinatorLayout mainCoordinator = (CoordinatorLayout) rootView;

      id = R.id.offlineScreen;
      LinearLayout offlineScreen = ViewBindings.findChildViewById(rootView, id);
      if (offlineScreen == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.webProgressBar;
      ProgressBar webProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (webProgressBar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding((CoordinatorLayout) rootView, btnGoDownloads, btnRetryInternet,
          fabOfflineDownloads, mainCoordinator, offlineScreen, swipeRefresh, webProgressBar,
          webView);
    }
    // getResourceName gives the full form, e.g. "com.cyreto.course:id/webView".
    String missingId = rootView.getResources().getResourceName(id);
    // Checks run in field order, so when several views are absent the message names the first:
    // with both swipeRefresh and webView gone, id still holds the swipeRefresh id when the block
    // is left.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
