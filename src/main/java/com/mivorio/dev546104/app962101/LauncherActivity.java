/*
 * Shows one list row per title. The tapped row's index selects the class name to start, so the
 * titles and classes arrays must have the same length and order. As the root screen it names no
 * parents, so Up is never offered. It keeps the toolbar and leaves the window colour to its theme.
 */
package com.mivorio.dev546104.app962101;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's screens by their titles (R.array.launcher_titles) and opens
 * the one tapped (the class at the same place in R.array.launcher_classes). It is the parent that
 * R.array.activity_000_classes names.
 */
public class LauncherActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void setContentView() {
		setContentView(R.layout.launcher_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The array is read again on each tap; a class this app's manifest does not declare makes
		// startActivity throw ActivityNotFoundException.
		String className = getResources().getStringArray(R.array.launcher_classes)[position];
		startActivity(new Intent().setClassName(this, className));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isParentReachable() {
		// With this false, MivorioActivity turns the Up arrow off.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Launcher";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}
}
