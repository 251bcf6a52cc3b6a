/*
 * A request moves in steps. The context menu adds group 6 per row, and choosing it records
 * pendingItem and opens dialog 3. Preparing dialog 3 starts the fitting lookup task and keeps it
 * in pendingTask, and the page's listeners then fill the trackInfo fields, for instance through
 * showTrackInfo, which opens dialog 2. Cancelling the wait or destroying the page cancels the
 * task, and the texts and lastBadHtml go through the instance-state bundle so that a recreated
 * page can redraw dialog 2.
 */
package com.mivorio.dev413647.app938445;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A PlaylistPage with a row's "Track info": it shows the track's tags, or the live stream's
 * statistics, in dialog 2 after dialog 3 while they are fetched, through the page's own helpers
 * (StatusListener, TagsListener, ItemInfoShower, FailureNotice), which set these fields.
 */
abstract class TrackInfoPage extends PlaylistPage implements TrackAdapter.TrackContextListener {

    /**
     * Set by showTrackInfo; nothing in this class reads or clears it.
     */
    boolean showingTrackInfo;
    /**
     * These texts feed dialog 2's sections, and a null or empty one hides its section;
     * clearTrackInfo resets them to empty strings, while a restore can leave them null.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoGenre;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The live stream whose server gave no status page; it is not asked again.
     */
    volatile String lastBadHtml;

    /**
     * pendingItem is the chosen track waiting for dialog 3 to be prepared, and pendingTask is the
     * lookup running for it, kept so it can be cancelled; neither goes into the saved state.
     */
    private AudioItem pendingItem;
    private TrackInfoTask pendingTask;
    /**
     * Set when dialog 2 is created and null before that, so refreshTrackInfoViews does nothing
     * until the dialog exists.
     */
    private View trackInfoView;
    /**
     * Bound to the looper of the thread that builds the page; posted runnables run after the
     * current onPrepareDialog call returns, not inside it.
     */
    private final Handler handler = new Handler();

    TrackInfoPage(Class<?> managerClass, String actionPrefix, String playlistId, String playlistFile, int titleRes,
            int rowLayoutRes, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        super(managerClass, actionPrefix, playlistId, playlistFile, titleRes, rowLayoutRes, filesRes, titlesRes, descriptionsRes,
                trackTypesRes);
    }

    /** The page's StatusListener: takes a live stream's status. */
    abstract ShoutcastMetadataTask.DialogResultListener createStatusListener(AudioItem track);

    /** The page's TagsListener: takes a file's tags. */
    abstract AudioInfoListener createTagsListener(AudioItem track);

    /** The page's ItemInfoShower: shows the item's own title and description only. */
    abstract Runnable createItemInfoShower(AudioItem track);

    /** The page's FailureNotice: tells that there is no track info. */
    abstract Runnable createFailureNotice();

    /** The rows' context menu has only the page's own entry. */
    @Override
    TrackAdapter createTrackAdapter() {
        // The page passes itself as both click and context listener, and turning off playerEntries
        // leaves "Track info" as the rows' only menu entry.
        TrackAdapter adapter = new TrackAdapter(this, this, this, playlist, rowLayoutRes);
        adapter.playerEntries = false;
        return adapter;
    }

    /**
     * Shows a live stream's statistics; an empty MediaTrack (no status) gives only the item's title
     * and description.
     */
    void showTrackInfo(AudioItem item, MediaTrack track) {
        // removeDialog drops the waiting dialog rather than hiding it, so the next request builds
        // it anew; the pending state is cleared before the fields are rebuilt.
        removeDialog(3);
        clearTrackInfo();
        dismissTrackInfoLoading();
        trackInfoTitle = item.title;
        if (track != MediaTrack.empty()) {
            String endLine = System.getProperty("line.separator");
            // A song title goes below the item title after a blank line: "Radio" and "Song" give
            // "Radio", two line separators, then "Song".
            if (track.getSongTitle().length() > 0) {
                trackInfoTitle += endLine + endLine + track.getSongTitle();
            }
            // An online value of 0 reads as offline and any other value as online; the five lines,
            // joined with the system separator, form the single Shoutcast section.
            trackInfoShoutcast = getString(track.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + endLine + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
                    + endLine + getString(R.string.metadata_peak_listeners, track.peakListeners)
                    + endLine + getString(R.string.metadata_max_listeners, track.maxListeners)
                    + endLine + getString(R.string.metadata_bitrate, track.bitrate);
        }
        trackInfoDescription = item.description;
        // The fields reach the view before showDialog. An existing dialog 2 is refreshed again
        // when it is prepared, and a new one is filled in onPrepareDialog after onCreateDialog
        // inflates it.
        refreshTrackInfoViews();
        showingTrackInfo = true;
        showDialog(2);
    }

    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoGenre = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Puts the fields into dialog 2 once it exists; each section shows only when it has text.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            showSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
            showSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
            showSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
            showSection(trackInfoGenre, R.id.genre_heading, R.id.genre_line, R.id.genre_text);
            showSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            showSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
        }
    }

    private void showSection(String text, int headingId, int lineId, int textId) {
        // Null and "" both hide the heading, the line and the text, and the text is set either
        // way.
        int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Ends the pending lookup.
     */
    void dismissTrackInfoLoading() {
        // Only forgets the task and the item; it neither cancels the task nor closes dialog 3,
        // which callers do themselves.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Group 6 is "Track info"; the item ID is the track index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
        // When getItem finds no track, the menu gets neither a header nor an entry.
        AudioItem selectedTrack = playlist.getItem(itemIndex);
        if (selectedTrack != null) {
            contextMenu.setHeaderTitle(selectedTrack.title);
            contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Only records the track and opens the waiting dialog; the lookup starts in onPrepareDialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any other group is left to PlaylistPage's handling.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // The item id is the row index set in onCreateTrackContextMenu; a null track here leads
        // onPrepareDialog to show the failure notice.
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                // The view is kept so refreshTrackInfoViews can reach the dialog's text views, and
                // the OK button only closes the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the lookup, so its result never comes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task may be null when dialog 3 showed the notice or the item's own
                        // info without starting a lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                        }
                        dismissTrackInfoLoading();
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Dialog 3 starts the lookup of the pending track: the server's status for a live stream (not
     * for one known to have none), else the file's tags. Without a pending track, as after a restart
     * that lost the lookup, the user is told that there is no track info.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs each time a managed dialog is shown, including when the dialog comes back after a
        // restart.
        if (dialogId == 2) {
            refreshTrackInfoViews();
        } else if (dialogId == 3) {
            // A live stream equal to lastBadHtml is not asked again; it gets only the item's own
            // title and description.
            AudioItem track = pendingItem;
            if (track == null) {
                // Posted, so the notice runs after dialog 3 has been prepared rather than during
                // its preparation.
                handler.post(createFailureNotice());
            } else if (track.type.isLiveStream()) {
                if (track.uri.equals(lastBadHtml)) {
                    handler.post(createItemInfoShower(track));
                } else {
                    ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(createStatusListener(track));
                    // pendingTask is set before execute, so a cancel arriving during the lookup
                    // can reach it.
                    pendingTask = metadataTask;
                    metadataTask.execute(track.uri);
                }
            } else if (track.isAsset()) {
                LocalMetadataTask assetTask = new LocalMetadataTask(createTagsListener(track));
                pendingTask = assetTask;
                try {
                    // openFd throws for a missing or compressed asset; the task then never runs,
                    // the pending state is cleared and the item's own info is shown instead.
                    assetTask.execute(getAssets().openFd(track.uri));
                } catch (IOException e) {
                    dismissTrackInfoLoading();
                    handler.post(createItemInfoShower(track));
                }
            } else {
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(createTagsListener(track));
                pendingTask = remoteTask;
                remoteTask.execute(track.uri);
            }
        }
    }

    /**
     * The dialogs come back by themselves after a restart; their texts come from here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation these fields stay null until a lookup fills them, and showSection
        // treats null as empty.
        if (savedInstanceState != null) {
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoGenre = savedInstanceState.getString("TrackInfoGenre");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled with true when the page is destroyed; the pending
        // fields are not cleared here.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate. A lookup in progress is not saved, so after
        // a restart dialog 3 comes back without a pending track and shows the failure notice.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoGenre", trackInfoGenre);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }
}
