/*
 * Callback for a tap on a dashboard item, given the tapped view and its holder.
 */
package com.mivorio.dev794332.app1024400;

import android.view.View;

interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder viewHolder);
}
