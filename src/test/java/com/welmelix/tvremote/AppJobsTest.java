/*
 * Exercises the device-list screen under Robolectric: each test builds a Host with Wi-Fi on or
 * off, launches ActivityDeviceList through it, and checks what the app shows, starts, binds and
 * stores. TVs join and leave through the Host's UPnP registry, so list changes arrive on another
 * thread and the tests run the main looper with Host.waitFor until they land. Macros live in
 * static App state and default shared preferences, and the restart test depends on that between
 * its two Hosts. The host field lets stopHost end the UPnP stack and StandInTv threads after each
 * test, pass or fail.
 */
package com.welmelix.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelix.tvremote.control.Macro;
import com.welmelix.tvremote.view.ActivityAppPreference;
import com.welmelix.tvremote.view.ActivityDeviceList;
import com.welmelix.tvremote.view.ActivityHtmlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTv;

/** The jobs of the device list: start, TV list, pages, About, macro storage and exit. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	/**
	 * Set by every test; it stays null only if a test throws before building its Host, which
	 * stopHost checks for.
	 */
	private Host host;

	/**
	 * Runs after every test, failed or not, so the UPnP threads of one test do not outlive it.
	 */
	@After
	public void stopHost() {
		if (host != null)
			host.stop();
	}

	/**
	 * Returns a StandInTv with no services; callers chain ircc() or connectionManager(...) to
	 * choose what it offers, and only IRCC devices reach the list.
	 */
	private static StandInTv tv(String name) {
		return new StandInTv(name, "Loopback Electronics", "LX-100");
	}

	@Test
	public void wifiOffShowsTheDialogWhoseOkClosesTheApp() throws Exception {
		// false makes the Host report Wi-Fi as disconnected and disabled.
		host = new Host(false);
		ActivityDeviceList activity = host.launch().get();

		// The dialog appears during launch, so it is already the latest one here.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.text_wifi_need_on), shadowOf(dialog).getTitle().toString());
		// With Wi-Fi off the app binds nothing.
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the main looper run what the button click posted before the finishing check.
		Host.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wifiOnBindsTheServiceLocksWifiAndReadsMacros() throws Exception {
		host = new Host(true);
		ActivityDeviceList activity = host.launch().get();

		// One binding, served by the UpnpService binder that the Host registered for this intent.
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
		// One Wi-Fi lock is held while the app runs; the back-twice test sees the count drop to 0.
		assertEquals(1, shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		// A first start holds one sample macro at index 0, titled CH 10.
		assertEquals("CH 10", App.getMacro(0).getTitle());
		// No TV has been added, so the empty-list message shows.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_device_msg).getVisibility());
	}

	@Test
	public void listShowsIrccTvsOnlyAndFollowsThemComingAndLeaving() throws Exception {
		host = new Host(true);
		// It offers a connection manager but no IRCC, so it must stay out of the list for the
		// whole test.
		host.add(tv("Kitchen Radio").connectionManager("http-get:*:audio/mpeg:*"));
		ActivityDeviceList activity = host.launch().get();
		final ListView list = (ListView) activity.findViewById(R.id.device_list);
		TextView noDevice = (TextView) activity.findViewById(R.id.no_device_msg);
		assertEquals(View.VISIBLE, noDevice.getVisibility());

		StandInTv tv = tv("Living Room TV").ircc();
		// Added after launch, so the list has to change while the activity is running.
		host.add(tv);
		// The registry reports the TV on its own thread; the list changes only on the UI thread.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		// The registry has queued the update on the main looper, which has not run yet, so the
		// adapter is still empty.
		assertEquals(0, list.getAdapter().getCount());
		// waitFor runs the main looper until the update lands and one row is laid out.
		Host.waitFor(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("Living Room TV", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		// The model line is the manufacturer and the model name joined by one space.
		assertEquals("Loopback Electronics LX-100", ((TextView) row.findViewById(R.id.model_info)).getText().toString());
		// getCreatedFromResId checks which drawable resource the icon came from.
		assertEquals(R.drawable.icon_tv, shadowOf(((ImageView) row.findViewById(R.id.device_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, noDevice.getVisibility());

		// Taking the TV out of the registry removes its row and brings the empty message back.
		host.remove(tv);
		Host.waitFor(() -> list.getChildCount() == 0);
		assertEquals(View.VISIBLE, noDevice.getVisibility());

		// Refresh only shows the discovery toast here; no change to the list is asserted.
		activity.findViewById(R.id.refresh_btn).performClick();
		Host.idle();
		assertEquals(activity.getString(R.string.msg_tv_discovery), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void usageShowsOnceAndHelpAndMenuOpenTheirPages() throws Exception {
		host = new Host(true);
		ActivityDeviceList activity = host.launch().get();
		// The first launch opens the usage page by itself.
		Intent usage = shadowOf(activity).getNextStartedActivity();
		assertEquals("file:///android_asset/Usage.html", usage.getStringExtra(ActivityHtmlView.HTML_FILE_EXTRA));
		// A second launch in the same test starts no activity, so the usage page is shown only on
		// the first start.
		assertNull(shadowOf(host.launch().get()).getNextStartedActivity());

		activity.findViewById(R.id.help_btn).performClick();
		// Builds the HTML page from the intent the help button started, so its title, URL and back
		// button can be checked.
		ActivityHtmlView help = Robolectric.buildActivity(ActivityHtmlView.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Help", help.getTitle().toString());
		assertEquals("file:///android_asset/Help.html", shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
		Button back = (Button) help.findViewById(R.id.back_btn);
		assertEquals("Return", back.getText().toString());
		back.performClick();
		assertTrue(help.isFinishing());

		// RoboMenu gives onCreateOptionsMenu a menu to fill whose items can be read back.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Usage", menu.findItem(R.id.menu_usage).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_usage);
		// The menu's Usage item opens the same page as the automatic start.
		assertEquals(usage.getStringExtra(ActivityHtmlView.HTML_FILE_EXTRA), shadowOf(activity).getNextStartedActivity().getStringExtra(ActivityHtmlView.HTML_FILE_EXTRA));
		shadowOf(activity).clickMenuItem(R.id.menu_about_app);
		assertEquals(ActivityAppPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsNameAndVersionAndOffersRatingAndSharing() throws Exception {
		host = new Host(true);
		ActivityDeviceList activity = host.launch().get();
		// Takes the automatic usage start off the queue, so the next started activity is the one
		// the About button opened.
		shadowOf(activity).getNextStartedActivity();
		activity.findViewById(R.id.about_btn).performClick();
		ActivityAppPreference about = Robolectric.buildActivity(ActivityAppPreference.class, shadowOf(activity).getNextStartedActivity()).setup().get();

		// Category 0 holds the name and version entry; category 1 holds rating, then sharing.
		Preference version = ((PreferenceCategory) about.getPreferenceScreen().getPreference(0)).getPreference(0);
		assertEquals("TV Remote", version.getTitle().toString());
		assertEquals("V 1.0", version.getSummary().toString());
		PreferenceCategory prefs = (PreferenceCategory) about.getPreferenceScreen().getPreference(1);
		Preference rating = prefs.getPreference(0);
		// The click listeners are called directly; each one must start exactly one activity, read
		// back with getNextStartedActivity.
		rating.getOnPreferenceClickListener().onPreferenceClick(rating);
		// Rating opens the app's store page, given as the intent's data.
		assertEquals("https://play.google.com/store/apps/details?id=com.welmelix.tvremote", shadowOf(about).getNextStartedActivity().getDataString());
		Preference share = prefs.getPreference(1);
		share.getOnPreferenceClickListener().onPreferenceClick(share);
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Sharing wraps a send intent in a chooser; the inner intent's text names the package id.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.welmelix.tvremote"));
	}

	@Test
	public void macrosStartWithTheSampleAndSurviveARestart() throws Exception {
		host = new Host(true);
		ActivityDeviceList activity = host.launch().get();
		// Only the sample macro exists at first.
		assertEquals(1, App.Macros.size());
		Macro mine = new Macro(5, "Mine");
		mine.addAction(0, "Home");
		// Index 5 is new, so updateMacro adds it beside the sample at index 0.
		App.updateMacro(mine);
		// A press within two seconds of the start exits at once, as the back test shows, so this
		// single press closes the app and stores the macros.
		activity.onBackPressed();
		// The first Host is stopped before the second is built, so only one UPnP service runs at a
		// time.
		host.stop();

		host = new Host(true);
		// The new launch reads the stored macros back: the sample and the one at index 5.
		host.launch();
		assertEquals(2, App.Macros.size());
		assertEquals("Home", App.getMacro(5).getActions().get(0));
	}

	@Test
	public void backOnceWarnsAndTwiceSavesUnbindsAndCloses() throws Exception {
		host = new Host(true);
		ActivityDeviceList activity = host.launch().get();
		// A back press within two seconds of the start exits at once; a user's first press comes later.
		Thread.sleep(2100);
		// First press after the two seconds: a toast asks for a second tap and the activity stays.
		activity.onBackPressed();
		Host.idle();
		assertEquals(activity.getString(R.string.msg_tap_exit), ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());

		// A second press closes the activity, unbinds the one service connection, releases the
		// Wi-Fi lock and stores the macros under the "macros" preference key.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
		assertEquals(0, shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		// The stored value is text that contains the sample macro's title.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("macros", "").contains("CH 10"));
	}
}
