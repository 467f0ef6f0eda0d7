/*
 * Shows one fixed audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, playing through a bound AudioService and downloading through a bound
 * AudioCacheService. The list is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by the Audio522890_PlaylistManager service.
 * The manager's answer arrives as a local broadcast that replaces the playlist field and hands the
 * new list to the audio service. Playback broadcasts update the seek bar, time texts, title and
 * buttons, but only while the service plays this activity's own list. Shuffle and repeat choices
 * are stored in shared preferences and read back before each use, and bindings and receivers exist
 * only between onStart and onStop.
 */
package com.mivorio.dev546104.app962101;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Gets clicks from the control buttons through onClick, and row taps and long presses from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu; refreshPlaylistView passes this
 * activity to the adapter for both row listeners.
 */
public class Audio522890 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean initialized = true;

    int brandAccentColor = -1;

    /**
     * Set in onCreate; onStart registers the three receivers with it and onStop unregisters them,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    private int toolbarColor;
    private String statusText;
    /**
     * Set in audioServiceConnection.onServiceConnected and cleared only in onDestroy. Clicks and
     * broadcasts can arrive before the binding completes, so nearly every playback path checks it
     * for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache binding connects. While it is null the context menu offers no cache
     * entries, and the download and delete actions start AudioCacheService with an intent instead
     * of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio522890.CacheSyncTask cacheSyncTask;
    /**
     * The activity's own track list. It is replaced by the manager's broadcasts, and by the
     * service's list object when onServiceConnected finds both hold the same playlist.
     */
    private Playlist playlist;
    private AudioCacheApi.StatusListener cacheObserver;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index held while a write-settings
     * or storage permission request is outstanding; -1 in either means nothing is pending. Each
     * exit from the permission flow resets both, so a later result cannot act on an old row.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the main controls and time and title texts; applyToolbarColor replaces this start
     * value at the end of onCreate and again from onToolbarSwatchReady.
     */
    private int iconColor = -536870913;
    /**
     * Tint used when shuffle or repeat is off; applyToolbarColor derives it from the toolbar theme
     * and iconColor.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound turns true once the audio binding has connected. serviceBinding is set before
     * bindService, so onStart does not bind a second time while a connection is still pending;
     * onStop unbinds when either flag is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both the context menu entry and its handler in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu to keep the share item as a toolbar action or remove it.
     */
    private boolean showShareAction = true;

    /**
     * Content of track info dialog 2; inflated in onCreateDialog, filled in onPrepareDialog, and
     * read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. All these fields go into the saved state bundle and are read back
     * in onCreate, so the dialog's text and scroll offset survive a recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the track whose info is being looked up, pendingTask the lookup running
     * for it. Both are cleared when the info is shown, when the progress box is cancelled and in
     * onDestroy; a non-null pendingTrackItem is saved, and on restore it makes onCreate pass 0 as
     * the playlist's maximum age.
     */
    AudioItem pendingTrackItem;
    TrackInfoLoader pendingTask;
    /**
     * Compared by isNotLastBadUrl: a live-stream uri equal to it gets empty stream info without a
     * lookup. Volatile, so a write from any thread is seen by the next read; it is kept across
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource track list must go through the playlist manager. It selects loading
     * over direct building in onCreate, and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean retainingInstance;

    /**
     * Found in onCreate, where setHasFixedSize is called on it directly, so the audio_main layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is null until the options menu is built, or when the refresh item is
     * removed. refreshInProgress remembers a spinner that could not start yet, and
     * needRefreshAction decides whether the refresh item stays; both survive recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * Visibility the blink runnable gives the time text on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and onPrepareDialog use it to change dialogs after the current callback
     * returns.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Row to play once playlist and service are both ready, from the AutoPlayTrack intent extra;
     * -1 means none, and it is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item: the title, then in parentheses the non-empty album,
     * artist and year joined by commas. E.g. title Song, empty album, artist Band, year 1999 gives
     * Song (Band, 1999); album A, empty artist, year 2001 gives Song (A, 2001). A remote item also
     * gets a space and its uri. An item with no title gives its uri alone, and a null item gives
     * nothing.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean albumAvailable = (album != null && album.length() > 0);
                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean dateAvailable = (date != null && date.length() > 0);
                text = title;
                if(albumAvailable || artistAvailable || dateAvailable) {
                    text += " (";
                    if(albumAvailable) {
                        text += album;
                        if(artistAvailable) {
                            text += ", " + artist;
                        }
                        if(dateAvailable) {
                            text += ", " + date;
                        }
                    }
                    else if(artistAvailable) {
                        text += artist;
                        if(dateAvailable) {
                            text += ", " + date;
                        }
                    }
                    else if(dateAvailable) {
                        text += date;
                    }
                    text += ")";
                }

                // The uri is added only in the titled branch; an untitled item shows the uri
                // alone, so it never appears twice.
                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String path = item.uri;
                if(path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty result is returned as
        // is, so callers test for length 0 and fall back to the site name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Sets a track as ringtone (type 1), notification (2) or alarm (3) once storage write access
     * is held. The type and index are stored first, because without the permission the method
     * returns and onRequestPermissionsResult finishes the work.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Only the storage permission is checked here; write-settings access is checked before
        // this call, in onContextItemSelected and onActivityResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the message dialog comes first and the
            // request is made only from its OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio522890.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio522890.this.pendingRequestCode);
                                break;
                            default:
                                // Cancel and any other button drop the pending request, so no
                                // later permission result can act on this row.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

            // Returns with the pending fields kept. The direct request above uses the type as its
            // request code, so onRequestPermissionsResult can tell which sound to set; it reads
            // pendingTrackIndex and then clears both.
            return;
        }

        // Permission is held. Any other type value sets nothing, and the pending state is cleared
        // either way.
        switch(type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio522890_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE extra. The outcome comes back as a PLAYLIST_LOADED broadcast, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the resource tracks instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.action.LOAD", null,
                this, Audio522890_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME",
            "Audio522890_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Replaces the lookup progress box with the track info dialog for an item. The pending lookup
     * is dropped at once, and the dialog work is posted to the handler so it runs after the
     * current callback. The fields are filled before showDialog(2), since onPrepareDialog copies
     * them into the views.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTrackItem = null;
        pendingTask = null;
        if(handler != null) handler.post(
            new Runnable() {
                public void run() {
                    removeDialog(3);

                    String title;
                    String more;
                    // With no stream info only the track title is shown, and the empty extra text
                    // hides the stream section.
                    if(info == null || info == ShoutcastInfo.empty()) {
                        title = item.title;
                        more = "";
                    }
                    else {
                        // A non-empty stream title follows the track title after a blank line;
                        // e.g. title Radio with stream title News gives Radio, an empty line, then
                        // News.
                        String br = System.getProperty("line.separator");
                        boolean hasName = (info.getStreamTitle().length() > 0);

                        title = (hasName?item.title + br + br + info.getStreamTitle(): item.title);

                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate each go on their own line of the stream section, formatted into
                        // their string resources.
                        more = getString(info.status != 0 ?
                                R.string.metadata_status_online: R.string.metadata_status_offline)
                                + br + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + br + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + br + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + br + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = more;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // description is the item's own.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Offset 0 opens the new info at its top; onPrepareDialog posts a scroll to
                    // this value.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            }
        );
    }

    /**
     * Audio522890$17 and $18 call this once the file's info is in: the lookup has ended, so its
     * task and item are dropped, and the dialog opens at its top, as showTrackInfo's does.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before showDialog(2): onPrepareDialog fills the views from the fields.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * No timer limits the info lookup on this screen.
     */
    void stopTrackInfoTimer() {
    }

    /**
     * Tints the shuffle button: SEQUENTIAL and any other order get the shuffle icon in
     * accentColor, SHUFFLE keeps the current icon in iconColor. Nothing happens when the layout
     * has no such button.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            switch(playOrder) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(iconColor, Mode.SRC_IN);
                    return;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a play order to both the activity's list and the service's list, updates the button,
     * and stores the choice.
     */
    private void setPlayOrder(Playlist.PlayOrder mode, String msg) {
        if(playlist != null) {
            playlist.playOrder = mode;
            if(mode == Playlist.PlayOrder.SHUFFLE) playlist.shuffle();
        }

        // When the new mode is SHUFFLE, the service's list is shuffled too unless hasSameOrder
        // reports it already matches the activity's list; with no activity list isSame is false,
        // so it is shuffled.
        Playlist list = (audioService != null? audioService.getPlaylist(): null);
        if(list != null) {
            list.playOrder = mode;
            if(mode == Playlist.PlayOrder.SHUFFLE) {
                boolean isSame = (playlist != null? list.hasSameOrder(playlist): false);
                if(!isSame) list.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored with commit under PLAYLIST_MODE, so getPlayOrder, which reads the preference
        // first, returns the new mode at once.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so only the indicator button shows a toast.
        if(msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Sets the repeat button's icon and tint: OFF shows the plain repeat icon in accentColor,
     * ONE_TRACK the repeat-one icon in iconColor, ALL_TRACKS the plain icon in iconColor, and any
     * other mode the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(iconColor, Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(iconColor, Mode.SRC_IN);
                    return;
                default:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the service, the activity's list and the indicator, then stores it under
     * REPEAT_MODE, which getRepeatMode reads before anything else; the toast is skipped for a null
     * or empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener instead, so both listeners must reset the pending
     * state.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when asked and the service is playing from
     * this activity's list, play otherwise. The buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean isPlaying = showPause && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(!isPlaying) pauseButton.setVisibility(View.GONE);
            else pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadUrl.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && url.equals(lastBadUrl) == false;
    }

    /**
     * Stores the sound type and row, then asks through a dialog to open the system write-settings
     * screen. Its result reaches onActivityResult with request code 50, which resumes the flow in
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int settingsType, int position) {
        pendingRequestCode = settingsType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system screen where the user lets this package change system
                    // settings.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev546104.app962101"));
                    startActivityForResult(intent, 50);
                    // The return keeps the pending type and index for onActivityResult.
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * One Toast is created and reused, so each new message replaces the text of the same toast;
     * null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks up the current time view on first use; the cached reference is the one the blink
     * runnable and resetBlink change.
     */
    private void setCurrentTimeText(String txt) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) currentTimeView.setText(txt);
    }

    /**
     * Works out the control tints and applies them. A color of -1 means derive iconColor from the
     * toolbar theme attribute; when that theme does not resolve, iconColor keeps its previous
     * value. Any other color is used as iconColor directly.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            color = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if(color != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, color));
                color = iconColor;
            }
        }
        else {
            iconColor = color;
        }
        accentColor = iconColor;
        // The theme is resolved again whatever color was passed, to derive accentColor from it and
        // iconColor; when no toolbar theme resolves, accentColor stays equal to iconColor.
        color = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (color != 0) {
            color = ThemeUtils.getSecondaryIconColor(ThemeUtils.obtainTheme(this, color), iconColor);
            accentColor = color;
        }

        // Play, pause, previous, next and the time and title texts take iconColor; the shuffle and
        // repeat indicators take accentColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) imageView.setColorFilter(iconColor, Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) imageView.setColorFilter(iconColor, Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) textView.setTextColor(iconColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) imageView.setColorFilter(iconColor, Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) imageView.setColorFilter(iconColor, Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) imageView.setColorFilter(accentColor, Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) imageView.setColorFilter(accentColor, Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) textView.setTextColor(iconColor);
    }

    /**
     * Hands one track to SetRingtoneService as a system sound of the given RingtoneManager type.
     * It refuses, with a toast, when external storage is not mounted, there is no playlist, the
     * index is invalid, the track is a live stream, or a ringtone is asked on a device without
     * telephony.
     */
    private void setAsSound(int position, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if(item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Without telephony only the ringtone is refused; notification and alarm
                        // sounds still go ahead.
                        if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type; it reports back through the broadcasts
                            // SetRingtoneReceiver is registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }

        // Reached only when external storage is not in the mounted state.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String txt) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) totalTimeView.setText(txt);
    }

    /**
     * Makes a row the list's current track and starts it on the service. Nothing is started when
     * the adapter has no item at that row or the service is not connected.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so position counts rows as the adapter shows them.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null ?
                            playlistAdapter.getItem(position): null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // These service settings are made before the PLAY intent is sent, so they apply to the
            // track it starts.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", position);
            startService(intent);

            // Forgets the cached title view so setTrackTitle looks it up again.
            trackTitleView = null;

            // When not yet bound, binding with the same intent ends in audioServiceConnection,
            // whose callback refreshes the progress; when bound, the progress is refreshed here.
            if(serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else {
                updateProgress();
            }
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound passes; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * statusText is stored even when the view is missing; the receivers compare it with the
     * no_track text, and onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the list again from the four resource arrays and save it,
     * and shows the refresh spinner meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522890_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio522890/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getPlayOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The new list, carrying the storage key, the stored modes and this class's name, is
        // registered with the manager before the EXPAND intent is sent; the intent itself carries
        // only resource ids and names.
        Audio522890_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522890_track_files);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522890_track_titles);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522890_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522890_track_types);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522890_playlist.json");
        // The result comes back as a PLAYLIST_EXPANDED broadcast, or an ERROR one with status
        // ERROR_EXPANDING.
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Both of those broadcasts stop the spinner again.
        startRefreshProgress();
    }

    /**
     * Binds the current list to the RecyclerView, creating the adapter on the first call and
     * swapping its list later, restores the saved scroll row, and then runs a pending auto-play
     * request once both list and service exist.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = 
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522890);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition, or to row 0 when none was saved.
        restoreListPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist; a service playing, or paused on this list, is left alone. E.g.
                // autoPlayTrack 2 with the service paused on this list plays nothing, yet
                // autoPlayTrack is still reset to -1.
                if(audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(playFirstPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else return;

            // Reached only after one of the two requests was handled; when neither was pending the
            // method returned above and left playFirstPending unchanged.
            playFirstPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE; the list position goes to getPreferences, a separate file private to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", Context.MODE_PRIVATE);
    }

    // Hands the reloaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            // A service holding no list gets the new one without any index matching.
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if(oldServicePlaylist != null) {
                Playlist.checkState();
                // The receivers set playlist to newPlaylist before calling this, so matches
                // compares the service's list with the new one; index work is needed only when
                // they do not match.
                if(oldServicePlaylist.matches(playlist) == false) {
                    // A service on a different playlist, for example one started from another
                    // screen, keeps its own list and nothing is handed over.
                    if(oldServicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    int currentIndex = oldServicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only while it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by uri; with nothing playing the index is
                    // -1.
                    if(currentIndex == -1 || (AudioItem.areSame(oldServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if(nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves the new list's own current index
                    // as it was.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before the handover.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both modes come from getPlayOrder and getRepeatMode, which prefer the stored preferences.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getPlayOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * list and goes to the service, a missing saved list starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is worked out before playlist is replaced. It is true when the service is
                // connected and either has no list or has the same playlist the activity had;
                // false whenever no service is connected, which keeps audioService non-null in the
                // isSame branch below.
                boolean isSame = true;
                if(audioService == null
                || (audioService.getPlaylist() != null
                && audioService.getPlaylist().isSamePlaylist(playlist) == false)) {
                    isSame = false;
                }

                // The user's stored repeat and shuffle modes replace whatever the loaded list
                // carries.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlayOrder currentPlaylistMode = getPlayOrder();

                Playlist newPlaylist = Audio522890_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playOrder = currentPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateIndicators();

                    // The loaded list is written back at once, with the stored modes.
                    savePlaylist();

                    // A service that was on this playlist, or had none, is given the new object
                    // here, also in the cases where syncServicePlaylist handed nothing over.
                    if(isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateProgress();

                    // When the service is paused on this list the time text starts blinking, as
                    // for a Paused state broadcast.
                    if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list the resource tracks are expanded; that sends a
                // PLAYLIST_EXPANDED or ERROR broadcast back here.
                expandPlaylist();
            }
            else if("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here, since
                // expandPlaylist already asked for a save, and the progress views are not
                // refreshed.
                boolean isSame = true;
                if(audioService == null
                || (audioService.getPlaylist() != null
                && audioService.getPlaylist().isSamePlaylist(playlist) == false)) {
                    isSame = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlayOrder currentPlaylistMode = getPlayOrder();

                Playlist newPlaylist = Audio522890_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playOrder = currentPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateIndicators();

                    if(isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager holds no playlist.
                stopRefreshProgress();
            }
            else if("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, since valueOf throws for any other
                // text; only ERROR_EXPANDING stops the spinner, and other errors leave the screen
                // as it is.
                String value = intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS");
                if(value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch(status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default: break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls. Each action returns when handled,
     * so one branch runs per broadcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// Service broadcasts are ignored unless the bound service is playing from this
			// activity's own list, so playback started from another screen does not drive these
			// controls. A true answer also guarantees audioService is not null below.
			if(!isPlayingCurrentPlaylist()) {
	            return;
			}
				
            if("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);

                // STATE must name an AudioService.PlaybackState constant, since valueOf throws for
                // null or unknown text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is loading: its title is shown, the pause button appears, blinking
                    // stops and the position reads 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the cached
                        // one.
                        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is blanked unless it already shows the no_track text.
                        String none = getString(R.string.no_track);
                        if(statusText != null && statusText.equals(none) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateProgress reads position and duration and restarts the one-second
                        // progress updater.
                        updateProgress();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the current time blinks until resetBlink stops it.
                        if(blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Every state change rebinds the rows so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent; the value goes to the seek bar and,
                    // formatted by TimeFormat, to the time text.
                    int pos = intent.getIntExtra("com.mivorio.dev546104.app962101.extra.SEEK_POSITION",
                                                0);
                    seekBar.setProgress(pos);

                    setCurrentTimeText(TimeFormat.format(pos));
                }

                return;
            }

            if("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title is not already no_track; e.g. a stopped service sending a
                // track name clears the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    String none = getString(R.string.no_track);
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && statusText.equals(none) == false) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }

            if("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if("com.mivorio.dev546104.app962101.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the playlist manager to write the current list to the JSON file. The list goes through
     * setCurrentPlaylist, not the intent, and is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.action.SAVE", null, 
            this, Audio522890_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522890_playlist.json");
        Audio522890_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Returns the stored repeat mode. With nothing stored the default name gives OFF, so the list,
     * the service and finally OFF are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if(mode == null) {
            if(playlist != null) mode = playlist.repeatMode;
            else
            if(audioService != null) mode = audioService.getRepeatMode();
            else
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order of sources as getRepeatMode: the stored order, defaulting to SEQUENTIAL, then the
     * list, the service and SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder mode = readPlayOrder();
        if(mode == null) {
            if(playlist != null) mode = playlist.playOrder;
            else
            if(audioService != null) mode = audioService.getPlayOrder();
            else
            mode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Returns null only when there is no preferences object. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Returns null only when there is no preferences object; a stored name that is not a PlayOrder
     * constant makes valueOf throw.
     */
    private Playlist.PlayOrder readPlayOrder() {
        Playlist.PlayOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            mode = Playlist.PlayOrder.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the row stored under listIndex, or row 0 when none is stored; nothing happens
     * before the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int idx = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(idx);
            }
        }
    }

    /**
     * Stores the first completely visible row, plus the list's player state and current index.
     * NO_POSITION, as for an empty list or when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 there is no runtime grant for changing system settings, so the answer is true;
     * from API 23 on the platform is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
     * counts as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Blinks the current time while paused. Each tick sets the view to the visibility held in
     * blinkVisible and then flips it: starting from false, the first tick hides the text and the
     * second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
                    new Runnable() {
            public void run() {
            if(currentTimeView != null) {
                int visibility;
                if(blinkVisible) visibility = View.VISIBLE;
                else visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
            }
        }
    );

    /**
     * True only in the MEDIA_MOUNTED state; storage that is read-only or absent counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh spinner in the menu item's action view. With no menu item yet,
     * refreshInProgress stays true, so onCreateOptionsMenu starts the spinner once the menu is
     * built.
     */
    private void startRefreshProgress() {
        refreshInProgress = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * True only when the service is connected, the activity has a list and the service holds the
     * same playlist; it does not test whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Also clears refreshInProgress, so a later onCreateOptionsMenu does not start the spinner
     * again.
     */
    private void stopRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Views found lazily and cached; null means look again, and onStop clears the seek bar and
     * title references so the next start finds them anew.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reads the service's position once a second while it plays. It posts itself again on the seek
     * bar only while the service reports playing, so it stops by itself after a pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * missing or on another list everything is reset to the no-track state and the rows are
     * redrawn.
     */
    private void updateProgress() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || isPlayingCurrentPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or it shows no_track, so an
                    // error or other text set by a broadcast is kept.
                    if(trackTitleView == null
                    || (statusText == null)
                    || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					
                    // A position or duration of -1 shows as 0:00.
                    int pos = audioService.getCurrentPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    pos = audioService.getDuration();

                    String txt;
                    if(pos != -1) txt = TimeFormat.format(pos);
                    else txt = "0:00";
                    setTotalTimeText(txt);

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }


                // The listener is installed again on every call. Only user drags act: they seek
                // the service when it is on this list, and update the time text in any case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }
                );

                // The pause button shows only while the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blinking and leaves the time text visible; it does nothing until the time view has
     * been found.
     */
    private void resetBlink() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings the cache records of the list's tracks in line with the files on
     * disk and with what the service is playing. activity must be set before execute, as every
     * read goes through it; the result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio522890 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is checked until both the list and the cache binding exist; the task then
            // returns false and the list is not redrawn.
            if(activity.playlist != null && activity.audioCacheService != null) {
                    boolean cachingEnabled = CachePreferences.isCachingEnabled();
					boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
                    if(activity.audioService != null) {
                        boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When the service is on another list, items are compared with
                        // AudioItem.empty(), and isCurrentPlaylist is false anyway, so no row gets
                        // a playing or paused status below.
                        AudioItem currentItem = (isCurrentPlaylist?activity.audioService.getCurrentItem(): AudioItem.empty());
						
                        for(int i = 0, c = activity.playlist.size(); i < c && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if(item == null) continue;

                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only tracks the cache already knows are reconciled; getCacheItem is
                            // called after containsItem confirms the record.
                            if(activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A cached flag survives only when caching is enabled and the
                                // named file still exists at its cache path; otherwise the flag is
                                // cleared. E.g. a record whose file was deleted from disk loses
                                // its flag.
                                if(cacheItem.cached) {
                                    boolean clear = true;
                                    if(cachingEnabled && activity.audioCacheService != null
                                        && cacheItem.cachedFilename != null && cacheItem.cachedFilename.length() > 0) {
                                        File file = new File(
                                            activity.audioCacheService.getCachedPath(cacheItem.cachedFilename));
                                        if(file.exists()) clear = false;
                                    }
                                    if(clear) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download whose file is present is marked cached;
                                    // without the file its state goes back to NONE. Either way the
                                    // row counts as changed.
                                    boolean clear = true;
                                    if(cachingEnabled && activity.audioCacheService != null
                                        && cacheItem.cachedFilename != null && cacheItem.cachedFilename.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachedPath(cacheItem.cachedFilename));
                                        if(file.exists()) clear = false;
                                    }

                                    if(clear) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are downloaded when auto-download is on, but only
                                // remote tracks that are not live streams.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else
                                if((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING record left on a track that is not
                                    // the service's current one on this list is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused, whether or not the cache had a record for
                            // it.
                            if(isCurrentPlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
								else
                                if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    } else {
                        // Without the audio service only the file checks run; no play status is
                        // changed.
                        for (int i = 0, c = activity.playlist.size(); i < c && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item == null) continue;

                            String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    boolean clear = true;
                                    if (cachingEnabled && activity.audioCacheService != null
                                            && cacheItem.cachedFilename != null && cacheItem.cachedFilename.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getCachedPath(cacheItem.cachedFilename));
                                        if (file.exists()) clear = false;
                                    }
                                    if (clear) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean clear = true;
                                    if (cachingEnabled && activity.audioCacheService != null
                                            && cacheItem.cachedFilename != null && cacheItem.cachedFilename.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachedPath(cacheItem.cachedFilename));
                                        if (file.exists()) clear = false;
                                    }

                                    if (clear) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
            }

            // onPostExecute reads this Boolean to decide whether to redraw the rows.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();

            // A cancelled task, as after onStop, never touches the list.
            if(!isCancelled() && changed) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores the track info and refresh state, and starts getting
     * the playlist: built directly from resources, loaded or expanded through the manager, or left
     * to a load already running. The list itself often arrives later through
     * PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio522890_activity_title);

        // The music controls are inflated into the stub; NO_ID lets the inflated root keep its own
        // id, and the stub is hidden if inflation gives nothing.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if(musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
        }

        // Buttons are looked up once and given this activity as click listener; onClick tells them
        // apart by view id.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) playButton.setOnClickListener(this);

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if(button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The LinearLayoutManager is kept in a field so saveListPosition and restoreListPosition
        // can read and set the scroll row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once; later passed when building the site name for share messages.
        if(brandAccentColor == -1) {
            brandAccentColor = Branding.getAccentColor(this);
        }

        boolean trackInfoPending;
        // Restores the track info dialog state. A saved pendingTrackItem means a lookup was
        // running, which counts as track info pending for the playlist load below.
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service state arrives.
            if(statusText != null) setTrackTitle(statusText);

            // Restores whether a spinner was due, whether the refresh item is kept and whether the
            // list is expandable.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // Stays -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is already loading, no second request is made; the running load
        // delivers the list by broadcast.
        if(!Audio522890_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio522890_track_types,
                    R.array.Audio522890_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Passes one day as the maximum age, or 0 when the track info dialog was showing
                // or a lookup was pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list that needs no expansion is built straight from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio522890/playlist_3";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio522890_track_files,
                        R.array.Audio522890_track_titles,
                        R.array.Audio522890_track_descriptions,
                        R.array.Audio522890_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playOrder = getPlayOrder();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out here; after recreation it comes
            // from the saved state.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio522890_track_types, R.array.Audio522890_track_files);
            }
            // A running expansion shows the spinner, or defers it until the menu exists.
            if(Audio522890_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the tint from the toolbar theme; the controls inflated above must already
        // exist to be tinted.
        applyToolbarColor(-1);
    }

    /**
     * Handles the return from the write-settings screen opened with request code 50; other codes
     * only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case 50:
            if(canWriteSettings()) {
                // With the settings grant and a pending request, the flow goes on to the storage
                // permission step; without the grant the request is dropped.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        default: break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522890_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if(view == null) return;

        int id = view.getId();

        // Play hands the activity's list to the service and starts its current index, or index 0
        // when there is no list.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

                intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else
        if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else
        if(id == R.id.prev) {
            // Previous and next go to the service only when it plays this list; otherwise only the
            // list's cursor moves and the rows are redrawn, with no playback started.
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else
            if(playlist != null) {
                playlist.previous();

                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if(recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(Audio522890.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else
            if(playlist != null) {
                playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if(recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(Audio522890.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, based on the stored order.
            if(getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlayOrder(Playlist.PlayOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch(mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) return;

        Audio522890.this.playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id the row; onContextItemSelected reads
     * them back that way. Nothing is added for an invalid row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its flag.
            if(ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache items (11 download and play, 12 download, 13 cancel, 19 delete) that a
            // remote, non-live track's cache state allows.
            if(audioItem != null && audioCacheService != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService.getCacheItem(audioItem.uri);
                if(cacheItem.cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu. The item id is the row index and the group
     * id the action, as set by onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
            case 1:
                    // Each sound type first needs the write-settings grant; without it the
                    // settings screen is requested, and onActivityResult carries on from there.
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) setSoundWithPermission(1, trackIndex);
                        else requestWriteSettingsPermission(1, trackIndex);
                    }
                break;
            case 2:
                    if(notificationAllowed) {
                        if(canWriteSettings()) setSoundWithPermission(2, trackIndex);
                        else requestWriteSettingsPermission(2, trackIndex);
                    }
                break;
            case 3:
                    if(alarmAllowed) {
                        if(canWriteSettings()) setSoundWithPermission(3, trackIndex);
                        else requestWriteSettingsPermission(3, trackIndex);
                    }
                break;
            case 4:
                    if(shareAllowed) {
                        Intent sendIntent = null;

                        if(this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if(trackItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                            else {
                                // An empty share text becomes listening_to with the site name.
                                String msg = getListeningToText(trackItem);
                                if(msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                        Branding.getSiteName(this, brandAccentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if(sendIntent != null) startActivity(sendIntent);
                    }
                break;
            case 6:
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if(trackItem != null) {
                            // The item is stored before showDialog(3), since onPrepareDialog for
                            // that dialog starts the lookup for it.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem == null) break;
                    if (!trackItem.isRemote() || trackItem.type.isLiveStream()) break;

                    // Each PendingIntent gets its own request code from RequestCodes.next(),
                    // because PendingIntents that differ only in extras would otherwise match one
                    // another and reuse the old extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = trackItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev546104.app962101.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio522890_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.TITLE", title);
                    }
                    // The play intent also carries a PendingIntent that loads this activity's
                    // saved playlist file.
                    Intent loadIntent = Audio522890_PlaylistManager.createLoadIntent(this, "Audio522890_playlist.json");
                    playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a PendingIntent no download starts and an error toast is shown.
                    if(pendingPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    // A bound cache service starts the download directly with the play intent;
                    // otherwise a DOWNLOAD intent to AudioCacheService carries the uri, AUTOPLAY
                    // true and the same play intent.
                    if(audioCacheService != null) {
                        audioCacheService.startDownload(trackItem.uri, false, true, pendingPlayIntent);
                    }
                    else {
                        Intent intent = new Intent(
                                "com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 12:
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if(trackItem == null) break;
                        if(!trackItem.isRemote() || trackItem.type.isLiveStream()) break;

                        // Download only: the service is called directly, or the intent goes out
                        // with AUTOPLAY false.
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
						else {
							Intent intent = new Intent(
									"com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);
							startService(intent);
						}
                    }
                break;
            case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(this.playlist != null && audioCacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if(trackItem == null) break;

                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                break;
            // Groups 14 and 15 both play the row as a tap does.
            case 14:
            case 15:
                    {
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                break;
            case 16:
                    // Pause (16) and stop (17) act only when the row is the service's current
                    // track on this same playlist; startPosition and auto-resume are reset before
                    // the intent goes out.
                    if(audioService != null) {
                        boolean isCurrentItem = false;
                        if(this.playlist != null) {
                            if(this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex)) {
                                isCurrentItem = true;
                            }
                        }
                        if(isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                break;
            case 17:
                    if(audioService != null) {
                        boolean isCurrentItem = false;
                        if(this.playlist != null) {
                            if(this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex)) {
                                isCurrentItem = true;
                            }
                        }
                        if(isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                break;
            case 18:
                    // Restart from the beginning. For the current track the service seeks to 0.
                    // For any track the stored cache size is set to 0 when the cache service
                    // is bound. The list is redrawn only if one of these happened.
                    if(audioService != null && this.playlist != null) {
                        boolean isRefreshNeeded = false;
                        boolean isCurrentItem = false;
                        if(this.playlist.isSamePlaylist(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex)) {
							isCurrentItem = true;
						}
                        if(isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            isRefreshNeeded = true;

							if(audioCacheService != null) {
								audioCacheService.setItemSize(
									this.playlist.getUri(trackIndex),
									0);
							}
                        } else {
							if(audioCacheService != null) {
								audioCacheService.setItemSize(
								    this.playlist.getUri(trackIndex),
									0);
								isRefreshNeeded = true;
							}
						}
						if(isRefreshNeeded == true) {
							RecyclerView.Adapter recyclerViewAdapter =
								this.recyclerView.getAdapter();
							if(recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
						}
                    }
                break;
            case 19:
                    // Deletion goes through the bound cache service, or a DELETE intent with the
                    // uri when it is not bound.
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if(trackItem == null) break;

                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
						else {
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
                    }
                break;
            default:
                // Unknown groups and an item id of -1 go to the superclass; every handled group
                // returns true.
                return super.onContextItemSelected(item);
            }
        }
        else return super.onContextItemSelected(item);
        return true;
    }

    /**
     * Creates dialog 2, the track info box, and dialog 3, the progress box shown while a lookup
     * runs. The platform keeps created dialogs, so their content is set in onPrepareDialog on
     * every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 2:
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
                             .setTitle(R.string.audio_context_menu_track_info)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok,
                                     new DialogInterface.OnClickListener() {
										 public void onClick(DialogInterface dialog, int which) {
											 // Closing by OK or by cancelling clears
											 // showingTrackInfo, so the dialog is not restored
											 // after a recreation.
											 showingTrackInfo = false;
										 }
									 }
                             )
                             .setOnCancelListener(
                                     new DialogInterface.OnCancelListener() {
										 public void onCancel(DialogInterface dialog)
										 {
											 showingTrackInfo = false;
										 }
									 }
                             )
                             .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress box stops the running lookup, drops its item and
                        // removes the dialog, so the next showDialog(3) creates it again.
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                }
            );
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;	
        }
        return dialog;
    }

    /**
     * Builds the options menu: the share item is shown as an action or removed, and the refresh
     * item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh started before the menu existed shows its spinner now.
            if(refreshInProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; the result is true when handled here, otherwise the superclass's
     * answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // The scroll row is saved before expanding, so refreshPlaylistView can scroll back to
            // it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_off:
            // Repeat choices need a playlist; without one the item falls through to the
            // superclass.
            if(playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
            else handled = false;
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else handled = false;
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else handled = false;
            break;
        case R.id.shuffle_mode_off:
            // Shuffle choices are applied, and the item is then also passed to the superclass.
            setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
            handled = false;
            break;
        case R.id.share:
            {
                String msg = "";
                // The share text prefers the service's now-playing text, plus the uri for a remote
                // track; e.g. text Song on a remote track gives listening_to with Song, then a
                // space and the uri. Without a service track the list's current item is used, and
                // with neither the site name.
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            trackTitle.equals(getString(R.string.no_track)) == false) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if(currentTrackItem != null && currentTrackItem.isRemote()) {
                        if(msg.length() > 0) msg += " ";
                        msg += currentTrackItem.uri;
                    }
                }
                else
                if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg = getListeningToText(this.playlist.getCurrentItem());
                }
					
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                        Branding.getSiteName(this, brandAccentColor));
                }				
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
            }
            break;
        case R.id.stop:
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list's scroll row each time the activity leaves the front.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track info fields, and for dialog 3 starts the info lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View view1;
        View view2;
        View view3;
        TextView textView2;
        View view4;

        switch(id) {
        case 2:
            // Only while showingTrackInfo is set; each section hides its heading, line and text
            // when its value is null or empty.
            if(this.showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An untitled track shows the track_has_no_title text.
                    String title = trackInfoTitle;
                    if(title == null || title.length() == 0) 
                        title = getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                view1 = trackInfoView.findViewById(R.id.artist_heading);
                view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                String info = trackInfoArtist;
                if(info == null || info.length() == 0) {
                    if(view1 != null) view1.setVisibility(View.GONE);
                    if(view2 != null) view2.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
                else {
                    if(view1 != null) view1.setVisibility(View.VISIBLE);
                    if(view2 != null) view2.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(info);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view1 = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                info = trackInfoAlbum;
                if(info == null || info.length() == 0) {
                    if(view1 != null) view1.setVisibility(View.GONE);
                    if(view2 != null) view2.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
                else {
                    if(view1 != null) view1.setVisibility(View.VISIBLE);
                    if(view2 != null) view2.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(info);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view1 = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                info = trackInfoYear;
                if(info == null || info.length() == 0) {
                    if(view1 != null) view1.setVisibility(View.GONE);
                    if(view2 != null) view2.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
                else {
                    if(view1 != null) view1.setVisibility(View.VISIBLE);
                    if(view2 != null) view2.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(info);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view3 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view4 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                info = trackInfoShoutcast;
                if(info == null || info.length() == 0) {
                    if(view3 != null) view3.setVisibility(View.GONE);
                    if(view4 != null) view4.setVisibility(View.GONE);
                    if(textView2 != null) textView2.setVisibility(View.GONE);
                }
                else {
                    if(view3 != null) view3.setVisibility(View.VISIBLE);
                    if(view4 != null) view4.setVisibility(View.VISIBLE);
                    if(textView2 != null) {
                        textView2.setText(info);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }

                view3 = trackInfoView.findViewById(R.id.description_heading);
                view4 = trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView)trackInfoView.findViewById(R.id.description_text);
                info = trackInfoDescription;
                if(info == null || info.length() == 0) {
                    if(view3 != null) view3.setVisibility(View.GONE);
                    if(view4 != null) view4.setVisibility(View.GONE);
                    if(textView2 != null) textView2.setVisibility(View.GONE);
                }
                else {
                    if(view3 != null) view3.setVisibility(View.VISIBLE);
                    if(view4 != null) view4.setVisibility(View.VISIBLE);
                    if(textView2 != null) {
                        textView2.setText(info);
                        textView2.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout by a post, and only when
                        // a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
            }
            return;
        case 3:
		{
			// The item was stored by onContextItemSelected or restored from the saved state.
			final AudioItem trackItem = pendingTrackItem;
			if(trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// For live streams, a uri that isNotLastBadUrl rejects gets an empty TrackInfo at
					// once. Otherwise the station is queried with HttpTrackInfoLoader.
					if(!isNotLastBadUrl(trackItem.uri)) {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
					else {
                        pendingTrackItem = trackItem;
                        // The station lookup runs as an HttpTrackInfoLoader on the uri with
                        // Audio522890$16 as its callback; it is kept in pendingTask so cancelling
                        // the progress box can stop it.
                        TrackInfoLoader loader = new HttpTrackInfoLoader(new Audio522890$16(this, trackItem));

                        pendingTask = loader;
                        loader.execute(new String[]{trackItem.uri});
                    }
                    return;
                }

                pendingTrackItem = trackItem;
                // Other tracks report through Audio522890$17: assets are read by an AssetInfoTask,
                // everything else by a FileMetadataTask.
                MetadataCallback listener = new Audio522890$17(this, trackItem);

                if(trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    pendingTask = assetInfoTask;
                    try {
                        String path = trackItem.uri;
                        // Asset paths are joined with the playlist folder: folder music and uri
                        // a.mp3 give music/a.mp3; a null or empty folder leaves the uri as it is.
                        String folder = playlist != null ? playlist.folder : null;
                        String filename;
                        if(folder != null && "".equals(folder) == false) 
                            filename = folder + "/" + path;
                        else
                            filename = path;
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        return;
                    }
                    catch(IOException ioException)
                    {
                        ioException.printStackTrace();
                    }
                    // openFd failed, so the pending state is dropped and the progress dialog is
                    // swapped for the item's own title and description by a post, since this runs
                    // while that dialog is being prepared.
                    pendingTask = null;
                    pendingTrackItem = null;
                    if(handler != null)
                        handler.post(new Audio522890$18(this, trackItem));
                    return;
                }

                FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                pendingTask = fileMetadataTask;
                // Any non-asset uri goes to FileMetadataTask.
                fileMetadataTask.execute(new String[] {trackItem.uri});
                return;
            } else {
				// With no pending item, for example after a restore where nothing was loading, the
				// progress dialog is closed and the lookup reported as failed.
				if(handler != null) {
					handler.post(new Audio522890$19(this));
				}
			}
			break;
		}
        default: break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes; OFF and any
     * unlisted repeat mode check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if(shuffleModeMenu != null) {
                Playlist.PlayOrder playOrder = getPlayOrder();
                int menuItemId;
                if(playOrder == Playlist.PlayOrder.SEQUENTIAL) menuItemId = R.id.shuffle_mode_off;
                else menuItemId = R.id.shuffle_mode_on;

                MenuItem menuItem = shuffleModeMenu.findItem(menuItemId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if(repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch(mode) {
                case OFF:
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = repeatModeMenu.findItem(resId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request made by setSoundWithPermission, whose request codes 1,
     * 2 and 3 map to ringtone, notification and alarm; the row comes from pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        switch(requestCode) {
        case 1:
            // grantResults can be empty when the request is interrupted, which counts as denied.
            if(grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
                if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
        case 3:
                if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            break;
        default:
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
            break;
        }

        // The pending state is cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, reads the manager's last status: EXPANDED expands again, SAVED loads
     * the saved file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.onActivityRestart();
			
            PlaylistStatus playlistStatus =
                    Audio522890_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the lookup item, the refresh flags and the title under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is open;
        // otherwise no offset is saved and onCreate reads 0.
        if(showingTrackInfo == true && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the three local
     * receivers and shows the current progress.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        IntentFilter intentFilter;

		// Binds the audio service unless bound or a binding is pending; the START action and
		// player type 0 go with the binding intent.
		if((serviceBound == false) && (serviceBinding == false)) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev546104.app962101.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Binds the cache service when not bound; cacheBound turns true only in the connection
		// callback.
		if(!cacheBound) {
			bindService(new Intent("com.mivorio.dev546104.app962101.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}


        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so registration happens once per start.
        if(audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the no-track state until the service connects and its callback runs updateProgress
        // again.
        updateProgress();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services and unregisters the
     * receivers, undoing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless a save is already running.
        if(playlistExpandable &&
            Audio522890_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // This also clears refreshInProgress.
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the control strip's color alone; the foreground becomes the
     * control tint, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * Binding to the audio service: on connect the service is stored, the progress views are
     * updated and the two lists are reconciled, then any auto-play request runs.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            @SuppressWarnings("rawtypes")
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service is taken from the binder's serviceRef and null-checked below before use.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
			
			updateProgress();
			
            if(audioService != null) {
                if(isPlayingCurrentPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, gets the activity's list.
                if(currentPlaylist == null 
                || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if(playlist.isSamePlaylist(currentPlaylist)) {
                    // On the same playlist the activity adopts the service's list object, so its
                    // index and state are the service's, and the adapter shows that object.
                    playlist = currentPlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if(playlistAdapter != null) playlistAdapter.setPlaylist(currentPlaylist);
                }

                // A pending auto-play runs here without the stopped-or-paused check that
                // refreshPlaylistView applies.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else {
                    if(playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            updateIndicators();
        }

        // Only the flag is cleared; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; once connected, the cache records are loaded and a
     * CacheSyncTask reconciles them with the list.
     */
    private ServiceConnection cacheServiceConnection =
    	new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			@SuppressWarnings("rawtypes")
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;

			// Sets audio_cache.dat as the current file name, loads Audio522890_cache.dat in the
			// background, then starts the sync task, which is given this activity before execute.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadFileInBackground("Audio522890_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio522890.this;
			cacheSyncTask.execute();
		}

		// Clears the bound flag, so onStop does not unbind, and drops cacheObserver.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
        }
	};
}
