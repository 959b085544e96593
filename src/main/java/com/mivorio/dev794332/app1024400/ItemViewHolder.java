/*
 * RecyclerView holder that keeps the item's data binding so onBindViewHolder can refill it, using
 * the binding's root as the holder's view.
 */
package com.mivorio.dev794332.app1024400;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

class ItemViewHolder extends RecyclerView.ViewHolder {
    final ViewDataBinding binding;

    ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
