/*
 * Gives typed access to the instance edit dialog's three text fields (base port, listen address,
 * name) and to the TextInputLayout around each. Both inflate overloads lead into bind, which
 * checks the six children in a fixed order. It throws for the first one missing, or else builds an
 * immutable holder whose fields are all non-null.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solnevan.mux.R;

/**
 * dialog_edit_instance.xml 的 ViewBinding
 */
public final class DialogEditInstanceBinding implements ViewBinding {

    /**
     * The LinearLayout returned by getRoot. Unlike the child views, it has no public field of its
     * own.
     */
    private final LinearLayout rootView;

    /**
     * 基础端口输入框
     */
    @NonNull
    public final TextInputEditText basePort;

    /**
     * 端口输入框布局
     */
    @NonNull
    public final TextInputLayout basePortLayout;

    /**
     * 监听地址输入框
     */
    @NonNull
    public final TextInputEditText listenAddress;

    /**
     * 监听地址输入框布局
     */
    @NonNull
    public final TextInputLayout listenAddressLayout;

    /**
     * 名称输入框
     */
    @NonNull
    public final TextInputEditText name;

    /**
     * 名称输入框布局
     */
    @NonNull
    public final TextInputLayout nameLayout;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null.
     */
    private DialogEditInstanceBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText basePort,
                                      @NonNull TextInputLayout basePortLayout,
                                      @NonNull TextInputEditText listenAddress,
                                      @NonNull TextInputLayout listenAddressLayout, @NonNull TextInputEditText name,
                                      @NonNull TextInputLayout nameLayout) {
        this.rootView = rootView;
        this.basePort = basePort;
        this.basePortLayout = basePortLayout;
        this.listenAddress = listenAddress;
        this.listenAddressLayout = listenAddressLayout;
        this.name = name;
        this.nameLayout = nameLayout;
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
    public static DialogEditInstanceBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no parent-derived layout params and stays
        // detached.
        return inflate(inflater, null, false);
    }

    /**
     * 填充布局并创建绑定
     */
    @NonNull
    public static DialogEditInstanceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // Inflates without attaching so that bind sees a detached tree. When attachToParent is
        // true, parent must be non-null, or addView throws.
        var root = inflater.inflate(R.layout.dialog_edit_instance, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 绑定已有 View
     */
    @NonNull
    public static DialogEditInstanceBinding bind(@NonNull View rootView) {
        // Set before each lookup, so it always holds the ID of the view most recently searched
        // for.
        int id;
        missingId: {
            // For each field the lookups check the input first and then its layout, in the order
            // basePort, listenAddress, name. When several views are absent, the error names the
            // earliest one in that sequence.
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

            id = R.id.name;
            TextInputEditText name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.nameLayout;
            TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
            if (nameLayout == null) {
                break missingId;
            }

            // Assumes the layout's root is a LinearLayout. Any other root type throws
            // ClassCastException here instead of the missing-view error.
            return new DialogEditInstanceBinding((LinearLayout) rootView, basePort, basePortLayout, listenAddress, listenAddressLayout, name, nameLayout);
        }
        // For example, if basePort and basePortLayout are found but listenAddress is not, id holds
        // R.id.listenAddress. Its package:id/listenAddress name is appended to the message.
        var missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
