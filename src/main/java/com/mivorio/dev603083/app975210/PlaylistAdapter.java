/*
 * Binds each RecyclerView position to the playlist track at the same index. Text, visibility and
 * activation come from the track, the playlist's current index and, once set, the audio cache. Row
 * views are looked up once per holder and may be absent from a layout, in which case their part is
 * skipped. Taps and context menus read the holder's adapter position when the event comes and pass
 * it on. The cache entries carry that position as each menu item's id.
 */
package com.mivorio.dev603083.app975210;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the row layout it is given (views row_title,
 * row_description, row_marker, the last shown on the current track's row, and row_cache_state).
 * A row's tap and its context menu go to the page with the row's playlist index. A page that
 * hands it its audio cache (setCache) also gets each track's cache state on its row and, after
 * its own entries, the entries of groups 11-19 that fit the track, which it handles in
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null shows an empty list; it is replaced only through setPlaylist, which rebinds every row.
     */
    private Playlist playlist;
    /**
     * Null until setCache. While null, rows hide their cache state and menus get no cache entries.
     */
    private AudioCacheApi cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or none for null. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds everything, since the track count and the current row may both have changed.
        notifyDataSetChanged();
    }

    /** Shows the cache's states on the rows and offers its entries in their menus. */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The track at the playlist index, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // -1 matches no row, so with no current track nothing is marked.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
        }
        if (holder.description != null) {
            String description = item != null ? item.description : "";
            holder.description.setText(description);
            // A null or empty description is set GONE rather than left as blank space.
            holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (holder.marker != null) {
            // INVISIBLE keeps the marker's space, so rows line up whether or not they are current.
            holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
        // Reset on every bind because holders are reused, which keeps an old current row from
        // staying activated.
        holder.itemView.setActivated(current);
        if (holder.cacheState != null) {
            // A text resource, or 0 for none. On 0 the text is left unset and the view is hidden.
            int state = item != null && cache != null ? getCacheStateText(cache.getItem(item.uri)) : 0;
            if (state != 0) {
                holder.cacheState.setText(state);
            }
            holder.cacheState.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** The text a row shows for its track's cache entry, 0 for none. */
    private static int getCacheStateText(CacheItem cached) {
        // A kept copy wins over the entry's state. Queued and downloading share one text, and any
        // other state gives 0.
        if (cached.downloaded) {
            return R.string.audio_cache_state_downloaded;
        }
        switch (cached.state) {
            case QUEUED:
            case DOWNLOADING:
                return R.string.status_downloading;
            case CANCELLED:
                return R.string.audio_cache_state_cancelled;
            case ERROR:
                return R.string.audio_cache_state_error;
            default:
                return 0;
        }
    }

    /**
     * Adds the entries that fit the track: download and play (11) and download (12) for a remote
     * file neither kept nor under way, cancel (13) while under way; play (14), or pause (16) on
     * the playing track, stop (17) and reset progress (18) on the current one, the latter also for
     * a saved position; delete (19) for a kept copy.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        // A null track covers position -1 (NO_POSITION) and out-of-range positions.
        AudioItem item = getItem(position);
        if (item == null || cache == null) {
            return;
        }
        CacheItem cached = cache.getItem(item.uri);
        // Queued counts as under way, just like downloading.
        boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
        // Only the current row reflects the playlist's playback state; every other row counts as
        // stopped. Such a row offers play, and no pause or stop, plus reset only when it has saved
        // progress.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        // Live streams, local tracks, kept copies and downloads under way are never offered a
        // download.
        if (item.isRemote() && !item.type.isLiveStream() && !cached.downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // The group tells the page which action was chosen. The item id is the playlist position,
        // so the handler finds the track from the MenuItem's item id.
        menu.add(playing ? 16 : 14, position, 0, playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset also appears on a stopped track whose saved progress is above zero.
        if (state != AudioService.PlaybackState.Stopped || cached.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cached.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View marker;
        final TextView cacheState;

        /**
         * Each view is looked up once here; a layout may leave any of them out, and
         * onBindViewHolder checks for null.
         */
        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            marker = row.findViewById(R.id.row_marker);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition may be -1 (NO_POSITION) while the adapter is updating; the
                // listener receives it as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
            // Cache entries come after the page's own, for the same position. With NO_POSITION
            // nothing is added, since getItem(-1) is null.
            addCacheEntries(menu, getAdapterPosition());
        }
    }
}
