/*
 * Binds the items of a shared Playlist to list rows. The current index is read at bind time, so a
 * changed index shows only after the affected rows are rebound. Taps and long presses report the
 * row's adapter position to the two listeners given at construction.
 */
package com.pritarex.racecarsounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item showing its title; the current track's row is selected. A tap
 * selects the track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface TrackSelectListener {
        void onTrackSelected(int trackIndex);
    }

    public interface ContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * May be null, which shows no rows. It is package-visible and is replaced through setPlaylist.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because a new playlist can differ in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem returns null for an index out of range, which gives an empty title.
        AudioItem item = playlist.getItem(position);
        // The current track is shown both in bold and as the view's selected state, which layouts
        // can style.
        boolean current = position == playlist.getCurrentIndex();
        holder.titleView.setText(item != null ? item.title : "");
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setSelected(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            // Listeners are set once per holder and look up the position at event time, so
            // recycled rows report their current item.
            titleView = itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION (-1) while a row is being removed, and it is
            // passed on unchanged.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for this track and receives the same position as a tap
            // would.
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
