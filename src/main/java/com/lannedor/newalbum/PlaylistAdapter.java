/*
 * A RecyclerView adapter that binds each index of the held Playlist to an audio_row view, showing
 * the current track's title in bold on a highlight colour. Row taps and context-menu creation are
 * forwarded, with the row's adapter position, to the two listener interfaces.
 */
package com.lannedor.newalbum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks one row each, the current track marked; a tap selects a track and a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface TrackMenuListener {
        void onTrackMenuCreate(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null, which shows no rows; replace it through setPlaylist so the list redraws.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the current-track highlight.
        notifyDataSetChanged();
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            view.setOnClickListener(this);
            // The listeners are set once per holder and read the position at event time, so a
            // recycled holder reports its current row.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending,
            // and the listener receives that value as is.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onTrackMenuCreate(menu, getAdapterPosition());
        }
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both styles are set explicitly because a recycled holder keeps the previous row's look.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Colour 0 is fully transparent, which clears any highlight left on a recycled row.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }
}
