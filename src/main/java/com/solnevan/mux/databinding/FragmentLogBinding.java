/*
 * Turns the fragment_log layout into an object with typed references to its CoordinatorLayout root
 * and four children: the toolbar, a vertical and a horizontal scroll view, and the log text view.
 * Both inflate overloads end in bind, which looks every child up by id once. A returned binding
 * therefore has every field set, and a missing child stops construction with a
 * NullPointerException.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.solnevan.mux.R;
import com.solnevan.mux.view.LogHorizontalScrollView;
import com.solnevan.mux.view.LogTextView;

public final class FragmentLogBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LogHorizontalScrollView logHorizontalScroll;

  @NonNull
  public final NestedScrollView logScroll;

  @NonNull
  public final LogTextView logText;

  @NonNull
  public final MaterialToolbar topAppBar;

  private FragmentLogBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LogHorizontalScrollView logHorizontalScroll, @NonNull NestedScrollView logScroll,
      @NonNull LogTextView logText, @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.logHorizontalScroll = logHorizontalScroll;
    this.logScroll = logScroll;
    this.logText = logText;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no layout parameters from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here, so parent only supplies layout parameters. The addView
    // below does the attaching, and it throws a NullPointerException if the flag is true and
    // parent is null.
    View root = inflater.inflate(R.layout.fragment_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so a break leaves it on the missing view. If
    // logHorizontalScroll is found but logScroll is not, id holds R.id.logScroll, and logText and
    // topAppBar are never checked.
    missingId: {
      id = R.id.logHorizontalScroll;
      LogHorizontalScrollView logHorizontalScroll = ViewBindings.findChildViewById(rootView, id);
      if (logHorizontalScroll == null) {
        break missingId;
      }

      id = R.id.logScroll;
      NestedScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.logText;
      LogTextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      return new FragmentLogBinding((CoordinatorLayout) rootView, logHorizontalScroll, logScroll,
          logText, topAppBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
