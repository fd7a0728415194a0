/*
 * Binds the fragment_settings layout to an object holding its CoordinatorLayout root and six typed
 * children. Among them are an app bar with its toolbar, a status card with its title text, a
 * fragment container and a version text view. Creation always goes through bind, so every public
 * field is non-null once an instance exists. A layout lacking any of the six ids cannot produce a
 * binding at all.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.solnevan.mux.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final FragmentContainerView settingsContainer;

  @NonNull
  public final MaterialCardView statusCard;

  @NonNull
  public final TextView statusTitle;

  @NonNull
  public final MaterialToolbar topAppBar;

  @NonNull
  public final TextView versionText;

  /**
   * Private, so instances come only from a bind call that has found all six views.
   */
  private FragmentSettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull FragmentContainerView settingsContainer,
      @NonNull MaterialCardView statusCard, @NonNull TextView statusTitle,
      @NonNull MaterialToolbar topAppBar, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.settingsContainer = settingsContainer;
    this.statusCard = statusCard;
    this.statusTitle = statusTitle;
    this.topAppBar = topAppBar;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; the flag is applied afterwards with addView, so a true
    // flag needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order from appBarLayout to versionText and stop at the first miss. The
    // labelled block lets every miss share the single error path below it.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.settingsContainer;
      FragmentContainerView settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      id = R.id.statusCard;
      MaterialCardView statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }

      id = R.id.statusTitle;
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // Casting rootView assumes the layout's top element is a CoordinatorLayout. Calling bind on
      // any other root type fails here with ClassCastException, even after all six children were
      // found.
      return new FragmentSettingsBinding((CoordinatorLayout) rootView, appBarLayout,
          settingsContainer, statusCard, statusTitle, topAppBar, versionText);
    }
    // Only reached by a break, with id still naming the failed lookup, so the message reports
    // exactly one missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
