/*
 * Wraps one item_instance layout, a MaterialCardView holding eighteen child views: ten text views,
 * three buttons, two nested cards, a switch, a progress indicator and a plain View. Callers get a
 * binding either by inflating the layout through inflate or by passing an already inflated root to
 * bind. Both paths resolve every child once, so later access is a plain field read with no id
 * search. If any of the eighteen ids is absent, bind throws instead of returning a partly filled
 * binding.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solnevan.mux.R;

public final class ItemInstanceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Like every public field here, this is final and set only in the constructor, so a binding
   * always points at the same view objects it was built with.
   */
  @NonNull
  public final LinearProgressIndicator busy;

  @NonNull
  public final TextView bytesDown;

  @NonNull
  public final TextView bytesUp;

  @NonNull
  public final TextView connections;

  @NonNull
  public final TextView connectionsCreated;

  @NonNull
  public final MaterialButton edit;

  @NonNull
  public final TextView endpoint;

  @NonNull
  public final MaterialCardView endpointCard;

  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorDetail;

  @NonNull
  public final TextView name;

  @NonNull
  public final MaterialButton refresh;

  @NonNull
  public final MaterialButton remove;

  @NonNull
  public final TextView speedDown;

  @NonNull
  public final TextView speedUp;

  /**
   * Typed as plain View, so the lookup accepts any widget carrying this id, and callers see only
   * View methods unless they cast.
   */
  @NonNull
  public final View status;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final MaterialSwitch toggle;

  /**
   * Ten parameters share the TextView type and three share MaterialButton, so swapping two of the
   * same type compiles without complaint and silently crosses the fields. Keep this order matched
   * to the call at the end of bind.
   */
  private ItemInstanceBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearProgressIndicator busy, @NonNull TextView bytesDown, @NonNull TextView bytesUp,
      @NonNull TextView connections, @NonNull TextView connectionsCreated,
      @NonNull MaterialButton edit, @NonNull TextView endpoint,
      @NonNull MaterialCardView endpointCard, @NonNull MaterialCardView errorCard,
      @NonNull TextView errorDetail, @NonNull TextView name, @NonNull MaterialButton refresh,
      @NonNull MaterialButton remove, @NonNull TextView speedDown, @NonNull TextView speedUp,
      @NonNull View status, @NonNull TextView subtitle, @NonNull MaterialSwitch toggle) {
    this.rootView = rootView;
    this.busy = busy;
    this.bytesDown = bytesDown;
    this.bytesUp = bytesUp;
    this.connections = connections;
    this.connectionsCreated = connectionsCreated;
    this.edit = edit;
    this.endpoint = endpoint;
    this.endpointCard = endpointCard;
    this.errorCard = errorCard;
    this.errorDetail = errorDetail;
    this.name = name;
    this.refresh = refresh;
    this.remove = remove;
    this.speedDown = speedDown;
    this.speedUp = speedUp;
    this.status = status;
    this.subtitle = subtitle;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInstanceBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout attributes are not turned into container layout
    // parameters, since no container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInstanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attachToParent is true, letting parent shape the layout
    // parameters. addView then attaches, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.item_instance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInstanceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The eighteen lookups run in alphabetical order from busy to toggle, and each writes id
    // first. The id left after a break is therefore the first missing one in that order: a layout
    // lacking both edit and remove reports edit.
    missingId: {
      id = R.id.busy;
      LinearProgressIndicator busy = ViewBindings.findChildViewById(rootView, id);
      if (busy == null) {
        break missingId;
      }

      id = R.id.bytesDown;
      TextView bytesDown = ViewBindings.findChildViewById(rootView, id);
      if (bytesDown == null) {
        break missingId;
      }

      id = R.id.bytesUp;
      TextView bytesUp = ViewBindings.findChildViewById(rootView, id);
      if (bytesUp == null) {
        break missingId;
      }

      id = R.id.connections;
      TextView connections = ViewBindings.findChildViewById(rootView, id);
      if (connections == null) {
        break missingId;
      }

      id = R.id.connectionsCreated;
      TextView connectionsCreated = ViewBindings.findChildViewById(rootView, id);
      if (connectionsCreated == null) {
        break missingId;
      }

      id = R.id.edit;
      MaterialButton edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.endpoint;
      TextView endpoint = ViewBindings.findChildViewById(rootView, id);
      if (endpoint == null) {
        break missingId;
      }

      id = R.id.endpointCard;
      MaterialCardView endpointCard = ViewBindings.findChildViewById(rootView, id);
      if (endpointCard == null) {
        break missingId;
      }

      id = R.id.errorCard;
      MaterialCardView errorCard = ViewBindings.findChildViewById(rootView, id);
      if (errorCard == null) {
        break missingId;
      }

      id = R.id.errorDetail;
      TextView errorDetail = ViewBindings.findChildViewById(rootView, id);
      if (errorDetail == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.refresh;
      MaterialButton refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.remove;
      MaterialButton remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.speedDown;
      TextView speedDown = ViewBindings.findChildViewById(rootView, id);
      if (speedDown == null) {
        break missingId;
      }

      id = R.id.speedUp;
      TextView speedUp = ViewBindings.findChildViewById(rootView, id);
      if (speedUp == null) {
        break missingId;
      }

      id = R.id.status;
      View status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.toggle;
      MaterialSwitch toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // All eighteen lookups succeeded. The root is cast to MaterialCardView, which throws
      // ClassCastException if the layout's top element is of another type.
      return new ItemInstanceBinding((MaterialCardView) rootView, busy, bytesDown, bytesUp,
          connections, connectionsCreated, edit, endpoint, endpointCard, errorCard, errorDetail,
          name, refresh, remove, speedDown, speedUp, status, subtitle, toggle);
    }
    // getResourceName yields the package:type/entry form, so a missing toggle reads as
    // com.solnevan.mux:id/toggle in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as an unchecked NullPointerException, which callers must catch if
    // they bind layouts that may lack a child.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
