/*
 * Single-method contract that puts a title into the data binding of a dashboard item.
 */
package com.mivorio.dev794332.app1024400;

import android.databinding.ViewDataBinding;

/**
 * Fills a dashboard item's binding.
 */
interface ItemBindingHelper {
    void bind(ViewDataBinding binding, String title);
}
