/*
 * Each request runs on the IntentService's worker thread, one at a time. onHandleIntent reads the
 * item, folder and type extras, then copy streams the asset or URL into the public folder for that
 * type. register then replaces the file's MediaStore row and returns the new row's URI, which
 * becomes the system default. The reply goes through LocalBroadcastManager, so only receivers in
 * this process hear it, and it carries no extras.
 */
package com.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, registers the copy with the MediaStore and sets it as
 * the default sound of its type. Broadcasts RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev413647.app938445.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type means TYPE_RINGTONE, and any value other than notification or alarm is
        // copied into Ringtones; the value itself is still passed to setActualDefaultRingtoneUri
        // unchanged.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless both the copy and the default setting finish; a missing item fails
        // with a NullPointerException inside copy and ends here as ERROR.
        String result = ERROR;
        try {
            File copy = copy(item, intent.getStringExtra(AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(copy, item.title, type));
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(result);
        // Every category of an intent must appear in a receiver's filter for it to match, so
        // listeners must declare CATEGORY_DEFAULT.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** Copies an asset (folder + "/" + uri, or uri alone) or a remote file into the type's folder. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // The copy keeps the source's last path segment as its name: "sounds/bell.mp3" becomes
        // "bell.mp3", and a later copy with the same name overwrites the file.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists; the request fails only when the folder is missing and cannot be made.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot make " + directory);
        }
        File file = new File(directory, name);
        // The folder extra prefixes an asset path unless it is null or empty: folder "tones" and
        // uri "bell.mp3" open the asset "tones/bell.mp3", while other items are fetched with
        // URL.openStream.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        // The nested finally blocks close the output first and then the input, and close each even
        // when reading or writing throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1, writing only the n bytes actually
                // read.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Adds the copy to the MediaStore as a sound of the type, in place of an earlier entry. */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is looked up from the file name's extension, and an unknown extension
        // gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        // For the three known types exactly one sound flag is true; for any other type all four
        // flags are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the audio table, internal or external storage, that holds
        // this path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any row already pointing at this path is deleted first, so repeating a request for the
        // same file leaves one row, not a duplicate.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = getContentResolver().insert(table, values);
        // insert gives null when the provider refuses the row; the IOException turns that into an
        // ERROR broadcast instead of a null default.
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + path);
        }
        return uri;
    }
}
