/*
 * The adapter holds a Playlist and reads every row straight from it, so a swap through
 * setPlaylist, or a change to the current index or playerState, shows only after a notify call
 * redraws the rows. Each RowHolder is its own click and context-menu listener and hands the
 * adapter position to the screen's two listeners.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and the state of the current track. A tap selects the
 * track; a long press opens the row's context menu, filled by the screen.
 */
class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; the count is then 0, so onBindViewHolder, which calls playlist directly, never
     * runs.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                    OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, as nothing compares the old playlist with the new one.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = getItem(position);
        // isCurrentIndex never matches -1, so with no current track no row is bold.
        boolean current = playlist.isCurrentIndex(position);
        row.title.setText(item != null ? item.title : "");
        // Set both ways on every bind because holders are recycled; a reused row would otherwise
        // stay bold.
        row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.description.setText(item != null ? item.description : "");
        // Hidden when the description is null or empty, so the row takes no space for it.
        row.description.setVisibility(item != null && item.description != null
                && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        if (current) {
            row.state.setText(stateText(playlist.playerState));
        } else {
            // Cleared for the same reason: a recycled row must not keep the label of the current
            // track.
            row.state.setText("");
        }
    }

    /**
     * The label of the current row: the player's state, or "current" while stopped.
     */
    private static int stateText(AudioService.PlayerState state) {
        // Stopped and every other state fall to the "current" label; Paused, for example, gives
        // track_state_paused.
        switch (state) {
            case Preparing: return R.string.track_state_preparing;
            case Playing: return R.string.track_state_playing;
            case Paused: return R.string.track_state_paused;
            default: return R.string.track_state_current;
        }
    }

    private final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION (-1) is passed on; the screens ignore negative positions.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // NO_POSITION (-1) can reach the listener here as well.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
