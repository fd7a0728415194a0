/*
 * Binds one overlay_instance_row layout: a LinearLayout root holding a name and a detail text
 * view, a status view and a switch. bind looks up the four children in the order rowDetail,
 * rowName, rowStatus, rowToggle. It either returns a binding with all four set or throws for the
 * first missing id.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.solnevan.mux.R;

public final class OverlayInstanceRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowDetail;

  @NonNull
  public final TextView rowName;

  /**
   * Declared as View, so callers get no widget-specific methods without a cast.
   */
  @NonNull
  public final View rowStatus;

  @NonNull
  public final MaterialSwitch rowToggle;

  private OverlayInstanceRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowDetail,
      @NonNull TextView rowName, @NonNull View rowStatus, @NonNull MaterialSwitch rowToggle) {
    this.rootView = rootView;
    this.rowDetail = rowDetail;
    this.rowName = rowName;
    this.rowStatus = rowStatus;
    this.rowToggle = rowToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayInstanceRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so no container layout parameters are derived for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayInstanceRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attach false lets the root's layout parameters be built for
    // that parent; addView then attaches when asked.
    View root = inflater.inflate(R.layout.overlay_instance_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayInstanceRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A row lacking both rowName and rowToggle fails on rowName, because id is overwritten only
    // when a lookup is about to run.
    missingId: {
      id = R.id.rowDetail;
      TextView rowDetail = ViewBindings.findChildViewById(rootView, id);
      if (rowDetail == null) {
        break missingId;
      }

      id = R.id.rowName;
      TextView rowName = ViewBindings.findChildViewById(rootView, id);
      if (rowName == null) {
        break missingId;
      }

      id = R.id.rowStatus;
      View rowStatus = ViewBindings.findChildViewById(rootView, id);
      if (rowStatus == null) {
        break missingId;
      }

      id = R.id.rowToggle;
      MaterialSwitch rowToggle = ViewBindings.findChildViewById(rootView, id);
      if (rowToggle == null) {
        break missingId;
      }

      // Requires the layout's top element to be a LinearLayout; otherwise the cast throws
      // ClassCastException.
      return new OverlayInstanceRowBinding((LinearLayout) rootView, rowDetail, rowName, rowStatus,
          rowToggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
