/*
 * Launches the device-list screen under Robolectric with native graphics after adding a UPnP TV
 * object that offers IRCC, ConnectionManager, AVTransport and RenderingControl to a Host. It then
 * waits until the list shows rows, prints the title, the no-device message when visible, and each
 * row's name and model text. Finally it draws the window into a PNG file.
 */
package com.welmelix.tvremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelix.tvremote.view.ActivityDeviceList;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInTv;

/**
 * Starts the app as a phone would, with a stand-in TV on the Wi-Fi, prints what the device list
 * shows and writes a picture of it to app/target/device-list.png. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host(true);
		host.add(new StandInTv("Living Room TV", "Loopback Electronics", "LX-100").ircc()
				.connectionManager("http-get:*:video/mp4:*,http-get:*:audio/mpeg:*").avTransport().renderingControl());
		ActivityDeviceList activity = host.launch().get();
		final ListView list = (ListView) activity.findViewById(R.id.device_list);
		// Reading the rows before the list has any child would print no device lines at all.
		Host.waitFor(() -> list.getChildCount() > 0);

		System.out.println("Screen: " + activity.getTitle());
		TextView noDevice = (TextView) activity.findViewById(R.id.no_device_msg);
		if (noDevice.getVisibility() == View.VISIBLE)
			System.out.println("  " + noDevice.getText());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.device_name)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.model_info)).getText());
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode is what
		// makes draw paint real pixels into it.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// This path is relative to the working directory, so the file lands in app/target, as the
		// printed line says, only when the test runs from the app module.
		try (FileOutputStream out = new FileOutputStream("target/device-list.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: app/target/device-list.png");
		host.stop();
	}
}
