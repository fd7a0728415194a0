/*
 * Binds the overlay_bubble layout, whose MaterialCardView root doubles as the bubble field,
 * together with two text views and a status view found beneath it. bind resolves the three
 * children by id and throws a NullPointerException naming the first missing one.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.solnevan.mux.R;

public final class OverlayBubbleBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView bubble;

  @NonNull
  public final TextView bubbleDown;

  /**
   * Plain View type, so any widget with this id satisfies the lookup.
   */
  @NonNull
  public final View bubbleStatus;

  @NonNull
  public final TextView bubbleUp;

  private OverlayBubbleBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView bubble,
      @NonNull TextView bubbleDown, @NonNull View bubbleStatus, @NonNull TextView bubbleUp) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.bubbleDown = bubbleDown;
    this.bubbleStatus = bubbleStatus;
    this.bubbleUp = bubbleUp;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaches only through addView after inflation; a true flag with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.overlay_bubble, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayBubbleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // There is no search for bubble: the root itself is used, so bubble and getRoot() return the
      // same object. This step cannot fail, leaving only three ids to check.
      MaterialCardView bubble = (MaterialCardView) rootView;

      id = R.id.bubbleDown;
      TextView bubbleDown = ViewBindings.findChildViewById(rootView, id);
      if (bubbleDown == null) {
        break missingId;
      }

      id = R.id.bubbleStatus;
      View bubbleStatus = ViewBindings.findChildViewById(rootView, id);
      if (bubbleStatus == null) {
        break missingId;
      }

      id = R.id.bubbleUp;
      TextView bubbleUp = ViewBindings.findChildViewById(rootView, id);
      if (bubbleUp == null) {
        break missingId;
      }

      // rootView is cast twice, once above for bubble and once here, and both casts assume a
      // MaterialCardView root.
      return new OverlayBubbleBinding((MaterialCardView) rootView, bubble, bubbleDown, bubbleStatus,
          bubbleUp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
