/*
 * Wraps the activity_main layout so callers get typed references to its bottom navigation bar and
 * fragment host. Both inflate overloads end in bind, which looks up each required child by ID,
 * throws naming the first one absent, and otherwise builds the holder.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solnevan.mux.R;

/**
 * activity_main.xml 的 ViewBinding
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Returned by getRoot, and also exposed as the public root field, since both come from the
     * same view.
     */
    private final ConstraintLayout rootView;

    /**
     * 底部导航栏
     */
    public final BottomNavigationView navBar;

    /**
     * 导航宿主
     */
    public final FragmentContainerView navHost;

    /**
     * 根布局
     */
    public final ConstraintLayout root;

    private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull BottomNavigationView navBar,
                                @NonNull FragmentContainerView navHost, @NonNull ConstraintLayout root) {
        this.rootView = rootView;
        this.navBar = navBar;
        this.navHost = navHost;
        this.root = root;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * 填充布局并创建绑定
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 填充布局并创建绑定
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Passing false still lets the parent supply layout params, and the view is attached
        // separately below, so attachToParent true needs a non-null parent.
        var root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 绑定已有 View
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Keeps the ID being looked up, so after a break it names the view that was not found.
        int id;
        missingId: {
            id = R.id.nav_bar;
            BottomNavigationView navBar = ViewBindings.findChildViewById(rootView, id);
            if (navBar == null) {
                break missingId;
            }

            id = R.id.nav_host;
            FragmentContainerView navHost = ViewBindings.findChildViewById(rootView, id);
            if (navHost == null) {
                break missingId;
            }

            // The root view itself is the root element, so no child lookup is needed; a root that
            // is not a ConstraintLayout fails this cast with ClassCastException.
            var root = (ConstraintLayout) rootView;

            return new ActivityMainBinding((ConstraintLayout) rootView, navBar, navHost, root);
        }
        // For example, if nav_bar is found but nav_host is not, id still holds R.id.nav_host, and
        // the message ends with that ID's package:id/nav_host resource name.
        var missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
