/*
 * Builds the app's settings screen in code: onCreate hands the root returned by
 * createPreferenceHierarchy to the activity. The root has an info category showing the app name
 * and installed version, and a preferences category with two clickable entries. One entry opens
 * the store page for App.PACKAGE_NAME through an ACTION_VIEW intent, and the other sends a
 * plain-text recommendation through the system share chooser. Deprecation warnings are suppressed
 * because PreferenceActivity and its direct screen API are deprecated.
 */
package com.welmelix.tvremote.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.welmelix.tvremote.App;
import com.welmelix.tvremote.R;

@SuppressWarnings("deprecation")
public class ActivityAppPreference extends PreferenceActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
	}	
	
	private PreferenceScreen createPreferenceHierarchy() {

		// Each category is added to root before its own entries are added, because a category
		// needs the screen's PreferenceManager before it can attach children.
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		PreferenceCategory AppInfoPrefCat = new PreferenceCategory(this);
		AppInfoPrefCat.setTitle("App Info");
		root.addPreference(AppInfoPrefCat);
		
		// Looks up this package's own versionName; if the lookup throws NameNotFoundException, the
		// version entry is left out and the info category stays empty.
		try
		{
			Preference AppVersion = new Preference(this);
			AppVersion.setTitle(this.getString(R.string.app_name));
			AppVersion.setSummary("V " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
			AppInfoPrefCat.addPreference(AppVersion);
		}
		catch (PackageManager.NameNotFoundException e) {}
		
		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle("App Preferences");
		root.addPreference(inlinePrefCat);

		Preference RatingApp = new Preference(this);
		RatingApp.setTitle("Rating this App");
		RatingApp.setSummary("Rating this app in google play");
		// Returning true marks the click as consumed, so no default handling runs for this
		// preference.
		RatingApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + App.PACKAGE_NAME )));
				return true;
			}
		});
		inlinePrefCat.addPreference(RatingApp);		
		
		Preference ShareApp = new Preference(this);
		ShareApp.setTitle("Share this App");
		ShareApp.setSummary("Recommend this app to your friends");
		ShareApp.setOnPreferenceClickListener(shareAppClickListener);
		inlinePrefCat.addPreference(ShareApp);		
		
		return root;
	}
	
	/**
	 * Any exception while building or launching the share intent, such as no app able to take
	 * ACTION_SEND, is swallowed, so the click then does nothing.
	 */
	private final Preference.OnPreferenceClickListener shareAppClickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference p) 
		{
			try 
			{
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sony TV Remote");
				String sAux = "Let me recommend you this awesome application:\n\n";
				sAux = sAux + "Sony TV Remote" + "\n\n";
				sAux = sAux + "https://play.google.com/store/apps/details?id=" + App.PACKAGE_NAME + "\n\n";
				i.putExtra(android.content.Intent.EXTRA_TEXT, sAux);
				// createChooser wraps the ACTION_SEND intent so the user picks the target app each
				// time, under the title "Share to".
				startActivity(Intent.createChooser(i, "Share to"));
			} 
			catch(Exception e) 
			{
			}
			return true;
		}
	};
			
}
