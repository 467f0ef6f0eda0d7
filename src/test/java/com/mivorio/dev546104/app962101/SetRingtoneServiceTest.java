/*
 * Tests SetRingtoneService by starting it with the intent that Audio522501.startSetRingtone sends.
 * setUp records the service's local broadcasts; setSound builds the service, runs onHandleIntent
 * on the test thread, and idles the main looper so that queued broadcasts reach the receiver. The
 * tests then check the broadcast, the media store row and the default sound setting.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started with the intent that Audio522501.startSetRingtone sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The service's action, extra and broadcast names all share this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app962101.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // The filter of Audio522501's SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which is why setSound idles it
        // before the tests read broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // "audio" is the assets folder; the test reads the same file back from audio/tone.wav to
        // compare bytes.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calls onHandleIntent directly after create, so the work runs synchronously on the test
        // thread, not on the IntentService worker.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBundledTrackIsCopiedRegisteredAndMadeTheRingtone() throws Exception {
        setSound(new AudioItem("tone.wav", "Placeholder tone", "", null, null, null, AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
        // The default ringtone URI points at the media store row that the service inserted, which
        // the query below reads.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The shared folder for ringtones (Robolectric's media store names the file itself).
            assertEquals(Environment.DIRECTORY_RINGTONES, new File(row.getString(0)).getParentFile().getName());
            // IS_RINGTONE must be set and IS_ALARM not, for a TYPE_RINGTONE request.
            assertEquals("1 0", row.getInt(1) + " " + row.getInt(2));
        }
        // The copied sound must match the bundled asset byte for byte.
        assertArrayEquals(read(app.getAssets().open("audio/tone.wav")),
                read(app.getContentResolver().openInputStream(sound)));
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads one byte at a time until -1; try-with-resources closes the given stream even
            // when read throws.
            for (int b = stream.read(); b != -1; b = stream.read()) {
                bytes.write(b);
            }
            return bytes.toByteArray();
        }
    }

    @Test
    public void aLiveStreamGivesAnErrorWithItsReason() {
        setSound(new AudioItem("http://127.0.0.1:8765/stream", "Live stream", "", null, null, null,
                AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        // The reason extra names the source URI that could not be copied.
        assertEquals("Not a track that can be copied: http://127.0.0.1:8765/stream",
                broadcasts.get(0).getStringExtra(PREFIX + "REASON"));
        // A refused item leaves the default notification sound unset, so the URI stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
