/*
 * Shows the tracks of a Playlist in a RecyclerView. Each row is inflated from the layout given to
 * the constructor, and on bind it gets the item's title (or its URI when the title is empty) and
 * its description. The playlist may be null or replaced through setPlaylist, and every count and
 * lookup reads it at the time of the call. Rows report clicks and context menus through the two
 * listener interfaces, passing the holder's position at the moment of the event.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist (item_title, item_description); the current track's title is bold. Row clicks
 * and context menus go to the listeners with the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Null means an empty list: getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, so the bold current track also follows the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutResId, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass serves as the
        // holder.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) { };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the row was created, so a
                // recycled or moved row reports where it is now. While a row is being removed this
                // can be RecyclerView.NO_POSITION (-1). The listener is called without a null
                // check, so one must be supplied.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so the playlist is non-null here.
        AudioItem item = getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.item_title);
        TextView description = (TextView) holder.itemView.findViewById(R.id.item_description);
        title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // Set in both cases because rows are recycled: a row that was bold for the current track
        // would otherwise stay bold at its new position.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        description.setText(item.description);
    }
}
