/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist, which may be
 * null, and onCreateViewHolder inflates the given row layout into a RowHolder that
 * onBindViewHolder fills. Each RowHolder passes taps and context-menu creation, with its adapter
 * position, to the listeners given to the constructor. setPlaylist swaps the list and rebinds
 * every row. The static addCacheItems builds a track's menu from cache and player state; each
 * group id names an action and each item id carries the row position.
 */
package com.valleza;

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
 * Shows a playlist one track a row, in the row layout the screen gives: the title, in bold for
 * the current track. A tap and a long-press on a row go to the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Receives the menu being built and the adapter position of the long-pressed row, so the menu
     * can be filled for that track.
     */
    public interface ItemContextMenuListener
    {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for each row; it must contain a TextView with id row_title, which
     * RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null; then the list shows no rows and getItem returns null. Replace it only through
     * setPlaylist so the view refreshes.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The new list may differ in length and order from the old one, so every row is rebound
        // rather than single changes being notified.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing parent with false gives the row the parent's layout parameters without attaching
        // it; RecyclerView attaches it itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (item != null)
        {
            holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
            // Rows are recycled, so NORMAL is set explicitly too; otherwise a reused row could
            // stay bold after the current track moves.
            holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Adds the cache and player items (groups 11 to 19) whose actions in onContextItemSelected
     * would act on the row at position, which holds a track.
     */
    static void addCacheItems(ContextMenu menu, int position, Playlist playlist, AudioService audioService, AudioCacheService cacheService)
    {
        AudioItem item = playlist.getItem(position);
        // Without a cache service the shared empty record is used, with state NONE and position 0,
        // so neither cancel nor restart from a saved position is offered.
        CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean cached = cacheService != null && cacheService.isCached(item.uri);
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // Example: a downloadable, uncached, non-live track with no queued download and a bound
        // service gets groups 11, 12 and 14. Once it is queued, it gets 13 and 14 instead.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading)
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
        {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (audioService != null)
        {
            // The row counts as current only when this adapter's playlist is the one the service
            // plays, not merely when the index matches.
            boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Exactly one play entry is added: 15 plays the downloaded file and 14 plays normally.
            menu.add(cached ? 15 : 14, position, 0, cached ? R.string.audio_context_menu_play_downloaded : R.string.audio_context_menu_play);
            if (current && audioService.isPlaying())
            {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped())
            {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart is offered for the current row, or for any track whose saved position is
            // above zero, e.g. a record at 42000 ms.
            if (current || cacheItem.position > 0)
            {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
        if (cached)
        {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
