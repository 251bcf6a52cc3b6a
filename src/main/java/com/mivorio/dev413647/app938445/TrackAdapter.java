/*
 * The adapter reads its rows from a Playlist it only references, asking it for the count, the
 * items, the current index and the player state. Listeners are attached once per view holder and
 * read the holder's position when they fire, so recycled rows report their present track. A row's
 * context menu gets the page's entries first and then, while playerEntries is true, the shared
 * cache and player entries whose group ids the page's onContextItemSelected acts on.
 */
package com.mivorio.dev413647.app938445;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio page's track list: each row shows a track's title and description, and the
 * playlist's current track its player state. A tap and the row's context menu (for a page with a
 * context listener) go to the page.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        /** index is the row's track, or a negative number when the row has no position. */
        void onTrackClick(int index);
    }

    public interface TrackContextListener {
        /** Adds the page's own entries: group = action, item id = index. */
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * Null makes getItem and getItemCount report no rows.
     */
    private Playlist playlist;
    /** False for a page whose rows' context menu has only its own entries. */
    boolean playerEntries = true;

    public TrackAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (or none); the caller then calls notifyDataSetChanged. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The row's track, null when there is no such row. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's parameters apply.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured at creation, because the holder
                // is reused for other rows; it is -1 while the row is being removed or not yet
                // laid out, and the listener gets that value as it is.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // Without a context listener no menu listener is set, so rows offer no context menu of
        // their own.
        if (contextListener == null) {
            return holder;
        }
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int index = holder.getAdapterPosition();
                contextListener.onCreateTrackContextMenu(menu, index);
                // playerEntries is read each time a menu opens, so changing it affects only menus
                // opened afterwards.
                if (playerEntries) {
                    addPlayerEntries(menu, index);
                }
            }
        });
        return holder;
    }

    /**
     * The entries every page handles in onContextItemSelected after its own: the cache's for a
     * track that can be downloaded, then the player's.
     */
    private void addPlayerEntries(ContextMenu menu, int index) {
        // When no item is found, no player entries are added and the menu keeps only the page's
        // entries.
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // Download entries (groups 11, 12, 13 and 19) appear only for downloadable items that are
        // not live streams, and the play, pause, stop and rewind entries (groups 15 to 18) are
        // always added; every entry carries the row index as its item id.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
        }
        menu.add(15, index, 0, R.string.audio_context_menu_play);
        menu.add(16, index, 0, R.string.audio_context_menu_pause);
        menu.add(17, index, 0, R.string.audio_context_menu_stop);
        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int index) {
        // Only the current track's row shows the player state, as the enum's name(), and is
        // activated. Other rows hide the state with GONE, so it takes no space, and clear the
        // activation a recycled row may still carry.
        AudioItem item = playlist.getItem(index);
        boolean current = playlist.isCurrentIndex(index);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    /**
     * Finds the three text views once per inflated row, so binding does not search the hierarchy
     * each time; the row layout must contain row_title, row_description and row_state.
     */
    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }
}
