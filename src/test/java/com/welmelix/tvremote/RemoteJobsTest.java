/*
 * Exercises the remote-control screen and the Play To helpers against StandInTv devices placed in
 * the Host's in-process UPnP registry. startWith brings the app up as far as a listed TV, tapTv
 * opens ActivityRemoteControl from a tap on that row, and track sets up any activity and records
 * its controller so closeAll can pause, stop and destroy it before stopping the Host. Button and
 * macro tests compare the IRCC codes the TV received, in order, with IRCCCode lookups of the
 * expected key names. Play To tests write files to external storage and check what the TV fetched
 * over HTTP on port 8080; the last tests call AVTransportController and RenderingControlHelper
 * directly and wait for renderer events.
 */
package com.welmelix.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmelix.tvremote.control.IRCCCode;
import com.welmelix.tvremote.control.Macro;
import com.welmelix.tvremote.playto.AVTransportController;
import com.welmelix.tvremote.playto.HttpServer;
import com.welmelix.tvremote.playto.RenderingControlHelper;
import com.welmelix.tvremote.view.ActivityDeviceList;
import com.welmelix.tvremote.view.ActivityMacroConfiguration;
import com.welmelix.tvremote.view.ActivityRemoteControl;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInTv;

/** The jobs of the remote: its pages, macros and their editor, Play To and the renderer calls. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {

	/**
	 * Set by startWith, which every test calls first; closeAll relies on that.
	 */
	private Host host;
	private ActivityDeviceList deviceList;
	/**
	 * Filled by track in opening order; closeAll tears each controller down.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/**
	 * The activities are torn down before the Host, so the UPnP service is destroyed only once
	 * they are gone.
	 */
	@After
	public void closeAll() {
		for (ActivityController<?> controller : opened)
			controller.pause().stop().destroy();
		host.stop();
	}

	/**
	 * IRCC, an HTTP mp4 sink, AV transport and rendering control together give the remote all four
	 * pages and the volume panel.
	 */
	private static StandInTv fullTv() {
		return new StandInTv("Living Room TV", "Loopback Electronics", "LX-100").ircc()
				.connectionManager("http-get:*:video/mp4:*").avTransport().renderingControl();
	}

	/** Starts the app with this TV in the list, as far as the TV being listed. */
	private void startWith(StandInTv tv) throws Exception {
		host = new Host(true);
		host.add(tv);
		deviceList = host.launch().get();
		// Takes the automatic usage page off the queue, so tapTv's getNextStartedActivity returns
		// the remote.
		shadowOf(deviceList).getNextStartedActivity();
		// App.DeviceListAdapter changes on the main looper, so this waits until the TV is in it.
		Host.waitFor(() -> App.DeviceListAdapter.getCount() == 1);
	}

	/** Taps the TV on the device list and opens the remote that this starts. */
	private ActivityRemoteControl tapTv() {
		ListView list = (ListView) deviceList.findViewById(R.id.device_list);
		// The TV is the only row, at position 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return track(Robolectric.buildActivity(ActivityRemoteControl.class, shadowOf(deviceList).getNextStartedActivity()));
	}

	private <T extends Activity> T track(ActivityController<T> controller) {
		// setup drives the activity through create, start and resume; idle then runs what was
		// posted during it, before any view is read.
		opened.add(controller.setup());
		Host.idle();
		return controller.get();
	}

	/**
	 * Maps key names to IRCC codes in the given order, the same form as the list in which
	 * tv.irccCodes records what arrived.
	 */
	private static List<String> codes(String... keys) throws Exception {
		List<String> codes = new ArrayList<String>();
		for (String key : keys)
			codes.add(IRCCCode.GetControlCode(key));
		return codes;
	}

	/**
	 * Clicks in the given order, so the codes arrive in that order.
	 */
	private static void click(Activity activity, int... ids) {
		for (int id : ids)
			activity.findViewById(id).performClick();
	}

	@Test
	public void tappingATvOpensItsRemoteWithItsPages() throws Exception {
		startWith(fullTv());
		ActivityRemoteControl remote = tapTv();

		assertEquals("Living Room TV", remote.getTitle().toString());
		ViewPager pager = (ViewPager) remote.findViewById(R.id.pager);
		// Four pages for a TV with AV transport; the next test sees three without it.
		assertEquals(4, pager.getAdapter().getCount());
		String[] titles = new String[4];
		for (int i = 0; i < 4; i++)
			titles[i] = pager.getAdapter().getPageTitle(i).toString();
		assertArrayEquals(new String[] {"Basic", "Menu", "Macro", "Play To"}, titles);
		View strip = remote.findViewById(R.id.pager_title_strip);
		// The title strip's middle child shows the current page, so the remote opens on Basic.
		assertEquals("Basic", ((TextView) ((android.view.ViewGroup) strip).getChildAt(1)).getText().toString());
		// The ad view is hidden.
		assertEquals(View.GONE, remote.findViewById(R.id.adView).getVisibility());

		shadowOf(remote).clickMenuItem(R.id.menu_usage);
		// The extra is read here by its literal key, the one AppJobsTest reads through
		// ActivityHtmlView.HTML_FILE_EXTRA.
		assertEquals("file:///android_asset/Usage.html", shadowOf(remote).getNextStartedActivity().getStringExtra("html_file"));
	}

	@Test
	public void remoteOfATvWithoutAVTransportHasNoPlayToPage() throws Exception {
		// This TV offers IRCC only: no AV transport and no rendering control.
		startWith(new StandInTv("Bedroom TV", "Loopback Electronics", "LX-10").ircc());
		ActivityRemoteControl remote = tapTv();

		assertEquals(3, ((ViewPager) remote.findViewById(R.id.pager)).getAdapter().getCount());
		// The renderer volume panel is hidden for such a TV.
		assertEquals(View.GONE, remote.findViewById(R.id.renderer_vol_control).getVisibility());
	}

	@Test
	public void basicButtonsSendTheirCodesAndTheVolumePanelFollowsTheTv() throws Exception {
		StandInTv tv = fullTv();
		startWith(tv);
		ActivityRemoteControl remote = tapTv();

		// mute_menu sends the same Mute code as mute, and rewindtostart and forwardtoend send Prev
		// and Next.
		click(remote, R.id.mute, R.id.vol_up, R.id.vol_down, R.id.digital_analog, R.id.ch_up, R.id.ch_down,
				R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7,
				R.id.num8, R.id.num9, R.id.text, R.id.subtitle, R.id.play, R.id.pause, R.id.stop,
				R.id.mute_menu, R.id.rewindtostart, R.id.rewind, R.id.fastforward, R.id.forwardtoend);
		assertEquals(codes("Mute", "Volume +", "Volume -", "Digital Analog", "Channel +", "Channel -",
				"Num0", "Num1", "Num2", "Num3", "Num4", "Num5", "Num6", "Num7", "Num8", "Num9", "Text",
				"Sub Title", "Play", "Pause", "Stop", "Mute", "Prev", "Rewind", "Forward", "Next"), tv.irccCodes);

		TextView volumeText = (TextView) remote.findViewById(R.id.vol_text);
		final SeekBar slider = (SeekBar) remote.findViewById(R.id.vol_seek);
		assertEquals(View.VISIBLE, remote.findViewById(R.id.renderer_vol_control).getVisibility());
		// The panel shows the TV's volume, 20 at the start, once the read arrives from the
		// renderer.
		Host.waitFor(() -> volumeText.getText().toString().equals("20"));
		slider.setProgress(35);
		// The volume is sent when tracking stops, so the test calls the listener as a finger
		// lifting off would; the TV then reports 35.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		Host.waitFor(() -> tv.volume == 35);

		// The TV's volume is changed behind the app's back; after vol_up the panel shows 42, not
		// 21 or 43, so it reads the volume back from the TV on the click itself, with no wait.
		tv.volume = 42;
		click(remote, R.id.vol_up);
		assertEquals("42", volumeText.getText().toString());
		assertEquals(42, slider.getProgress());
	}

	@Test
	public void menuButtonsSendTheirCodes() throws Exception {
		StandInTv tv = fullTv();
		startWith(tv);
		ActivityRemoteControl remote = tapTv();

		// return_menu, inputs, screen_format and guide send Return, Input, Wide and EPG.
		click(remote, R.id.home, R.id.options, R.id.display, R.id.return_menu, R.id.inputs, R.id.sync,
				R.id.up, R.id.left, R.id.down, R.id.right, R.id.confirm, R.id.screen_format,
				R.id.scene_select, R.id.guide, R.id.internet_video, R.id.exit, R.id.iManual,
				R.id.red, R.id.green, R.id.yellow, R.id.blue);
		assertEquals(codes("Home", "Options", "Display", "Return", "Input", "Sync", "Up", "Left", "Down",
				"Right", "Confirm", "Wide", "Scene Select", "EPG", "Internet Video", "Exit", "i-Manual",
				"Red", "Green", "Yellow", "Blue"), tv.irccCodes);
	}

	@Test
	public void macroSlotsPlayTheirMacroAndLongPressOpensTheEditor() throws Exception {
		final StandInTv tv = fullTv();
		startWith(tv);
		ActivityRemoteControl remote = tapTv();
		// Slot 1 shows the sample macro's title.
		TextView slot1 = (TextView) remote.findViewById(R.id.macro_btn1);
		assertEquals("CH 10", slot1.getText().toString());

		// Index 1 is a free slot; the macro sends 2 and 3 with a 500 ms delay between them.
		Macro waits = new Macro(1, "Wait");
		waits.addAction(0, "Num2");
		waits.addAction(1, "DELAY_500MS");
		waits.addAction(2, "Num3");
		// The macro is stored in App, but slot 2 keeps its old text until the remote reloads its
		// titles.
		App.updateMacro(waits);
		// Slots are numbered from 1 and macro indexes from 0, so slot 5 opens the editor for index
		// 4.
		remote.findViewById(R.id.macro_btn5).performLongClick();
		Intent edit = shadowOf(remote).getNextStartedActivity();
		assertEquals(4, edit.getIntExtra(ActivityMacroConfiguration.INDEX_EXTRA, -1));
		// Handing back RESULT_OK makes the remote reload its slot titles, so slot 2 now shows
		// Wait.
		shadowOf(remote).receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals("Wait", ((TextView) remote.findViewById(R.id.macro_btn2)).getText().toString());

		// The sample CH 10 sends Num1 then Num0.
		slot1.performClick();
		// Macros send their codes off the main thread, so the test waits for the count.
		Host.waitFor(() -> tv.irccCodes.size() == 2);
		assertEquals(codes("Num1", "Num0"), tv.irccCodes);
		tv.irccCodes.clear();
		long start = System.currentTimeMillis();
		click(remote, R.id.macro_btn2);
		Host.waitFor(() -> tv.irccCodes.size() == 2);
		// The delay action sends no code but holds the second digit back at least 500 ms.
		assertTrue(System.currentTimeMillis() - start >= 500);
		assertEquals(codes("Num2", "Num3"), tv.irccCodes);
	}

	/**
	 * A ListView has children only for visible rows; subtracting the first visible position turns
	 * an adapter position into a child index.
	 */
	private static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * The last row's spinner lists an empty entry first, so the index is looked up in
	 * GetActionListWithEmpty; other rows use GetActionList. idle then lets the selection callback
	 * run.
	 */
	private static void pick(ListView list, int position, String action) {
		Spinner spinner = (Spinner) row(list, position).findViewById(R.id.action_spinner);
		spinner.setSelection(Arrays.asList(position == list.getCount() - 1 ? Macro.GetActionListWithEmpty() : Macro.GetActionList()).indexOf(action));
		Host.idle();
	}

	@Test
	public void macroEditorAddsChangesRemovesPreviewsSavesAndDiscards() throws Exception {
		StandInTv tv = fullTv();
		startWith(tv);
		tapTv();
		// The editor is opened straight from an intent for index 4, which holds no macro, so its
		// title starts as Untitled.
		Intent edit = new Intent(deviceList, ActivityMacroConfiguration.class).putExtra(ActivityMacroConfiguration.INDEX_EXTRA, 4);
		ActivityMacroConfiguration editor = track(Robolectric.buildActivity(ActivityMacroConfiguration.class, edit));
		ListView actions = (ListView) editor.findViewById(R.id.macro_action_list);
		assertEquals("Untitled", ((EditText) editor.findViewById(R.id.macro_title)).getText().toString());

		// Each round taps add on the last row, then picks an action in the row that is last after
		// the add.
		for (String action : new String[] {"Num5", "Num7"}) {
			row(actions, actions.getCount() - 1).findViewById(R.id.action_add).performClick();
			pick(actions, actions.getCount() - 1, action);
		}
		pick(actions, 0, "Num3");
		row(actions, 1).findViewById(R.id.action_remove).performClick();
		Host.idle();
		// After the adds, the change of row 0 and the removal of row 1, two rows remain; they are
		// saved below as Num3 and an empty entry.
		assertEquals(2, actions.getCount());

		// Preview plays the edited actions on the TV without saving; the empty entry sends
		// nothing, so only Num3 arrives.
		click(editor, R.id.macro_preview_btn);
		Host.waitFor(() -> tv.irccCodes.size() == 1);
		assertEquals(codes("Num3"), tv.irccCodes);

		((EditText) editor.findViewById(R.id.macro_title)).setText("Mine");
		// Save stores the title and actions in App under index 4.
		click(editor, R.id.macro_save_btn);
		assertEquals("Mine", App.getMacro(4).getTitle());
		// The trailing empty action is saved as part of the macro.
		assertEquals(Arrays.asList("Num3", ""), App.getMacro(4).getActions());

		// A second editor on the same index starts from the saved macro; Back closes it without
		// storing the changed title.
		ActivityMacroConfiguration again = track(Robolectric.buildActivity(ActivityMacroConfiguration.class, edit));
		((EditText) again.findViewById(R.id.macro_title)).setText("Changed");
		click(again, R.id.macro_back_btn);
		assertTrue(again.isFinishing());
		assertEquals("Mine", App.getMacro(4).getTitle());

		// Discard on the first editor removes the macro at index 4 from App.
		click(editor, R.id.macro_discard_btn);
		assertTrue(editor.isFinishing());
		assertNull(App.getMacro(4));
	}

	@Test
	public void playToListsFoldersFirstAndTheTvFetchesTheFile() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		new File(storage, "zeta").mkdirs();
		new File(storage, "Movies").mkdirs();
		// Empty files; only their names and extensions matter here.
		for (String name : new String[] {"song.mp3", "b.MP4", "a.txt"})
			new FileOutputStream(new File(storage, name)).close();
		File clip = new File(storage, "clip.mp4");
		byte[] bytes = new byte[3000];
		Arrays.fill(bytes, (byte) 7);
		Files.write(clip.toPath(), bytes);
		StandInTv tv = fullTv();
		startWith(tv);
		ActivityRemoteControl remote = tapTv();

		ListView list = (ListView) remote.findViewById(R.id.directory_list);
		View[] rows = new View[list.getCount()];
		String[] names = new String[rows.length];
		boolean[] playable = new boolean[rows.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
			names[i] = ((TextView) rows[i].findViewById(R.id.directory_list_row_label)).getText().toString();
			playable[i] = rows[i].findViewById(R.id.btn_play_to).getVisibility() == View.VISIBLE;
		}
		// The parent entry comes first, then folders, then files, each group in name order.
		assertArrayEquals(new String[] {"..", "Movies", "zeta", "a.txt", "b.MP4", "clip.mp4", "song.mp3"}, names);
		// Only the two mp4 files get a play button: the sink lists only video/mp4, b.MP4 matches
		// despite its upper-case extension, and song.mp3 does not.
		assertArrayEquals(new boolean[] {false, false, false, false, true, true, false}, playable);
		// Row 5 is clip.mp4, whose 3000 bytes are shown as 2.00KB.
		assertEquals("2.00KB", ((TextView) rows[5].findViewById(R.id.directory_list_row_size)).getText().toString());

		rows[5].findViewById(R.id.btn_play_to).performClick();
		assertEquals("http://127.0.0.1:8080/clip.mp4", tv.uri);
		assertEquals(TransportState.PLAYING, tv.transportState);
		assertEquals("video/mp4", tv.fetchedContentType);
		// The TV fetched all 3000 bytes, served with the MIME type that the mp4 extension gives.
		assertArrayEquals(bytes, tv.fetchedBytes);

		// Tapping the Movies row opens that folder.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(new File(storage, "Movies").toString(), ((TextView) remote.findViewById(R.id.current_directory)).getText().toString());
	}

	@Test
	public void playToShowsNoPlayButtonWhenItsServerCantStart() throws Exception {
		new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "clip.mp4")).close();
		// Holding port 8080 on loopback keeps the app's server from starting; the file is still
		// listed, but without a play button.
		try (ServerSocket taken = new ServerSocket(8080, 1, InetAddress.getLoopbackAddress())) {
			startWith(fullTv());
			ListView list = (ListView) tapTv().findViewById(R.id.directory_list);
			// clip.mp4 is the only file, so it is the last row.
			View row = list.getAdapter().getView(list.getCount() - 1, null, list);
			assertEquals("clip.mp4", ((TextView) row.findViewById(R.id.directory_list_row_label)).getText().toString());
			assertEquals(View.GONE, row.findViewById(R.id.btn_play_to).getVisibility());
		}
	}

	@Test
	public void pauseDoesNothingOnARendererWithoutPause() throws Exception {
		// Pause is left out of the renderer's actions, so both Pause calls below must return
		// without changing its state.
		StandInTv tv = new StandInTv("Living Room TV", "Loopback Electronics", "LX-100").ircc()
				.connectionManager("http-get:*:video/mp4:*").avTransport("Pause");
		startWith(tv);
		// The list holds the one TV added by startWith.
		Device device = App.ServiceManager.GetDeviceList().get(0);
		new RenderingControlHelper(device).Pause();
		new AVTransportController(device).Pause();
		// The transport stays at its initial NO_MEDIA_PRESENT.
		assertEquals(TransportState.NO_MEDIA_PRESENT, tv.transportState);
	}

	@Test
	public void avTransportControllerCallsReachTheRendererAndItsEvents() throws Exception {
		final StandInTv tv = fullTv();
		startWith(tv);
		AVTransportController controller = new AVTransportController(App.ServiceManager.GetDeviceList().get(0));
		final AtomicInteger changes = new AtomicInteger();
		final AtomicInteger atOnce = new AtomicInteger();
		final Thread test = Thread.currentThread();
		// The subscriptions' first events come on jUPnP's threads, before or after this line.
		controller.setRendererVariableChangeListener(() -> (Thread.currentThread() == test ? atOnce : changes).incrementAndGet());
		// Registering calls the listener once at once, on the test thread; later calls come from
		// event threads and count in changes.
		assertEquals(1, atOnce.get());
		File file = new File(Environment.getExternalStorageDirectory(), "show.mp4");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// A separate server for this test, stopped in finally so port 8080 is free again whatever
		// happens.
		HttpServer server = new HttpServer("127.0.0.1", 8080);
		try {
			server.SetCurrentFile(file);
			controller.SetURI(server.GetFileURL());
			// The TV fetches the file during Play, so the bytes are already there after the server
			// stops.
			controller.Play();
		} finally {
			server.stop();
		}
		assertArrayEquals(new byte[] {1, 2, 3}, tv.fetchedBytes);
		assertEquals(TransportState.PLAYING, controller.GetTransportInfo().getCurrentTransportState());
		// GetFileURL only formats the address from its fields and the current file, so it still
		// works after stop.
		assertEquals(server.GetFileURL(), controller.GetMediaInfo().getCurrentURI());
		assertTrue(Arrays.asList(controller.GetCurrentTransportActions()).contains(TransportAction.Pause));
		// A REL_TIME seek sets the relative position that GetPositionInfo then reports, 1 minute
		// 30 seconds.
		controller.Seek(SeekMode.REL_TIME, "00:01:30");
		assertEquals("00:01:30", controller.GetPositionInfo().getRelTime());
		controller.Pause();
		assertEquals(TransportState.PAUSED_PLAYBACK, tv.transportState);
		controller.Next();
		// Next leaves the TV in TRANSITIONING.
		assertEquals(TransportState.TRANSITIONING, tv.transportState);
		controller.Previous();
		controller.Stop();
		assertEquals(TransportState.STOPPED, tv.transportState);
		// The device capabilities report NETWORK as the play medium.
		assertEquals("NETWORK", controller.GetDeviceCapabilities().getPlayMediaString());
		// Taken before the volume and mute calls, so the wait below sees an event they caused.
		final int before = changes.get();
		controller.SetVolume(55);
		assertEquals(55, controller.GetVolume());
		controller.SetMute(true);
		assertTrue(controller.GetMute());
		// waitFor runs the main looper until a renderer event arrives after the snapshot.
		Host.waitFor(() -> changes.get() > before);
	}

	@Test
	public void renderingControlHelperCallsReachTheRendererAndItsEvents() throws Exception {
		final StandInTv tv = fullTv();
		startWith(tv);
		RenderingControlHelper helper = new RenderingControlHelper(App.ServiceManager.GetDeviceList().get(0));
		final AtomicInteger changes = new AtomicInteger();
		helper.setRendererVariableChangeListener(() -> changes.incrementAndGet());
		// Nothing is served at this URL; the test checks only what the renderer reports back.
		helper.SetURI("http://127.0.0.1:8080/none.mp4");
		assertEquals("http://127.0.0.1:8080/none.mp4", helper.GetPositionInfo().getTrackURI());
		helper.Play();
		// Play leaves this transport STOPPED, where the controller test, whose URL was served,
		// reached PLAYING.
		assertEquals(TransportState.STOPPED, helper.GetTransportInfo().getCurrentTransportState());
		helper.Seek(SeekMode.REL_TIME, "00:00:10");
		helper.Pause();
		helper.Next();
		helper.Previous();
		helper.Stop();
		assertEquals(TransportState.STOPPED, tv.transportState);
		assertEquals("http://127.0.0.1:8080/none.mp4", helper.GetMediaInfo().getCurrentURI());
		// After Stop, Play is again among the allowed transport actions.
		assertTrue(Arrays.asList(helper.GetCurrentTransportActions()).contains(TransportAction.Play));
		assertEquals("NETWORK", helper.GetDeviceCapabilities().getPlayMediaString());
		final int before = changes.get();
		helper.SetVolume(7);
		assertEquals(7, helper.GetVolume());
		helper.SetMute(true);
		assertTrue(helper.GetMute());
		// As in the controller test, a renderer event has to follow the volume and mute calls.
		Host.waitFor(() -> changes.get() > before);
	}
}
