package com.lantavel.rihanna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen. A row shows the track's title and description and a marker for
 * the current track while it plays or is paused, or for a track whose file is downloaded. The
 * screens share one Playlist with the service and redraw the rows with notifyDataSetChanged, so
 * the markers are read from the playlist and the cache map at bind time.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** A tap on a row; the position may be RecyclerView.NO_POSITION. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** A long press on a row: the screen fills the row's context menu. */
    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        holder.title.setText(title);
        holder.description.setText(description);
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);

        int marker = 0;
        if (playlist.isCurrentIndex(position) && playlist.playbackState != null) {
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    marker = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    marker = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (marker == 0 && item != null) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cacheMap != null && cacheMap.isCached(item.uri)) {
                marker = R.drawable.ic_downloaded_black_24dp;
            }
        }
        if (marker != 0) {
            holder.state.setImageResource(marker);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
