/*
 * Checks the rules under the app's features without opening its screens: key-name lookup, macro
 * copying, action lists and playback, the device filter, file-size, extension and MIME-type
 * helpers, the renderer's file-type check, App's macro list by index, and the resource ids. Tests
 * that need a device start a Host with StandInTv devices through start, and stopHost ends it after
 * each test. App's static macro list is reset where a test depends on its content.
 */
package com.welmelix.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.welmelix.tvremote.control.IRCCCode;
import com.welmelix.tvremote.control.IRCCController;
import com.welmelix.tvremote.control.Macro;
import com.welmelix.tvremote.playto.AVTransportController;
import com.welmelix.tvremote.playto.Utility;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInTv;

/** The rules the jobs rest on: key codes, macros, the device filter, files and MIME types. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Stays null in tests that need no device; stopHost skips it then.
	 */
	private Host host;

	@After
	public void stopHost() {
		if (host != null)
			host.stop();
	}

	/** Starts the app with these TVs on the network; the host stops them afterwards. */
	private void start(StandInTv... tvs) throws Exception {
		host = new Host(true);
		for (StandInTv tv : tvs)
			host.add(tv);
		host.launch();
	}

	/**
	 * Key names are case-sensitive: num1 is unknown, although Num1 exists, and the lookup throws.
	 */
	@Test(expected = Exception.class)
	public void unknownKeyNameHasNoCode() throws Exception {
		IRCCCode.GetControlCode("num1");
	}

	@Test
	public void macroCopyIsIndependentAndActionListsPutDelaysFirst() {
		Macro macro = new Macro(2, "Two");
		macro.addAction(0, "Up");
		// The copy is deep: changing its action and title leaves the original as it was.
		Macro copy = macro.copy();
		copy.updateAction(0, "Down");
		copy.setTitle("Copy");
		// addAction leaves one empty entry after the added action.
		assertEquals(Arrays.asList("Up", ""), macro.getActions());
		assertEquals(Arrays.asList("Down", ""), copy.getActions());
		assertEquals("Two", macro.getTitle());

		String[] actions = Macro.GetActionList();
		// The list starts with the three delays, then the key names: the slice from index 3 must
		// equal its sorted copy and have as many entries as there are IRCC key names.
		assertArrayEquals(new String[] {"DELAY_100MS", "DELAY_500MS", "DELAY_1S", "AppliCast", "Audio"}, Arrays.copyOf(actions, 5));
		String[] keys = Arrays.copyOfRange(actions, 3, actions.length);
		String[] sorted = keys.clone();
		Arrays.sort(sorted);
		assertArrayEquals(sorted, keys);
		assertEquals(IRCCCode.GetControlKeyNames().length, keys.length);
		// The WithEmpty variant is the same list with "" in front.
		String[] withEmpty = Macro.GetActionListWithEmpty();
		assertEquals("", withEmpty[0]);
		assertArrayEquals(actions, Arrays.copyOfRange(withEmpty, 1, withEmpty.length));
	}

	@Test
	public void playMacroSkipsEmptyUnknownAndOddDelayActions() throws Exception {
		StandInTv tv = new StandInTv("Living Room TV", "Loopback Electronics", "LX-100").ircc();
		start(tv);
		Macro macro = new Macro(0, "Odd");
		// getActions returns the macro's own list, so addAll puts these unchecked entries into it,
		// including null and a delay length the list does not offer.
		macro.getActions().addAll(Arrays.asList("Bogus", "DELAY_2S", null, "Num1"));
		new IRCCController(tv.device()).PlayMacro(macro);
		// Only Num1 is sent; Bogus, DELAY_2S and null are skipped without an error.
		assertEquals(Arrays.asList(IRCCCode.GetControlCode("Num1")), tv.irccCodes);
	}

	@Test
	public void serviceManagerListsIrccDevicesOnceByUdn() throws Exception {
		start();
		// Feeding the registry listener directly tests its filter without the registry.
		ServiceManager.DeviceRegistryListener listener = App.ServiceManager.GetDeviceRegistryListener();
		StandInTv tv = new StandInTv("Living Room TV", "Loopback Electronics", "LX-100").ircc();
		// Only the model differs; InDeviceList below treats it as the listed TV, so membership
		// goes by UDN, not by object.
		StandInTv sameUdn = new StandInTv("Living Room TV", "Loopback Electronics", "LX-200").ircc();
		StandInTv noIrcc = new StandInTv("Kitchen Radio", "Loopback Electronics", "R-1").connectionManager("http-get:*:audio/mpeg:*");

		listener.deviceAdded(tv.device());
		listener.deviceAdded(sameUdn.device());
		listener.deviceAdded(noIrcc.device());
		// A null device is ignored.
		listener.deviceAdded(null);
		assertEquals(1, App.ServiceManager.GetDeviceList().size());
		// The first device with a UDN stays; a later one with the same UDN neither replaces it nor
		// adds a row.
		assertSame(tv.device(), App.ServiceManager.GetDeviceList().get(0));
		assertTrue(App.ServiceManager.InDeviceList(sameUdn.device()));
		assertFalse(App.ServiceManager.InDeviceList(noIrcc.device()));
		assertFalse(App.ServiceManager.InDeviceList(null));
		assertFalse(ServiceManager.ContainIRCCService(noIrcc.device()));

		// Removing a device that was never listed changes nothing; removing the listed one empties
		// the list.
		listener.deviceRemoved(noIrcc.device());
		assertEquals(1, App.ServiceManager.GetDeviceList().size());
		listener.deviceRemoved(tv.device());
		assertTrue(App.ServiceManager.GetDeviceList().isEmpty());
	}

	@Test
	public void sizesExtensionsAndMimeTypes() {
		// Worked values: 0 gives 0KB, 1536 gives 1KB, 2048 gives 2.00KB, 1024 × 1024 stays in KB
		// as 1024.00KB, and 3 × 1024 × 1024 + 100 gives 3.00MB.
		assertEquals("0KB", Utility.getFileSizeFromLong(0));
		assertEquals("1KB", Utility.getFileSizeFromLong(1536));
		assertEquals("2.00KB", Utility.getFileSizeFromLong(2048));
		assertEquals("1024.00KB", Utility.getFileSizeFromLong(1024 * 1024));
		assertEquals("3.00MB", Utility.getFileSizeFromLong(3 * 1024 * 1024 + 100));

		// The extension is the text after the last dot; no dot, a trailing dot or null give "".
		assertEquals("gz", Utility.getExtension("a.tar.gz"));
		assertEquals("", Utility.getExtension("README"));
		assertEquals("", Utility.getExtension("trailing."));
		assertEquals("", Utility.getExtension(null));

		// The extension's case is ignored, and an unknown extension gives
		// application/octet-stream.
		assertEquals("audio/mpeg", Utility.ExtensionToMimeType("MP3").toString());
		assertEquals("video/MP1S", Utility.ExtensionToMimeType("mpg").toString());
		assertEquals("video/mpeg", Utility.ExtensionToMimeType("m2v").toString());
		assertEquals("image/jpeg", Utility.ExtensionToMimeType("jpg").toString());
		assertEquals("application/octet-stream", Utility.ExtensionToMimeType("xyz").toString());
	}

	@Test
	public void fileTypeIsSupportedOnlyWhenTheSinkServesItOverHttp() throws Exception {
		// The sink lists three entries, but only the http-get ones count.
		StandInTv tv = new StandInTv("Living Room TV", "Loopback Electronics", "LX-100").ircc()
				.connectionManager("http-get:*:video/mp4:*,rtsp-rtp-udp:*:audio/mpeg:*,http-get:*:image/jpeg:*").avTransport();
		start(tv);
		AVTransportController controller = new AVTransportController(tv.device());
		// Holiday.MP4 matches video/mp4 despite its case, and photo.jpeg matches image/jpeg;
		// song.mp3 is offered only over rtsp, clip.avi is not listed, and a bare "mp4" has no dot
		// and so no extension.
		assertTrue(controller.IsFileTypeSupported(new File("Holiday.MP4")));
		assertTrue(controller.IsFileTypeSupported(new File("photo.jpeg")));
		assertFalse(controller.IsFileTypeSupported(new File("song.mp3")));
		assertFalse(controller.IsFileTypeSupported(new File("clip.avi")));
		assertFalse(controller.IsFileTypeSupported(new File("mp4")));
	}

	@Test
	public void appFindsReplacesAddsAndRemovesMacrosByIndex() {
		// App's macros are static, so the test starts from an empty list.
		App.Macros = new ArrayList<Macro>();
		assertNull(App.getMacro(3));
		App.updateMacro(new Macro(3, "First"));
		App.updateMacro(new Macro(7, "Other"));
		// An existing index is replaced, not added: two macros remain and index 3 holds Second.
		App.updateMacro(new Macro(3, "Second"));
		assertEquals(2, App.Macros.size());
		assertEquals("Second", App.getMacro(3).getTitle());

		// Removal matches by index alone: an untitled Macro(3) removes Second, and index 9,
		// absent, changes nothing.
		App.removeMacro(new Macro(3));
		App.removeMacro(new Macro(9));
		List<Macro> left = App.Macros;
		assertEquals(1, left.size());
		assertEquals("Other", left.get(0).getTitle());
	}

	@Test
	public void everyPackedResourceHasItsCommittedId() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			Map<Integer, String> names = new HashMap<Integer, String>();
			for (Field field : type.getFields())
				if (field.getType() == int.class && field.getInt(null) >= 0x7f000000)
					names.put(field.getInt(null), field.getName());
			if (names.isEmpty())
				continue;
			// The high 16 bits of one id give the block: an id 0x7f020005 gives 0x7f020000, and
			// the loop scans up to 0x7f0200ff.
			int first = names.keySet().iterator().next() & 0xffff0000;
			for (int id = first; id < first + 0x100; id++) {
				try {
					String name = resources.getResourceEntryName(id);
					// Each packed id must resolve to the resource type and entry name that its R
					// field declares.
					assertEquals(type.getSimpleName() + "/" + names.get(id), resources.getResourceTypeName(id) + "/" + name);
					checked++;
				} catch (Resources.NotFoundException e) {
					// Not packed: R.java names more than the app uses.
				}
			}
		}
		// At least one id must have been checked, so the test cannot pass on an empty scan.
		assertTrue(checked > 0);
	}
}
