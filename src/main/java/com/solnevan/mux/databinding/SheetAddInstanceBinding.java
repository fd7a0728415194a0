/*
 * Binds the sheet_add_instance layout, a NestedScrollView whose only required child is an included
 * form. bind finds that child by its addForm id and wraps it in a nested LayoutAddInstanceBinding.
 * If the child is missing, it throws a NullPointerException with the id's resource name. Both
 * inflate overloads end in bind.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnevan.mux.R;

public final class SheetAddInstanceBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * A nested binding for the included form, so callers reach the form's views through it rather
   * than through this class.
   */
  @NonNull
  public final LayoutAddInstanceBinding addForm;

  private SheetAddInstanceBinding(@NonNull NestedScrollView rootView,
      @NonNull LayoutAddInstanceBinding addForm) {
    this.rootView = rootView;
    this.addForm = addForm;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAddInstanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAddInstanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_add_instance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAddInstanceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the missing child view.
    int id;
    // The labeled block lets the single missing case fall through to the error code below, with id
    // already set.
    missingId: {
      id = R.id.addForm;
      View addForm = ViewBindings.findChildViewById(rootView, id);
      if (addForm == null) {
        break missingId;
      }
      // This method checks only that the included view exists. Its inner views are resolved by
      // LayoutAddInstanceBinding.bind.
      LayoutAddInstanceBinding binding_addForm = LayoutAddInstanceBinding.bind(addForm);

      // The cast throws ClassCastException if the root is not a NestedScrollView.
      return new SheetAddInstanceBinding((NestedScrollView) rootView, binding_addForm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
