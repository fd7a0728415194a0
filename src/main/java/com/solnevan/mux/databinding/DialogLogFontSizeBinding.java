/*
 * Binds the log font size dialog, exposing its preview text and its size slider. The inflate
 * overloads funnel into bind, which checks the preview first and then the slider. It throws naming
 * whichever is missing first, or else wraps both with the LinearLayout root.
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

import com.google.android.material.slider.Slider;
import com.solnevan.mux.R;

/**
 * dialog_log_font_size.xml 的 ViewBinding
 */
public final class DialogLogFontSizeBinding implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * 字号预览文本
     */
    @NonNull
    public final TextView fontSizePreview;

    /**
     * 字号滑块
     */
    @NonNull
    public final Slider fontSizeSlider;

    /**
     * Reached only from bind, after both children have been found.
     */
    private DialogLogFontSizeBinding(@NonNull LinearLayout rootView, @NonNull TextView fontSizePreview,
                                     @NonNull Slider fontSizeSlider) {
        this.rootView = rootView;
        this.fontSizePreview = fontSizePreview;
        this.fontSizeSlider = fontSizeSlider;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * 填充布局并创建绑定
     */
    @NonNull
    public static DialogLogFontSizeBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attaching, so the result has no parent layout
        // params.
        return inflate(inflater, null, false);
    }

    /**
     * 填充布局并创建绑定
     */
    @NonNull
    public static DialogLogFontSizeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // Attaching is done by hand after inflating, so a true attachToParent with a null parent
        // throws from addView.
        var root = inflater.inflate(R.layout.dialog_log_font_size, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 绑定已有 View
     */
    @NonNull
    public static DialogLogFontSizeBinding bind(@NonNull View rootView) {
        // Records the current lookup, so the exception below can name the absent view.
        int id;
        missingId: {
            id = R.id.fontSizePreview;
            TextView fontSizePreview = ViewBindings.findChildViewById(rootView, id);
            if (fontSizePreview == null) {
                break missingId;
            }

            // Checked only after fontSizePreview is found, so a layout missing both views reports
            // fontSizePreview.
            id = R.id.fontSizeSlider;
            Slider fontSizeSlider = ViewBindings.findChildViewById(rootView, id);
            if (fontSizeSlider == null) {
                break missingId;
            }

            // Casts the root to LinearLayout, so a layout with a different root type fails here
            // with ClassCastException.
            return new DialogLogFontSizeBinding((LinearLayout) rootView, fontSizePreview, fontSizeSlider);
        }
        // getResourceName turns the integer ID into a readable package:id/name string for the
        // message.
        var missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
