/*
 * Subclasses supply flags through abstract methods, and onCreate reads them in a fixed order: the
 * content layout first, then the action bar's visibility and Up arrow, then the window tint handed
 * to onToolbarSwatchReady. Parent lookup goes through getParentIntent, which both ParentChecker
 * and the Up handler use, so the order of getParentClassNamesArray decides where Up leads.
 */
package com.mivorio.dev546104.app962101;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: lays out the content through setContentView(), sets up the action bar
 * and its title, offers Up to the first parent class of getParentClassNamesArray() that this app
 * declares, and hands the toolbar colours to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Decides once per key whether a screen's parent can be reached, that is whether one of the
	 * classes that getParentClassNamesArray() names is an activity of this app.
	 */
	public static class ParentChecker {
		/**
		 * Held per checker instance. Once a key is stored, later calls with that key return the
		 * stored answer without asking the activity again, even a different activity.
		 */
		private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

		public boolean isReachable(MivorioActivity activity, String key) {
			Boolean result = reachable.get(key);
			if (result == null) {
				result = activity.getParentIntent() != null;
				reachable.put(key, result);
			}
			return result;
		}
	}

	/** Lays out the screen's content; called by onCreate before the action bar is set up. */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is null when the theme gives no action bar; the toolbar flags are
		// then not applied.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}

		// -1 is what onToolbarSwatchReady treats as no colour. It stays -1 unless the subclass
		// asks for its theme's colorPrimary, and a missing attribute also yields -1 as the
		// getColor default.
		int windowTint = -1;
		if (getHandleCustomWindowColor()) {
			TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
			windowTint = a.getColor(0, -1);
			a.recycle();
		}
		onToolbarSwatchReady(windowTint, -1);
	}

	/**
	 * Called once the toolbar colours are known. -1 stands for no colour: the screen keeps its own
	 * window colour, or reads the toolbar tint from its theme.
	 */
	protected void onToolbarSwatchReady(int windowTint, int toolbarTint) {
	}

	/** Ads that wait for the screen call this once they may load; the ad service is a stand-in. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** The screens' own onCreateOptionsMenu(Menu) ends here, once their items are inflated. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		// super runs first even when handled is true, so the base menu is always created; either
		// result makes this return true.
		return super.onCreateOptionsMenu(menu) || handled;
	}

	/** An intent for the first parent class that this app declares, or null. */
	Intent getParentIntent() {
		for (String className : getParentClassNamesArray()) {
			Intent intent = new Intent().setClassName(this, className);
			// resolveActivityInfo is null for a class this app's manifest does not declare, so
			// that name is skipped and the next one is tried.
			if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
				return intent;
			}
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A detail screen just finishes. Any other screen starts its parent with CLEAR_TOP and
			// SINGLE_TOP, which returns to an existing instance instead of stacking a new one, and
			// then finishes too, even when no parent resolved.
			Intent parent = isDetailActivity() ? null : getParentIntent();
			if (parent != null) {
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
