/*
 * start() builds the host once: fake packages, the HTTP server with its media registrations, and
 * the two services. open() then puts the first screen on top, and each step() acts, idles the main
 * looper, runs started services, loads any requested page and calls report(). report() follows
 * activities this app starts through open(), and when the top screen finishes it pops the next one
 * from below. The controller, the below stack, the remembered page, settings intent, permission
 * request and sounds carry over between steps. audioService and cacheService are static so that
 * runServices can reach them.
 */
package com.mivorio.dev546104.app962101;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The app's start under Robolectric (see README): starts the launcher, or the activity that
 * -Dstart.activity names, drives it to resumed, runs the steps of -Dstart.steps (separated by
 * ';'), then writes a PNG of the window (-Dstart.png, default target/screen.png) and prints the
 * texts on screen. Steps: click:TEXT taps the view or list row showing TEXT; menu:ID selects the
 * options item R.id.ID; up; back (a finished screen gives way to the one that opened it);
 * link:URL hands URL to a WebView's client as a tapped link; pageerror fails the WebView's
 * current page; dialog:BUTTON presses a button (positive, negative) of the dialog on screen;
 * longclick:TEXT long-presses the view or row showing TEXT (a context menu shows as a dialog,
 * whose items click:TEXT taps); seek:MS drags the seek bar to MS milliseconds;
 * wait:MS lets MS milliseconds pass; grant:PERMISSION and deny:PERMISSION answer
 * it (see answer); storage:STATE sets the external storage's state (mounted); rotate turns the
 * device, which recreates the screen. click:TEXT also finds a button by its content
 * description, and looks in the dialog on screen first. Android's part that Robolectric leaves
 * out is played here: services that the app starts run after each step (see runServices), and
 * the audio screens' tracks, stream and feed are served on http://127.0.0.1:8765/ (serveAudio).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = StartApp.ManagedDialogs.class)
public class StartApp {
	/**
	 * Screen class names are built from the app's package, and R ids are looked up in it.
	 */
	private static final String PACKAGE = "com.mivorio.dev546104.app962101";
	/**
	 * The screen on top, which steps act on; null only before the first open.
	 */
	private ActivityController<? extends Activity> controller;
	/** The app's screens below the one on screen, which opened it: the top one comes back when it finishes. */
	private final java.util.Deque<ActivityController<? extends Activity>> below = new java.util.ArrayDeque<ActivityController<? extends Activity>>();
	/**
	 * The URL that loadPage last played a load for, so each new URL gets one start and finish.
	 */
	private String loadedUrl;
	/** The system's write-settings screen that the app opened for a result, until grant: or deny: answers. */
	private Intent settingsScreen;
	/** The permission request that grant: or deny: answered last. */
	private Object answeredRequest;
	/** The default ringtone, notification and alarm sounds that were last printed. */
	private final Map<Integer, android.net.Uri> sounds = new java.util.HashMap<Integer, android.net.Uri>();
	/** The AudioService that the host runs: bindService reaches it, and runServices starts it. */
	static AudioService audioService;
	/** The AudioCacheService that the screens' cache binds reach and their cache intents start. */
	static AudioCacheService cacheService;

	/**
	 * The only test. It fails only by an exception; its output is the printed trace and the PNG.
	 */
	@Test
	public void start() throws Exception {
		// This host has no other apps: an intent that only another app would take finds none.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		// ...but a messaging app, which takes shared text...
		install("com.example.messages", new android.content.IntentFilter(Intent.ACTION_SEND, "text/plain"));
		// ...and the system's screens that ask for a permission and for write-settings access.
		install(RuntimeEnvironment.getApplication().getPackageManager().getPermissionControllerPackageName(),
				new android.content.IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS"));
		// The "package" data scheme limits the settings screen to intents carrying a package: URI,
		// as a write-settings request for one app does.
		android.content.IntentFilter writeSettings = new android.content.IntentFilter(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		writeSettings.addDataScheme("package");
		install("com.android.settings", writeSettings);
		// serveAudio must run before serveCache and the first screen. It clears the broadcast
		// manager and the cache maps and sets java.io.tmpdir, and both services must exist before
		// any screen binds.
		HttpServer server = serveAudio();
		serveCache();
		try {
			String name = System.getProperty("start.activity", "");
			// start.activity is a simple class name in the app's package: the value X opens
			// PACKAGE + ".X".
			open(new Intent().setClassName(PACKAGE, PACKAGE + "." + (name.isEmpty() ? "LauncherActivity" : name)));
			// Empty steps, such as those from a trailing ';' or an unset property, are skipped.
			for (String step : System.getProperty("start.steps", "").split(";")) {
				if (!step.trim().isEmpty()) {
					step(step.trim());
				}
			}
			show();
		} finally {
			// stop(0) frees port 8765 at once, even when a step threw.
			server.stop(0);
		}
	}

	/** Another app's screen that takes the intents of filter (started ones: CATEGORY_DEFAULT). */
	private static void install(String packageName, android.content.IntentFilter filter) throws Exception {
		// The fake screen is named packageName + ".Screen"; only its filter matters for resolving
		// intents.
		ComponentName screen = new ComponentName(packageName, packageName + ".Screen");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screen);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(screen, filter);
	}

	/**
	 * The user grants or denies the permission on the system's screen that asks for it: a pending
	 * request for it gets the answer. WRITE_SETTINGS is the app op that the write-settings screen
	 * switches; that screen, if the app opened it, then returns to the app.
	 */
	private void answer(Activity activity, String permission, boolean granted) {
		// WRITE_SETTINGS is not a runtime permission, so the grant lists would not affect it; the
		// app op's mode is set instead.
		if (permission.equals(android.Manifest.permission.WRITE_SETTINGS)) {
			shadowOf((android.app.AppOpsManager) activity.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
					android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
					granted ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
			if (settingsScreen != null) {
				// The settings screen returns RESULT_CANCELED either way, so the app learns the
				// answer only by reading the app op.
				shadowOf(activity).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);
				// Cleared so that a later grant or deny does not deliver the same result again.
				settingsScreen = null;
			}
			return;
		}
		if (granted) {
			// This changes what checkSelfPermission answers from now on, whether or not a request
			// is pending.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		} else {
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
		}
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Only the latest request is answered, once, and only if it asked for this permission;
		// otherwise onRequestPermissionsResult would run twice for it.
		if (request != null && request != answeredRequest && java.util.Arrays.asList(request.requestedPermissions).contains(permission)) {
			answeredRequest = request;
			// grantResults carries the one answer this step gives.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {granted
					? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED});
		}
	}

	/**
	 * Serves the audio screens' remote tracks (placeholder tones), stream and podcast feed on
	 * http://127.0.0.1:8765/, with the stream server's /7.html; the feed's newest episode
	 * is gone (404). Registers each track with ShadowMediaPlayer: the served ones and the bundled
	 * assets with their length (the live stream with an hour, as it does not end), the gone one
	 * with the IOException that opening it gives. Starts the AudioService that binds reach.
	 */
	static HttpServer serveAudio() throws Exception {
		// A fresh process: no LocalBroadcastManager of an earlier run, with its receivers, is left.
		java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		// mInstance is the static singleton; clearing it makes getInstance build a fresh manager
		// with no receivers.
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// Nor the cache maps that an earlier run's AudioCacheService kept, whose files are gone.
		java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("caches");
		caches.setAccessible(true);
		// Null lets the next AudioCacheService start without maps.
		caches.set(null, null);
		// As Android does: java.io.tmpdir is the app's cache directory, which the offline cache uses.
		System.setProperty("java.io.tmpdir", org.robolectric.RuntimeEnvironment.getApplication().getCacheDir().getPath());
		// Every served URL and every media registration below is built from this base, so its port
		// must match the server's.
		String base = "http://127.0.0.1:8765/";
		// The map is both the server's content and the list of tracks registered below; each key
		// is a path without its leading slash.
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		// The tracks last 30, 5 and 10 seconds; a 10-second tone also serves as the stream's
		// bytes.
		files.put("remote.wav", tone(30));
		files.put("ep1.wav", tone(5));
		files.put("ep2.wav", tone(10));
		files.put("stream", tone(10));
		// The stream server's statistics page: listeners, status, peak, max, unique, bitrate, song.
		files.put("7.html", "<html><body>3,1,7,32,5,128,Loopback band - Loopback song</body></html>".getBytes("UTF-8"));
		// The first item points to gone.wav, which is not in files, so the server answers 404 for
		// it.
		files.put("feed.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
				+ "<title>Loopback podcast</title><link>" + base + "</link><description>Three episodes</description>"
				+ "<author>Host</author>" + episode(base, "Episode 3", "Mon, 20 May 2024 08:00:00 GMT", "gone.wav")
				+ episode(base, "Episode 2", "Mon, 13 May 2024 08:00:00 GMT", "ep2.wav")
				+ episode(base, "Episode 1", "Mon, 06 May 2024 08:00:00 GMT", "ep1.wav") + "</channel></rss>").getBytes("UTF-8"));
		// A backlog of 0 asks for the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			// "/ep1.wav" looks up "ep1.wav"; any path not in the map gets 404.
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			// -1 tells HttpServer there is no body; a known file is sent with its exact length.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			// Closing the body stream ends the exchange, including the empty 404 reply.
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();

		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			// "stream" gets an hour and a .wav its real length: tone(5) holds 40000 frames at 8000
			// per second, giving 5000 ms. 7.html and feed.xml get -1 and are not registered.
			int length = file.getKey().equals("stream") ? 3600000 : file.getKey().endsWith(".wav") ? millis(new ByteArrayInputStream(file.getValue())) : -1;
			if (length > 0) {
				// The second MediaInfo argument is the preparation delay: 200 ms for the network
				// copy, 0 for the cached copy.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + file.getKey()), new ShadowMediaPlayer.MediaInfo(length, 200));
				// Its downloaded copy in the offline cache plays the same, without the network's delay.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheMap.EMPTY.getPath(base + file.getKey())), new ShadowMediaPlayer.MediaInfo(length, 0));
			}
		}
		// Registered as an exception, so setting gone.wav as a data source throws this IOException
		// instead of playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(base + "gone.wav"), new IOException("404 Not Found"));
		// The tags that a metadata reader finds in the remote tone.
		DataSource tagged = DataSource.toDataSource(base + "remote.wav", new java.util.HashMap<String, String>());
		// Artist, album and year are given for remote.wav only, so other tracks report no tags.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(tagged, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(tagged, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(tagged, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
		// An asset plays from the app's package file at its offset, which identifies it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each file under assets/audio is registered by descriptor, offset and length, which the
		// transform turns into a key "asset@" plus the offset.
		android.content.res.AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		for (String asset : assets.list("audio")) {
			AssetFileDescriptor file = assets.openFd("audio/" + asset);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
					new ShadowMediaPlayer.MediaInfo(millis(assets.open("audio/" + asset)), 0));
			// Only the descriptor is closed; the registration keeps the values already read.
			file.close();
		}

		// Created once for the whole run: bindService and runServices share this instance, so its
		// state survives screen changes.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// A bind to the AudioService component receives the binder that onBind(null) returned.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
		return server;
	}

	/** Starts the AudioCacheService that the screens' binds with AudioCache.action.START reach. */
	static void serveCache() {
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Matched by an intent with action AudioCache.action.START, so a bind with another action
		// does not reach this instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PACKAGE + ".AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class),
				new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cacheService.onBind(null));
	}

	/**
	 * An RSS item whose enclosure is base + file, typed audio/wav, with the title reused in its
	 * description.
	 */
	private static String episode(String base, String title, String date, String file) {
		return "<item><title>" + title + "</title><description>" + title + " of the loopback podcast</description><pubDate>"
				+ date + "</pubDate><enclosure url=\"" + base + file + "\" type=\"audio/wav\" length=\"1\"/></item>";
	}

	/** A WAV file of a 440 Hz tone, 8 kHz 8-bit mono. */
	private static byte[] tone(int seconds) throws IOException {
		// One byte per sample at 8000 samples a second: tone(5) makes 40000 samples.
		byte[] samples = new byte[seconds * 8000];
		for (int i = 0; i < samples.length; i++) {
			// 440 cycles per second at amplitude 40, well inside a signed byte's range.
			samples[i] = (byte) (40 * Math.sin(2 * Math.PI * 440 * i / 8000));
		}
		// 8000 Hz, 8 bits, one channel, signed, little-endian; this frame rate is what millis
		// later divides by.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// AudioSystem.write puts the WAV header in front of the raw samples.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	private static int millis(InputStream wav) throws Exception {
		// getAudioFileFormat needs a stream that supports mark and reset, which
		// BufferedInputStream adds.
		AudioFileFormat format = AudioSystem.getAudioFileFormat(new java.io.BufferedInputStream(wav));
		// Computed in long so long files cannot overflow int: 240000 frames at 8000 per second
		// give 30000 ms.
		return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
	}

	/**
	 * Runs the intents that the app started services with, as Android would: the AudioService
	 * that serveAudio started takes its own, an IntentService handles each in a new instance, and
	 * any other service is created and started with it.
	 */
	@SuppressWarnings("unchecked")
	static void runServices() throws Exception {
		Intent intent;
		// Each intent is taken off the queue, so every start runs once; services that a run starts
		// join the queue and run in this same loop.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				// Every start uses flags 0 and start id 1; the instance is never stopped or
				// destroyed here.
				audioService.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class && cacheService != null) {
				cacheService.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// onHandleIntent is protected, so it is called through reflection. It runs on the
				// calling thread, not a worker, and the new instance is not destroyed.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(type).create().get(), intent);
			} else {
				// Built with the intent, created, and given onStartCommand once.
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
			// Idling after each service lets its posted work and local broadcasts reach the screen
			// before the next intent runs.
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Android's managed dialogs, which Robolectric prepares only when it creates one: a dialog is
	 * created once per activity (until removeDialog) and prepared again at each show.
	 */
	@org.robolectric.annotation.Implements(Activity.class)
	public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity {
		/**
		 * The activity this shadow stands in for; onCreateDialog and onPrepareDialog are called on
		 * it.
		 */
		@org.robolectric.annotation.RealObject
		private Activity activity;

		@Override
		@org.robolectric.annotation.Implementation
		protected boolean showDialog(int id, android.os.Bundle args) {
			// dialogForId is ShadowActivity's per-activity map; storing a dialog in it lets later
			// shows of the same id reuse that dialog.
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			ClassParameter<Integer> idParameter = ClassParameter.from(int.class, id);
			ClassParameter<android.os.Bundle> argsParameter = ClassParameter.from(android.os.Bundle.class, args);
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", idParameter, argsParameter);
				// When the activity creates no dialog for the id, false is returned and nothing is
				// stored, so the next show asks again.
				if (dialog == null) {
					return false;
				}
				dialogs.put(id, dialog);
			}
			// Runs on every show, also for a reused dialog, so the dialog's content can change
			// between shows.
			ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", idParameter,
					ClassParameter.from(Dialog.class, dialog), argsParameter);
			dialog.show();
			return true;
		}
	}

	/** Opens the app's screen that intent names over the one on screen, which stops until it comes back. */
	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// CLEAR_TOP counts only when a screen of that class already waits below; otherwise the
		// intent opens a new screen as usual.
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				&& below.stream().anyMatch(screen -> screen.get().getClass() == type);
		// A screen still running is kept below; a finishing one, or one that CLEAR_TOP removes, is
		// destroyed.
		if (controller != null && !controller.get().isFinishing() && !clearTop) {
			below.push(controller.pause().stop());
		} else if (controller != null) {
			controller.pause().stop().destroy();
		}
		// FLAG_ACTIVITY_CLEAR_TOP closes the screens above the one of type; a single-top one takes the intent.
		while (clearTop && below.peek().get().getClass() != type) {
			below.pop().destroy();
		}
		if (clearTop && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			// The existing screen is restarted and given the intent through onNewIntent, so it
			// keeps its state.
			controller = below.pop().restart().newIntent(intent).resume().postResume();
		} else {
			if (clearTop) {
				// Without SINGLE_TOP the target is destroyed too, and a fresh screen is built with
				// the intent.
				below.pop().destroy();
			}
			// setup runs create, start, post-create and resume; visible attaches the window so
			// views measure and draw.
			controller = Robolectric.buildActivity(type, intent).setup().visible();
		}
		resumed();
	}

	/** Lets the screen now on top, just resumed, start its services and page, and names it. */
	private void resumed() throws Exception {
		// Idling first lets the screen's posted work run and its startService calls reach the
		// queue that runServices drains.
		ShadowLooper.idleMainLooper();
		runServices();
		loadPage(controller.get());
		// Prints "== Class (title)" as a marker in the trace.
		System.out.println("== " + controller.get().getClass().getSimpleName() + " (" + controller.get().getTitle() + ")");
	}

	private void step(String step) throws Exception {
		Activity activity = controller.get();
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		System.out.println("-- " + step);
		// Read before the step acts, so a click targets the dialog already on screen rather than
		// one the click opens.
		Dialog shown = ShadowDialog.getLatestDialog();
		if (step.startsWith("click:") || step.startsWith("longclick:")) {
			click(shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : activity.getWindow().getDecorView(), arg, step.startsWith("long"));
		} else if (step.startsWith("seek:")) {
			SeekBar seekBar = find(activity.getWindow().getDecorView(), SeekBar.class);
			seekBar.setProgress(Integer.parseInt(arg));
			// setProgress alone reports fromUser as false, so the listener is also called with
			// true, as a drag would do.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(arg), true);
		} else if (step.startsWith("wait:")) {
			// Advances the main looper's clock by MS and runs the tasks due within that time.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
		} else if (step.startsWith("grant:") || step.startsWith("deny:")) {
			answer(activity, arg, step.startsWith("grant:"));
		} else if (step.equals("rotate")) {
			// "+port" and "+land" change only the orientation; a screen not in landscape turns to
			// landscape.
			org.robolectric.RuntimeEnvironment.setQualifiers(activity.getResources().getConfiguration().orientation
					== android.content.res.Configuration.ORIENTATION_LANDSCAPE ? "+port" : "+land");
			// Recreating destroys the old instance; activity is reassigned so the rest of the step
			// reads the new one.
			activity = controller.recreate().get();
		} else if (step.startsWith("storage:")) {
			org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(arg);
		} else if (step.startsWith("menu:")) {
			// The name is an id in the app's package; an unknown name gives 0, which matches no
			// item.
			shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(arg, "id", PACKAGE));
		} else if (step.equals("up")) {
			// android.R.id.home is the item that the Up arrow sends.
			shadowOf(activity).clickMenuItem(android.R.id.home);
		} else if (step.equals("back")) {
			// Both key events are sent because back is handled when the key is released.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (step.startsWith("link:")) {
			WebView web = find(activity.getWindow().getDecorView(), WebView.class);
			// A value with a scheme is used as is; any other resolves against the current page's
			// folder, so "b.html" on a page ending "/docs/a.html" gives ".../docs/b.html".
			String url = arg.matches("[a-zA-Z.+-]+:.*") ? arg : web.getUrl().substring(0, web.getUrl().lastIndexOf('/') + 1) + arg;
			// When the client returns false the WebView loads the URL itself, so loadUrl plays
			// that part.
			if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
				web.loadUrl(url);
			}
		} else if (step.equals("pageerror")) {
			WebView web = find(activity.getWindow().getDecorView(), WebView.class);
			shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", web.getUrl());
		} else if (step.startsWith("dialog:")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Any value other than "negative" presses the positive button.
			int which = arg.equals("negative") ? android.content.DialogInterface.BUTTON_NEGATIVE : android.content.DialogInterface.BUTTON_POSITIVE;
			// The support and framework AlertDialog are separate classes, each with its own
			// getButton.
			if (dialog instanceof android.support.v7.app.AlertDialog) {
				((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
			} else {
				((android.app.AlertDialog) dialog).getButton(which).performClick();
			}
		}
		ShadowLooper.idleMainLooper();
		// The menu is null until it is created; an item with an expanded action view is printed as
		// progress.
		if (shadowOf(activity).getOptionsMenu() != null) {
			for (int i = 0; i < shadowOf(activity).getOptionsMenu().size(); i++) {
				MenuItem item = shadowOf(activity).getOptionsMenu().getItem(i);
				if (item.isActionViewExpanded()) {
					System.out.println("progress: " + item.getTitle());
				}
			}
		}
		// Same order as after open: services, then the page, then the report, so the report sees
		// the effects of both.
		runServices();
		loadPage(activity);
		report(activity);
	}

	/** Plays the web engine's part: a page that the WebView was asked to load starts and finishes. */
	private void loadPage(Activity activity) {
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		// Only a URL not yet loaded triggers the callbacks, so repeated steps on one page do not
		// reload it.
		if (web != null && web.getUrl() != null && !web.getUrl().equals(loadedUrl)) {
			loadedUrl = web.getUrl();
			// Adding the URL to the history lets the WebView's own back navigation see it.
			shadowOf(web).pushEntryToHistory(loadedUrl);
			shadowOf(web).getWebViewClient().onPageStarted(web, loadedUrl, null);
			shadowOf(web).getWebViewClient().onPageFinished(web, loadedUrl);
			// Idling lets work that onPageFinished posted run before the report.
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Prints what the step started, showed or ended, and follows an activity this app started; a
	 * finished screen gives way to the one below it, which resumes.
	 */
	private void report(Activity activity) throws Exception {
		// The next started activity is taken off the shadow's list, so each start is reported
		// once.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started.toUri(0));
			if (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction())) {
				// Kept until a grant or deny of WRITE_SETTINGS returns a result for it.
				settingsScreen = started;
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			// Reset so the same toast is not printed again after the next step.
			ShadowToast.reset();
		}
		int[] codes = {android.media.RingtoneManager.TYPE_RINGTONE, android.media.RingtoneManager.TYPE_NOTIFICATION,
				android.media.RingtoneManager.TYPE_ALARM};
		String[] types = {"ringtone", "notification", "alarm"};
		for (int i = 0; i < codes.length; i++) {
			android.net.Uri sound = android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, codes[i]);
			// put returns the previous URI, so a sound prints when it first appears or changes,
			// not on every step.
			if (sound != null && !sound.equals(sounds.put(codes[i], sound))) {
				System.out.println("default " + types[i] + " sound: " + sound);
			}
		}
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		if (web != null) {
			System.out.println("page: " + web.getUrl());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		if (activity.isFinishing()) {
			System.out.println("finished: " + activity.getClass().getSimpleName());
		}
		// A start into this app opens that screen; a start into another app is only printed.
		if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(PACKAGE)) {
			open(started);
		} else if (activity.isFinishing() && !below.isEmpty()) {
			// The finished top screen is destroyed, and the screen below comes back through
			// restart and resume.
			controller.pause().stop().destroy();
			controller = below.pop().restart().resume().postResume();
			resumed();
		}
	}

	private void click(View view, String text, boolean longClick) {
		// A list row matches when its first text equals TEXT. Long clicks skip this and reach the
		// row's views below instead.
		if (view instanceof AdapterView && !longClick) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (!texts(list.getChildAt(i)).isEmpty() && texts(list.getChildAt(i)).get(0).equals(text)) {
					// The position adds the first visible position to the child index, so rows
					// scrolled out above are counted.
					list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
					return;
				}
			}
		}
		// The match is the exact text of a TextView, or the content description of a visible
		// ImageButton.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)
				|| view instanceof ImageButton && view.getVisibility() == View.VISIBLE && text.equals(view.getContentDescription())) {
			View target = view;
			// Climbs to the nearest ancestor that takes this kind of click, such as a row around a
			// title TextView; it stops at the root.
			while (!(longClick ? target.isLongClickable() : target.isClickable()) && target.getParent() instanceof View) {
				target = (View) target.getParent();
			}
			if (longClick) {
				target.performLongClick();
			} else {
				target.performClick();
			}
			return;
		}
		// The search goes depth-first through every child.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				click(((ViewGroup) view).getChildAt(i), text, longClick);
			}
		}
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first in child order, so the first match in layout order wins; null when there is
		// none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ImageButton && view.getContentDescription() != null) {
			// An image button shows as "[description]" and a WebView as "[web page URL]", so they
			// appear in the printed texts.
			out.add("[" + view.getContentDescription() + "]");
		} else if (view instanceof WebView) {
			out.add("[web page " + ((WebView) view).getUrl() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	private void show() throws Exception {
		Activity activity = controller.get();
		View window = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog still showing is printed first, since its window is not part of the activity's
		// PNG.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		// The bitmap takes the window's measured size, set by the w360dp-h640dp qualifiers in
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// GraphicsMode NATIVE makes this draw real pixels rather than a blank canvas.
		window.draw(new Canvas(bitmap));
		String png = System.getProperty("start.png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen (" + activity.getClass().getSimpleName() + "), written to " + png + ":");
		for (String text : texts(window)) {
			System.out.println("  " + text);
		}
	}
}
