/*
 * Binds the preference_material_switch layout, whose root view is itself the switch. getRoot and
 * switchWidget therefore return the same MaterialSwitch object. Unlike layouts with child views,
 * bind does no lookups by id.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.solnevan.mux.R;

public final class PreferenceMaterialSwitchBinding implements ViewBinding {
  @NonNull
  private final MaterialSwitch rootView;

  @NonNull
  public final MaterialSwitch switchWidget;

  private PreferenceMaterialSwitchBinding(@NonNull MaterialSwitch rootView,
      @NonNull MaterialSwitch switchWidget) {
    this.rootView = rootView;
    this.switchWidget = switchWidget;
  }

  @Override
  @NonNull
  public MaterialSwitch getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceMaterialSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceMaterialSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preference_material_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceMaterialSwitchBinding bind(@NonNull View rootView) {
    // No child lookup touches rootView here, so this explicit check is what makes a null argument
    // fail at once, with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same object fills both fields, and the cast throws ClassCastException if the view is not
    // a MaterialSwitch.
    return new PreferenceMaterialSwitchBinding((MaterialSwitch) rootView,
        (MaterialSwitch) rootView);
  }
}
