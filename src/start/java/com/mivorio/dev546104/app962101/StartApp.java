package com.mivorio.dev546104.app962101;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric (see README): starts the launcher, or the activity that
 * -Dstart.activity names, drives it to resumed, runs the steps of -Dstart.steps (separated by
 * ';'), then writes a PNG of the window (-Dstart.png, default target/screen.png) and prints the
 * texts on screen. Steps: click:TEXT taps the view or list row showing TEXT; menu:ID selects the
 * options item R.id.ID; up; back; link:URL hands URL to a WebView's client as a tapped link;
 * pageerror fails the WebView's current page; dialog:BUTTON presses a button (positive,
 * negative) of the dialog on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	private static final String PACKAGE = "com.mivorio.dev546104.app962101";
	private ActivityController<? extends Activity> controller;
	private String loadedUrl;

	@Test
	public void start() throws Exception {
		// This host has no other apps: an intent that only another app would take finds none.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		String name = System.getProperty("start.activity", "");
		open(new Intent().setClassName(PACKAGE, PACKAGE + "." + (name.isEmpty() ? "LauncherActivity" : name)));
		for (String step : System.getProperty("start.steps", "").split(";")) {
			if (!step.trim().isEmpty()) {
				step(step.trim());
			}
		}
		show();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(type, intent).setup().visible();
		ShadowLooper.idleMainLooper();
		loadPage(controller.get());
		System.out.println("== " + type.getSimpleName() + " (" + controller.get().getTitle() + ")");
	}

	private void step(String step) throws Exception {
		Activity activity = controller.get();
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		System.out.println("-- " + step);
		if (step.startsWith("click:")) {
			click(activity.getWindow().getDecorView(), arg);
		} else if (step.startsWith("menu:")) {
			shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(arg, "id", PACKAGE));
		} else if (step.equals("up")) {
			shadowOf(activity).clickMenuItem(android.R.id.home);
		} else if (step.equals("back")) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (step.startsWith("link:")) {
			WebView web = find(activity.getWindow().getDecorView(), WebView.class);
			String url = arg.matches("[a-zA-Z.+-]+:.*") ? arg : web.getUrl().substring(0, web.getUrl().lastIndexOf('/') + 1) + arg;
			if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
				web.loadUrl(url);
			}
		} else if (step.equals("pageerror")) {
			WebView web = find(activity.getWindow().getDecorView(), WebView.class);
			shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", web.getUrl());
		} else if (step.startsWith("dialog:")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			int which = arg.equals("negative") ? android.content.DialogInterface.BUTTON_NEGATIVE : android.content.DialogInterface.BUTTON_POSITIVE;
			if (dialog instanceof android.support.v7.app.AlertDialog) {
				((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
			} else {
				((android.app.AlertDialog) dialog).getButton(which).performClick();
			}
		}
		ShadowLooper.idleMainLooper();
		loadPage(activity);
		report(activity);
	}

	/** Plays the web engine's part: a page that the WebView was asked to load starts and finishes. */
	private void loadPage(Activity activity) {
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		if (web != null && web.getUrl() != null && !web.getUrl().equals(loadedUrl)) {
			loadedUrl = web.getUrl();
			shadowOf(web).pushEntryToHistory(loadedUrl);
			shadowOf(web).getWebViewClient().onPageStarted(web, loadedUrl, null);
			shadowOf(web).getWebViewClient().onPageFinished(web, loadedUrl);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Prints what the step started, showed or ended, and follows an activity this app started. */
	private void report(Activity activity) throws Exception {
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started.toUri(0));
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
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
		if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(PACKAGE)) {
			open(started);
		}
	}

	private void click(View view, String text) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (!texts(list.getChildAt(i)).isEmpty() && texts(list.getChildAt(i)).get(0).equals(text)) {
					list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
					return;
				}
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			View target = view;
			while (!target.isClickable() && target.getParent() instanceof View) {
				target = (View) target.getParent();
			}
			target.performClick();
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				click(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private static <T extends View> T find(View view, Class<T> type) {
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
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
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
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		String png = System.getProperty("start.png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen (" + activity.getClass().getSimpleName() + "), written to " + png + ":");
		for (String text : texts(window)) {
			System.out.println("  " + text);
		}
	}
}
