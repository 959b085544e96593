/*
 * Default ItemBindingHelper, which sets only the title text.
 */
package com.mivorio.dev794332.app1024400;

import android.databinding.ViewDataBinding;

import com.mivorio.dev794332.app1024400.databinding.ItemBindingDecorator;

class ItemBindingUtils implements ItemBindingHelper {
    public ItemBindingUtils() {
    }

    @Override
    public void bind(ViewDataBinding binding, String title) {
        // The binding must be an ItemBindingDecorator or the cast throws; a layout without
        // itemTitle is left untouched.
        ItemBindingDecorator item = (ItemBindingDecorator) binding;
        if (item.itemTitle != null) {
            item.itemTitle.setText(title);
        }
    }
}
