/*
 * Binds each row of a RecyclerView to a track of the current Playlist and, once set, to that
 * track's AudioCacheApi record. Every lookup goes through getItem, which gives null for a missing
 * playlist or an out-of-range index, so binding and menu building tolerate a playlist that shrank
 * or was replaced. setPlaylist and setCache swap the shared state and rebind every row. Each
 * TrackViewHolder reads its adapter position when the event happens, so taps and menus use the
 * row's current position, not the one it was bound with.
 */
package com.mivorio.dev905094.app1036756;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a screen's playlist. A row shows its track's title and description, the status of its
 * record in the screen's cache (nothing without one) and marks the playlist's current track. A
 * tap goes to the OnTrackClickListener. A long press opens the row's context menu: the
 * OnTrackLongClickListener adds the screen's entries, then the adapter adds the download and
 * playback entries, groups 11 to 19, each with the track position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Fills the start of a row's context menu (header and the screen's own entries).
     */
    public interface OnTrackLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Made once from the constructor's context and reused for every row inflation.
     */
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackLongClickListener longClickListener;
    /**
     * Inflated for each row; any of its four views may be absent, which the bind step checks view
     * by view.
     */
    private final int rowLayoutRes;
    /** R.array.cache_status_words: a word for each CacheStatus, in the enum's order. */
    private final String[] statusWords;
    /**
     * Replaced by setPlaylist; while null the list has zero rows.
     */
    private Playlist playlist;
    /**
     * Null until setCache is called; while null no row shows a cache status.
     */
    private AudioCacheApi cache;

    /**
     * @param rowLayoutRes row layout with the views title, description, cache_status and
     *                     current_marker
     */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackLongClickListener longClickListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        // Read once here and indexed by CacheStatus ordinal in onBindViewHolder, so the array
        // needs at least as many words as the enum has constants.
        this.statusWords = context.getResources().getStringArray(R.array.cache_status_words);
    }

    /**
     * The track at position, null when there is none.
     */
    public AudioItem getItem(int position) {
        // Checked first so the calls below never see a null playlist or a rejected index, such as
        // a position from a row bound before the playlist shrank.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    /**
     * Shows another playlist (or a reloaded one) in the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the size, texts and current marker can all change at once.
        notifyDataSetChanged();
    }

    /**
     * Shows each row's record in cache (the screen's bound AudioCacheService).
     */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        // Every row's cache status depends on cache, so all rows are rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed so
        // the row root's layout params are resolved.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // item is null for an out-of-range position; the row is then bound with empty texts, so no
        // text from a recycled row stays on screen.
        AudioItem item = getItem(position);
        String title = (item != null) ? item.title : null;
        String description = (item != null) ? item.description : null;

        if (holder.titleView != null) {
            holder.titleView.setText(title);
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            // An empty or missing description is GONE, so it takes no space in the row.
            holder.descriptionView.setVisibility(
                    (description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
        }
        if (holder.cacheStatusView != null) {
            // Starts empty so the view is hidden when there is no cache or no item.
            String status = "";
            // a track without a record gets an empty item, whose NONE shows nothing
            if (cache != null && item != null) {
                status = statusWords[cache.getCacheItem(item.uri).status.ordinal()];
            }
            holder.cacheStatusView.setText(status);
            holder.cacheStatusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.currentMarker != null) {
            // INVISIBLE rather than GONE keeps every row laid out the same whether or not it is
            // the current one.
            boolean current = (playlist != null && playlist.getCurrentIndex() == position);
            holder.currentMarker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Adds the entries the screens handle in onContextItemSelected under groups 11 to 19: 11
     * download and play, 12 download, 13 cancel the download, 14 and 15 play, 16 pause, 17 stop,
     * 18 reset the position to 0, 19 remove the downloaded file. The download entries (11, 12, 13,
     * 19) are added only for downloadable tracks; the screens download nothing else.
     */
    private void addTrackMenuItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // False for a missing item, though onCreateContextMenu already returns before calling this
        // in that case.
        boolean downloadable = (item != null && item.isDownloadable());
        if (downloadable) {
            // The item id carries the position so onContextItemSelected can find the track through
            // getItemId; all entries use order 0 and follow the screen's entries added before
            // them.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset);
        if (downloadable) {
            menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
        }
    }

    /**
     * One row's views; it takes the row's taps and builds the row's context menu.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Any of these is null when the row layout lacks its id; onBindViewHolder checks each one.
         */
        final TextView titleView;
        final TextView descriptionView;
        final TextView cacheStatusView;
        final View currentMarker;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            cacheStatusView = (TextView) itemView.findViewById(R.id.cache_status);
            currentMarker = itemView.findViewById(R.id.current_marker);
            // The holder is both click and menu listener, reaching the adapter's listeners and
            // getItem through the enclosing instance.
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows this context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Read at tap time; NO_POSITION means the row is being removed or its data changed and
            // is not yet laid out, so the tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // No menu at all for a vanished position or missing track, so neither the screen nor
            // the adapter adds entries for a track that is not there.
            if (position == RecyclerView.NO_POSITION || getItem(position) == null) {
                return;
            }
            if (longClickListener != null) {
                // Called before addTrackMenuItems so the header and the screen's entries come
                // first.
                longClickListener.onCreateTrackContextMenu(menu, position);
            }
            addTrackMenuItems(menu, position);
        }
    }
}
