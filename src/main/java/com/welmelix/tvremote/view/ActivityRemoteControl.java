/*
 * Shows the remote-control screen for the device from App.ServiceManager.GetActiveDevice() and
 * titles the window with that device's name. onCreate builds the list of pages: basic keys, menu
 * navigation and macros, plus a play-to page only when the device has an AVTransport service. The
 * inner SectionsPagerAdapter serves those pages to the ViewPager by position. RefreshAd then shows
 * or hides the banner ad depending on Google Play services. The options menu opens a usage page or
 * the about screen.
 */
package com.welmelix.tvremote.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.welmelix.tvremote.App;
import com.welmelix.tvremote.R;
import com.welmelix.tvremote.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

public class ActivityRemoteControl extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_control);
		// The friendly name is tried first; if reading it throws, the title falls back to the
		// model name.
		try {
			setTitle(App.ServiceManager.GetActiveDevice().getDetails()
					.getFriendlyName());
		} catch (Exception e) {
			setTitle(App.ServiceManager.GetActiveDevice().getDetails()
					.getModelDetails().getModelName());
		}
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// There are at most four pages, so a limit of 3 keeps every page's view alive while
		// swiping instead of rebuilding it.
		mViewPager.setOffscreenPageLimit(3);
		fragments = new ArrayList<Fragment>();
		// setDisplayTitle returns the fragment itself, so each page is created, titled and added
		// in one expression; list order is tab order.
		fragments.add((new FragmentBasicControl())
				.setDisplayTitle(getString(R.string.title_basic)));
		fragments.add((new FragmentMenuNavigate())
				.setDisplayTitle(getString(R.string.title_menu)));
		fragments.add((new FragmentMacro())
				.setDisplayTitle(getString(R.string.title_macro)));

		if (ServiceManager.ContainAVTransportService(App.ServiceManager
				.GetActiveDevice())) {
			fragments.add((new FragmentPlayTo()).setDisplayTitle(getString(R.string.title_play_to)));
		}
		// Set once the pages exist, since the adapter counts them.
		mViewPager.setAdapter(mSectionsPagerAdapter);

		RefreshAd();
	}
	/**
	 * Loads an ad only when Google Play services reports SUCCESS. For missing, outdated or
	 * disabled services it hides the ad view and shows the platform error dialog with request code
	 * 1. Any other result leaves the ad view as laid out, and exceptions are dropped so the screen
	 * still opens.
	 */
	private void RefreshAd() {
		try {
			AdView adView = (AdView) findViewById(R.id.adView);
			int resultCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			if (resultCode == ConnectionResult.SUCCESS) {
				try {
					adView.setVisibility(View.VISIBLE);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				} catch (Exception e) {
					adView.setVisibility(View.GONE);
				}
			} else if (resultCode == ConnectionResult.SERVICE_MISSING
					|| resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
					|| resultCode == ConnectionResult.SERVICE_DISABLED) {
				adView.setVisibility(View.GONE);
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						resultCode, this, 1);
				if (dialog != null) {
					dialog.show();
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_about_app, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items report true; any other item goes to the base class, whose answer is
		// returned.
		boolean returnval = true;
		switch (item.getItemId()) {
		case R.id.menu_usage: {
			Intent HelpIntent = new Intent(this, ActivityHtmlView.class);
			HelpIntent.putExtra(ActivityHtmlView.TITLE_EXTRA, "Usage");
			HelpIntent.putExtra(ActivityHtmlView.HTML_FILE_EXTRA,
					"file:///android_asset/Usage.html");
			HelpIntent.putExtra(ActivityHtmlView.BTN_TEXT_EXTRA, "OK");
			startActivityForResult(HelpIntent, 0);
			break;
		}
		case R.id.menu_about_app: {
			Intent AboutIntent = new Intent(this, ActivityAppPreference.class);
			startActivity(AboutIntent);
			break;
		}
		default:
			returnval = super.onOptionsItemSelected(item);
			break;
		}
		return returnval;
	}

	/**
	 * Serves pages straight from the activity's fragments list, so getCount and getItem follow its
	 * size and order. getPageTitle casts each page to IFragmentTitle, so every page added must
	 * implement it or a ClassCastException is thrown.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);

		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return ((IFragmentTitle) fragments.get(position)).getDisplayTitle();
		}
	}

	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;
	/**
	 * Filled in onCreate before the adapter is attached; it holds three pages, or four when the
	 * play-to page is added.
	 */
	private List<Fragment> fragments = null;
	private Device device = null;

}
