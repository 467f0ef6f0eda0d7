/*
 * The screen passes its listeners, playlist and row layout to the constructor; RecyclerView then
 * asks getItemCount and binds rows from the playlist by position. Listeners are attached once per
 * holder in onCreateViewHolder. Each reads the holder's adapter position at the moment of the
 * event, so a recycled row reports the track it now shows. setPlaylist swaps the data and redraws
 * every row, and a null playlist shows an empty list.
 */
package com.mivorio.dev546104.app962101;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in a screen's row layout, which holds the TextViews now_playing,
 * title and description. The current track's now_playing mark shows. A tap on a row and the
 * row's context menu go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three TextViews once per inflated row, so binding only sets their contents.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nowPlaying;
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            nowPlaying = (TextView) row.findViewById(R.id.now_playing);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Null means no playlist yet; getItem and getItemCount then answer null and 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since nothing tells which tracks differ between the old and new
        // playlist.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // applies the row's layout params.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured at creation, because the holder
                // is reused for other positions.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Not reached with a null playlist, since getItemCount then gives no rows to bind.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the mark's space, so titles line up on every row. The
        // mark is set on every bind because holders are reused.
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
