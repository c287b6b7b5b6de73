/*
 * Runs each request on IntentService's worker thread. It reads the item, folder and sound type
 * extras and opens the item from assets, the audio cache or the network. It copies the item into
 * the public Ringtones, Notifications or Alarms directory and records it in MediaStore. On Android
 * Q and later MediaStore creates the file; earlier versions write it directly. It then sets the
 * new URI as the default for the type and reports RINGTONE_SET or ERROR through a local broadcast.
 */
package com.cylerio.radio.habibullahapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item (asset, cached file or remote file) to the public Ringtones, Notifications or
 * Alarms directory, adds it to the MediaStore and makes it the default sound of its type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the intent extras read here and for the result actions sent back.
     */
    private static final String PREFIX = "com.cylerio.radio.habibullahapp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    private InputStream openItem(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset items are read relative to the folder extra when one is given.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A copy in the activities' cache is used before the network.
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            File cached = new File(cacheMap.getItemPath(item.uri));
            // An existence check guards against a cache entry whose file has gone.
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        // Without an asset or a cached copy, the item is streamed from its URL.
        return new URL(item.uri).openStream();
    }

    /**
     * Closes only the output; the input is closed by onHandleIntent's finally.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than alarm or notification is treated as a ringtone below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // Everything, including a missing item extra, runs inside this try, so any failure ends in
        // an ERROR broadcast.
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file is named after the last segment of the item's URI; for example,
            // ".../sounds/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true, matching the chosen directory.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri soundUri;
            InputStream in = openItem(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store makes the file in the public directory and the copy goes through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (soundUri == null) {
                        throw new IOException("Unable to add " + name + " to the media store");
                    }
                    // The copy goes through a stream that MediaStore opens on the new row.
                    copy(in, getContentResolver().openOutputStream(soundUri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // Creates the public directory if it is missing; an existing file with the
                    // same name is overwritten by the copy.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    String path = file.getAbsolutePath();
                    values.put(MediaStore.MediaColumns.DATA, path);

                    // Replaces an earlier entry for the same file.
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                    // Deleting any row with the same path first keeps the insert from adding a
                    // duplicate entry for the file.
                    getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                    soundUri = getContentResolver().insert(contentUri, values);
                    if (soundUri == null) {
                        throw new IOException("Unable to add " + path + " to the media store");
                    }
                }
            } finally {
                in.close();
            }
            // Runs only after the copy and insert succeeded, so the default never points at a
            // missing sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            result = new Intent(PREFIX + "ERROR");
            // Falls back to toString when the exception has no message, so the extra is never
            // null.
            result.putExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Receivers filtering on the DEFAULT category still match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
