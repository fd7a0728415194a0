/*
 * Binds the instances screen: its toolbar and app bar, the instance list, the loading and
 * empty-state views, the add button and an embedded add form. bind looks up seven children in a
 * fixed order. The add form's view is passed on to LayoutAddInstanceBinding.bind, and its nested
 * binding is stored here rather than the raw view. A missing view throws with its resource name;
 * otherwise every field is non-null.
 */
package com.solnevan.mux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solnevan.mux.R;

/**
 * fragment_instances.xml 的 ViewBinding
 */
public final class FragmentInstancesBinding implements ViewBinding {

    /**
     * The CoordinatorLayout handed back by getRoot. No public field refers to it.
     */
    private final CoordinatorLayout rootView;

    /**
     * 悬浮操作按钮
     */
    @NonNull
    public final ExtendedFloatingActionButton addFab;

    /**
     * 添加实例表单
     */
    @NonNull
    public final LayoutAddInstanceBinding addForm;

    /**
     * 顶部应用栏容器
     */
    @NonNull
    public final AppBarLayout appBarLayout;

    /**
     * 空状态提示
     */
    @NonNull
    public final NestedScrollView emptyState;

    /**
     * 实例列表
     */
    @NonNull
    public final RecyclerView instanceList;

    /**
     * 加载指示器
     */
    @NonNull
    public final CircularProgressIndicator loading;

    /**
     * 顶部应用栏
     */
    @NonNull
    public final MaterialToolbar topAppBar;

    /**
     * Called only by bind, with each argument already looked up and null-checked.
     */
    private FragmentInstancesBinding(@NonNull CoordinatorLayout rootView,
                                     @NonNull ExtendedFloatingActionButton addFab,
                                     @NonNull LayoutAddInstanceBinding addForm, @NonNull AppBarLayout appBarLayout,
                                     @NonNull NestedScrollView emptyState, @NonNull RecyclerView instanceList,
                                     @NonNull CircularProgressIndicator loading, @NonNull MaterialToolbar topAppBar) {
        this.rootView = rootView;
        this.addFab = addFab;
        this.addForm = addForm;
        this.appBarLayout = appBarLayout;
        this.emptyState = emptyState;
        this.instanceList = instanceList;
        this.loading = loading;
        this.topAppBar = topAppBar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * 填充布局并创建绑定
     */
    @NonNull
    public static FragmentInstancesBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with no attaching means the root is neither attached nor given
        // parent-derived layout params.
        return inflate(inflater, null, false);
    }

    /**
     * 填充布局并创建绑定
     */
    @NonNull
    public static FragmentInstancesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // The parent, when given, is used only for layout params here. Attaching happens in the
        // next step, so attachToParent true requires a non-null parent.
        var root = inflater.inflate(R.layout.fragment_instances, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 绑定已有 View
     */
    @NonNull
    public static FragmentInstancesBinding bind(@NonNull View rootView) {
        // Updated before every lookup, so after a break it identifies the view that was not found.
        int id;
        missingId: {
            id = R.id.addFab;
            ExtendedFloatingActionButton addFab = ViewBindings.findChildViewById(rootView, id);
            if (addFab == null) {
                break missingId;
            }

            id = R.id.addForm;
            // Fetched as a plain View because this class keeps the nested binding, not the view
            // itself.
            View addFormView = ViewBindings.findChildViewById(rootView, id);
            if (addFormView == null) {
                break missingId;
            }
            // Runs before the appBarLayout check. Any exception thrown inside the nested bind
            // propagates as is, without passing through this method's missing-view message, and
            // the remaining lookups are skipped.
            LayoutAddInstanceBinding addForm = LayoutAddInstanceBinding.bind(addFormView);

            id = R.id.appBarLayout;
            AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = R.id.emptyState;
            NestedScrollView emptyState = ViewBindings.findChildViewById(rootView, id);
            if (emptyState == null) {
                break missingId;
            }

            id = R.id.instanceList;
            RecyclerView instanceList = ViewBindings.findChildViewById(rootView, id);
            if (instanceList == null) {
                break missingId;
            }

            id = R.id.loading;
            CircularProgressIndicator loading = ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }

            // The last lookup. For example, if every earlier view is present and only topAppBar is
            // absent, id holds R.id.topAppBar when the block breaks.
            id = R.id.topAppBar;
            MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
            if (topAppBar == null) {
                break missingId;
            }

            // Requires a CoordinatorLayout root. Any other root type throws ClassCastException
            // here.
            return new FragmentInstancesBinding((CoordinatorLayout) rootView, addFab, addForm, appBarLayout, emptyState, instanceList, loading, topAppBar);
        }
        // Reached only through a break, with id holding the first missing view's ID in lookup
        // order.
        var missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
