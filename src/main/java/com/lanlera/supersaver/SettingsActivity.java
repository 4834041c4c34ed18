/*
 * Shows the preference screen from R.xml.pref inside a PreferenceActivity while passing
 * content-view, menu, title and lifecycle calls to an AppCompatDelegate so the support-library
 * theme and action bar apply. Turning on super boost is gated on the accessibility service: if it
 * is off, the change is refused, the accessibility settings are opened, and the box is ticked on
 * return only if the service was enabled meanwhile. While resumed, the activity watches the
 * show_notification preference and sends MService a matching command.
 */
package com.lanlera.supersaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	private Context appContext;
	private CheckBoxPreference superBoostPref;
	private AppPrefs settings;
	private boolean awaitingAccessibility;
	private AppCompatDelegate delegate;

	/**
	 * Created lazily so every override below gets the same delegate whatever lifecycle call
	 * reaches it first.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory is installed before super.onCreate so the delegate can take part in
		// inflating the views that follow.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		this.appContext = getApplicationContext();
		this.settings = AppPrefs.getInstance(this);
		this.awaitingAccessibility = false;
		addPreferencesFromResource(R.xml.pref);
		this.superBoostPref = (CheckBoxPreference) findPreference("enable_super_boost");
		// Returning false vetoes the change, leaving the box unticked until onPostResume confirms
		// the service.
		this.superBoostPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				boolean changed = true;
				// Super boost needs the accessibility service; ask the user to enable it first
				if ((Boolean) newValue && !MyAccessibilityService.isServiceEnabled(appContext)) {
					// Read in onPostResume when the user comes back from the accessibility
					// settings.
					awaitingAccessibility = true;
					new BoostLauncher(SettingsActivity.this, null).openAccessibilitySettings();
					changed = false;
				}
				return changed;
			}
		});

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home id is the action-bar up arrow, which simply closes this screen.
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
		// The flag is cleared first so the check runs once per attempt; setChecked stores the
		// value without calling the change listener, so the veto above is not re-run.
		if (this.awaitingAccessibility) {
			this.awaitingAccessibility = false;
			if (MyAccessibilityService.isServiceEnabled(this.appContext)) {
				this.superBoostPref.setChecked(true);
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so changes are not handled while the
		// screen is in the background.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Command 1 is sent when the notification is turned on; when turned off, the notification
		// is cancelled here first and command 2 is sent.
		if (key.equals("show_notification")) {
			if (this.settings.isShowNotification()) {
				startService(MService.createCommandIntent(this.appContext, 1));
			} else {
				DeviceUtils.cancelNotification(this.appContext);
				startService(MService.createCommandIntent(this.appContext, 2));
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}
}
