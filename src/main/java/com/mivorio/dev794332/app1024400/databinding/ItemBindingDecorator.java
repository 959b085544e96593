/*
 * Hand-written view binding for the dashboard item layout: it looks up the root, image and title
 * views once by id, and inflate returns a subclass that has no bound variables.
 */
package com.mivorio.dev794332.app1024400.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev794332.app1024400.R;

/**
 * Binding of the dashboard item layout (dashboard_item).
 */
public abstract class ItemBindingDecorator extends ViewDataBinding {
    public final View itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    protected ItemBindingDecorator(View root) {
        // No binding component and 0 observed fields, since the layout binds no expressions.
        super(null, root, 0);
        itemRoot = root.findViewById(R.id.item_root);
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static ItemBindingDecorator inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With nothing bound, there are never pending bindings and invalidating has nothing to
        // redo.
        return new ItemBindingDecorator(inflater.inflate(R.layout.dashboard_item, parent, attachToParent)) {
            @Override
            public boolean hasPendingBindings() {
                return false;
            }

            @Override
            public void invalidateAll() {
            }
        };
    }
}
