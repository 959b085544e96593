/*
 * Configures one dashboard screen on top of DashboardActivity: the overridden getters hand back
 * fixed layout, decoration, toolbar, ads and analytics settings, plus the content view and
 * adapter. Clicking an item looks up its position in the activity_000_classes string array and
 * launches that class, either plainly or with shared-element transitions built from the clicked
 * item's binding. The activity acts as its own item click listener and binding provider, and hands
 * out one ItemBindingUtils held in a static field shared by every instance.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev794332.app1024400.databinding.ItemBindingDecorator;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000
        extends DashboardActivity
        implements ItemClickListener, ItemBindingProvider {

    private static final boolean rootDashboard = true;

    private boolean enabledFlag = true;
    private boolean visibleFlag = true;
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180F;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0F;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 2;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 3;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 8;
    }

    @Override
    protected int getLayoutColumns() {

        return 4;
    }

    @Override
    protected int getLayoutStyle() {

        return 2;
    }

    @Override
    protected float getDecorationSize() {
        return 1f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource that onCreate sets as the toolbar title, so the visible
        // title and the analytics title always match.
        return getString(R.string.Dashboard_000_activity_title);
    }

    /**
     * Both this and getParentClassNamesArray read the same array that onItemClick indexes, so the
     * order of its entries decides which class each item position opens.
     */
    @Override
    public String[] getClassNamesArray(@NonNull Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so a single config object is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityConfig navigationHelper = new MivorioActivity.ActivityConfig();
    @Override
    protected boolean isParentReachable() {
        // The check short-circuits, so on a root dashboard isReachable is never called.
        return !isRootDashboard() && navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity is passed twice, once as the click listener and once as the binding
        // provider, since it implements both interfaces; the "16:9" string is passed through as
        // given.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    private static ItemBindingUtils itemBindingUtils;
    @Override
    public ItemBindingHelper getItemBindingUtils() {
        // Created lazily on the first call and kept in a static field, so later calls and other
        // instances get the same object.
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtils();
        }
        return itemBindingUtils;
    }

    public Class<ItemBindingDecorator> getItemBindingClass() {
        return ItemBindingDecorator.class;
    }

    public ItemBindingDecorator getBinding(ViewDataBinding viewDataBinding) throws ClassCastException {
        // Class.cast throws ClassCastException for a binding of any other type, as the throws
        // clause declares, and returns null for a null binding.
        return ItemBindingDecorator.class.cast(viewDataBinding);
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With CLEAR_TOP, if this dashboard is already in the task the activities above it are
        // cleared instead of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onItemClick(View view, @NonNull ItemViewHolder viewHolder) {
        // Delegates with the holder's current adapter position, its stable item id and its data
        // binding.
        onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
    }

    public void onItemClick(View view, int position, long id, ViewDataBinding viewDataBinding) {
        final String[] strings = getResources().getStringArray(R.array.activity_000_titles);
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // Positions at or beyond the length of the classes array launch nothing.
        if (position < classes.length) {
            if (useSharedElementTransitions) {
                // Tag the views with transition names and collect the shared element pairs
                final boolean disableImageAnimation;
                final boolean collapsingTitle;

                final String targetActivityClassName = classes[position];
                // Reads the target activity's themed app_bar_layout attribute and maps it to the
                // two flags; for example collapsing_app_bar_with_image gives a collapsing title
                // with image animation, and any layout not listed falls to the default with both
                // false.
                TypedArray typedArray = ThemeAttrs.obtainActivityAttributes(this, targetActivityClassName);
                @LayoutRes int resId = ThemeAttrs.getResourceId(typedArray, R.attr.app_bar_layout);
                switch (resId) {
                    case R.layout.collapsing_app_bar_no_image:
                        collapsingTitle = true;
                        disableImageAnimation = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        collapsingTitle = true;
                        disableImageAnimation = false;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        collapsingTitle = false;
                        disableImageAnimation = true;
                        break;
                    default:
                        collapsingTitle = false;
                        disableImageAnimation = false;
                }

                // Direct cast, so a binding of another type throws ClassCastException here.
                final ItemBindingDecorator binding = (ItemBindingDecorator) viewDataBinding;

                // Set Item Root unique transition name
                if (binding.itemRoot != null) {
                    // Appending the item id keeps names unique per item, so an item with id 42
                    // gets "item_root_42" and cannot collide with another row's view.
                    ViewCompat.setTransitionName(binding.itemRoot, "item_root_" + id);
                }
                // Set Image unique transition name
                if (binding.itemImage != null) {
                    ViewCompat.setTransitionName(binding.itemImage, "item_image_" + id);
                }
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);
                // Create pairs of transitioning views
                List<Pair<View, String>> pairs = new ArrayList<>(8);
                // App Bar or Image
                if (binding.itemImage != null) {
                    // A plain ColorDrawable, or an app bar layout without an image, pairs the
                    // image with the target's app bar instead of animating it as an image.
                    if (binding.itemImage.getDrawable() instanceof ColorDrawable || disableImageAnimation) {
                        // Non-transitioning Toolbar
                        pairs.add(Pair.create(binding.itemImage, "app_bar_layout"));
                    } else {
                        // Animated Image
                        pairs.add(Pair.create(binding.itemImage, "activity_image"));
                    }
                }
                // Title
                if (binding.itemTitle != null) {
                    // The pair name depends on collapsingTitle, so the title flies into the
                    // collapsing toolbar or into the plain toolbar of the target activity.
                    ViewCompat.setTransitionName(binding.itemTitle, "item_title_" + id);
                    if (collapsingTitle) {
                        // Animated Title into CollapsingToolbar
                        pairs.add(Pair.create(binding.itemTitle, "collapsing_toolbar"));
                    } else {
                        // Animated Title into Toolbar
                        pairs.add(Pair.create(binding.itemTitle, "toolbar"));
                    }
                }
                // Status bar
                pairs.add(Pair.create(statusBar, "android:status:background"));
                // Navigation Bar
                pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                // Toolbar
                pairs.add(Pair.create(toolbar, "toolbar"));

                // The launcher takes an array, so the list is converted with its exact size.
                Pair[] sharedElements = pairs.toArray(new Pair[pairs.size()]);

                ActivityLauncher.launch(this, targetActivityClassName, sharedElements);
            } else {
                ActivityLauncher.launch(this, classes[position]);
            }
            // Runs after either launch path, resetting the static navigation state for the next
            // navigation.
            NavigationState.pendingTransition = false;
            NavigationState.state = 0;
        }
    }

    /**
     * Works depth-first: each view's background drawable callback is cleared, every child is
     * processed, and only then are the children removed from their group; a null view is ignored.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    unbindDrawables(viewGroup.getChildAt(i));
                }
                viewGroup.removeAllViews();
            }
        }
    }
}
