/*
 * Wires seventeen text buttons and four coloured image buttons so that each sends the IRCC code
 * for its key name to the active device. Sending happens only when the device offers an IRCC
 * service, since the controller is created only then.
 */
package com.welmelix.tvremote.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.welmelix.tvremote.App;
import com.welmelix.tvremote.R;
import com.welmelix.tvremote.ServiceManager;
import com.welmelix.tvremote.control.IRCCCode;
import com.welmelix.tvremote.control.IRCCController;

import org.fourthline.cling.model.meta.Device;

public class FragmentMenuNavigate extends Fragment implements
		IFragmentTitle {
	private int[] menu_nav_button_id = { R.id.home, R.id.options, R.id.display,
			R.id.return_menu, R.id.inputs, R.id.sync, R.id.up, R.id.left,
			R.id.down, R.id.right, R.id.confirm, R.id.screen_format,
			R.id.scene_select, R.id.guide, R.id.internet_video, R.id.exit,
			R.id.iManual };
	/**
	 * This array is parallel to menu_nav_button_id, position by position.
	 */
	private String[] menu_nav_button_key_name = { "Home", "Options", "Display",
			"Return", "Input", "Sync", "Up", "Left", "Down", "Right",
			"Confirm", "Wide", "Scene Select", "EPG", "Internet Video",
			"Exit", "i-Manual" };
	private Button[] menu_nav_btns = new Button[menu_nav_button_id.length];
	/**
	 * Parallel to menu_nav_img_button_key_name: red, green, yellow and blue send the codes named
	 * after their colours.
	 */
	private int[] menu_nav_img_button_id = { R.id.red, R.id.green, R.id.yellow,
			R.id.blue };
	private String[] menu_nav_img_button_key_name = { "Red", "Green", "Yellow",
			"Blue" };
	private ImageButton[] menu_nav_img_btns = new ImageButton[menu_nav_img_button_id.length];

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
		View rootView = inflater.inflate(R.layout.fragment_menu_navigate,
				container, false);
		CurrentDevice = App.ServiceManager.GetActiveDevice();
		// Left null when the device has no IRCC service; the click handlers check for that.
		if (ServiceManager.ContainIRCCService(CurrentDevice))
			IRCCController = new IRCCController(CurrentDevice);
		for (int i = 0; i < menu_nav_button_id.length; i++) {
			menu_nav_btns[i] = (Button) rootView
					.findViewById(menu_nav_button_id[i]);
			// Each handler captures its own key name when created, so one listener factory serves
			// every button.
			menu_nav_btns[i].setOnClickListener(GetClickListener(menu_nav_button_key_name[i]));
		}
		for (int i = 0; i < menu_nav_img_button_id.length; i++) {
			menu_nav_img_btns[i] = (ImageButton) rootView
					.findViewById(menu_nav_img_button_id[i]);
			menu_nav_img_btns[i].setOnClickListener(GetClickListener(menu_nav_img_button_key_name[i]));
		}
		return rootView;
	}

	private View.OnClickListener GetClickListener(final String KeyName) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without a controller the click is ignored; any exception while looking up or
				// sending the code is printed and dropped.
				if (IRCCController != null) {
					try {
						IRCCController
								.SendIRCC(IRCCCode.GetControlCode(KeyName));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	private String displayTitle = null;

	private Device CurrentDevice = null;
	private IRCCController IRCCController = null;
}
