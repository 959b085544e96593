/*
 * Adapts the dashboard titles to a grid. Titles are read from resources when the adapter is
 * attached to a RecyclerView. Each row is inflated through ItemBindingDecorator, filled by the
 * provider's ItemBindingHelper and given an image loaded with Glide. Clicks go to the
 * ItemClickListener together with the holder, so the listener can read the item's position.
 */
package com.mivorio.dev794332.app1024400;

import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mivorio.dev794332.app1024400.databinding.ItemBindingDecorator;

/**
 * The dashboard's items: one per title in activity_000_titles, with its image from
 * activity_000_images. The aspect ratio names the images' shape; the image view keeps the shape of
 * its drawable.
 */
class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final ItemClickListener listener;
    private final ItemBindingProvider provider;
    private String[] titles;

    DashboardAdapter(ItemClickListener listener, ItemBindingProvider provider, String aspectRatio) {
        this.listener = listener;
        this.provider = provider;
        // Stable ids equal positions, which holds while the titles array stays fixed.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        titles = recyclerView.getResources().getStringArray(R.array.activity_000_titles);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBindingDecorator binding =
                ItemBindingDecorator.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        final ItemViewHolder holder = new ItemViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ViewDataBinding binding = holder.binding;
        provider.getItemBindingUtils().bind(binding, titles[position]);
        ItemBindingDecorator item = (ItemBindingDecorator) binding;
        TypedArray images = item.getRoot().getResources().obtainTypedArray(R.array.activity_000_images);
        // Images wrap around when there are fewer of them than titles: with 5 images, position 7
        // uses image 2.
        int imageResId = images.getResourceId(position % images.length(), 0);
        // The TypedArray is recycled as soon as the id is read and is not used after that.
        images.recycle();
        // The placeholder shows the same image until the load completes.
        Glide.with(item.getRoot().getContext()).load(imageResId).placeholder(imageResId).into(item.itemImage);
    }

    @Override
    public int getItemCount() {
        // Until onAttachedToRecyclerView has loaded the titles, the grid reports no items, which
        // also keeps onBindViewHolder from indexing a null array.
        return titles == null ? 0 : titles.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
