/*
 * Holds the views of the layout_add_instance form: a LinearLayout root with a title, four text
 * inputs each paired with its TextInputLayout, a progress indicator and a submit button, eleven
 * children in all. An instance comes from inflate, which inflates and then calls bind, or from
 * bind directly on an existing root. bind resolves each of the eleven ids once, in alphabetical
 * order, and either returns a complete binding or throws naming the first id it could not find.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solnevan.mux.R;

public final class LayoutAddInstanceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The edit text and its TextInputLayout are bound as separate fields under separate ids. Text is
   * read from this inner field, while TextInputLayout features such as setError belong to the
   * outer one.
   */
  @NonNull
  public final TextInputEditText accessCode;

  @NonNull
  public final TextInputLayout accessCodeLayout;

  @NonNull
  public final TextInputEditText basePort;

  @NonNull
  public final TextInputLayout basePortLayout;

  @NonNull
  public final TextView formTitle;

  @NonNull
  public final TextInputEditText listenAddress;

  @NonNull
  public final TextInputLayout listenAddressLayout;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final MaterialButton submit;

  /**
   * Four TextInputEditText and four TextInputLayout parameters sit side by side, so a swapped pair
   * of the same type still compiles. This order must match the call at the end of bind.
   */
  private LayoutAddInstanceBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText accessCode, @NonNull TextInputLayout accessCodeLayout,
      @NonNull TextInputEditText basePort, @NonNull TextInputLayout basePortLayout,
      @NonNull TextView formTitle, @NonNull TextInputEditText listenAddress,
      @NonNull TextInputLayout listenAddressLayout, @NonNull TextInputEditText password,
      @NonNull TextInputLayout passwordLayout, @NonNull LinearProgressIndicator progress,
      @NonNull MaterialButton submit) {
    this.rootView = rootView;
    this.accessCode = accessCode;
    this.accessCodeLayout = accessCodeLayout;
    this.basePort = basePort;
    this.basePortLayout = basePortLayout;
    this.formTitle = formTitle;
    this.listenAddress = listenAddress;
    this.listenAddressLayout = listenAddressLayout;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.progress = progress;
    this.submit = submit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAddInstanceBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment, so the root keeps no
    // container-specific layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAddInstanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. attachToParent is honoured by addView below, which requires
    // parent to be non-null when the flag is true.
    View root = inflater.inflate(R.layout.layout_add_instance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAddInstanceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If, say, password is present but passwordLayout is absent, the break leaves id at
    // R.id.passwordLayout, and progress and submit are not looked up.
    missingId: {
      id = R.id.accessCode;
      TextInputEditText accessCode = ViewBindings.findChildViewById(rootView, id);
      if (accessCode == null) {
        break missingId;
      }

      id = R.id.accessCodeLayout;
      TextInputLayout accessCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (accessCodeLayout == null) {
        break missingId;
      }

      id = R.id.basePort;
      TextInputEditText basePort = ViewBindings.findChildViewById(rootView, id);
      if (basePort == null) {
        break missingId;
      }

      id = R.id.basePortLayout;
      TextInputLayout basePortLayout = ViewBindings.findChildViewById(rootView, id);
      if (basePortLayout == null) {
        break missingId;
      }

      id = R.id.formTitle;
      TextView formTitle = ViewBindings.findChildViewById(rootView, id);
      if (formTitle == null) {
        break missingId;
      }

      id = R.id.listenAddress;
      TextInputEditText listenAddress = ViewBindings.findChildViewById(rootView, id);
      if (listenAddress == null) {
        break missingId;
      }

      id = R.id.listenAddressLayout;
      TextInputLayout listenAddressLayout = ViewBindings.findChildViewById(rootView, id);
      if (listenAddressLayout == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.submit;
      MaterialButton submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      // The LinearLayout cast requires the layout's top element to be a LinearLayout or a
      // subclass. Otherwise a ClassCastException escapes instead of the missing-view error.
      return new LayoutAddInstanceBinding((LinearLayout) rootView, accessCode, accessCodeLayout,
          basePort, basePortLayout, formTitle, listenAddress, listenAddressLayout, password,
          passwordLayout, progress, submit);
    }
    // Converts the numeric id into its resource name, so the exception text names the view rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
