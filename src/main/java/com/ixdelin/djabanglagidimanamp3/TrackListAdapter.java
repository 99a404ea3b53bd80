/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist, onBindViewHolder
 * marks the row at playlist.currentIndex(), and each TrackViewHolder turns taps and long presses
 * into positions for the two listeners. A null playlist shows an empty list, and setPlaylist swaps
 * the playlist and redraws every row. The listeners and the row layout are fixed at construction.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description), with the current track's row
 * activated and its title bold. A tap reports the row to the click listener; a long press opens a
 * context menu filled by the menu listener, whose items reach the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackItemClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackItemClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; every read checks it for null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackItemClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because a new playlist can change both the rows and which row
        // is current.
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
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout must contain R.id.row_title and R.id.row_description; attachToRoot false
        // lets RecyclerView add the view itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // playlist is non-null here, since getItem returned an item.
        boolean current = position == playlist.currentIndex();
        // The activated state lets the row's background selector mark the current track.
        holder.itemView.setActivated(current);
        // A track with no title shows its URL instead.
        holder.titleView.setText(item.title.length() > 0 ? item.title : item.url);
        // A null Typeface keeps the default font family and changes only the style.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
    }

    /** One row; it reports its adapter position to the listeners. */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // The row's own listener makes it long-clickable; the menu is the window's context
            // menu, so the activity needs no registerForContextMenu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION when the row's item was removed, or when the
            // data changed and the layout has not caught up; the tap is then dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
