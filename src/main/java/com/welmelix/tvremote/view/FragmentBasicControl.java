/*
 * Sends an IRCC code for each key button, looking the code up by the key name paired with that
 * button. A volume panel with a seek bar appears only when the active device offers a
 * rendering-control service. The starting volume is read on a worker thread and posted back to the
 * panel; after that, releasing the seek bar sets the device volume, also off the UI thread.
 * Pressing Volume + or Volume - re-reads the device volume so the bar and number follow the
 * change.
 */
package com.welmelix.tvremote.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welmelix.tvremote.App;
import com.welmelix.tvremote.R;
import com.welmelix.tvremote.ServiceManager;
import com.welmelix.tvremote.control.IRCCCode;
import com.welmelix.tvremote.control.IRCCController;
import com.welmelix.tvremote.playto.RenderingControlHelper;

import org.fourthline.cling.model.meta.Device;

public class FragmentBasicControl extends Fragment implements
		IFragmentTitle {
	/**
	 * Parallel to basic_button_key_name: the button at position i sends the code for the name at
	 * position i, so both arrays must keep the same length and order.
	 */
	private int[] basic_button_id = { R.id.mute, R.id.vol_up, R.id.vol_down,
			R.id.digital_analog, R.id.ch_up, R.id.ch_down, R.id.num0,
			R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6,
			R.id.num7, R.id.num8, R.id.num9, R.id.text, R.id.subtitle };
	private String[] basic_button_key_name = { "Mute", "Volume +", "Volume -",
			"Digital Analog", "Channel +", "Channel -", "Num0", "Num1", "Num2",
			"Num3", "Num4", "Num5", "Num6", "Num7", "Num8", "Num9", "Text",
			"Sub Title" };
	private Button[] basic_btns = new Button[basic_button_id.length];
	/**
	 * Parallel to basic_img_button_key_name in the same way; note that mute_menu also sends
	 * "Mute".
	 */
	private int[] basic_img_button_id = { R.id.play, R.id.pause, R.id.stop,
			R.id.mute_menu, R.id.rewindtostart, R.id.rewind, R.id.fastforward,
			R.id.forwardtoend };
	private String[] basic_img_button_key_name = { "Play", "Pause", "Stop",
			"Mute", "Prev", "Rewind", "Forward", "Next" };
	private ImageButton[] basic_img_btns = new ImageButton[basic_img_button_id.length];

	private RelativeLayout RendererVolCtlPanel = null;
	private SeekBar VolumeSeekBar = null;
	private TextView VolumeText = null;

	@Override
	public String getDisplayTitle() {
		return displayTitle;
	}

	@Override
	public Fragment setDisplayTitle(String Title) {
		displayTitle = Title;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_basic_control,
				container, false);
		RendererVolCtlPanel = (RelativeLayout) rootView
				.findViewById(R.id.renderer_vol_control);
		VolumeSeekBar = (SeekBar) rootView.findViewById(R.id.vol_seek);
		VolumeText = (TextView) rootView.findViewById(R.id.vol_text);
		CurrentDevice = App.ServiceManager.GetActiveDevice();
		// Each controller is created only when the device has the matching service and stays null
		// otherwise.
		if (ServiceManager.ContainIRCCService(CurrentDevice))
			IRCCController = new IRCCController(CurrentDevice);
		if (ServiceManager.ContainRenderingControlService(CurrentDevice)) {
			RenderingController = new RenderingControlHelper(CurrentDevice);
		}
		if (RenderingController != null) {
			RendererVolCtlPanel.setVisibility(View.VISIBLE);
			// The range is 0 to 100, and the device volume is used directly as progress, so a
			// volume of 35 shows "35" and sets progress 35.
			VolumeSeekBar.setMax(100);
			// GetVolume talks to the device, so it runs off the UI thread and its answer is
			// shown on the UI thread.
			new Thread() {
				@Override
				public void run() {
					try {
						final int currentVolume = RenderingController.GetVolume();
						RendererVolCtlPanel.post(new Runnable() {
							@Override
							public void run() {
								VolumeText.setText(Integer.toString(currentVolume));
								VolumeSeekBar.setProgress(currentVolume);
								// The listener is attached only after the first reading, so moving
								// the bar before then sends nothing to the device.
								VolumeSeekBar.setOnSeekBarChangeListener(VolumeControlListener);
							}
						});
					} catch (Exception e) {
						// If the volume cannot be read, the panel is hidden again rather than left
						// showing a default value.
						RendererVolCtlPanel.post(new Runnable() {
							@Override
							public void run() {
								RendererVolCtlPanel.setVisibility(View.GONE);
							}
						});
					}
				}
			}.start();
		} else {
			RendererVolCtlPanel.setVisibility(View.GONE);
		}

		for (int i = 0; i < basic_button_id.length; i++) {
			basic_btns[i] = (Button) rootView.findViewById(basic_button_id[i]);
			basic_btns[i].setOnClickListener(GetClickListener(basic_button_key_name[i]));
		}
		for (int i = 0; i < basic_img_button_id.length; i++) {
			basic_img_btns[i] = (ImageButton) rootView.findViewById(basic_img_button_id[i]);
			basic_img_btns[i].setOnClickListener(GetClickListener(basic_img_button_key_name[i]));
		}
		return rootView;
	}

	final SeekBar.OnSeekBarChangeListener VolumeControlListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only the number follows the drag; the device is told once, when the touch ends.
			VolumeText.setText(Integer.toString(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			new Thread() {
				@Override
				public void run() {
					// Runs on a new thread, like the initial GetVolume, so the touch handler does
					// not wait on the device.
					RenderingController.SetVolume(seekBar.getProgress());
				}
			}.start();
		}
	};

	/**
	 * Builds the click handler for one key name; any exception from lookup or sending is printed
	 * and the click is otherwise dropped.
	 */
	private View.OnClickListener GetClickListener(final String KeyName) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					IRCCController.SendIRCC(IRCCCode.GetControlCode(KeyName));
					// The volume is re-read only while the panel shows, which means the initial
					// read worked, and only for the two volume keys.
					if (RendererVolCtlPanel.getVisibility() == View.VISIBLE) {
						if (RenderingController != null
								&& (KeyName.equals("Volume +") || KeyName
										.equals("Volume -"))) {
							int currentVolume = RenderingController
									.GetVolume();
							VolumeText.setText(Integer.toString(currentVolume));
							VolumeSeekBar.setProgress(currentVolume);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	private String displayTitle = null;

	private Device CurrentDevice = null;
	private RenderingControlHelper RenderingController = null;
	private IRCCController IRCCController = null;
}
