/*
 * onHandleIntent runs on the IntentService's worker thread, passes the extras to setSound and
 * turns the outcome into one local broadcast. setSound first maps the sound type to a public
 * directory, rejects a missing item or a live stream, and builds the media-store row. It then
 * opens the source through openTrack before inserting the row and copying the bytes into it. Every
 * failure surfaces as an IOException whose message becomes the REASON.
 */
package com.mivorio.dev546104.app962101;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound. It
 * copies the track to the shared folder for that sound, registers the copy with the media store
 * and sets it as the default, then broadcasts RINGTONE_SET, or ERROR with a REASON.
 */
public class SetRingtoneService extends IntentService {

    /** The AudioItem to set. */
    static final String AUDIO_ITEM = "com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, which holds a bundled track. */
    static final String AUDIO_FOLDER = "com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String RINGTONE_TYPE = "com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Action of the broadcast sent when the sound has been set.
     */
    static final String RINGTONE_SET = "com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET";
    /**
     * Action of the broadcast sent on failure; it carries REASON.
     */
    static final String ERROR = "com.mivorio.dev546104.app962101.SetRingtoneService.ERROR";
    /** The text of an ERROR broadcast, saying what failed. */
    static final String REASON = "com.mivorio.dev546104.app962101.SetRingtoneService.REASON";

    public SetRingtoneService() {
        // The name labels the worker thread that IntentService starts.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Intent broadcast;
        try {
            // A missing RINGTONE_TYPE reads as -1, which setSound rejects as "Unknown sound type
            // -1". A missing AUDIO_ITEM arrives as null and is rejected too.
            setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, -1));
            broadcast = new Intent(RINGTONE_SET);
        } catch (IOException e) {
            broadcast = new Intent(ERROR);
            broadcast.putExtra(REASON, e.getMessage());
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this process get
        // RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Each failure is an IOException whose message is the reason. */
    private void setSound(final AudioItem item, final String folder, final int type) throws IOException {
        final String directoryType;
        // The type is checked before the item, so an unknown type is the reported reason even when
        // the item is also unusable.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IOException("Unknown sound type " + type);
        }
        if (item == null || item.type.isLiveStream()) {
            // A stream has no end to copy.
            throw new IOException("Not a track that can be copied: " + (item == null ? null : item.uri));
        }

        // The copy keeps the name of the URI's last segment: a URI ending in "songs/bell.mp3" is
        // saved as "bell.mp3".
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension, so "bell.mp3" is typed by "mp3"; a name
        // with no extension gives no known type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true, matching the chosen type, and IS_MUSIC marks the
        // copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The target path is built on every version but written directly only before Android 10.
        final File file = new File(Environment.getExternalStoragePublicDirectory(directoryType), name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the media store itself writes the file into the shared folder.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
        } else {
            // The shared folder may not exist yet; mkdirs creates it with any missing parents.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // The track is opened first, so that a track that cannot be read leaves nothing behind.
        try (InputStream in = openTrack(item, folder)) {
            // Inserting after the open and before the copy gives the URI that the copy writes to
            // on Android 10 and up, and that becomes the default.
            final Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Android 10 and up writes through the content resolver into the row just inserted;
            // older versions write the path stored in DATA.
            try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? getContentResolver().openOutputStream(soundUri) : new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                // read returns -1 only at the end of the source, and each pass writes only the
                // bytes just read, so a short read copies no stale buffer bytes.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }
            // Reached only after the copy ends without an exception, so a failed copy never
            // becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
    }

    /** A bundled track is read from the folder in the assets (none when empty), any other from its URL. */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens the name at the top of the assets; folder "audio" with
            // uri "bell.mp3" opens "audio/bell.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // A URI that URL cannot parse throws MalformedURLException, which is an IOException and so
        // becomes an ERROR broadcast.
        return new URL(item.uri).openStream();
    }
}
