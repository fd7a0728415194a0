/*
 * Inflates the overlay_panel layout, or wraps an already inflated view, and keeps direct
 * references to its card root and eight named child views. Both inflate overloads inflate the
 * layout without attaching it, attach it only when asked, and then hand the root to bind. bind
 * looks up every child by id in a fixed order and builds the object only when all are found.
 * Otherwise it throws a NullPointerException naming the first id that was missing.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.solnevan.mux.R;

public final class OverlayPanelBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton panelCollapse;

  @NonNull
  public final TextView panelEmpty;

  @NonNull
  public final LinearLayout panelHeader;

  @NonNull
  public final LinearLayout panelInstances;

  @NonNull
  public final NestedScrollView panelInstancesScroll;

  @NonNull
  public final TextView panelLogs;

  @NonNull
  public final ImageButton panelOpenApp;

  @NonNull
  public final TextView panelSummary;

  /**
   * Private, so an instance only comes out of bind, after every child lookup has succeeded.
   */
  private OverlayPanelBinding(@NonNull MaterialCardView rootView, @NonNull ImageButton panelCollapse,
      @NonNull TextView panelEmpty, @NonNull LinearLayout panelHeader,
      @NonNull LinearLayout panelInstances, @NonNull NestedScrollView panelInstancesScroll,
      @NonNull TextView panelLogs, @NonNull ImageButton panelOpenApp,
      @NonNull TextView panelSummary) {
    this.rootView = rootView;
    this.panelCollapse = panelCollapse;
    this.panelEmpty = panelEmpty;
    this.panelHeader = panelHeader;
    this.panelInstances = panelInstances;
    this.panelInstancesScroll = panelInstancesScroll;
    this.panelLogs = panelLogs;
    this.panelOpenApp = panelOpenApp;
    this.panelSummary = panelSummary;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build the root's layout params
    // from the parent, while attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.overlay_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayPanelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Each lookup sets id before it searches, so a break leaves id holding exactly the id that was
    // not found.
    missingId: {
      id = R.id.panelCollapse;
      ImageButton panelCollapse = ViewBindings.findChildViewById(rootView, id);
      if (panelCollapse == null) {
        break missingId;
      }

      id = R.id.panelEmpty;
      TextView panelEmpty = ViewBindings.findChildViewById(rootView, id);
      if (panelEmpty == null) {
        break missingId;
      }

      id = R.id.panelHeader;
      LinearLayout panelHeader = ViewBindings.findChildViewById(rootView, id);
      if (panelHeader == null) {
        break missingId;
      }

      id = R.id.panelInstances;
      LinearLayout panelInstances = ViewBindings.findChildViewById(rootView, id);
      if (panelInstances == null) {
        break missingId;
      }

      id = R.id.panelInstancesScroll;
      NestedScrollView panelInstancesScroll = ViewBindings.findChildViewById(rootView, id);
      if (panelInstancesScroll == null) {
        break missingId;
      }

      id = R.id.panelLogs;
      TextView panelLogs = ViewBindings.findChildViewById(rootView, id);
      if (panelLogs == null) {
        break missingId;
      }

      id = R.id.panelOpenApp;
      ImageButton panelOpenApp = ViewBindings.findChildViewById(rootView, id);
      if (panelOpenApp == null) {
        break missingId;
      }

      id = R.id.panelSummary;
      TextView panelSummary = ViewBindings.findChildViewById(rootView, id);
      if (panelSummary == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is not a MaterialCardView.
      return new OverlayPanelBinding((MaterialCardView) rootView, panelCollapse, panelEmpty,
          panelHeader, panelInstances, panelInstancesScroll, panelLogs, panelOpenApp, panelSummary);
    }
    // getResourceName turns the integer id into its package:type/name form, so the message names
    // the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
