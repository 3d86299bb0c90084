/*
 * Binds each track of a Playlist to a row inflated from the given layout, showing its title and
 * description and marking the current track with the activated state. Clicks and context-menu
 * requests go to the listeners with the row's adapter position. With no playlist the list is
 * empty, and setPlaylist swaps the data and redraws every row.
 */
package com.jalmelin.gematakbiridulfitri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows a track's title and description, the current track's row is
 * marked, and a click or long press goes to the section's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** @return The track at position, or null out of range. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        // The position is read when the click happens, not when the holder is made, because a
        // holder is reused for other rows; while the adapter is updating it can be
        // RecyclerView.NO_POSITION (-1), and the listener receives that value as is.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> menuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, which is nonzero only when a playlist is
        // set, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, so a recycled row that showed the previous current track loses its
        // mark.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }
}
