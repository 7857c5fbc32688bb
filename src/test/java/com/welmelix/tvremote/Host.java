package com.welmelix.tvremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.welmelix.tvremote.view.ActivityDeviceList;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInTv;

/**
 * Android's part around the app, as a phone does it, for the start and the tests: Wi-Fi with this
 * machine's loopback address, UpnpService created and its binder handed to bindService, and TVs
 * joining the app's UPnP registry in-process. UPnP is kept off every real network interface.
 */
public class Host {

	static {
		// Cling may use only an interface name that matches none, so no traffic leaves this
		// machine.
		System.setProperty("org.fourthline.cling.network.useInterfaces", "no-such-interface");
		// Spinners select as on a device: onItemSelected comes with the selected view, at layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	public final Application app = RuntimeEnvironment.getApplication();
	private final ServiceController<UpnpService> service;
	private final List<StandInTv> tvs = new ArrayList<StandInTv>();

	public Host(boolean wifiConnected) throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = wifiConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		// Connectivity and WifiManager get the same connected state, so any Wi-Fi check the app
		// makes gives one answer.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				wifiConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(wifiConnected);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setConnectionInfo(info);

		// One service is created, and its binder goes to every bindService for this intent. The
		// app and upnp() therefore share one registry.
		service = Robolectric.buildService(UpnpService.class).create();
		Intent intent = new Intent(app, UpnpService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, UpnpService.class), service.get().onBind(intent));
	}

	public AndroidUpnpService upnp() {
		return (AndroidUpnpService) service.get().onBind(null);
	}

	public void add(StandInTv tv) throws Exception {
		// The TV is tracked so stop() ends it. remove() keeps it tracked for the same reason.
		tvs.add(tv);
		upnp().getRegistry().addDevice(tv.device());
	}

	public void remove(StandInTv tv) throws Exception {
		upnp().getRegistry().removeDevice(tv.device());
	}

	public ActivityController<ActivityDeviceList> launch() {
		ActivityController<ActivityDeviceList> controller = Robolectric.buildActivity(ActivityDeviceList.class).setup();
		// Run whatever setup posted to the main looper, so the caller sees the activity settled.
		idle();
		return controller;
	}

	/** Ends what Android would end with the app's process: the UPnP stack and its threads. */
	public void stop() {
		for (StandInTv tv : tvs)
			tv.stop();
		// The TVs stop before the service is destroyed.
		service.destroy();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked after each idle and before the deadline test, so a condition
		// that holds on the last pass still counts.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(10);
		}
	}
}
